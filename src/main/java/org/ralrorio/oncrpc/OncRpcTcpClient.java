package org.ralrorio.oncrpc;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ONC/RPC client calling over a connected TCP/IP (Transmission Control
 * Protocol) transport. Each call is one record of the record marking
 * standard; a daemon reader takes the reply records and hands each to the
 * call waiting for it, so that calls need not wait for each other.
 */
public class OncRpcTcpClient extends OncRpcClient {

    private final static Logger _logger = Logger.getLogger(OncRpcTcpClient.class.getName());

    /** The socket connected to the server. */
    private final Socket socket;

    /**
     * The stream call records are encoded into. Its own monitor guards it, so
     * that calls from several threads do not interleave: not the client's
     * monitor, which a subclass may hold while a blocking call waits for its
     * reply.
     */
    private final XdrTcpEncodingStream sendingXdr;

    /** The stream reply records are decoded from. */
    private final XdrTcpDecodingStream receivingXdr;

    /**
     * Constructs a client with the default buffer size and timeout.
     *
     * @see #OncRpcTcpClient(InetAddress, int, int, int, int, int, int)
     */
    public OncRpcTcpClient(InetAddress host, int program, int version, int port)
            throws OncRpcException, IOException {
        this(host, program, version, port, 0);
    }

    /**
     * Constructs a client with the default timeout.
     *
     * @see #OncRpcTcpClient(InetAddress, int, int, int, int, int, int)
     */
    public OncRpcTcpClient(InetAddress host, int program, int version, int port, int bufferSize)
            throws OncRpcException, IOException {
        this(host, program, version, port, bufferSize, -1);
    }

    /**
     * Constructs a client over plain TCP.
     *
     * @see #OncRpcTcpClient(InetAddress, int, int, int, int, int, int)
     */
    public OncRpcTcpClient(InetAddress host, int program, int version, int port, int bufferSize,
            int timeout) throws OncRpcException, IOException {
        this(host, program, version, port, bufferSize, timeout, OncRpcProtocols.ONCRPC_TCP);
    }

    /**
     * Constructs an instance of a calling ONC/RPC client stub over TCP/IP and
     * connects it to the server.
     *
     * @param host       Host address of the server.
     * @param program    Program number to be called at the server.
     * @param version    Program version number to be called at the server.
     * @param port       Port of the server; <code>0</code> asks the server's
     *                   portmapper for it.
     * @param bufferSize Size of the buffers for sending and receiving records;
     *                   smaller sizes are raised to 1024 bytes.
     * @param timeout    Timeout for blocking calls in milliseconds; a negative
     *                   value keeps the default.
     * @param protocol   The protocol, see {@link OncRpcProtocols}.
     * @throws OncRpcException if the portmapper does not know the program.
     * @throws IOException if the connection can not be established.
     */
    public OncRpcTcpClient(InetAddress host, int program, int version, int port, int bufferSize,
            int timeout, int protocol) throws OncRpcException, IOException {
        super(host, program, version, port, protocol);
        // The socket uses getHost() and getPort() from the base class, not the arguments, so a
        // port of 0 connects to whatever port the base class settled on.
        socket = new Socket(getHost(), getPort());
        // This runs while sendingXdr and receivingXdr are still unassigned. An override also runs
        // before its own subclass's field initializers, so it must not rely on them.
        final FragmentTunnel tunnel = createTunnel(socket);
        // Both streams share one tunnel. A bufferSize of 0, passed by the shorter constructors, is
        // raised to 1024 bytes.
        sendingXdr = new XdrTcpEncodingStream(tunnel, bufferSize);
        receivingXdr = new XdrTcpDecodingStream(tunnel, bufferSize);
        // The shorter constructors pass -1 to keep the default. A timeout of 0 is passed on to
        // setTimeout() as given.
        if (timeout >= 0) {
            setTimeout(timeout);
        }
        // The state is OPEN before the reader starts, so the reader's inClosingState() test is
        // false unless close() has run.
        setState(State.OPEN);
        // The reader starts last so that it only ever sees built streams. As a daemon thread, it
        // does not keep the JVM alive.
        ExecutorsUtils.executeNowOnDaemon(new Runnable() {
            @Override
            public void run() {
                readReplies();
            }
        });
    }

    /**
     * Creates the tunnel that carries the record fragments over the socket.
     *
     * @param socket the connected socket.
     * @return a plain tunnel.
     * @throws IOException if the socket's streams can not be had.
     * @throws OncRpcException if a subclass fails to prepare its tunnel.
     */
    protected FragmentTunnel createTunnel(Socket socket) throws IOException, OncRpcException {
        return new FragmentTunnel(socket);
    }

    /**
     * Reads reply records until the connection ends. An end that the client
     * did not ask for closes the client, fails its pending calls and raises
     * {@link ConnectionEventHandler.ConnectionEvent#CLOSED_BY_REMOTE}.
     */
    private void readReplies() {
        try {
            while (true) {
                // Each turn reads one whole record. beginDecoding() blocks until the next record
                // arrives.
                receivingXdr.beginDecoding();
                receiveReply(receivingXdr);
            }
        } catch (Exception e) {
            // close() sets CLOSING before it closes the socket, so the failure caused by our own
            // close is recognised here and ends quietly.
            if (inClosingState()) {
                return;
            }
            _logger.log(Level.FINE, "Connection to " + getHost() + ":" + getPort() + " ended", e);
            try {
                // A failure to close is ignored. The event is raised afterwards so that handlers
                // find the client already closed.
                close();
            } catch (OncRpcException ignore) {
            }
            handleEvent(ConnectionEventHandler.ConnectionEvent.CLOSED_BY_REMOTE);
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
     * Registers the callback, if any, and sends the call; the reader hands
     * the reply to the callback.
     */
    @Override
    public void call(int procedureNumber, int versionNumber, XdrAble params, XdrAble result,
            RpcCallback callback) throws OncRpcException {
        sendCall(sendingXdr, procedureNumber, versionNumber, params, result, callback);
    }

    /**
     * Closes the connection; calls still pending fail.
     */
    @Override
    public void close() throws OncRpcException {
        // This must come before socket.close(): the reader tells a requested close from a lost
        // connection only by this state.
        setState(State.CLOSING);
        try {
            // Closing the socket first unblocks the reader waiting in beginDecoding().
            socket.close();
            sendingXdr.close();
            receivingXdr.close();
        } catch (IOException e) {
            _logger.log(Level.FINE, "Exception on close: ", e);
        } finally {
            // This runs in finally, so pending calls fail and the state reaches CLOSED even when
            // closing the socket or streams throws.
            super.close();
            setState(State.CLOSED);
        }
    }

    @Override
    public void setCharacterEncoding(String characterEncoding) {
        sendingXdr.setCharacterEncoding(characterEncoding);
        receivingXdr.setCharacterEncoding(characterEncoding);
    }

    @Override
    public String getCharacterEncoding() {
        // The receiving stream is asked for its encoding because setCharacterEncoding() always
        // sets both streams to the same value.
        return receivingXdr.getCharacterEncoding();
    }
}
