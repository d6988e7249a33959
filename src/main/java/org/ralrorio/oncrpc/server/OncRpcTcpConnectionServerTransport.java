package org.ralrorio.oncrpc.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.ralrorio.oncrpc.ConnectionCounter;
import org.ralrorio.oncrpc.ExecutorsUtils;
import org.ralrorio.oncrpc.FragmentTunnel;
import org.ralrorio.oncrpc.OncRpcAuthenticationException;
import org.ralrorio.oncrpc.OncRpcException;
import org.ralrorio.oncrpc.OncRpcTcpSocketHelper;
import org.ralrorio.oncrpc.XdrAble;
import org.ralrorio.oncrpc.XdrTcpDecodingStream;
import org.ralrorio.oncrpc.XdrTcpEncodingStream;
import org.ralrorio.oncrpc.security.SecurityBackend;
import org.ralrorio.oncrpc.security.SecurityCallbackServer;

/**
 * Instances of the class <code>OncRpcTcpConnectionServerTransport</code>
 * are used by
 * {@link OncRpcTcpServerTransport} to send the call request to the 
 * application specific dispatch routine. Replies from the dispatch routine are
 * processed directly to remote peer.
 */
public class OncRpcTcpConnectionServerTransport extends
        OncRpcServerTransport {

    private final static Logger _logger = Logger.getLogger(OncRpcTcpConnectionServerTransport.class
            .getName());

    private final FragmentTunnel tunnel;

    private final AtomicBoolean _closed = new AtomicBoolean();
    private final AtomicBoolean _onDispatchExcLogged = new AtomicBoolean();

    private final RpcServerXdrReader _rpcReader;

    private Socket socket;
    private XdrTcpEncodingStream sendingXdr;
    private XdrTcpDecodingStream receivingXdr;

    private final OncRpcTcpServerTransport parent;

    /**
     * Socket timeout in milliseconds, aka SO_TIMEOUT.
     * It's used to specify a timeout during send operations.
     */
    protected final int transmissionTimeout;

    private String _debug_socketStringBeforeClose;
    private final long _debug_initAt;
    private long _debug_closedAt;

    /**
     * Constructs an <code>OncRpcTcpConnectionServerTransport</code> object for a
     * given program, version, socket and buffer size. This constructor applies
     * to connections established by remote peers directed to a RPC server port.
     *
     * @param dispatcher
     *          The application specific dispatching object.
     * @param socket
     *          The socket instance establishing the connection.
     * @param program
     *          The ONC/RPC program number to register with.
     * @param version
     *          The ONC/RPC version number to register with.
     * @param bufferSize
     *          The buffer size used during send and receive of RPC messages.
     * @param parent
     *          Corresponding server object
     * @param transmissionTimeout
     *          Value for TCP socket timeout, aka SO_TIMEOUT, used during transmission of data
     *
     * @throws OncRpcException
     *           if an ONC/RPC error occurs.
     * @throws IOException
     *           if an I/O error occurs.
     */
    public OncRpcTcpConnectionServerTransport(
            OncRpcDispatchable dispatcher, Socket socket,
            int program, int version, int bufferSize,
            OncRpcTcpServerTransport parent, int transmissionTimeout
    ) throws OncRpcException, IOException {
        this(dispatcher, socket,
                new OncRpcServerTransportRegistrationInfo[]{
                        new OncRpcServerTransportRegistrationInfo(program, version)
                },
                bufferSize,
                parent,
                transmissionTimeout);
    }

    /**
     * Constructs an <code>OncRpcTcpConnectionServerTransport</code> object for a
     * given program, version, socket and buffer size. This constructor applies
     * to connections established by remote peers directed to a RPC server port.
     *
     * @param dispatcher
     *          The application specific dispatching object.
     * @param socket
     *          The socket instance establishing the connection.
     * @param info
     *          Program numbers, version numbers and protocol identifiers to register with.
     * @param bufferSize
     *          The buffer size used during send and receive of RPC messages.
     * @param parent
     *          Corresponding server object
     * @param transmissionTimeout
     *          Value for TCP socket timeout, aka SO_TIMEOUT, used during transmission of data
     *
     * @throws IOException
     *           if an I/O error occurs.
     */
    public OncRpcTcpConnectionServerTransport(OncRpcDispatchable dispatcher,
                                              Socket socket,
                                              OncRpcServerTransportRegistrationInfo info[],
                                              int bufferSize,
                                              OncRpcTcpServerTransport parent,
                                              int transmissionTimeout) throws IOException {
        // Port 0 is a placeholder; the real port is taken from the accepted socket's local port
        // below.
        super(dispatcher, 0, info);
        this.parent = parent;
        this.transmissionTimeout = transmissionTimeout;
        _debug_initAt = System.currentTimeMillis();
        if (socket == null) {
            throw new IllegalArgumentException("Socket cannot be null");
        }
        this.socket = socket;

        port = socket.getLocalPort();

        OncRpcTcpSocketHelper socketHelper = new OncRpcTcpSocketHelper(socket);
        socketHelper.setNoTcpDelay(true, true);
        if (_logger.isLoggable(Level.FINE)) {
            _logger.fine("Buffer sizes before changes, send/rcv: "
                    + socketHelper.getSendBufferSize() +
                    "/" + socketHelper.getReceiveBufferSize());
        }
        socketHelper.setRequestedSocketBufSizes(true);
        if (_logger.isLoggable(Level.FINE)) {
            _logger.fine("Socket buffer sizes are; send/rcv: "
                    + socketHelper.getSendBufferSize() +
                    "/" + socketHelper.getReceiveBufferSize());
        }

        tunnel = new FragmentTunnel(socket);

        sendingXdr = new XdrTcpEncodingStream(tunnel, bufferSize);
        receivingXdr = new XdrTcpDecodingStream(tunnel, bufferSize);

        // Must come after both streams exist: setCharacterEncoding silently does nothing when a
        // stream is missing.
        setCharacterEncoding(parent.getCharacterEncoding());

        _rpcReader = new RpcServerXdrReader();

        // Every call is dispatched through a SecurityBackend that wraps the application dispatcher
        // and shares this connection's tunnel.
        this.dispatcher = new SecurityBackend(dispatcher,
                SecurityCallbackServer.getSecurityCallbackServer(), tunnel);
    }

    /**
     * Both XDR streams send and receive through this tunnel, so the setting applies to both
     * directions.
     */
    public void initTunnel(boolean encrypted) throws IOException {
        tunnel.setEncrypted(encrypted);
    }

    /**
     * Close the socket object associated with this server transport.
     */
    @Override
    public void close() {
        ConnectionCounter.closingRpcConnectionAndThread();

        // Starts as true so that if closeInternals throws, the finally block still deregisters the
        // transport from the parent. A repeated close that finds the transport already closed
        // returns false and skips deregistration.
        boolean closePerformed = true;
        try {
            closePerformed = closeInternals();
        } finally {
            // deregister only if this call actually closed the transport
            if (closePerformed) {
                deregisterThisTransport();
            }
        }
    }

    /**
     * Closes the socket and both XDR streams at most once: the compareAndSet lets only the first
     * caller, from any thread, do the work and return true; every later call returns false. Each
     * resource is closed in its own try so a failure on one still closes the rest, and nulling the
     * stream fields makes every later getValidXdr*Stream call throw IOException.
     */
    private boolean closeInternals() {
        if (_closed.compareAndSet(false, true)) {
            if (_logger.isLoggable(Level.FINE)) {
                _logger.fine("Going to close a socket: " + socket);
            }
            _debug_closedAt = System.currentTimeMillis();

            try {
                // Captured before the socket field is nulled, so the "Transport closed" messages
                // can still describe the socket afterwards.
                _debug_socketStringBeforeClose = String.valueOf(socket);
                socket.close();
            } catch (Exception e) {
                // ignore //
            } finally {
                socket = null;
            }
            try {
                sendingXdr.close();
            } catch (Exception e) {
                // ignore //
            } finally {
                sendingXdr = null;
            }
            try {
                receivingXdr.close();
            } catch (Exception e) {
                // ignore //
            } finally {
                receivingXdr = null;
            }

            return true;
        } else {
            if (_logger.isLoggable(Level.FINE)) {
                _logger.fine("Socket already closed: " + socket);
            }

            return false;
        }
    }

    /**
     * Private cleanup function called by the garbage collector.
     */
    @Override
    protected void finalize() {
        // Only releases the socket and streams; unlike close it neither deregisters from the
        // parent nor notifies ConnectionCounter.
        closeInternals();
    }

    /**
     * This method is abstract and will NOT be implemented by any subclass of
     * OncRpcServerTransport. It is reserved for future use if an even more
     * generalized transport concept is needed. Meanwhile some subclasses of
     * OncRpcServerTransport will throw an Error if called and all
     * other will ignore calls to this method. <code>register()</code> may be
     * called as often as wished.
     *
     * @throws OncRpcException
     */
    @Override
    public void register() throws OncRpcException {
        // Always throws; TCP connection transports are not registered through this method.
        throw new Error(
                "OncRpcTcpServerTransport.register() is abstract and can not be called."
        );
    }

    /**
     * Deserialize the incoming call for further processing.
     *
     * @param paramPrototype
     *          An abstract prototype of this call's parameters, used for later
     *          processing.
     * @throws OncRpcException
     * @throws IOException
     */
    @Override
    protected void retrieveCall(XdrAble paramPrototype)
            throws OncRpcException, IOException {
        // endDecoding after the parameters positions the stream at the end of the record.
        XdrTcpDecodingStream stream = getValidXdrDecodingStream();
        paramPrototype.xdrDecode(stream);
        stream.endDecoding();
    }

    /**
     * Begin serializing the reply and encode the reply header.
     *
     * @param callInfo
     *          Information about the call being answered.
     * @param state
     *          State value of the RPC reply.
     * @throws OncRpcException
     * @throws IOException
     */
    private void beginEncoding(OncRpcCallInformation callInfo,
                               OncRpcServerReplyMessage state) throws OncRpcException, IOException {
        XdrTcpEncodingStream stream = getValidXdrEncodingStream();
        stream.beginEncoding(callInfo.getPeerAddress(), callInfo.getPeerPort());
        state.xdrEncode(stream);
    }

    /**
     * Finish serialization and close the XDR stream. This must be the very last
     * operation in an RPC function reply.
     *
     * @throws OncRpcException
     * @throws IOException
     */
    private void endEncoding() throws OncRpcException, IOException {
        XdrTcpEncodingStream stream = getValidXdrEncodingStream();
        stream.endEncoding();
    }

    /**
     * Synchronized so that the header, body and end of one reply are written to the shared
     * encoding stream without another reply interleaving.
     */
    @Override
    protected synchronized void reply(OncRpcCallInformation callInfo,
                                      OncRpcServerReplyMessage state,
                                      XdrAble reply) throws OncRpcException, IOException {
        beginEncoding(callInfo, state);
        if (reply != null) {
            XdrTcpEncodingStream stream = getValidXdrEncodingStream();
            reply.xdrEncode(stream);
        }
        endEncoding();
    }

    /**
     * Returns at once; the reader runs on a daemon thread.
     */
    @Override
    public void listen() {
        // read requests on a daemon thread so that this call does not block
        ExecutorsUtils.executeNowOnDaemon(_rpcReader);
    }

    /**
     * Reads and dispatches calls on one connection until it is closed or a read or dispatch fails;
     * run always closes the transport on exit.
     */
    private class RpcServerXdrReader implements Runnable {

        private Thread runsOn;
        private String origName;

        private Socket socket;
        private XdrTcpDecodingStream receivingXdr;

        @Override
        public void run() {
            // Copies the outer socket because closeInternals nulls that field while this loop may
            // still use it for logging and timeouts.
            socket = OncRpcTcpConnectionServerTransport.this.socket;
            if (socket == null) {
                _logger.warning("Socket cannot be null");
                return;
            }
            ConnectionCounter.notificationFromNewThreadHandlingNewRpcConnection(socket);
            runsOn = Thread.currentThread();
            origName = runsOn.getName();

            runsOn.setName("TCP:" + socket.getRemoteSocketAddress());
            if (_logger.isLoggable(Level.FINE)) {
                _logger.fine("Previous thread name: " + origName
                        + ", now: " + runsOn.getName() + ", isDaemon? " + runsOn.isDaemon()
                );
            }

            try {
                // Fetching the stream first means an already closed transport throws IOException
                // here and is never registered with the parent.
                receivingXdr = getValidXdrDecodingStream();
                registerThisTransport();
                doWork();
            } catch (IOException e) {
                _logger.warning("Can't read. " + e.getMessage());
            } finally {
                try {
                    close();
                } finally {
                    socket = null;
                    receivingXdr = null;
                    // Restores the thread's own name so it does not keep the connection-specific
                    // name after this connection ends.
                    runsOn.setName(origName);
                    if (_logger.isLoggable(Level.FINE)) {
                        _logger.fine("Thread " + Thread.currentThread().getName()
                                + " renamed back to: " + origName);
                    }
                }
            }
        }

        private void doWork() {
            // Sender address and port are read once, so every call on this connection reports the
            // same peer.
            InetAddress sender = receivingXdr.getSenderAddress();
            int senderPort = receivingXdr.getSenderPort();

            while (!_closed.get()) {
                OncRpcCallInformation callInfo;
                try {
                    // A timeout of 0 lets beginDecoding wait indefinitely for the next call on an
                    // idle connection. transmissionTimeout is applied only after the call has been
                    // read, so it limits the reply send.
                    socket.setSoTimeout(0);
                    // Read all of the fragments and position to the first byte of data
                    receivingXdr.beginDecoding();

                    // As socket timeout value is global for input and output, it was not setup earlier
                    // to not influence receiving data for RPC message
                    // now after successful reading it is time to use transmissionTimeout for sending data
                    callInfo = new OncRpcCallInformation(
                            OncRpcTcpConnectionServerTransport.this, sender, senderPort);
                    callInfo.setState(OncRpcCallInformation.CallInfoState.PendingDecoding);

                    socket.setSoTimeout(transmissionTimeout);
                } catch (SocketException e) {
                    if (_logger.isLoggable(Level.FINE)) {
                        _logger.log(Level.FINE, "Exception on socket: " + socket, e);
                    }
                    break;
                } catch (IOException e) {
                    _logger.log(Level.WARNING, "Exception on socket: " + socket, e);
                    break;
                } catch (OncRpcException e) {
                    if (_logger.isLoggable(Level.FINE)) {
                        _logger.log(Level.FINE, "Exception on getting call info from: "
                                + socket
                                + ", socket status: isClosed=" + socket.isClosed()
                                + ", isInputShutdown=" + socket.isInputShutdown()
                                + ", isBound=" + socket.isBound()
                                + ", isConnected=" + socket.isConnected()
                                , e);
                    }
                    break;
                }
                try {
                    callInfo.callMessage.xdrDecode(receivingXdr);
                } catch (IOException e) {
                    _logger.log(Level.WARNING, "Exception in socket: " + socket, e);

                    // Close this connection
                    break;
                } catch (OncRpcException e) {
                    // The call header failed to decode. Ending decoding skips the rest of this
                    // record so the next call starts on a record boundary. Only an IOException
                    // here ends the connection.
                    try {
                        receivingXdr.endDecoding();
                    } catch (IOException e2) {
                        _logger.log(Level.WARNING, "Exception in socket: " + socket, e2);

                        break;
                    } catch (OncRpcException e2) {
                        _logger.log(Level.WARNING, "Exception in socket: " + socket, e2);

                        // Ok, we are explicitly ignoring the exception here!
                    }

                    _logger.log(Level.WARNING,
                            "Exception for socket: " + socket + ", continue with next call. ", e);

                    // Continue with next call.
                    continue;
                }

                // call the actual dispatcher function with CallInfo
                try {
                    // Any exception escaping the dispatcher ends the loop, and run then closes the
                    // connection.
                    dispatcher.dispatchOncRpcCall(
                            callInfo,
                            callInfo.callMessage.program,
                            callInfo.callMessage.version,
                            callInfo.callMessage.procedure
                    );

                } catch (Exception e) {
                    _logger.log(Level.WARNING, "Exception, close connection: " + socket, e);

                    break;
                }
            }

            if (_logger.isLoggable(Level.FINE)) {
                _logger.log(Level.FINE, "Exited reading loop on socket: " + socket
                        + ", transport was closed? " + _closed.get());
            }
        }
    }

    @Override
    protected void exceptionOnDispatch(OncRpcCallInformation callInfo, Exception e) {
        // Without call information there is no call to answer, so nothing is done.
        if (callInfo == null) {
            return;
        }

        // Don't tear down the connection in general even if there was an
        // exception during dispatch. Write an exception reply instead.
        if (_closed.get()) {
            // Once the transport is closed, only the first dispatch exception is logged, so a
            // burst of failures on a dead connection produces one warning.
            if (_onDispatchExcLogged.compareAndSet(false, true)) {
                _logger.log(Level.WARNING,
                        "Exception on dispatching, socket now closed: " + socket, e);
            }

            return;
        } else {
            _logger.log(Level.WARNING, "Exception on dispatching, socket: " + socket, e);
        }

        // Close socket if reply could not be encoded by dispatch caller
        if (e instanceof OncRpcException) {
            if (_logger.isLoggable(Level.FINE)) {
                _logger.fine("CallInfo has state: " + callInfo.getState());
            }

            switch (callInfo.getState()) {
                // Part of the reply may already be in the encoding stream and cannot be withdrawn,
                // so the connection has to be closed.
                case PendingEncoding:
                    _logger.log(Level.WARNING, "Call info in state PendingEncoding,"
                            + " need to close connection on socket: " + socket);
                    close();
                    return;
                case PendingDecoding:
                    // The call arguments were not fully read; ending decoding skips them so the
                    // error reply and the next call stay in step. If that fails, the stream cannot
                    // be resynchronised and the connection is closed.
                    try {
                        XdrTcpDecodingStream stream = getValidXdrDecodingStream();
                        stream.endDecoding();
                    } catch (Exception e2) {
                        _logger.log(Level.WARNING, "Closing socket because of exception during"
                                + " ending decoding on socket: " + socket, e2);
                        close();
                        return;
                    }
                    break;
                default:
                    break;
            }

            // Sends an error reply in place of the result. An IOException while sending closes the
            // connection; an OncRpcException is only logged and the connection stays open.
            try {
                if (e instanceof OncRpcAuthenticationException) {
                    callInfo.failAuthenticationFailed(((OncRpcAuthenticationException) e).getAuthStatus());
                } else {
                    callInfo.failSystemError();
                }
            } catch (IOException e2) {
                // No exceptions should be thrown from here, so log it.
                _logger.log(Level.WARNING, "Second exception: ", e2);
                close();
            } catch (OncRpcException e2) {
                _logger.log(Level.WARNING, "Second exception: ", e2);
            }
        } else {
            // Any exception other than OncRpcException always closes the connection.
            _logger.log(Level.WARNING,
                    "Non-recoverable exception, closing socket: " + socket);
            close();
        }
    }

    @Override
    public void setCharacterEncoding(String characterEncoding) {
        try {
            // Both streams are fetched before either is changed, so a closed transport leaves the
            // encoding unchanged and the IOException is swallowed.
            XdrTcpEncodingStream streamE = getValidXdrEncodingStream();
            XdrTcpDecodingStream streamD = getValidXdrDecodingStream();
            streamE.setCharacterEncoding(characterEncoding);
            streamD.setCharacterEncoding(characterEncoding);
        } catch (IOException e) {
            // transport already closed, nothing to configure
        }
    }

    @Override
    public String getCharacterEncoding() {
        try {
            XdrTcpEncodingStream stream = getValidXdrEncodingStream();
            return stream.getCharacterEncoding();
        } catch (IOException e) {
            // Unlike the setter, reading the encoding from a closed transport is reported as an
            // IllegalStateException.
            throw new IllegalStateException(e.getMessage());
        }
    }

    protected Socket getSocket() {
        return socket;
    }

    private void registerThisTransport() {
        // A transport closed before its reader started is not added to the parent.
        if (!_closed.get()) {
            parent.addTransport(this);
        }
    }

    private void deregisterThisTransport() {
        parent.removeTransport(this);
    }

    private XdrTcpEncodingStream getValidXdrEncodingStream() throws IOException {
        // Reads the field once so the null check and the return see the same value even if close
        // runs concurrently.
        XdrTcpEncodingStream stream = sendingXdr;
        if (stream == null) {
            throw new IOException("Transport closed, socket " + socket
                    + ", socket details: " + _debug_socketStringBeforeClose
                    + ". Transport created at: " + _debug_initAt
                    + " Close issued at: " + _debug_closedAt);
        } else {
            return stream;
        }
    }

    private XdrTcpDecodingStream getValidXdrDecodingStream() throws IOException {
        XdrTcpDecodingStream stream = receivingXdr;
        if (stream == null) {
            throw new IOException("Transport closed, socket " + socket
                    + ", socket details: " + _debug_socketStringBeforeClose
                    + ". Transport created at: " + _debug_initAt
                    + " Close issued at: " + _debug_closedAt);
        } else {
            return stream;
        }
    }
}
