/*
 * Runs a keyed, nonce-seeded stream transform with a five-word state and builds a 16-byte tag over
 * the data. Call key then nonce, or initDefault, before encrypt or decrypt. Each of those two
 * calls init first, so every message restarts from the same key and nonce state. mix is the single
 * step: it advances the state, feeds in one data word and returns the keystream word.
 */
package org.ralrorio.oncrpc;

public class Helix {

    /**
     * Only the word tables are allocated here; init reads them, so a key and nonce must be loaded
     * first.
     */
    public Helix() {
        this.keyWords = new int[8];
        this.nonceWords = new int[8];
    }

    /**
     * Meant for n from 1 to 31. The long mask makes the right shift fill with zeros. For example,
     * rotateLeft(0x80000001, 1) gives 0x00000003.
     */
    private static final int rotateLeft(int x, int n) {
        return (int) (0x00000000FFFFFFFFL &
                ((x << n) | ((x & 0x00000000FFFFFFFFL) >> (32 - n))));
    }

    /**
     * Index 0 is the least significant byte, so byteOf(0x11223344, 1) is 0x33.
     */
    private static final byte byteOf(int x, int i) {
        return (byte) ((x >> (8 * i)) & 0xFF);
    }

    /**
     * Reads little-endian, so the bytes 44 33 22 11 become 0x11223344; wordToBytes and xorWordInto
     * use the same order.
     */
    private static final int bytesToWord(byte[] b, int offset) {
        return ((b[3 + offset] & 0xFF) << 24) |
                ((b[2 + offset] & 0xFF) << 16) |
                ((b[1 + offset] & 0xFF) << 8) |
                ((b[0 + offset] & 0xFF) << 0);
    }

    private static final void wordToBytes(int w, byte[] b, int offset) {
        b[3 + offset] = byteOf(w, 3);
        b[2 + offset] = byteOf(w, 2);
        b[1 + offset] = byteOf(w, 1);
        b[0 + offset] = byteOf(w, 0);
    }

    private static final void xorWordInto(int w, byte[] b, int offset) {
        b[3 + offset] ^= byteOf(w, 3);
        b[2 + offset] ^= byteOf(w, 2);
        b[1 + offset] ^= byteOf(w, 1);
        b[0 + offset] ^= byteOf(w, 0);
    }

    public static final byte[] KEY = new byte[32];

    public static final byte[] NONCE = new byte[16];

    /**
     * counter[0] is reset in init and incremented by every mix; keyWord uses it to pick the table
     * slots and added terms.
     */
    private int[] counter = new int[2];
    private int[] keyWords;
    private int[] nonceWords;
    private int state0;
    private int state1;
    private int state2;
    private int state3;
    private int state4;
    /**
     * Byte length of the key, clamped to 32; keyWord adds it times four on every fourth step.
     */
    private int keyLength;

    /**
     * Mode 1 with c = counter[0] = 5 gives keyWords[1] + nonceWords[5] + 5, plus keyLength << 2
     * because 5 & 3 == 1. Any other mode returns keyWords[c & 7] alone.
     */
    private int keyWord(int mode) {
        int kw = 0;
        if (mode == 1)// encrypting
        {
            kw = (keyWords[(counter[0] + 4) & 7] +
                    nonceWords[counter[0] & 7] +
                    counter[0]);

            if ((counter[0] & 3) == 3)
                kw += counter[1];
            else if ((counter[0] & 3) == 1)
                kw += (keyLength << 2);
        } else // decrypting
            kw = keyWords[counter[0] & 7];

        return kw;
    }

    /**
     * The eight mixes with zero data make the state depend on the key and nonce before any message
     * word enters.
     */
    private void init() {
        counter[0] = counter[1] = 0;
        state0 = keyWords[3] ^ nonceWords[0];
        state1 = keyWords[4] ^ nonceWords[1];
        state2 = keyWords[5] ^ nonceWords[2];
        state3 = keyWords[6] ^ nonceWords[3];
        state4 = keyWords[7];
        for (int i = 0; i < 8; ++i)
            mix(keyWord(0), 0, keyWord(1));
    }


    public void initDefault() {
        key(KEY);
        nonce(NONCE);
    }

