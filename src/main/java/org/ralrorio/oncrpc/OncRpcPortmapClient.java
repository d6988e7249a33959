package org.ralrorio.oncrpc;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Asks the portmapper of a host (RFC 1833, version 2) for the ports of ONC/RPC
 * programs.
 */
public class OncRpcPortmapClient {

    /** The program number of the portmapper. */
    public static final int PMAP_PROGRAM = 100000;

    /** The version of the portmapper protocol spoken. */
    public static final int PMAP_VERSION = 2;

    /** The port the portmapper listens on. */
    public static final int PMAP_PORT = 111;

    /** The procedure that looks up the port of a program. */
    public static final int PMAPPROC_GETPORT = 3;

    /** The client calling the portmapper. */
    private final OncRpcClient portmapClient;

    /**
     * Connects to the portmapper of the given host.
     *
     * @param host the host whose portmapper is asked.
     * @throws OncRpcException if an ONC/RPC error occurs.
     * @throws IOException if the portmapper can not be reached.
     */
    public OncRpcPortmapClient(InetAddress host) throws OncRpcException, IOException {
        // The portmapper is always called over TCP on port 111, whatever protocol the looked-up
        // program uses. The one connection serves every getPort() until close().
        portmapClient = new OncRpcTcpClient(host, PMAP_PROGRAM, PMAP_VERSION, PMAP_PORT);
    }

    /**
     * Asks the portmapper for the port of a program.
     *
     * @param program the program number.
     * @param version the program version.
     * @param protocol the protocol, {@link OncRpcProtocols#ONCRPC_TCP} or
     *        {@link OncRpcProtocols#ONCRPC_UDP}.
     * @return the port the program listens on.
     * @throws OncRpcException with RPC_PROGNOTREGISTERED if the program is
     *         not registered, or if the call fails.
     */
    public int getPort(final int program, final int version, final int protocol) throws OncRpcException {
        final XdrAble mapping = new XdrAble() {
            public void xdrEncode(XdrEncodingStream xdr) throws OncRpcException, IOException {
                xdr.xdrEncodeInt(program);
                xdr.xdrEncodeInt(version);
                xdr.xdrEncodeInt(protocol);
                // The fourth field of a mapping is the port, which GETPORT does not use. It is
                // sent as 0.
                xdr.xdrEncodeInt(0);
            }

            // This object is only ever encoded as the parameters of the call, so there is nothing
            // to decode.
            public void xdrDecode(XdrDecodingStream xdr) throws OncRpcException, IOException {
            }
        };
        final XdrInt port = new XdrInt();
        portmapClient.call(PMAPPROC_GETPORT, mapping, port);
        // The portmapper answers 0 for a program it does not know, instead of failing the call.
        // That answer is turned into RPC_PROGNOTREGISTERED here.
        if (port.intValue() == 0) {
            throw new OncRpcException(OncRpcException.RPC_PROGNOTREGISTERED);
        }
        return port.intValue();
    }

    /**
     * Closes the connection to the portmapper.
     *
     * @throws OncRpcException if an ONC/RPC error occurs.
     */
    public void close() throws OncRpcException {
        portmapClient.close();
    }
}
