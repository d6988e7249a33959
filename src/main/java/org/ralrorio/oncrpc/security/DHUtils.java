/*
 * Diffie-Hellman helpers over one fixed group: they create key pairs, turn a peer's public value
 * back into a key, and derive the shared secret. newKeyPair and toBinary produce the local key and
 * its wire bytes in two's-complement form. generateSecret(KeyPair, byte[]) rebuilds the remote key
 * through buildPublicKey and then runs the key agreement with the local private key.
 */
package org.ralrorio.oncrpc.security;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

class DHUtils {

    /**
     * MOD and BASE serve both for generating keys and for rebuilding remote keys, so two peers
     * reach the same secret only when both use this pair.
     */
    private final static BigInteger MOD = security.skip1024Modulus;
    private final static BigInteger BASE = security.skip1024Base;

    /**
     * Generates new keypair.
     */
    static KeyPair newKeyPair(SecureRandom rnd) throws GeneralSecurityException {
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("DH");
        keyGen.initialize(new DHParameterSpec(MOD, BASE), rnd);
        return keyGen.generateKeyPair();
    }

    static byte[] generateSecret(KeyPair localKeyPair, byte[] remotePublic) throws GeneralSecurityException {
        return generateSecret(localKeyPair, buildPublicKey(remotePublic));
    }
    
    private static byte[] generateSecret(KeyPair localKeyPair, PublicKey remotePublic) throws GeneralSecurityException {
        KeyAgreement ka = KeyAgreement.getInstance("DH");
        ka.init(localKeyPair.getPrivate());

        // lastPhase true completes the two-party agreement, so generateSecret can be called right
        // after.
        ka.doPhase(remotePublic, true);
        return ka.generateSecret();
    }

    private static PublicKey buildPublicKey(byte[] publicKey) throws GeneralSecurityException {
        // new BigInteger(byte[]) reads big-endian two's complement, the inverse of toBinary's
        // getY().toByteArray(); the leading zero byte that toByteArray adds for a high-bit value
        // keeps y positive.
        BigInteger y = new BigInteger(publicKey);
        DHPublicKeySpec dhPublicKeySpec = new DHPublicKeySpec(y, MOD, BASE);
        KeyFactory keyFact = KeyFactory.getInstance("DH");

        return  keyFact.generatePublic(dhPublicKeySpec);
    }

    /**
     * Converts the 'public key' part of the DH key to its two's-complement byte[] form.
     *
     * @param pub  DH public key
     * @return byte array with public key
     */
    static byte[] toBinary(PublicKey pub) {
        if (pub instanceof DHPublicKey) {
            return ((DHPublicKey) pub).getY().toByteArray();
        } else
            throw new RuntimeException("Invalid public key type: " + pub + ", expected DHPublicKey");
    }

}
