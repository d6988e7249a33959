package org.ralrorio.oncrpc.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.ralrorio.oncrpc.ExecutorsUtils;
import org.ralrorio.oncrpc.OncRpcException;
import org.ralrorio.oncrpc.XdrAble;

/**
 * Instances of class <code>OncRpcTcpServerTransport</code> accept the TCP
 * connections of ONC/RPC clients on one port and hand each to a new
 * {@link OncRpcTcpConnectionServerTransport}, which reads and dispatches its
 * calls.
 */
public class OncRpcTcpServerTransport extends OncRpcServerTransport {

    private final static Logger _logger = Logger.getLogger(OncRpcTcpServerTransport.class.getName());

    /**
     * Socket timeout in milliseconds for the connections while they read the
     * rest of a call.
     */
    private static final int TRANSMISSION_TIMEOUT = 30000;

    /** The socket accepting the connections. */
    private final ServerSocket serverSocket;

    /** The buffer size of the connections' XDR streams. */
    private final int bufferSize;

    /** The connection transports that are open. */
    private final Set<OncRpcTcpConnectionServerTransport> openTransports =
            new CopyOnWriteArraySet<OncRpcTcpConnectionServerTransport>();

    /**
     * null stands for the platform's default encoding.
     */
    private String characterEncoding = null;

    /**
     * Constructs a server transport and binds it to its port.
     *
     * @param dispatcher the dispatcher the calls are handed to.
     * @param port the port to listen on; <code>0</code> takes any free port.
     * @param program the served program number.
     * @param version the served program version.
     * @param bufferSize the buffer size of the connections' XDR streams.
     * @throws OncRpcException if an ONC/RPC error occurs.
     * @throws IOException if the port can not be bound.
     */
    public OncRpcTcpServerTransport(OncRpcDispatchable dispatcher, int port, int program, int version,
            int bufferSize) throws OncRpcException, IOException {
        // The single program version is wrapped in the array that every accepted connection is
        // given.
        super(dispatcher, port, new OncRpcServerTransportRegistrationInfo[] {
                new OncRpcServerTransportRegistrationInfo(program, version)
        });
        this.bufferSize = bufferSize;
        // Binding happens here, so a port that is in use fails the constructor, before listen()
        // runs.
        serverSocket = new ServerSocket(port);
        // Asking for port 0 binds any free port; this stores the real one so getPort() reports it.
        this.port = serverSocket.getLocalPort();
    }

    /**
     * Ignored: the connections need no registration.
     */
    @Override
    public void register() {
    }

    /**
     * Accepts connections on a daemon thread until the transport is closed.
     */
    @Override
    public void listen() {
        // The thread is a daemon, so the endless accept loop does not keep the JVM alive.
        ExecutorsUtils.executeNowOnDaemon(new Runnable() {
            @Override
            public void run() {
                acceptConnections();
            }
        });
    }

    /**
     * Runs until accept fails. The loop has no other exit.
     */
    private void acceptConnections() {
        while (true) {
            final Socket socket;
            try {
                // Blocks until a client connects. close() makes it throw, which ends the loop.
                socket = serverSocket.accept();
            } catch (IOException e) {
                // After close() the exception is the normal way to stop, so only a failure on an
                // open socket is logged.
                if (!serverSocket.isClosed()) {
                    _logger.log(Level.WARNING, "Cannot accept on port: " + port, e);
                }
                return;
            }
            try {
                // listen() returns at once, so this thread goes straight back to accepting while
                // the connection is served elsewhere.
                new OncRpcTcpConnectionServerTransport(dispatcher, socket, info, bufferSize, this,
                        TRANSMISSION_TIMEOUT).listen();
            } catch (Exception e) {
                // Only this connection is dropped. Its socket is closed so it does not stay open,
                // and accepting goes on.
                _logger.log(Level.WARNING, "Cannot serve connection: " + socket, e);
                try {
                    socket.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * Closes the listening socket and every open connection.
     */
    @Override
    public void close() {
        try {
            // The listening socket goes first, so the accept loop stops taking new connections.
            serverSocket.close();
        } catch (IOException e) {
            _logger.log(Level.FINE, "Exception on close: ", e);
        }
        // The copy-on-write set iterates over a snapshot, so connections that remove themselves
        // while closing do not disturb the loop.
        for (OncRpcTcpConnectionServerTransport transport : openTransports) {
            transport.close();
        }
    }

    /**
     * Adds an open connection, to be closed with this transport.
     *
     * @param transport the connection's transport.
     */
    public void addTransport(OncRpcTcpConnectionServerTransport transport) {
        openTransports.add(transport);
    }

    /**
     * Removes a closed connection.
     *
     * @param transport the connection's transport.
     */
    public void removeTransport(OncRpcTcpConnectionServerTransport transport) {
        openTransports.remove(transport);
    }

    /**
     * Sets the character encoding of the connections accepted from now on.
     */
    @Override
    public void setCharacterEncoding(String characterEncoding) {
        this.characterEncoding = characterEncoding;
    }

    @Override
    public String getCharacterEncoding() {
        return characterEncoding;
    }

    /**
     * Calls come through the connection transports only.
     */
    @Override
    protected void retrieveCall(XdrAble call) {
        // This transport only accepts. The dispatcher is never handed a call through it.
        throw new UnsupportedOperationException("Calls come through the connection transports");
    }

    /**
     * Calls come through the connection transports only.
     */
    @Override
    protected void reply(OncRpcCallInformation callInfo, OncRpcServerReplyMessage state, XdrAble reply) {
        throw new UnsupportedOperationException("Calls come through the connection transports");
    }

    /**
     * Calls come through the connection transports only.
     */
    @Override
    protected void exceptionOnDispatch(OncRpcCallInformation callInfo, Exception e) {
        throw new UnsupportedOperationException("Calls come through the connection transports");
    }
}
