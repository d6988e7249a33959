package org.ralrorio.oncrpc;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ONC/RPC client calling over UDP/IP (User Datagram Protocol). Each call is
 * one datagram; a daemon reader takes the reply datagrams and hands each to
 * the call waiting for it. Calls are not retransmitted: a lost datagram ends
 * in RPC_TIMEDOUT.
 */
public class OncRpcUdpClient extends OncRpcClient {

    private final static Logger _logger = Logger.getLogger(OncRpcUdpClient.class.getName());

    /** The largest payload of a UDP datagram over IPv4. */
    private static final int DATAGRAM_SIZE = 65507;

    /** The socket calls are sent and replies received through. */
    private final DatagramSocket socket;

    /** The stream a call is encoded into; ending the record sends it as one datagram. */
    private final XdrBufferEncodingStream sendingXdr = new XdrBufferEncodingStream(DATAGRAM_SIZE) {
        @Override
        public void endEncoding() throws IOException {
            // Everything encoded since the record began goes out as one datagram to the base
            // class's host and port.
            socket.send(new DatagramPacket(getXdrData(), getXdrLength(), getHost(), getPort()));
        }
    };

    /**
     * Constructs an instance of a calling ONC/RPC client stub over UDP/IP.
     *
     * @param host    Host address of the server.
     * @param program Program number to be called at the server.
     * @param version Program version number to be called at the server.
     * @param port    Port of the server; <code>0</code> asks the server's
     *                portmapper for it.
     * @throws OncRpcException if the portmapper does not know the program.
     * @throws IOException if the socket can not be opened.
     */
    public OncRpcUdpClient(InetAddress host, int program, int version, int port)
            throws OncRpcException, IOException {
        super(host, program, version, port, OncRpcProtocols.ONCRPC_UDP);
        // The socket is unbound and not connected, so it gets an ephemeral local port, and replies
        // to the calls arrive there.
        socket = new DatagramSocket();
        setState(State.OPEN);
        // The reader starts only after the socket exists and the state is OPEN, so its loop does
        // not end at once.
        ExecutorsUtils.executeNowOnDaemon(new Runnable() {
            @Override
            public void run() {
                readReplies();
            }
        });
    }

    /**
     * Reads reply datagrams until the client is closed.
     */
    private void readReplies() {
        // The buffer holds the largest IPv4 UDP payload, 65535 − 20 (IP header) − 8 (UDP header) =
        // 65507, so no reply is cut short.
        final byte[] buffer = new byte[DATAGRAM_SIZE];
        final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        while (!inClosingState()) {
            try {
                // receive() shrinks the packet's length to the last datagram. Without this reset,
                // a short reply would cap the size of every later one.
                packet.setLength(buffer.length);
                socket.receive(packet);
                // A new stream is made for each datagram, over the shared buffer. receiveReply()
                // runs on this thread before the next receive() overwrites the buffer.
                final XdrBufferDecodingStream xdr = new XdrBufferDecodingStream(buffer, packet.getLength());
                // The encoding is read for each datagram, so a change made with
                // setCharacterEncoding() applies to later replies.
                xdr.setCharacterEncoding(getCharacterEncoding());
                xdr.beginDecoding();
                receiveReply(xdr);
            } catch (OncRpcException e) {
                _logger.log(Level.FINE, "Datagram is no reply: ", e);
            } catch (IOException e) {
                if (!inClosingState()) {
                    _logger.log(Level.WARNING, "Cannot receive from " + socket, e);
                }
                return;
            }
        }
    }

    /**
     * Sends the call without waiting for a reply.
     */
    @Override
    public void call(int procedureNumber, int versionNumber, XdrAble params) throws OncRpcException {
        call(procedureNumber, versionNumber, params, null, null);
    }

    /**
     * Registers the callback, if any, and sends the call as one datagram; the
     * reader hands the reply to the callback.
     */
    @Override
    public void call(int procedureNumber, int versionNumber, XdrAble params, XdrAble result,
            RpcCallback callback) throws OncRpcException {
        sendCall(sendingXdr, procedureNumber, versionNumber, params, result, callback);
    }

    /**
     * Closes the socket; calls still pending fail.
     */
    @Override
    public void close() throws OncRpcException {
        // CLOSING must be set before the socket closes, so that the reader's failing receive()
        // ends without a warning.
        setState(State.CLOSING);
        socket.close();
        super.close();
        setState(State.CLOSED);
    }

    @Override
    public void setCharacterEncoding(String characterEncoding) {
        // Only the sending stream holds the encoding. The reader copies it into each reply stream.
        sendingXdr.setCharacterEncoding(characterEncoding);
    }

    @Override
    public String getCharacterEncoding() {
        return sendingXdr.getCharacterEncoding();
    }
}