    public void key(byte[] bytes) {
        key(bytes, bytes.length);
    }


    /**
     * Key bytes go at offset 128 and become k[32..39]. The loop must run downward because each
     * group k[4i..4i+3] is built from the mixed group above it and the words eight slots higher.
     * Only k[0..7] are kept. The mixes here also move counter, but init resets it.
     */
    public void key(byte[] bytes, int length) {
        int[] k = new int[40];

        if (length > 32) length = 32;
        byte[] kb = new byte[32 + 32 + 96];

        // initialize padded key bytes
        for (int i = 0; i < kb.length; i++)
            kb[0] = 0x00;

        System.arraycopy(bytes, 0, kb, 128, length);

        for (int i = 32; i < 40; ++i)
            k[i] = bytesToWord(kb, i << 2);

        for (int i = 7; i >= 0; --i) {
            state0 = k[(i << 2) + 4];
            state1 = k[(i << 2) + 5];
            state2 = k[(i << 2) + 6];
            state3 = k[(i << 2) + 7];
            state4 = length + 64;
            mix(0, 0, 0);
            k[(i << 2) + 0] = state0 ^ k[(i << 2) + 8];
            k[(i << 2) + 1] = state1 ^ k[(i << 2) + 9];
            k[(i << 2) + 2] = state2 ^ k[(i << 2) + 10];
            k[(i << 2) + 3] = state3 ^ k[(i << 2) + 11];
        }

        // store key words
        for (int i = 0; i < 8; ++i)
            keyWords[i] = k[i];

        keyLength = length;
    }


    /**
     * Needs at least 16 bytes. Word i + 4 is i minus word i; for example, word 5 = 1 - word 1.
     */
    public void nonce(byte[] nonce) {
        nonceWords[0] = bytesToWord(nonce, 0);
        nonceWords[1] = bytesToWord(nonce, 4);
        nonceWords[2] = bytesToWord(nonce, 8);
        nonceWords[3] = bytesToWord(nonce, 12);

        nonceWords[4] = -nonceWords[0];
        nonceWords[5] = 1 - nonceWords[1];
        nonceWords[6] = 2 - nonceWords[2];
        nonceWords[7] = 3 - nonceWords[3];
    }


    /**
     * kw1, d and kw2 enter at the quarter, half and three-quarter points. The return value is
     * state0 from before the update, which becomes the keystream word.
     */
    private int mix(int kw1, int d, int kw2) {
        int out = state0;
        state0 += state3;
        state3 = rotateLeft(state3, 15);
        state1 += state4;
        state4 = rotateLeft(state4, 25);
        state2 ^= state0;
        state0 = rotateLeft(state0, 9);
        state3 ^= state1;
        state1 = rotateLeft(state1, 10);
        state4 += state2;
        state2 = rotateLeft(state2, 17);
        state0 ^= (state3 + kw1);
        state3 = rotateLeft(state3, 30);
        state1 ^= state4;
        state4 = rotateLeft(state4, 13);
        state2 += state0;
        state0 = rotateLeft(state0, 20);
        state3 += state1;
        state1 = rotateLeft(state1, 11);
        state4 ^= state2;
        state2 = rotateLeft(state2, 5);
        state0 += (state3 ^ d);
        state3 = rotateLeft(state3, 15);
        state1 += state4;
        state4 = rotateLeft(state4, 25);
        state2 ^= state0;
        state0 = rotateLeft(state0, 9);
        state3 ^= state1;
        state1 = rotateLeft(state1, 10);
        state4 += state2;
        state2 = rotateLeft(state2, 17);
        state0 ^= (state3 + kw2);
        state3 = rotateLeft(state3, 30);
        state1 ^= state4;
        state4 = rotateLeft(state4, 13);
        state2 += state0;
        state0 = rotateLeft(state0, 20);
        state3 += state1;
        state1 = rotateLeft(state1, 11);
        state4 ^= state2;
        state2 = rotateLeft(state2, 5);


        if (++counter[0] == 0x80000000L) {
            ++counter[1];
            counter[0] = 0;
        }

        return out;
    }


    public void encrypt(byte[] ptext, int length, byte[] ctext, byte[] tag) {

        encrypt(ptext, 0, length, ctext, 0, tag, 0);
    }

