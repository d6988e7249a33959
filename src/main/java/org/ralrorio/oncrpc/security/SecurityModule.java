/*
 * Shared base for the client and server handshake. It holds the callback and one SecureRandom, and
 * it supplies random bytes, DH public-key encoding, certificate-chain validation and SHA1withRSA
 * signature checks. Subclasses build an Identity from the peer's chain with
 * validateCertificateChain. They move DH public values as ASCII decimal strings through the two
 * getDHKey methods and check peer signatures with verify. wrap turns checked failures into
 * IOException to fit the RPC call signatures.
 */
package org.ralrorio.oncrpc.security;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHPublicKeySpec;

public class SecurityModule {

    private final static Logger _logger = Logger.getLogger(SecurityModule.class.getName());

    /**
     * nextBytes locks on this instance; getSecureRandom hands out the same instance without a lock
     * for key generation.
     */
    private final SecureRandom _random;

    /**
     * Access to callback
     */
    final SecurityCallback _callback;

    static {
        // The block only logs the provider list at FINE; any Throwable is logged as a warning, so
        // class loading still completes.
        try {
            // log the installed security providers
            Provider[] providers = Security.getProviders();
            if (_logger.isLoggable(Level.FINE)) {
                for (int i = 0; i < providers.length; i++) {
                    _logger.fine(i + ": " + providers[i]);
                }
            }
        } catch (Throwable t) {
            _logger.log(Level.WARNING, t.getMessage(), t);
        }
    }

    SecurityModule(SecurityCallback callback) {
        _callback = callback;
        _random = new SecureRandom();
    }

    public byte[] nextBytes(int length) {
        byte[] result = new byte[length];
        synchronized (_random) {
            _random.nextBytes(result);
        }
        return result;
    }

    protected SecureRandom getSecureRandom() {
        return _random;
    }

    protected static void wrap(Exception e) throws IOException {
        // The message is copied and the original exception kept as cause; callers rely on wrap
        // always throwing, never returning.
        IOException wrapped = new IOException(e.getMessage());
        wrapped.initCause(e);
        throw wrapped;
    }

    public static byte[] getDHKey(PublicKey key) {
        // Encodes y as its decimal string in ASCII; for example y = 255 becomes the three bytes of
        // "255". A key that is not a DHPublicKey fails the cast with ClassCastException.
        final String y = ((DHPublicKey) key).getY().toString();
        try {
            return y.getBytes("ASCII");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static PublicKey getDHKey(byte[] key, BigInteger p, BigInteger g) throws GeneralSecurityException {
        try {
            // This is the inverse of getDHKey(PublicKey). Bytes that are not decimal digits make
            // new BigInteger throw NumberFormatException rather than a GeneralSecurityException.
            BigInteger y = new BigInteger(new String(key, "ASCII"));
            DHPublicKeySpec dhPublicKeySpec = new DHPublicKeySpec(y, p, g);
            KeyFactory keyFact = KeyFactory.getInstance("DH");
            return keyFact.generatePublic(dhPublicKeySpec);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    protected static void validate(Certificate certificate, PublicKey key) throws GeneralSecurityException {
        // The signature is checked first and a mismatch throws; only an X509Certificate then has
        // its validity dates checked, and any other certificate class is rejected.
        certificate.verify(key);
        if (certificate instanceof X509Certificate) {
            ((X509Certificate) certificate).checkValidity();
        } else {
            throw new GeneralSecurityException("Unsupported certificate class: , class: " + certificate.getClass() + ", type: " + certificate.getType());
        }
    }

    /** Method restores chain of certificates from the {@param chain}.
     * Method checks that each certificate is signed by the next one, the last one being self-signed,
     * and that some certificate of the chain is signed by a trusted certificate for its issuer.
     *
     * @param chain list of the marshalled certificates ending with the root
     * @return validated certificate chain, or null if no certificate is trusted
     */
    protected List<Certificate> validateCertificateChain(secBytes[] chain) throws GeneralSecurityException {

        List<Certificate> restored = new ArrayList<Certificate>();

        // units are certificates
        final CertificateFactory cf = CertificateFactory.getInstance("X.509");
        for (int i = 0; i < chain.length; i++) {
            restored.add(cf.generateCertificate(new ByteArrayInputStream(chain[i].value)));
        }
        //
        // validate
        //
        // first, check certificates from the tail (RootCA) to the head (ClientCert)
        //
        Certificate current = restored.get(restored.size() - 1);

        // The last certificate must be self-signed, so it is verified with its own key; an empty
        // chain has already thrown IndexOutOfBoundsException on the get above.
        this.validate(current, current.getPublicKey());
        ListIterator<Certificate> iterator = restored.listIterator(restored.size());

        // Walking backwards, each certificate is verified with the key of the one after it. For
        // [client, intermediate, root] the checks run root by root again, then intermediate by
        // root, then client by intermediate.
        while (iterator.hasPrevious()) {
            final PublicKey publicKey = current.getPublicKey();
            current = iterator.previous();
            this.validate(current, publicKey);
        }
        boolean trusted = false;
        //
        // second, look for the first certificate signed by a trusted certificate
        //
        for (Iterator<Certificate> i = restored.iterator(); !trusted && i.hasNext();) {
            // Scanning from the head, the first certificate whose issuer CN yields a trusted
            // certificate is checked against it, and that ends the loop.
            current = i.next();
            if (_callback == null) {
                _logger.log(Level.SEVERE, "Callback is null in: " + this);
            }
            // A null callback is only logged above, so this call then throws NullPointerException.
            final Certificate trustedCert = _callback.getTrustedCertificate(Identity.getIssuerId(current));
            if (trustedCert != null) {
                // A trusted certificate that fails to verify the candidate throws here instead of
                // letting the loop try the next certificate.
                validate(current, trustedCert.getPublicKey());
                trusted = true;
            }
        }
        if (!trusted) {
            // When no certificate is trusted, callers get null rather than an exception.
            restored = null;
        }
        return restored;
    }

    protected boolean acceptsServer(Identity identity) {
        return _callback.acceptServer(identity);
    }

    protected static boolean verify(byte[] challenge, byte[] signature, PublicKey key) throws GeneralSecurityException {
        return verify(challenge, 0, challenge.length, signature, key);
    }

    protected static boolean verify(byte[] challenge, int off, int len, byte[] signature, PublicKey key) throws GeneralSecurityException {
        // The key must be an RSA public key. A wrong signature returns false, while a badly
        // encoded one can make verify throw SignatureException.
        final Signature alg = Signature.getInstance("SHA1withRSA");
        alg.initVerify(key);
        alg.update(challenge, off, len);
        return alg.verify(signature);
    }

}
