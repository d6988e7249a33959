package org.ralrorio.oncrpc.call;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.ralrorio.oncrpc.OncRpcException;
import org.ralrorio.oncrpc.RpcCallback;
import org.ralrorio.oncrpc.XdrAble;

/**
 * Per-call record of an outgoing RPC holding its request, callback and timing data for timeout
 * checking.
 */
public class PendingCallState {
    
    private static final Logger _logger = Logger.getLogger(PendingCallState.class
            .getName());
    
    /**
     * Call controller - facade exposing a bit of call state facility.
     *
     */
    public static interface CallController {
        /**
         * Signal that the call has failed.
         * 
         * @param ex
         *            Exception to notify the caller about, usually with the
         *            reason {@link org.ralrorio.oncrpc.OncRpcException#RPC_TIMEDOUT}.
         * @param xid
         *            transaction identifier of the call that is in progress
         *            and should be cancelled.
         */
        public void failed(int xid, OncRpcException ex);
    }
    
    /**
     * Shielded call controller
     */
    private final CallController controller;
    /**
     * RPC call number
     */
    private final int procedureNumber;
    /**
     * RPC request/call transaction identifier
     */
    private final int xid;
    /**
     * Timestamp this object was created
     */
    private final long startTimestamp;
    /**
     * RPC call parameters/arguments
     */
    private final XdrAble request;
    /**
     * Prototype where replies from the RPC call will be saved to.
     */
    private final XdrAble responsePrototype;
    /**
     * Asynchronous callback and a holder for the reply
     */
    private final RpcCallback<XdrAble> callback;
    /**
     * If true, this state is removed as soon as the call is replied.
     */
    private final boolean removeOnReply;
    /**
     * True if the header was received, but method call is on going (shift from
     * tracking header to call ending).
     */
    private volatile boolean _dirty;
    /**
     * Timestamp when state's dirty changed to true. It is guaranteed that the
     * value is zero until dirty is set to true. After setting it to false, the
     * value remains untouched.
     */
    private long _markedDirtyTimestamp;
    /**
     * Call registrator used to handle this object.
     */
    private CallFactory.CallRegistrator _callRegistrator;
    
    public PendingCallState(CallController controller, int procedureNumber, int xid,
            XdrAble request, XdrAble responsePrototype, RpcCallback<XdrAble> callback) {
        this.controller = controller;
        this.procedureNumber = procedureNumber;
        this.xid = xid;
        this.request = request;
        this.responsePrototype = responsePrototype;
        this.callback = callback;
        this.startTimestamp = System.currentTimeMillis();
        // The callback is dereferenced here, so it must not be null even though later methods
        // check it for null.
        this.removeOnReply = !callback.isBatchCallback();
    }

    public void callResponded(XdrAble response) {
        if (_logger.isLoggable(Level.FINE)) {
            _logger.fine("Got response: " + response);
        }
        if (callback != null) {
            callback.onReply(response);
        }
    }

    /**
     * Call upon OncRpcException.
     * 
     * @param e
     *            Exception which happened during the call method.
     */
    public void callFailed(OncRpcException e) {
        if (_logger.isLoggable(Level.FINE)) {
            _logger.log(Level.FINE, "Handle failure of a call method: "
                    + procedureNumber + " with xid: " + xid + ". Reason: ", e);
        }

        // Unregistering before notifying ensures that a later reply no longer finds this state.
        _callRegistrator.unregisterCall(this.getXid());

        if (callback != null) {
            callback.onFailure(e);
        }
    }

    RpcCallback<XdrAble> getCallback() {
        return this.callback;
    }

    int getProcedureNumber() {
        return this.procedureNumber;
    }

    /**
     * @return Timestamp indicating when the RPC call was initiated.
     */
    long getStartTimestamp() {
        return this.startTimestamp;
    }

    XdrAble getRequest() {
        return this.request;
    }

    CallController getController() {
        return this.controller;
    }

    public int getXid() {
        return xid;
    }

    public CallFactory.CallRegistrator getCallRegistrator() {
        return _callRegistrator;
    }

    void setCallRegistrator(CallFactory.CallRegistrator registrator) {
        this._callRegistrator = registrator;
    }

    public XdrAble getResponsePrototype() {
        return this.responsePrototype;
    }

    public boolean isRemoveOnReply() {
        return removeOnReply;
    }

    boolean isDirty() {
        return _dirty;
    }

    void setDirty(boolean dirty) {
        if (_logger.isLoggable(Level.FINER)) {
            _logger.finer("State for call with xid: " + xid + " changed to dirty: " + dirty);
        }
        if (dirty) {
            // The timestamp is set only when the flag becomes true; clearing the flag keeps the
            // old value.
            _markedDirtyTimestamp = System.currentTimeMillis();
        }
        this._dirty = dirty;
    }

    long getMarkDirtyTimestamp() {
        return _markedDirtyTimestamp;
    }
}
