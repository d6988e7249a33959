package org.ralrorio.oncrpc;

/**
 * The class <code>OncRpcAuthenticationException</code> indicates an
 * authentication exception: the server denied a call with AUTH_ERROR.
 */
public class OncRpcAuthenticationException extends OncRpcException {

    private static final long serialVersionUID = 1L;

    /** The <code>auth_stat</code> the server sent with its denial. */
    private final int authStatus;

    /**
     * Constructs an authentication exception for the given status.
     *
     * @param authStatus the <code>auth_stat</code> of the denied reply.
     */
    public OncRpcAuthenticationException(int authStatus) {
        // The reason is always RPC_AUTHERROR, so a caller that only checks getReason() handles
        // this like any other authentication error. The message names no status; use
        // getAuthStatus() for it.
        super(RPC_AUTHERROR);
        this.authStatus = authStatus;
    }

    /**
     * Returns the <code>auth_stat</code> the server sent.
     *
     * @return authentication status.
     */
    public int getAuthStatus() {
        return authStatus;
    }
}
