package org.ralrorio.oncrpc.security;

import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.util.List;

/**
 * getCertificateChain must return encoded certificates as byte[] elements, and
 * getTrustedCertificate returns null for an issuer without a trusted certificate.
 */
public abstract class SecurityCallback {

    /**
     * Returns trusted certificate for given issuer id.
     *
     * @param issuerFilter issuer id of the certificate to be checked.
     */
    public abstract Certificate getTrustedCertificate(String issuerFilter) throws GeneralSecurityException;

    /**
     * Returns certificate chain for this client/server.
     * @param rootCa if true, returned certificates will contain ROOT CA.
     */
    public abstract List getCertificateChain(boolean rootCa) throws GeneralSecurityException;

    /**
     * @return signature of the given data
     */
    public abstract byte[] sign(byte[] data) throws GeneralSecurityException;

    /**
     * @return signature of the given data
     */
    public abstract byte[] sign(byte[] data, int offset, int length) throws GeneralSecurityException;

    /**
     * Callback for client
     *
     * @return true if server should be accepted, else false
     */
    public boolean acceptServer(Identity serverIdentity) {
        // By default every server that passed the chain and signature checks is accepted.
        return true;
    }

    /**
     * Callback for server
     *
     * @return true if client should be accepted, else false
     */
    public boolean acceptClient(Identity clientIdentity) {
        // By default every client whose signature verified is accepted.
        return true;
    }

}
