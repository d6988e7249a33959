/*
 * Checks that RpcBandwidthServer answers pings on its fixed DEFAULT_PORT and stops listening after
 * stop, and that a BasicServerConfigurable serves calls with a dispatcher set after construction.
 * Both tests reach the server through plain TCP clients on the loopback address.
 */
package org.ralrorio.oncrpc.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.ralrorio.oncrpc.OncRpcException;
import org.ralrorio.oncrpc.OncRpcTcpClient;
import org.ralrorio.oncrpc.XdrInt;
import org.ralrorio.oncrpc.XdrVoid;
import org.ralrorio.oncrpc.server.OncRpcCallInformation;

public class RpcBandwidthServerTest {

    @Test
    public void startsOnItsPortAnswersPingsAndStops() throws Exception {
        RpcBandwidthServer server = new RpcBandwidthServer();
        // start() pings with 77 itself and throws if the server is not up
        server.start();
        OncRpcTcpClient client = new OncRpcTcpClient(InetAddress.getLoopbackAddress(),
                RpcBandwidthServer.program, RpcBandwidthServer.version, RpcBandwidthServer.DEFAULT_PORT);
        XdrInt reply = new XdrInt();
        // PROC_PING_INT echoes its argument, so 5 comes back.
        client.call(BasicServerConfigurable.PROC_PING_INT, new XdrInt(5), reply);
        assertEquals(5, reply.intValue());
        client.close();

        server.stop();
        // the listening socket is gone once the accepting thread has left accept()
        long deadline = System.currentTimeMillis() + 5000;
        // Polls every 50 ms for up to 5 s; a connect that still succeeds is closed at once, and
        // refusal ends the loop.
        while (true) {
            try {
                new Socket(InetAddress.getLoopbackAddress(), RpcBandwidthServer.DEFAULT_PORT).close();
            } catch (ConnectException refused) {
                break;
            }
            assertTrue("server still listens after stop()", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }

    @Test
    public void aDispatcherSetAfterConstructionServesTheCalls() throws Exception {
        // Borrows a free port number from the system and closes the probe so the server can bind
        // it.
        ServerSocket probe = new ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        // The security callback is initialised before the server is built.
        SecurityCallbackServerNoop.initialiseSecurity();
        BasicServerConfigurable server = new BasicServerConfigurable(port, new BasicServerDispatcher());
        // Replaces the constructor's dispatcher: procedure 5 is answered here with 55, all others
        // go to the base dispatcher.
        server.setDispatcher(new BasicServerDispatcher() {
            @Override
            public void dispatchOncRpcCall(OncRpcCallInformation call, int program, int version,
                    int procedure) throws OncRpcException, IOException {
                if (procedure == 5) {
                    // The void arguments are read off the call before the reply is sent.
                    call.retrieveCall(XdrVoid.XDR_VOID);
                    call.reply(new XdrInt(55));
                } else {
                    super.dispatchOncRpcCall(call, program, version, procedure);
                }
            }
        });
        server.start();
        OncRpcTcpClient client = new OncRpcTcpClient(InetAddress.getLoopbackAddress(),
                RpcBandwidthServer.program, 1, port);
        XdrInt reply = new XdrInt();
        try {
            client.call(5, XdrVoid.XDR_VOID, reply);
        } finally {
            client.close();
            server.shutdown();
        }
        // 55 shows the replacement dispatcher answered the call.
        assertEquals(55, reply.intValue());
    }
}
