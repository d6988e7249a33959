package org.ralrorio.oncrpc;

import java.io.IOException;
import java.net.InetAddress;

/**
 * The <code>XdrBufferEncodingStream</code> class provides a buffer-based
 * XDR stream: it encodes a whole record into a byte buffer of fixed size,
 * which the caller then sends, for instance as one datagram.
 */
public class XdrBufferEncodingStream extends XdrEncodingStream {

    /** The buffer which receives the encoded record. */
    private final byte[] buffer;

    /** The index of the next byte to be written. */
    private int bufferIndex;

    /**
     * Constructs a new <code>XdrBufferEncodingStream</code> with a buffer of
     * the given size.
     *
     * @param bufferSize the largest record that can be encoded, in bytes.
     */
    public XdrBufferEncodingStream(int bufferSize) {
        // The size is fixed, so a record that does not fit fails with RPC_CANTENCODEARGS instead
        // of growing the buffer.
        buffer = new byte[bufferSize];
    }

    /**
     * Returns the buffer holding the encoded record.
     *
     * @return the buffer; its first {@link #getXdrLength} bytes are the record.
     */
    public byte[] getXdrData() {
        // This is the internal array itself; bytes past getXdrLength may be left over from an
        // earlier, longer record.
        return buffer;
    }

    /**
     * Returns the length of the encoded record.
     *
     * @return the number of bytes encoded since {@link #beginEncoding}.
     */
    public int getXdrLength() {
        return bufferIndex;
    }

    /**
     * Starts a new record at the start of the buffer.
     */
    public void beginEncoding(InetAddress receiverAddress, int receiverPort)
            throws OncRpcException, IOException {
        // The receiver's address and port are not used here; the caller sends the buffer itself.
        clean();
    }

    /**
     * Ends the record; it stays in the buffer for the caller to send.
     */
    public void endEncoding() throws OncRpcException, IOException {
    }

    /**
     * {@inheritDoc}
     */
    public void clean() {
        // Only rewinds; old bytes stay in the buffer until they are overwritten.
        bufferIndex = 0;
    }

    /**
     * {@inheritDoc}
     *
     * @throws OncRpcException with RPC_CANTENCODEARGS if the buffer is full.
     */
    public void xdrEncodeInt(int value) throws OncRpcException, IOException {
        // The check comes before any byte is written, so a failed encode adds nothing.
        reserve(4);
        // Most significant byte first, so 258 is written as 00 00 01 02.
        buffer[bufferIndex++] = (byte) (value >>> 24);
        buffer[bufferIndex++] = (byte) (value >>> 16);
        buffer[bufferIndex++] = (byte) (value >>> 8);
        buffer[bufferIndex++] = (byte) value;
    }

    /**
     * {@inheritDoc}
     *
     * @throws OncRpcException with RPC_CANTENCODEARGS if the buffer is full.
     */
    public void xdrEncodeOpaque(byte[] value, int offset, int length)
            throws OncRpcException, IOException {
        // Length 5 gives 3 padding bytes, 8 in all; lengths 4 and 0 give none.
        int padding = (4 - length) & 0x3;
        // Room for the padding is reserved with the data, so no partly written item is left in the
        // buffer.
        reserve(length + padding);
        System.arraycopy(value, offset, buffer, bufferIndex, length);
        bufferIndex += length;
        // the buffer is zeroed only once, so the padding is written explicitly
        for (int i = 0; i < padding; i++) {
            buffer[bufferIndex++] = 0;
        }
    }

    /**
     * The whole item must fit; the index is not moved when this throws.
     */
    private void reserve(int length) throws OncRpcException {
        if (bufferIndex + length > buffer.length) {
            throw new OncRpcException(OncRpcException.RPC_CANTENCODEARGS);
        }
    }
}
