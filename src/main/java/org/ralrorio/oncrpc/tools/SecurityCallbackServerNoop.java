/*
 * Installs a server security callback whose certificate and signing methods all return null, so
 * the bandwidth server can start without real credentials. If SecurityCallbackServer is already
 * initialised, the existing setup is kept and nothing new is installed, so repeated calls change
 * nothing.
 */
package org.ralrorio.oncrpc.tools;

import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.util.List;

import org.ralrorio.oncrpc.security.SecurityCallbackServer;

class SecurityCallbackServerNoop {
    private SecurityCallbackServerNoop() { }

    static void initialiseSecurity() {
        if (SecurityCallbackServer.isInitialised()) {
            return;
        }

        SecurityCallbackServer.SecurityCallbackServerImpl impl = new SecurityCallbackServer.SecurityCallbackServerImpl() {
            @SuppressWarnings("rawtypes")
            @Override
            public List getCertificateChain(boolean encoded) throws GeneralSecurityException {
                return null;
            }
            @Override
            public byte[] sign(byte[] challenge, int offset, int len) throws GeneralSecurityException {
                return null;
            }
            @Override
            public byte[] sign(byte[] challenge) throws GeneralSecurityException {
                return null;
            }
            @Override
            public Certificate getTrustedCertificate(String id) throws GeneralSecurityException {
                return null;
            }
        };

        SecurityCallbackServer.initialise(impl);
    }
}
