package org.ralrorio.oncrpc.security;

public class SecurityCallbackServer {

    private static SecurityCallbackServerImpl _instance;

    /**
     * Static holder only; no instances exist.
     */
    private SecurityCallbackServer() {
    }

    /**
     * Initialises SecurityCallbackServer with implementation
     */
    public static void initialise(SecurityCallbackServerImpl impl) {
        if (impl == null)
            throw new IllegalArgumentException("Security implementation cannot be null");
        // The implementation can be set only once; a second call throws even with the same
        // instance.
        if (_instance != null)
            throw new IllegalStateException("Security callback already initialised to: " + _instance);
        _instance = impl;
    }

    /**
     * @return true if SecurityCallbackServer was already initialised.
     */
    public static boolean isInitialised() {
        return _instance != null;
    }

    /**
     * @return previously initialized instance of the SecurityCallbackServer.
     *         Method initialise() must be called before calling this method,
     *         check first isInitialised().
     */
    public static SecurityCallbackServerImpl getSecurityCallbackServer() {
        // Fails rather than returning null; check isInitialised first when initialisation is
        // optional.
        if (_instance == null) {
            throw new IllegalStateException("Security callback not initialised. Method initialise() not called?");
        }
        return _instance;
    }

    /**
     * Base class for all callback interfaces on server side.
     * <p/>
     * Only one instance of the callback is used for all clients.
     */
    public static abstract class SecurityCallbackServerImpl extends SecurityCallback {
    }
}
