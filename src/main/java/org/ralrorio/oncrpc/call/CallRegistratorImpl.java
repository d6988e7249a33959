/*
 * Tracks in-flight calls in a concurrent map from xid to PendingCallState and hands that same map
 * to the process-wide TimeoutChecker, which scans it from its own thread. A registrator takes
 * states only between init and stop. The factory calls init right after construction. Headers and
 * replies look states up by xid: a reply removes only states marked remove-on-reply, and a header
 * received only clears the dirty flag on the others. Stop detaches from the checker and fails
 * every state still in the map.
 */
package org.ralrorio.oncrpc.call;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.ralrorio.oncrpc.OncRpcException;

class CallRegistratorImpl implements CallFactory.CallRegistrator {

    private static final Logger _logger = Logger.getLogger(CallRegistratorImpl.class.getName());
    
    /**
     * Pending calls' information as (key:xid/value:call's state).
     */
    private final ConcurrentHashMap<Integer, PendingCallState> _pendingCallsMap =
            new ConcurrentHashMap<Integer, PendingCallState>();

    /**
     * Timeout checker responsible for checking all registered pending call states.
     */
    private final TimeoutChecker _timeoutChecker;
    /**
     * Run flag. When <code>false</code> all processing of the current instance
     * should cleanly terminate.
     */
    private volatile boolean _run;

    /**
     * Getting the checker instance starts its daemon task on first use; the run flag stays false
     * so states registered before init are silently dropped.
     */
    CallRegistratorImpl() {
        this._run = false;
        this._timeoutChecker = TimeoutChecker.getInstance();
    }

    void init() {
        _run = true;
        _timeoutChecker.addCallRegistrator(this);
    }

    /**
     * {@inheritDoc}
     */
    public void stop() {
        _logger.fine("Stop CallRegistratorImpl");

        _run = false;
        _timeoutChecker.removeCallRegistrator(this);

        _logger.fine("CallRegistratorImpl cleans up pending calls: " 
                + _pendingCallsMap.size());            
        // The key-set iterator is weakly consistent, so registrations or removals racing with this
        // loop do not throw.
        final Set<Integer> keySet = _pendingCallsMap.keySet();
        OncRpcException reason = null;
        for (Iterator<Integer> it = keySet.iterator(); it.hasNext();) {
            final Integer xid = it.next();
            // A null result means another thread removed the call first, for example by a reply,
            // so it must not be failed twice.
            final PendingCallState state = unregisterCall(xid);
            if (state == null) {
                continue;
            }
            if (reason == null) {
                // One exception instance is created lazily and shared by all failed states; with
                // an empty map none is built.
                reason = new OncRpcException(OncRpcException.RPC_FAILED);
            }

            state.callFailed(reason);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void registerPendingCall(int xid, PendingCallState state) {
        if (!_run) {
            return;
        }
        if (state == null) {
            return;
        }
        if (_logger.isLoggable(Level.FINE)) {
            _logger.fine("Register request with xid: " + xid
                    + ", procedure: " + state.getProcedureNumber());
        }
        state.setCallRegistrator(this);
        // A duplicate xid throws and leaves the earlier state registered.
        if (_pendingCallsMap.putIfAbsent(xid, state) != null) {
            throw new IllegalArgumentException("State with xid already registered: " + xid);
        }
        // A stop that ran after the run flag was checked may have drained the map before the
        // insert, so the state is failed here as stop would have failed it.
        if (!_run && unregisterCall(xid) == state) {
            state.callFailed(new OncRpcException(OncRpcException.RPC_FAILED));
        }
        if (_logger.isLoggable(Level.FINE)) {
            _logger.fine("Total registered requests: " + _pendingCallsMap.size());
        }
    }

    /**
     * {@inheritDoc}
     */
    public PendingCallState unregisterCall(int xid) {
        if (_logger.isLoggable(Level.FINE)) {
            _logger.fine("Unregister pending call with xid: " + xid);
        }
        final PendingCallState state = _pendingCallsMap.remove(xid);

        if (_logger.isLoggable(Level.FINE)) {
            _logger.fine("States pending after uregistration: " + _pendingCallsMap.size());
        }

        return state;
    }

    /**
     * {@inheritDoc}
     */
    public PendingCallState headerReceived(int xid) {
        if (_logger.isLoggable(Level.FINE)) {
            _logger.fine("Asked to cleanup pending state with xid: " + xid);
        }
        final PendingCallState state = _pendingCallsMap.get(xid);
        // Clearing the flag makes the checker first wait a full timeout before marking the state
        // dirty again, and only then count it toward a timeout.
        if (state != null && !state.isRemoveOnReply()) {
            state.setDirty(false);
        }
        if (_logger.isLoggable(Level.FINE)) {
            _logger.fine("Number of pending after removing: " + _pendingCallsMap.size());
        }
        return state;
    }

    /**
     * {@inheritDoc}
     */
    public PendingCallState callReplied(int xid) {
        if (_logger.isLoggable(Level.FINE)) {
            _logger.fine("Asked to cleanup pending state with xid: " + xid);
        }
        final PendingCallState state = _pendingCallsMap.get(xid);
        // States not marked remove-on-reply stay registered after a reply until they are
        // unregistered or fail.
        if (state != null && state.isRemoveOnReply()) {
            final PendingCallState removed = _pendingCallsMap.remove(xid);
            if (_logger.isLoggable(Level.FINE)) {
                _logger.finest("Tried to remove xid: " + xid + ", removed: " + removed);
            }
        }
        if (_logger.isLoggable(Level.FINE)) {
            _logger.fine("Number of pending after removing: " + _pendingCallsMap.size());
        }
        return state;
    }

    /**
     * {@inheritDoc}
     */
    public void setCallTimeout(int timeoutMs) {
        // The timeout is stored on the single shared checker task, so it changes the timeout for
        // every registrator at once.
        _timeoutChecker.setCallTimeout(timeoutMs);
    }

    Map<Integer, PendingCallState> getPendingStateMap() {
        // Returns the live map, not a copy; the checker iterates its values while calls are added
        // and removed.
        return _pendingCallsMap;
    }

    TimeoutChecker getTimeoutChecker() {
        return _timeoutChecker;
    }
}
