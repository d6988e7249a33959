/*
 * Starts a TCP server transport on a free port whose dispatcher records the caller that the
 * connection counter names, then echoes a dynamic opaque back. One call is driven over a raw
 * socket with hand-built record streams. The test checks that the counter holds exactly that
 * connection, with the client's address and the byte counts of call and reply, and that the count
 * falls to zero once the socket closes.
 */
package org.ralrorio.oncrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.ralrorio.oncrpc.server.OncRpcCallInformation;
import org.ralrorio.oncrpc.server.OncRpcDispatchable;
import org.ralrorio.oncrpc.server.OncRpcTcpServerTransport;
import org.ralrorio.oncrpc.tools.NoopSecurity;

public class ConnectionCounterTest {

    @Test
    public void countsLiveConnectionsAndNamesTheCaller() throws Exception {
        NoopSecurity.initialise();
        // Capacity one: a single call is expected, and the test waits on this queue for the
        // caller's name.
        final BlockingQueue<String> callers = new ArrayBlockingQueue<String>(1);
        OncRpcTcpServerTransport server = new OncRpcTcpServerTransport(new OncRpcDispatchable() {
            @Override
            public void dispatchOncRpcCall(OncRpcCallInformation call, int program, int version,
                    int procedure) throws OncRpcException, IOException {
                // Read on the dispatching thread, where the counter is expected to name the
                // connection the call arrived on.
                callers.add(ConnectionCounter.getCurrentConnection().clientsIpAddressAndPort());
                XdrDynamicOpaque data = new XdrDynamicOpaque();
                call.retrieveCall(data);
                call.reply(data);
            }
        }, 0, 1, 1, 4096);
        server.listen();

        // a raw socket, so that its local address is known
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getPort());
        FragmentTunnel tunnel = new FragmentTunnel(socket);
        XdrTcpEncodingStream out = new XdrTcpEncodingStream(tunnel, 4096);
        XdrTcpDecodingStream in = new XdrTcpDecodingStream(tunnel, 4096);
        out.beginEncoding(null, 0);
        new OncRpcCallMessage(1, 1, 1, 0, null).xdrEncode(out);
        new XdrDynamicOpaque(new byte[1000]).xdrEncode(out);
        out.endEncoding();
        in.beginDecoding();
        new OncRpcReplyMessage().xdrDecode(in);
        assertEquals(1000, in.xdrDecodeDynamicOpaque().length);
        in.endDecoding();

        assertEquals(socket.getLocalSocketAddress().toString(), callers.poll(10, TimeUnit.SECONDS));
        // The counter is static, so a count of exactly one relies on no other connection being
        // open in this JVM.
        assertEquals(1, ConnectionCounter.getNumConnections());
        ConnectionCounter.RpcClientInfo info = ConnectionCounter.iterator().next();
        assertEquals(socket.getLocalSocketAddress(), (InetSocketAddress) info._clientAddress);
        // call: 4 + 40 + 4 + 1000 bytes; reply: 4 + 24 + 4 + 1000 bytes
        assertEquals(1048, info.bytesIn());
        // The 40 call-header bytes are ten words: xid, message type, RPC version, program,
        // version, procedure, and an empty credential and verifier of two words each. The 24
        // reply-header bytes are xid, message type, reply status, a two-word empty verifier and
        // the accept status.
        assertEquals(1032, info.bytesOut());

        socket.close();
        // The server notices the close asynchronously, so this polls for up to 100 rounds of 50
        // ms, about five seconds.
        for (int i = 0; i < 100 && ConnectionCounter.getNumConnections() > 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, ConnectionCounter.getNumConnections());
        server.close();
    }
}
