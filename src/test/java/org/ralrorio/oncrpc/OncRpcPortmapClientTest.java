/*
 * Exercises the clients against the portmapper on the loopback address. Both TCP and UDP clients
 * are created for the portmapper itself and query it through GETPORT. The tests also cover a
 * lookup of an unregistered program, a UDP call that never gets an answer, and the accessors and
 * close of the HTTP client.
 */
package org.ralrorio.oncrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * Needs a portmapper on this machine, as .ci/run starts it (rpcbind).
 */
public class OncRpcPortmapClientTest {

    private static final InetAddress LOCALHOST = InetAddress.getLoopbackAddress();

    /** Asks the portmapper, through the given client, for its own port. */
    private static int getPortThrough(OncRpcClient client) throws Exception {
        XdrInt port = new XdrInt();
        client.call(OncRpcPortmapClient.PMAPPROC_GETPORT, new XdrAble() {
            public void xdrEncode(XdrEncodingStream xdr) throws OncRpcException, IOException {
                // A portmap mapping of program, version, protocol and port, asking for the TCP
                // port of program 100000 version 2, the portmapper's own, so the answer is the
                // portmapper's port.
                for (int value : new int[] {100000, 2, OncRpcProtocols.ONCRPC_TCP, 0}) {
                    xdr.xdrEncodeInt(value);
                }
            }

            // Empty because this object is only ever encoded as the call's arguments.
            public void xdrDecode(XdrDecodingStream xdr) {
            }
        }, port);
        return port.intValue();
    }

    @Test
    public void tcpAndUdpClientsFindTheirPortThroughThePortmapper() throws Exception {
        for (int protocol : new int[] {OncRpcProtocols.ONCRPC_TCP, OncRpcProtocols.ONCRPC_UDP}) {
            OncRpcClient client = OncRpcClient.newOncRpcClient(LOCALHOST, 100000, 2, protocol);
            // The factory must return a TCP client for the TCP protocol and another class for UDP;
            // both must sit on 111, the portmapper's well-known port.
            assertEquals(protocol == OncRpcProtocols.ONCRPC_TCP, client instanceof OncRpcTcpClient);
            assertEquals(111, client.getPort());
            assertEquals(111, getPortThrough(client));
            client.close();
        }
    }

    @Test
    public void unregisteredProgramIsReported() throws Exception {
        OncRpcPortmapClient portmap = new OncRpcPortmapClient(LOCALHOST);
        try {
            // The portmapper answers port 0 for a mapping it does not hold; the client is expected
            // to turn that into RPC_PROGNOTREGISTERED.
            portmap.getPort(0x20000003, 1, OncRpcProtocols.ONCRPC_TCP);
            fail();
        } catch (OncRpcException e) {
            assertEquals(OncRpcException.RPC_PROGNOTREGISTERED, e.getReason());
        } finally {
            portmap.close();
        }
    }

    @Test
    public void lostDatagramTimesOut() throws Exception {
        // A bound datagram socket that never reads or answers, so the call is lost and the 200 ms
        // timeout set below ends it quickly.
        DatagramSocket silent = new DatagramSocket(0, LOCALHOST);
        OncRpcUdpClient client = new OncRpcUdpClient(LOCALHOST, 100000, 2, silent.getLocalPort());
        client.setTimeout(200);
        try {
            getPortThrough(client);
            fail();
        } catch (OncRpcException e) {
            assertEquals(OncRpcException.RPC_TIMEDOUT, e.getReason());
        } finally {
            client.close();
            silent.close();
        }
    }

    @Test
    public void httpClientConnectsAndCloses() throws Exception {
        // A listening socket with a backlog of one. The accept below only returns because the
        // client connects while it is constructed, and nothing ever answers over HTTP.
        ServerSocket web = new ServerSocket(0, 1, LOCALHOST);
        OncRpcHttpClient client = new OncRpcHttpClient("127.0.0.1", web.getLocalPort(), "/cgi-bin/oncrpc",
                "localhost", 100000, 2, 111, OncRpcProtocols.ONCRPC_TCP);
        Socket connection = web.accept();
        assertEquals("127.0.0.1", client.getHostname());
        assertEquals(web.getLocalPort(), client.getHttpPort());
        assertNull(client.getCharacterEncoding());
        client.setCharacterEncoding("UTF-8");
        assertEquals("UTF-8", client.getCharacterEncoding());
        client.close();
        // A read of -1 shows the client's close reached the server side as end of stream.
        assertTrue(connection.getInputStream().read() < 0);
        connection.close();
        web.close();
    }
}
