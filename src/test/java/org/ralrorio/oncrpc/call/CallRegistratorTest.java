/*
 * Tests the registrator that holds a client's pending calls and looks them up by xid when reply
 * headers arrive. Plain calls leave it on their reply, while batch calls stay until they fail. The
 * timeout checker fails idle calls, and stop() fails every pending call, including one registered
 * while stop() runs. Each test gets a new registrator from the factory and stops it afterwards.
 */
package org.ralrorio.oncrpc.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.ralrorio.oncrpc.OncRpcException;
import org.ralrorio.oncrpc.RpcCallback;
import org.ralrorio.oncrpc.XdrAble;
import org.ralrorio.oncrpc.XdrVoid;

public class CallRegistratorTest {

    private CallRegistratorImpl registrator;
    /**
     * Reason codes passed to onFailure, in the order the callbacks ran.
     */
    private final List<Integer> failures = new ArrayList<Integer>();

    /** Fails the call through its registrator, as OncRpcClient does. */
    private final PendingCallState.CallController controller = new PendingCallState.CallController() {
        @Override
        public void failed(int xid, OncRpcException ex) {
            // The call is removed before its failure is reported, and a call already removed is
            // not failed again.
            PendingCallState state = registrator.unregisterCall(xid);
            if (state != null) {
                state.callFailed(ex);
            }
        }
    };

    @Before
    public void setUp() {
        // The cast relies on the factory returning this implementation, whose timeout checker and
        // stop the tests use.
        registrator = (CallRegistratorImpl) CallFactory.getNewCallRegistrator();
    }

    @After
    public void tearDown() {
        registrator.stop();
    }

    private PendingCallState register(int xid, final boolean batch) {
        // Arguments and result are both void; only the callback's failures are checked.
        PendingCallState state = new PendingCallState(controller, 1, xid, XdrVoid.XDR_VOID,
                XdrVoid.XDR_VOID, callback(batch));
        registrator.registerPendingCall(xid, state);
        return state;
    }

    private RpcCallback<XdrAble> callback(final boolean batch) {
        return new RpcCallback<XdrAble>() {
            @Override
            public void onReply(XdrAble reply) {
            }

            @Override
            public void onFailure(OncRpcException e) {
                failures.add(e.getReason());
            }

            @Override
            public boolean isBatchCallback() {
                return batch;
            }
        };
    }

    @Test
    public void batchCallStaysRegisteredAfterAReplyAndPlainCallIsRemoved() {
        PendingCallState plain = register(1, false);
        PendingCallState batch = register(2, true);
        assertSame(plain, registrator.headerReceived(1));
        // headerReceived finds the call without removing it; callReplied removes a plain call, so
        // a second header for xid 1 finds nothing.
        assertSame(plain, registrator.callReplied(1));
        assertNull(registrator.headerReceived(1));
        for (int i = 0; i < 3; i++) {
            assertSame(batch, registrator.headerReceived(2));
            // A batch call answers to any number of replies under the same xid.
            assertSame(batch, registrator.callReplied(2));
        }
    }

    @Test
    public void timeoutCheckerFailsPlainCallsAtOnceAndIdleBatchCallsOnASecondCheck() throws Exception {
        register(1, false);
        PendingCallState batch = register(2, true);
        TimeoutChecker checker = registrator.getTimeoutChecker();
        // keep the checker's own task from checking in between
        checker.checkEveryMs(60000);
        registrator.setCallTimeout(50);
        try {
            // 60 ms exceeds the 50 ms timeout, so the next check finds both calls overdue.
            Thread.sleep(60);
            checker.checkTimeouts();
            // the plain call timed out; the idle batch call is only marked
            assertEquals(1, failures.size());
            assertEquals(OncRpcException.RPC_TIMEDOUT, (int) failures.get(0));
            assertNull(registrator.headerReceived(1));

            // a reply in between keeps the batch call alive
            registrator.headerReceived(2);
            Thread.sleep(60);
            // Because a header arrived since the last check, the batch call is not failed this
            // time.
            checker.checkTimeouts();
            assertEquals(1, failures.size());
            Thread.sleep(60);
            checker.checkTimeouts();
            // Two checks in a row with no reply between them fail the batch call on the second,
            // which also unregisters it.
            assertEquals(2, failures.size());
            assertNull(registrator.headerReceived(2));
        } finally {
            // Resets the timeout whether or not the assertions pass.
            registrator.setCallTimeout(30000);
        }
    }

    @Test
    public void stopFailsPendingCalls() {
        register(1, false);
        register(2, true);
        registrator.stop();
        // Both calls, plain and batch, reach onFailure; the first recorded failure carries
        // RPC_FAILED.
        assertEquals(2, failures.size());
        assertEquals(OncRpcException.RPC_FAILED, (int) failures.get(0));
    }

    @Test
    public void callRegisteredWhileStopRunsIsFailedToo() {
        // stop() runs after registerPendingCall checked the run flag, before the state is stored
        PendingCallState state = new PendingCallState(controller, 1, 3, XdrVoid.XDR_VOID,
                XdrVoid.XDR_VOID, callback(false)) {
            @Override
            void setCallRegistrator(CallFactory.CallRegistrator callRegistrator) {
                super.setCallRegistrator(callRegistrator);
                // The registrator is stopped from within its own registration of this state.
                callRegistrator.stop();
            }
        };
        registrator.registerPendingCall(3, state);
        assertEquals(1, failures.size());
        // The late call must reach onFailure and must not remain registered.
        assertNull(registrator.headerReceived(3));
    }
}
