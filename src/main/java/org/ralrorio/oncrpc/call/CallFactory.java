package org.ralrorio.oncrpc.call;

/**
 * Factory for creating call registrators.
 * 
 */
public class CallFactory {

    /**
     * Handle pending RPC calls. Provides API for registering, unregistering,
     * informing that the state has became obsolete, setting call timeouts. For
     * the time being, it also handles purging of the call states after timeouts
     * expired.<br/>
     * Users will not create call registrators directly but use factory
     * {@link CallFactory#getNewCallRegistrator()}.
     * 
     */
    public static interface CallRegistrator {

        /**
         * Make the given transaction identifier known to the call registrator.
         * Once the reply to the call is received, this registration needs to
         * be removed again.
         * 
         * @param xid
         *            transaction identifier of the call which should be
         *            registered.
         * @param state
         *            state to register with the given transaction identifier.
         *
         */
        public abstract void registerPendingCall(int xid, PendingCallState state);

        /**
         * Unregister already registered transaction identification. If the
         * registration doesn't exist, nothing will be performed.
         * 
         * @param xid
         *            transaction identifier to unregister.
         * 
         * @return state object previously associated with the given
         *         transaction identification.
         */
        public abstract PendingCallState unregisterCall(int xid);
        
        /**
         * Call this once the passing of the request header is completed.
         * 
         * @param xid
         *            transaction identification used for the call.
         * @return registered call with the given xid or <code>null</code>
         *         if there was none.
         */
        public abstract PendingCallState headerReceived(int xid);

        /**
         * Call this once the reply for the call with the given transaction
         * identification is received.
         * 
         * @param xid
         *            transaction identification to cleanup.
         * @return found previously registered call with the given xid or
         *         <code>null</code> if there was none.
         */
        public abstract PendingCallState callReplied(int xid);

        /**
         * Sets the timeout after which pending calls are reported as timed
         * out by the timeout checker.
         * <p>
         * Defaults to 30s.
         * 
         * @param timeoutMs
         *            new call timeout value in milliseconds.
         */
        public abstract void setCallTimeout(int timeoutMs);

        /**
         * Stop this call registrator from running. It may try to cleanup
         * pending calls, timeout checkers, etc.
         */
        public abstract void stop();
    }

    /**
     * Get new initialized instance of the call registrator.
     * 
     * @return new instance of the call registrator.
     */
    public static CallRegistrator getNewCallRegistrator() {
        // init() registers with the shared timeout checker, so a registrator returned here is
        // already watched for timeouts.
        final CallRegistratorImpl reg = new CallRegistratorImpl();
        reg.init();
        return reg;
    }

}
