package org.ralrorio.oncrpc;

import org.ralrorio.oncrpc.call.PendingCallState;

/**
 * Receives the outcome of an asynchronous call: its reply, or the reason it
 * failed. A batch callback stays registered after a reply, so that further
 * replies to the same call reach it too.
 *
 * @param <T> the type of the reply.
 * @see OncRpcClient#call(int, int, XdrAble, XdrAble, RpcCallback)
 */
public abstract class RpcCallback<T> {

    /** The state of the call this callback waits for. */
    private PendingCallState state;

    /**
     * Called with the decoded reply of the call.
     *
     * @param reply the result prototype of the call, holding the reply.
     */
    public abstract void onReply(T reply);

    /**
     * Called when the call failed, for example because it timed out.
     *
     * @param e the reason of the failure.
     */
    public abstract void onFailure(OncRpcException e);

    /**
     * Tells whether the call may have several replies.
     *
     * @return <code>true</code> if the call stays registered after a reply.
     */
    public abstract boolean isBatchCallback();

    /**
     * Sets the state of the call, when it is registered.
     *
     * @param state the pending call's state.
     */
    public void setState(PendingCallState state) {
        // There is one field, so an instance tracks one pending call at a time. Registering it
        // again replaces the earlier state.
        this.state = state;
    }

    /**
     * Returns the state of the call.
     *
     * @return the pending call's state, or <code>null</code> if the callback
     *         was not registered.
     */
    public PendingCallState getState() {
        return state;
    }
}
