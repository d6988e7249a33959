package org.ralrorio.oncrpc.security;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This class represents an identity of a client/server.
 * The identification is delivered in a certificate chain. In most cases,
 * one of the method getId() or getType() will be sufficient.
 */
public class Identity {

    private final Certificate[] _certificates;

    public Identity(List<Certificate> certificates) {
        // The list is copied into an array, so later changes to the list do not affect this
        // identity.
        _certificates = certificates.toArray(new Certificate[certificates.size()]);
    }

    /**
     * @return String with "CN" part of the subject DN of the first certificate in the chain.
     *         This is it's whole ID.
     */
    public String getId() {
        return getSubjectId(getCertificate());
    }

    /**
     * @return String with "OU" part of the subject DN of the first certificate in the chain.
     *         This is it's type.
     */
    public String getType() {
        return getSubjectType(getCertificate());
    }

    /**
     * @return whole chain of ids.
     */
    public String getChainedId() {
        StringBuffer result = new StringBuffer();
        // Ids are joined in chain order with "/", e.g. a chain leaf, intermediate, root gives
        // "leaf/intermediate/root".
        for (int i = 0; i < _certificates.length; i++) {
            if (result.length() > 0) {
                result.append("/");
            }
            result.append(getSubjectId(_certificates[i]));
        }
        return result.toString();
    }

    /**
     * @return string array: for each Certificate, getId of it's subject is computed.
     */
    public String[] getChainedIds() {
        final String[] res = new String[_certificates.length];
        for (int i = 0; i < _certificates.length; i++) {
            res[i] = getSubjectId(_certificates[i]);
        }
        return res;
    }

    /**
     * @return first certificate of the chain
     */
    public Certificate getCertificate() {
        // Throws ArrayIndexOutOfBoundsException for an empty chain.
        return getCertificates()[0];
    }

    public PublicKey getPublicKey() {
        return getCertificate().getPublicKey();
    }

    public Certificate[] getCertificates() {
        // The internal array is returned, not a copy; writes by the caller change this identity.
        return _certificates;
    }

    public static String getSubjectId(Certificate certificate) {
        // Throws ClassCastException unless the certificate is an X509Certificate; the same holds
        // for the three methods below.
        return getId(((X509Certificate) certificate).getSubjectX500Principal().getName());
    }

    public static String getIssuerId(Certificate certificate) {
        return getId(((X509Certificate) certificate).getIssuerX500Principal().getName());
    }

    public static String getSubjectType(Certificate certificate) {
        return getType(((X509Certificate) certificate).getSubjectX500Principal().getName());
    }

    public static String getIssuerType(Certificate certificate) {
        return getType(((X509Certificate) certificate).getIssuerX500Principal().getName());
    }

    /**
     * @return String with "CN" part of the given DN.
     */
    public static String getId(String name) {
        return getNamePart(name, "CN");
    }

    /**
     * @return String with "OU" part of the given DN.
     */
    public static String getType(String name) {
        return getNamePart(name, "OU");
    }

    /**
     * Returns the value of the first component named part, ignoring case, or null if there is
     * none; e.g. "CN=node1,OU=server" gives "node1" for "CN" and "server" for "OU". A value
     * holding "," or "=" is cut at that character.
     */
    private static String getNamePart(String name, String part) {
        String result = null;

        StringTokenizer tokenizer = new StringTokenizer(name, ",");
        while (result == null && tokenizer.hasMoreTokens()) {
            String next = tokenizer.nextToken().trim();
            String[] parts = next.split("=");
            if (parts[0].equalsIgnoreCase(part)) {
                result = parts[1];
            }
        }
        return result;
    }

}
