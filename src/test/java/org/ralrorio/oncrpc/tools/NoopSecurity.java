package org.ralrorio.oncrpc.tools;

/**
 * Lets tests outside this package initialise the server's no-op security callback, which every
 * connection transport needs.
 */
public class NoopSecurity {

    /**
     * Call this before creating any connection transport.
     */
    public static void initialise() {
        SecurityCallbackServerNoop.initialiseSecurity();
    }
}