    /**
     * Java evaluates both keyWord arguments before mix runs, so they see the same counter. Each
     * plaintext word is fed as d, and the ciphertext word is that word XOR the pre-mix state0. A
     * null ctext still yields the tag.
     */
    public void encrypt(byte[] ptext, int ptext_off, int length, byte[] ctext,
                        int ctext_off, byte[] tag, int tag_off) {
        byte[] buf = new byte[4];
        int b = 0, out = 0, i = 0;


        init();


        // copy plaintext into the output buffer
        if (ptext != ctext && ctext != null)
            System.arraycopy(ptext, ptext_off, ctext, ctext_off, length);

        // encrypt full words first
        for (; length >= 4; length -= 4) {

            out = mix(keyWord(0), bytesToWord(ptext, ptext_off), keyWord(1));

            // put ciphertext
            if (ctext != null)
                xorWordInto(out, ctext, ctext_off);

            ptext_off += 4;
            ctext_off += 4;
        }

        // encrypt the last few bytes
        if (length != 0) {
            // make a partial word and encrypt
            for (i = 0; i < length; ++i)
                buf[i] = ptext[ptext_off + i];
            // A tail of one to three bytes is zero-padded. For length 6, one full word is
            // processed, then two bytes plus two zeros.
            for (; i < 4; ++i)
                buf[i] = 0;
            b = bytesToWord(buf, 0);
            out = mix(keyWord(0), b, keyWord(1));


            // buf now holds ciphertext, and only the first length bytes are copied out.
            xorWordInto(out, buf, 0);

            if (ctext != null) {
                for (i = 0; i < length; i++)
                    ctext[ctext_off + i] = buf[i];
            }
        }

        // finalize work register with a fixed constant
        state0 ^= 0x912d94f1L;

        // length here is the remaining tail count, 0 to 3, not the original length, because the
        // word loop subtracted from it.
        for (i = 0; i < 8; ++i)
            mix(keyWord(0), length, keyWord(1));

        // dump tag, mixing in length for good measure
        for (i = 0; i < 4; ++i) {
            out = mix(keyWord(0), length, keyWord(1));

            wordToBytes(out, tag, tag_off + (i << 2));
        }
    }


    /**
     * Offsets are always zero here. The tag is written but not compared with any received tag.
     */
    public void decrypt(byte[] ctext, int length, byte[] ptext, byte[] tag) {
        byte[] buf = new byte[4];
        int b = 0, i = 0;


        init();


        // copy ciphertext into the output buffer
        if (ctext != ptext && ptext != null)
            System.arraycopy(ctext, 0, ptext, 0, length);

        // decrypt full words first
        int offset = 0;
        for (; length >= 4; length -= 4, offset += 4) {
            // state0 before the mix equals the word mix will return, so this XOR recovers the
            // plaintext word that encrypt fed in.
            b = bytesToWord(ctext, offset) ^ state0;
            b = mix(keyWord(0), b, keyWord(1));


            // put plaintext
            if (ptext != null)
                xorWordInto(b, ptext, offset);
        }

        // decrypt the last few bytes
        if (length != 0) {
            // make a partial word and decrypt
            for (i = 0; i < length; ++i)
                buf[i] = ctext[offset + i];

            // All four buf bytes are XORed, but the bytes past length are zeroed next, matching
            // encrypt's padded plaintext word.
            xorWordInto(state0, buf, 0);

            for (; i < 4; ++i)
                buf[i] = 0;

            b = bytesToWord(buf, 0);
            mix(keyWord(0), b, keyWord(1));


            // put plaintext
            if (ptext != null) {
                for (i = 0; i < length; i++)
                    ptext[offset + i] = buf[i];
            }
        }

        // finalize work register with a fixed constant
        state0 ^= 0x912d94f1L;

        for (i = 0; i < 8; ++i)
            mix(keyWord(0), length, keyWord(1));

        // dump tag, mixing in length for good measure
        for (i = 0; i < 4; ++i) {
            b = mix(keyWord(0), length, keyWord(1));


            // Writes 16 bytes starting at tag[0].
            wordToBytes(b, tag, i << 2);
        }

    }

}
