package org.ralrorio.oncrpc.security;

/**
 * Base class for all callback interfaces on client side.
 */
public abstract class SecurityCallbackClient extends SecurityCallback {

    /**
     * This callback is per-thread! Each Thread has its own callback.
     */
    private final static ThreadLocal<SecurityCallbackClient> _clientCallback = new ThreadLocal<>();

    public static void setSecurityCallback(SecurityCallbackClient callback) {
        _clientCallback.set(callback);
    }

    public static SecurityCallbackClient getSecurityCallback() {
        // Returns null on a thread where no callback was set.
        return _clientCallback.get();
    }

    public static void clearSecurityCallback() {
        // Removing it keeps a reused thread from holding on to the previous callback.
        _clientCallback.remove();
    }

}
