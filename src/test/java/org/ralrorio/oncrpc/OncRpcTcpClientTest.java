/*
 * Serves a test program over a TCP server transport on a free loopback port, using the basic
 * dispatcher plus two procedures of its own. A fresh client is opened before each test, and both
 * are closed after it. The tests cover blocking and callback calls and the ways a call can fail:
 * an undecodable result, an unknown procedure, a timeout, and a connection the server drops.
 * Several tests then ping again to show the connection is still usable.
 */
package org.ralrorio.oncrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.ralrorio.oncrpc.server.OncRpcCallInformation;
import org.ralrorio.oncrpc.server.OncRpcTcpServerTransport;
import org.ralrorio.oncrpc.tools.BasicServerConfigurable;
import org.ralrorio.oncrpc.tools.BasicServerDispatcher;
import org.ralrorio.oncrpc.tools.NoopSecurity;

public class OncRpcTcpClientTest {

    private static final int PROGRAM = 0x20000001;
    /** Procedures besides the pings of BasicServerDispatcher. */
    private static final int PROC_NEVER_REPLY = 7;
    private static final int PROC_CLOSE = 8;

    private OncRpcTcpServerTransport server;
    private OncRpcTcpClient client;

    @Before
    public void setUp() throws Exception {
        NoopSecurity.initialise();
        server = new OncRpcTcpServerTransport(new BasicServerDispatcher() {
            @Override
            public void dispatchOncRpcCall(OncRpcCallInformation call, int program, int version,
                    int procedure) throws OncRpcException, IOException {
                // Procedure 7 reads its void arguments and never replies; procedure 8 makes the
                // dispatcher throw, which the test expects to end with the server closing the
                // connection.
                if (procedure == PROC_NEVER_REPLY) {
                    call.retrieveCall(XdrVoid.XDR_VOID);
                } else if (procedure == PROC_CLOSE) {
                    throw new IOException("connection closed by the test");
                } else {
                    // Every other procedure, the pings as well as unknown numbers, goes to the
                    // basic dispatcher.
                    super.dispatchOncRpcCall(call, program, version, procedure);
                }
            }
        }, 0, PROGRAM, 1, 0);
        server.listen();
        client = new OncRpcTcpClient(InetAddress.getLoopbackAddress(), PROGRAM, 1, server.getPort());
    }

    @After
    public void tearDown() throws Exception {
        client.close();
        server.close();
    }

    private int ping(int value) throws OncRpcException {
        XdrInt reply = new XdrInt();
        // The server is expected to echo the int back, as the tests below assert.
        client.call(BasicServerConfigurable.PROC_PING_INT, new XdrInt(value), reply);
        return reply.intValue();
    }

    @Test
    public void blockingCallReturnsTheServersResult() throws Exception {
        assertEquals(42, ping(42));
    }

    @Test
    public void resultThatFailsToDecodeFailsOnlyItsCall() throws Exception {
        // the void ping's call ends right after its empty verifier; its empty reply holds no int
        try {
            client.call(BasicServerConfigurable.PROC_PING_VOID, XdrVoid.XDR_VOID, new XdrInt());
            fail();
        } catch (OncRpcException e) {
            assertEquals(OncRpcException.RPC_CANTDECODERES, e.getReason());
        }
        // This ping must still succeed, so the failed decode must not leave the connection out of
        // step with the server's replies.
        assertEquals(-1, ping(-1));
    }

    @Test
    public void unknownProcedureFailsAndTheConnectionStaysInStep() throws Exception {
        try {
            // Procedure 99 is handled neither by the basic dispatcher nor by this test's own
            // cases.
            client.call(99, new XdrInt(1), new XdrInt());
            fail();
        } catch (OncRpcException e) {
            assertEquals(OncRpcException.RPC_PROCUNAVAIL, e.getReason());
        }
        assertEquals(43, ping(43));
    }

    @Test
    public void callbacksGetTheirOwnReplies() throws Exception {
        final BlockingQueue<Integer> replies = new ArrayBlockingQueue<Integer>(10);
        // Ten asynchronous calls with the values 0 to 9; each callback puts the value it received,
        // or -1 on failure, into the queue sized for all ten.
        for (int i = 0; i < 10; i++) {
            client.call(BasicServerConfigurable.PROC_PING_INT, new XdrInt(i), new XdrInt(),
                    new RpcCallback<XdrAble>() {
                        @Override
                        public void onReply(XdrAble reply) {
                            replies.add(((XdrInt) reply).intValue());
                        }

                        @Override
                        public void onFailure(OncRpcException e) {
                            replies.add(-1);
                        }

                        @Override
                        public boolean isBatchCallback() {
                            return false;
                        }
                    });
        }
        int sum = 0;
        for (int i = 0; i < 10; i++) {
            // poll returns null after ten seconds without a reply, and unboxing that null fails
            // the test. The expected sum of 45 is 0+1+...+9; any failure adds -1 instead of its
            // value.
            sum += replies.poll(10, TimeUnit.SECONDS);
        }
        assertEquals(45, sum);
    }

    @Test
    public void unansweredCallTimesOut() throws Exception {
        client.setTimeout(300);
        long start = System.currentTimeMillis();
        try {
            // The server never replies, so the call can only end on the client's own 300 ms
            // timeout.
            client.call(PROC_NEVER_REPLY, XdrVoid.XDR_VOID, new XdrInt());
            fail();
        } catch (OncRpcException e) {
            assertEquals(OncRpcException.RPC_TIMEDOUT, e.getReason());
        }
        long took = System.currentTimeMillis() - start;
        // The call must last at least the 300 ms timeout and end well before five seconds; the
        // ping after it shows the connection still works.
        assertTrue("took " + took, took >= 300 && took < 5000);
        assertEquals(44, ping(44));
    }

    @Test
    public void connectionClosedByTheServerFailsThePendingCall() throws Exception {
        final BlockingQueue<ConnectionEventHandler.ConnectionEvent> events =
                new ArrayBlockingQueue<ConnectionEventHandler.ConnectionEvent>(1);
        // Records how the client saw the connection end; the queue holds a single event.
        client.setConnectionEventHandler(new ConnectionEventHandler() {
            @Override
            public void handle(OncRpcClient c, ConnectionEvent event) {
                events.add(event);
            }
        });
        try {
            client.call(PROC_CLOSE, XdrVoid.XDR_VOID, new XdrInt());
            fail();
        } catch (OncRpcException e) {
            // The pending call is expected to fail with RPC_FAILED once the server has dropped the
            // connection.
            assertEquals(OncRpcException.RPC_FAILED, e.getReason());
        }
        assertEquals(ConnectionEventHandler.ConnectionEvent.CLOSED_BY_REMOTE, events.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void unknownProtocolIsRefused() throws Exception {
        try {
            // 99 names neither TCP nor UDP, so the factory is expected to refuse it with an
            // exception instead of opening a client.
            OncRpcClient.newOncRpcClient(InetAddress.getLoopbackAddress(), PROGRAM, 1, server.getPort(), 99);
            fail();
        } catch (OncRpcException e) {
            assertEquals(17, e.getReason());
        }
    }
}
