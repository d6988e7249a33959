package org.ralrorio.oncrpc.call;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.ralrorio.oncrpc.ExecutorsUtils;
import org.ralrorio.oncrpc.OncRpcException;

/**
 * Singleton making sure only one timeout checking task is running for all
 * call registrators.
 */
class TimeoutChecker {

    private static final Logger _logger = Logger.getLogger(TimeoutChecker.class
            .getName());

    private static final TimeoutChecker _instance = new TimeoutChecker();
    private static final TimeoutCheckerTask _task = new TimeoutCheckerTask();
    /**
     * The flag is only read outside the lock and is never reset here, so the task is started at
     * most once per class load.
     */
    private static boolean _run = false;
    private static final Set<CallRegistratorImpl> _regs = new CopyOnWriteArraySet<CallRegistratorImpl>();

    private TimeoutChecker() {
    }

    static synchronized TimeoutChecker getInstance() {
        // The first caller starts the single daemon task that serves all registrators.
        if (!_run) {
            _run = true;
            ExecutorsUtils.executeNowOnDaemon(_task);
        }

        return _instance;
    }

    void addCallRegistrator(CallRegistratorImpl registrator) {
        if (registrator != null) {
            _regs.add(registrator);
        }
    }

    void removeCallRegistrator(CallRegistratorImpl registrator) {
        if (registrator != null) {
            _regs.remove(registrator);
        }
    }

    boolean hasRegistrator(CallRegistratorImpl reg) {
        return _regs.contains(reg);
    }

    /**
     * Explicit one-off timeout checking call.
     */
    void checkTimeouts() {
        _task.checkAllRegistrators();
    }

    /**
     * Changes the checking interval; values of 0 or below are ignored.
     */
    void checkEveryMs(long ms) {
        if (ms <= 0) {
            return;
        }
        // The new interval takes effect at once because the waiting task is woken.
        _task.checkEveryMs(ms);
    }

    long getCheckEveryMs() {
        return _task.checkEveryMs;
    }

    void setCallTimeout(int timeoutMs) {
        _task.setCallTimeout(timeoutMs);
    }

    private static class TimeoutCheckerTask implements Runnable {

        /**
         * Asks timeout checker to wake up every 5 seconds.
         */
        private static final long CHECK_EVERY_MS = 5000;

        /**
         * Monitor used to wake up the waiting task early.
         */
        private final Object _wakeup = new byte[0];

        /**
         * Call's timeout - 30s.
         */
        private int callTimeoutMs = 30000;

        /**
         * Check timeouts every 5s. Shall not be greater than
         * {@link #callTimeoutMs} -- not checked!
         */
        private long checkEveryMs = CHECK_EVERY_MS;

        /**
         * Time when to check next time for timeouts.
         */
        private volatile long nextCheckAt;

        /**
         * Name of the thread before it was renamed.
         */
        private String _thPrevName;

        /**
         * Timeout checking loop.
         */
        public void run() {

            _thPrevName = Thread.currentThread().getName();
            Thread.currentThread().setName("RpcTimeoutChecker");

            while (_run) {

                final long now = System.currentTimeMillis();
                try {
                    // The next due time is set before checking, so a slow check does not shift the
                    // schedule.
                    if (now >= nextCheckAt) {
                        nextCheckAt = now + checkEveryMs;
                        checkAllRegistrators();
                    }
                    synchronized (_wakeup) {
                        // wait() may return early on notify or spuriously; the time test above
                        // keeps checks from running too often.
                        _wakeup.wait(checkEveryMs);
                    }
                } catch (InterruptedException ignored) {
                    break;
                } catch (Throwable t) {
                    _logger.log(Level.WARNING,
                        "Exception, continue to run timeout checker task: ", t);
                    try {
                        // The short pause keeps a repeating failure from spinning the thread.
                        Thread.sleep(100);
                    } catch (InterruptedException ignored) {
                        break;
                    }
                }
            }
            _logger.fine("Rename TimeoutChecker thread to: " + _thPrevName);
            Thread.currentThread().setName(_thPrevName);
        }

        private void checkAllRegistrators() {
            for (CallRegistratorImpl reg : _regs) {
                final Map<Integer, PendingCallState> stateMap = reg.getPendingStateMap();
                if (stateMap == null) {
                    continue;
                }
                if (_logger.isLoggable(Level.FINE)) {
                    _logger.log(Level.FINE, "Checking timeouts for registrator: " + reg
                            + ", pending states: " + stateMap.size());
                }
                // Iterating a concurrent map's values tolerates calls being removed while the loop
                // runs, including removals caused by ctrl.failed.
                for (PendingCallState state : stateMap.values()) {
                    if (state == null) {
                        continue;
                    }
                    boolean timedout = hasTimedout(state);
                    if (timedout) {
                        int xid = state.getXid();
                        _logger.fine("Timeout on call with xid: " + xid);

                        PendingCallState.CallController ctrl = state.getController();
                        if (ctrl != null) {
                            ctrl.failed(xid, new OncRpcException(OncRpcException.RPC_TIMEDOUT));
                        }
                    }
                }
            }
        }

        private boolean hasTimedout(PendingCallState state) {
            boolean timedout = false;
            int timeout = callTimeoutMs;
            final long now = System.currentTimeMillis();
            // Calls that are not batched time out from the moment they were created.
            if (state.isRemoveOnReply()) {
                long started = state.getStartTimestamp();
                if ((now - started >= timeout)) {
                    timedout = true;
                } else {
                    if (_logger.isLoggable(Level.FINE)) {
                        _logger.fine("Not a timeout for: " + state.getXid()
                                + ", elapsed: " + (now - started));
                    }
                }
            } else {
                // Count timeout only on dirty situation: means call's body is
                // being processed.
                long dirtyForMs = now - state.getMarkDirtyTimestamp();
                if (_logger.isLoggable(Level.FINE)) {
                    _logger.fine("Call with xid: " + state.getXid()
                            + " is dirty (" + state.isDirty()
                            + ") for [ms]: " + dirtyForMs);
                }
                if (state.isDirty()) {
                    if (dirtyForMs >= timeout) {
                        timedout = true;
                    }
                } else {
                    if (dirtyForMs >= timeout) {
                        // A batch state idle past the timeout is first marked dirty; it is
                        // reported only when a later check still finds it dirty after another
                        // timeout.
                        state.setDirty(true);
                    }
                }
            }
            return timedout;
        }

        /**
         * Changes value of the delay for timeouts checking and wakes up the
         * waiting task.
         * <p>
         * It does not change when the next checking is going to happen. In case
         * checker sleeps, it nonetheless checks the difference between elapsed
         * and real checking interval. It is not very precise though.
         * 
         * @param ms
         *            delay between timeout checking attempts
         */
        private void checkEveryMs(long ms) {
            _logger.fine("'Check timeouts every' changed from:[ms] "
                    + this.checkEveryMs + " to:[ms] " + ms);
            this.checkEveryMs = ms;
            synchronized (_wakeup) {
                _wakeup.notify();
            }
        }

        private void setCallTimeout(int timeoutMs) {
            _logger.fine("'Call timeout' changed from:[ms] "
                    + this.callTimeoutMs + " to:[ms] " + timeoutMs);
            this.callTimeoutMs = timeoutMs;
            synchronized (_wakeup) {
                _wakeup.notify();
            }
        }
    }
}
