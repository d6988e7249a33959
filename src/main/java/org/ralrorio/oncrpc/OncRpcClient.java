package org.ralrorio.oncrpc;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.ralrorio.oncrpc.call.CallFactory;
import org.ralrorio.oncrpc.call.PendingCallState;

/**
 * The <code>OncRpcClient</code> is the base class for individual
 * implementations of calling ONC/RPC clients.
 * <p>
 * The methods <code>call</code> is defined as possible client call methods. There
 * are several <code>call</code> methods, that differ in the way of using callbacks.
 *
 * @see OncRpcProtocols
 */
public abstract class OncRpcClient implements PendingCallState.CallController {

    private final static Logger _logger = Logger.getLogger(OncRpcClient.class.getName());

    /**
     * Volatile so that a state change made by one thread is seen by threads calling getState or
     * inClosingState.
     */
    private volatile State _state = State.UNKNOWN;

    /** Object to keep track of the individual ongoing ONC/RPC calls the client
     * has created. This calls are either waiting for a reply or a chance to
     * resent a timed out request. */
    private final CallFactory.CallRegistrator _callRegistrator = CallFactory.getNewCallRegistrator();

    /** Implementation of the CallController interface which will be handed down
     * to each of the pending calls. This way it can deregister itself from an
     * OncRpcClient and also be cancelled easily. */
    private final PendingCallState.CallController _ctrl = this;

    /** The host address of the server the client connects to. Do not
     * modify this variable directly. Use the method {@link #getHost} to
     * retrieve this value.
     *
     * @see #getHost()
     */
    protected final InetAddress host;

    /** The port at which the server the client connects to listens on. Do
     * not modify this variable directly. Use the method {@link #getPort} to
     * retrieve this value.
     *
     * @see #getPort()
     */
    protected int port;

    /** The program number that remote procedure calls shall be attributed to.
     * Do not modify this variable directly. Use the method {@link #getProgram}
     * to retrieve this value.
     *
     * @see #getProgram()
     */
    protected final int program;

    /** The version number that remote procedure calls shall be attributed to.
     * Do not modify this variable directly. Use the method {@link #getVersion}
     * to retrieve this value.
     *
     * @see #getVersion()
     */
    protected final int version;

    /** Timeout for blocking calls measured in milliseconds. The default is
     * thirty seconds.
     */
    protected int timeout = 30000;

    /** The client authentication to be used when sending call messages. Do not
     * modify this variable directly. Use the methods {@link #getAuth} and {@link
     * #setAuth(OncRpcClientAuth)} to retrieve and set this value. */
    protected OncRpcClientAuth auth;

    private final AtomicInteger _xid;

    private ConnectionEventHandler _eventHandler;

    /**
     * Constructs an instance of a calling ONC/RPC client stub. This constructor is
     * marked protected because it shall be only called by class specific constructors
     * of ONC/RPC client implementations.
     * <p>
     * If <code>port</code> is equal to <code>0</code>, the client will
     * try to find the requested port number through a remote call to the
     * portmapper on the server.
     *
     * @param host     Name or IP address of the host the client shall be created for.
     * @param program  Specifies the ONC/RPC program number to be called at the server.
     * @param version  Specifies the ONC/RPC program version number to be called at the
     *                 server.
     * @param port     Specifies the server port address of the server's portmapper. Will be
     *                 contacted to obtain the desired protocol automatically. If the port
     *                 address specified is <code>0</code>, the port number of the desired
     *                 service will be requested from the portmapper.
     * @param protocol specifies the protocol to be used to create a connection, see
     *                 {@link OncRpcProtocols}.
     * @throws OncRpcException if the client object is not created properly.
     */
    protected OncRpcClient(InetAddress host, int program, int version, int port, int protocol)
            throws OncRpcException, IOException {

        if (_logger.isLoggable(Level.FINE)) {
            _logger.fine("Create OncRpcClient. Host: " + host
                    + ", program: " + program
                    + ", version: " + version
                    + ", port: " + port
                    + ", protocol: " + protocol);
        }

        this.host = host;
        this.program = program;
        this.version = version;

        // The start xid folds the clock's high 32 bits into its low 32 bits. This makes it likely
        // that clients created at different times start from different xids.
        long seed = System.currentTimeMillis();
        int xid = (int) seed ^ (int) (seed >>> 32);
        _xid = new AtomicInteger(xid);

        // If the port number is unspecified, we must consult the
        // portmapper.
        if ((port == 0) && (protocol != OncRpcProtocols.ONCRPC_HTTP)) {
            OncRpcPortmapClient portmapClient = new OncRpcPortmapClient(host);
            try {
                // Query the portmapper: get the port number of specified program/version
                port = portmapClient.getPort(program, version, protocol);
            } finally {
                // The portmapper client is closed even when the lookup throws.
                portmapClient.close();
            }
        }

        // Save the port address.
        this.port = port;

        // The base constructor leaves the state at OPENING.
        setState(State.OPENING);
    }

    /**
     * Creates new connection to ONC/RPC server provided by protocol, represented by constant
     * parameter. Default options are used for connection creation.
     *
     * @param host     instance of InetAddress, representing server host
     * @param program  ONC/RPC program code
     * @param version  ONC/RPC version
     * @param protocol protocol code, see {@link OncRpcProtocols}
     * @return new instance of OncRpcClient, initialized as described.
     */
    public static OncRpcClient newOncRpcClient(InetAddress host, int program, int version, int protocol)
            throws OncRpcException, IOException {
        return newOncRpcClient(host, program, version, 0, protocol);
    }

    /**
     * Creates new connection to ONC/RPC server provided by protocol, represented by constant
     * parameter.
     *
     * @param host      instance of InetAddress, representing server host
     * @param program   ONC/RPC program code
     * @param version   ONC/RPC version
     * @param port      port number of service being connected to. If zero, port number will
     *                  be requested from portmapper
     * @param protocol  protocol code, see {@link OncRpcProtocols}
     * @return new instance of OncRpcClient, initialized as described.
     */
    public static OncRpcClient newOncRpcClient(InetAddress host, int program, int version, int port,
            int protocol) throws OncRpcException, IOException {
        // Clients made by this factory always get a 15-second timeout; TCP clients also get a
        // 163840-byte send limit. UDP clients receive neither value. ONCRPC_HTTP and any other
        // code reach the default branch and throw.
        int timeout = 15000;
        int maxSendingMessageSize = 163840;
        OncRpcClient rpcClient;
        switch (protocol) {
            case OncRpcProtocols.ONCRPC_SECURE_TCP:
                rpcClient = new OncRpcSecureTcpClient(host, program, version, port, timeout);
                break;
            case OncRpcProtocols.ONCRPC_TCP:
                rpcClient = new OncRpcTcpClient(host, program, version, port, maxSendingMessageSize, timeout);
                break;
            case OncRpcProtocols.ONCRPC_UDP:
                rpcClient = new OncRpcUdpClient(host, program, version, port);
                break;
            default:
                throw new OncRpcException(17);
        }
        return rpcClient;
    }



    /**
     * Closes all sockets and streams for communication.
     *
     * @throws OncRpcException if I/O error occurs.
     */
    public void close() throws OncRpcException {
        // This only stops the call registrator; transports close their own sockets and streams in
        // their overrides.
        _callRegistrator.stop();
    }

    /**
     * @see #call(int, int, XdrAble)
     */
    public void call(int procedureNumber, XdrAble parameters) throws OncRpcException {
        call(procedureNumber, version, parameters);
    }

    /**
     * @see #call(int, int, XdrAble, XdrAble)
     */
    public void call(int procedureNumber, XdrAble parameters, XdrAble result) throws OncRpcException {
        call(procedureNumber, version, parameters, result);
    }

    /**
     * @see #call(int, int, XdrAble, XdrAble, RpcCallback)
     */
    public void call(int procedureNumber, XdrAble params, XdrAble result,
            RpcCallback callback) throws OncRpcException {
        call(procedureNumber, version, params, result, callback);
    }

    /**
     * Calls the ONC/RPC service procedure specified by <code>procedureNumber</code>
     * with the parameters specified by <code>parameters</code> and waits for a reply
     * of the call.
     * <p>
     * If <code>result</code> is of type <code>XdrVoid</code>, then the client does not
     * wait for a reply after calling the procedure. If <code>result</code> is not of
     * type <code>XdrVoid</code>, the client is blocked until it gets an reply from the
     * remote service. In this case, a timeout (defined by calling
     * <code>setTimeout()</code>) may occur if the remote service does not reply within
     * the specified period. In case of timeout, an <code>OncRpcException</code> is
     * thrown.
     * <p>
     * If an authentication exception occurs, the call is retried once.
     *
     * @param procedureNumber specifies the procedure number identifying the ONC/RPC
     *                        service procedure in question.
     * @param versionNumber   specifies the version number of the ONC/RPC service in
     *                        the server the client connects.
     * @param parameters      The procedure argument to be passed to the procedure.
     *                        This object must be an ONC/RPC encodeable XDR data type.
     *                        if no argument(s) should be passed, an object of
     *                        XdrVoid must be specified.
     * @param result          in, out - Specifies the procedures result. After
     *                        calling a procedure, its return value is accessible
     *                        through this object.
     *                        <p>
     *                        This object must be an ONC/RPC decodeable XDR data type.
     *                        if a procedure returns void, an object of
     *                        XdrVoid must be specified. In this case no reply is
     *                        waited.
     * @throws OncRpcException if an ONC/RPC error occurs.
     * @see #call(int, int, XdrAble, XdrAble, RpcCallback)
     * @see #call(int, int, XdrAble)
     */
    public void call(int procedureNumber, int versionNumber, XdrAble parameters, XdrAble result) throws OncRpcException {
        // An OncRpcAuthenticationException repeats the whole call once; a second one is rethrown.
        // Any other exception leaves at once. A successful call returns from inside the loop.
        boolean retryPhase = false;
        do
            try {
                // A void result means no reply is expected, so the call is sent without waiting.
                if (result instanceof XdrVoid) {
                    call(procedureNumber, versionNumber, parameters);
                } else {
                    callBlockingMethod(procedureNumber, versionNumber, parameters, result);
                }
                return;
            } catch (OncRpcAuthenticationException e) {
                _logger.log(Level.FINE, "Authentication exception: ", e);
                if (retryPhase) {
                    _logger.fine("Retried already for procedure: "
                            + procedureNumber + ", params: " + parameters);
                    throw e;
                }
                retryPhase = true;
                _logger.fine("Retry procedure: "
                        + procedureNumber + ", params: " + parameters);
            } while (retryPhase);
    }

    /**
     * Calls the ONC/RPC service procedure specified by <code>procedureNumber</code>
     * with the parameters specified by <code>params</code>. The client does not wait for
     * a reply of the call. Note, that using this method may lead to a large number of
     * <code>unreplied</code> messages at the system the service procedure is called because
     * there is no feedback from the service about the success of the procedure call.
     * Messages may be dropped silently (with no exception thrown).
     *
     * @param procedureNumber specifies the procedure number identifying the ONC/RPC
     *                        service procedure in question.
     * @param versionNumber   specifies version number of ONC/RPC service
     * @param params          The procedure argument to be passed to the procedure.
     *                        This object must be an ONC/RPC encodeable XDR data type.
     *                        if no argument(s) should be passed, an object of
     *                        XdrVoid must be specified.
     * @throws OncRpcException if an ONC/RPC error occurs.
     */
    public abstract void call(int procedureNumber, int versionNumber, XdrAble params) throws OncRpcException;

    /**
     * Calls the ONC/RPC service procedure specified by
     * <code>procedureNumber</code> with parameters specified by
     * <code>params</code>. The call is performed asynchronously without
     * waiting reply. After receiving reply or in case of occurring error
     * situation <code>callback</code> is used to inform invoker about
     * the result of the operation.
     * <p>
     * The synchronization of call and reply receiving is organized by XID
     * (transaction ID).
     *
     * @param procedureNumber specifies the procedure number identifying the ONC/RPC
     *                        service procedure in question.
     * @param versionNumber   specifies version number of ONC/RPC service
     * @param params          The procedure argument to be passed to the procedure.
     *                        This object must be an ONC/RPC encodeable XDR data type.
     *                        if no argument(s) should be passed, an object of
     *                        XdrVoid must be specified.
     * @param result          in, out - Specifies the procedures result. After
     *                        calling a procedure, its return value is accessible
     *                        through this object.
     *                        <p>
     *                        This object must be an ONC/RPC decodeable XDR data type.
     * @param callback        Instance of class that contains reply processing code.
     * @throws OncRpcException if an ONC/RPC error occurs.
     * @see #call(int, int, XdrAble)
     * @see #setTimeout(int)
     * @see RpcCallback#setState(PendingCallState)
     * @see PendingCallState
     * @see RpcCallback
     */
    public abstract void call(int procedureNumber, int versionNumber, XdrAble params, XdrAble result,
            RpcCallback callback) throws OncRpcException;

    /**
     * Calls the ONC/RPC service procedure specified by <code>procedureNumber</code>
     * with the parameters specified by <code>params</code>, when <code>result</code>
     * is not of type <code>XdrVoid</code>. This method comes into action, if the
     * reply receiving is carried out synchronously.
     * <p>
     * When a procedure call is carried out this way, the client is blocked until
     * it gets a reply from remote service. In this case, a timeout (defined by
     * calling <code>setTimeout()</code>) may occur if the remote service does not
     * reply within the specified period. In case of timeout, an
     * <code>OncRpcException</code> is thrown.
     *
     * @param procedureNumber specifies the procedure number identifying the ONC/RPC
     *                        service procedure in question.
     * @param versionNumber   specifies version number of service.
     * @param parameters      The procedure argument to be passed to the procedure.
     *                        This object must be an ONC/RPC encodable XDR data type.
     *                        If no argument(s) should be passed, an object of
     *                        XdrVoid must be specified.
     * @param result          in, out - Specifies the procedures result. After
     *                        calling a procedure, its return value is accessible
     *                        through this object.
     *                        <p>
     *                        This object must be an ONC/RPC decodeable XDR data type.
     * @throws OncRpcException if some error occurs
     * @see #call(int, int, XdrAble, XdrAble)
     */
    protected void callBlockingMethod(int procedureNumber, int versionNumber,
            XdrAble parameters, XdrAble result) throws OncRpcException {
        BlockingRpcCallback callback = new BlockingRpcCallback();

        if (_logger.isLoggable(Level.FINE)) {
            _logger.fine("Call procedure: " + procedureNumber
                    + " at: " + getHost() + ":" + getPort());
        }
        call(procedureNumber, versionNumber, parameters, result, callback);

        if (_logger.isLoggable(Level.FINE)) {
            _logger.fine("Wait for reply for procedure: " + procedureNumber
                    + " with params: " + parameters);
        }
        // isDone is checked first because the reply may already have been handled before waiting
        // begins. On timeout the xid is unregistered, so a late reply finds no waiting call and is
        // skipped.
        if (!callback.isDone() && !callback.await(getTimeout())) {
            PendingCallState state = callback.getState();
            if (state != null) {
                int xid = state.getXid();
                _callRegistrator.unregisterCall(xid);
            }
            throw new OncRpcException(OncRpcException.RPC_TIMEDOUT);
        }
        if (callback.hasFailed()) {
            OncRpcException e = callback.getException();
            if (e != null) {
                throw e;
            }
            _logger.warning("Invalid state: call failed but no exception set");
        }
        if (_logger.isLoggable(Level.FINE)) {
            _logger.fine("Waiting finished, got reply for procedure: " + procedureNumber
                    + " and params: " + parameters);
        }
    }

    protected void registerCallback(int procedureNumber, XdrAble params, XdrAble result,
            RpcCallback<XdrAble> callback, int xid) {
        // Do not register anything if no callback is given.
        if (callback != null) {
            // The state is attached to the callback before it is registered, so the callback
            // already holds it by the time a reply can be matched to the xid.
            PendingCallState state = new PendingCallState(_ctrl, procedureNumber, xid,
                    params, result, callback);
            callback.setState(state);
            _callRegistrator.registerPendingCall(xid, state);
        } else {
            _logger.fine("Call is without callback, do not register state for xid: " + xid);
        }
    }

    /**
     * Registers the callback, if any, under a new xid and sends one call record:
     * the header with the credential and verifier, then the parameters. A call
     * that can not be sent is unregistered again.
     *
     * @param xdr the transport's encoding stream; it is locked while the record
     *            is encoded, and its <code>endEncoding</code> sends the record.
     * @throws OncRpcException if the call can not be encoded or sent.
     */
    protected void sendCall(XdrEncodingStream xdr, int procedureNumber, int versionNumber,
            XdrAble params, XdrAble result, RpcCallback callback) throws OncRpcException {
        // The xid is registered before anything is sent, so a fast reply already finds its call.
        final int xid = nextXid();
        registerCallback(procedureNumber, params, result, callback, xid);
        try {
            // Locking the stream keeps concurrent calls from interleaving their records on the
            // shared encoder.
            synchronized (xdr) {
                xdr.beginEncoding(host, port);
                // The header carries the versionNumber argument, not the client's version field.
                new OncRpcCallMessage(xid, program, versionNumber, procedureNumber, auth).xdrEncode(xdr);
                params.xdrEncode(xdr);
                xdr.endEncoding();
            }
        } catch (IOException e) {
            // On any failure the registration is removed, so no pending call stays behind for a
            // request that never went out.
            _callRegistrator.unregisterCall(xid);
            _logger.log(Level.FINE, "Cannot send call with xid: " + xid, e);
            throw new OncRpcException(OncRpcException.RPC_CANTSEND);
        } catch (OncRpcException e) {
            _callRegistrator.unregisterCall(xid);
            throw e;
        }
    }

    /**
     * Decodes one reply record and hands it to the call waiting for it. A
     * reply with SUCCESS is decoded into the call's result prototype and given
     * to its callback; any other answer, or a result that fails to decode,
     * fails only that call. A reply that no call waits for is skipped.
     *
     * @param xdr stream positioned at the start of the reply record.
     * @throws OncRpcException if the stream can not be read any more.
     * @throws IOException if an I/O error occurs.
     */
    protected void receiveReply(XdrDecodingStream xdr) throws OncRpcException, IOException {
        final OncRpcReplyMessage reply = new OncRpcReplyMessage();
        reply.xdrDecode(xdr);
        // The xid is looked up before the body is read. For an unknown xid, endDecoding still
        // finishes the record, so the next read starts at a record boundary.
        final PendingCallState state = _callRegistrator.headerReceived(reply.xid);
        if (state == null) {
            _logger.fine("No call waits for the reply with xid: " + reply.xid);
            xdr.endDecoding();
            return;
        }
        OncRpcException failure = reply.getException();
        if (failure == null) {
            try {
                // The result is decoded into the object the caller passed in, so that object is
                // filled in place.
                state.getResponsePrototype().xdrDecode(xdr);
            } catch (OncRpcException e) {
                _logger.log(Level.FINE, "Cannot decode the result of xid: " + reply.xid, e);
                failure = new OncRpcException(OncRpcException.RPC_CANTDECODERES);
            }
        }
        // On every path below, the record is finished before the call is told its outcome.
        xdr.endDecoding();
        if (failure != null) {
            failed(reply.xid, failure);
        } else {
            // The call is marked as replied before its callback runs.
            _callRegistrator.callReplied(reply.xid);
            state.callResponded(state.getResponsePrototype());
        }
    }

    /**
     * Unregisters callback. Normally it is done automatically when reply
     * received. But if no reply message expected, but some timeout or failure
     * considered on client side, the calling thread can use this method to
     * unregister callback from list of outstanding calls.
     *
     * @param callback callback object created before call and passed to
     *                 {@link #call(int, XdrAble, XdrAble, RpcCallback)} as parameter.
     */
    public void unregisterCallback(RpcCallback<XdrAble> callback) {
        if (callback != null) {
            PendingCallState state = callback.getState();
            if (state != null) {
                int xid = state.getXid();
                _callRegistrator.unregisterCall(xid);
            }
        }
    }

    /**
     * Specifies a character encoding to be used for translating String values
     * to byte representations for transmission.
     *
     * @param characterEncoding must be a known character encoding, such as <code>US-ASCII</code>.
     * @see String#getBytes(String)
     */
    public abstract void setCharacterEncoding(String characterEncoding);

    /**
     * Returns the character encoding used for translating String values.
     *
     * @return character encoding
     */
    public abstract String getCharacterEncoding();

    /**
     * Returns client element state
     *
     * @return element state
     */
    protected State getState() {
        return _state;
    }

    /**
     * Cancels the given RPC call, specified by it's XDR transaction id.
     * Not supported yet, always throws.
     *
     * @param xid the XDR transaction ID
     */
    void startCancel(int xid) {
        throw new UnsupportedOperationException("Cancel operation not yet supported, xid: " + xid);
    }

    // ################################
    // #### CallController interface
    // ################################

    /**
     * A call for the given transaction ID has failed. The pending call is
     * unregistered and informed about the failure.
     *
     * @param xid       the XDR transaction ID of the failed operation
     * @param exception the reason why the RPC call failed
     */
    @Override
    public void failed(int xid, OncRpcException exception) {
        if (_logger.isLoggable(Level.FINE)) {
            _logger.fine("Event occurred on operation: " + xid);
        }
        // This returns null once the call is gone because it was replied to, timed out or
        // unregistered. A failure is therefore reported at most once per registration.
        PendingCallState state = _callRegistrator.unregisterCall(xid);
        if (state == null) {
            return;
        }
        state.callFailed(exception);
    }

    /**
     * Sets the timeout for blocking calls. See {@link #getTimeout}.
     *
     * @param milliseconds timeout in <code>milliseconds</code>, must not be negative
     */
    public void setTimeout(int milliseconds) {
        // Zero is accepted. The value also becomes the registrator's call timeout.
        if (milliseconds < 0) {
            throw new IllegalArgumentException
                    ("timeouts can not be negative.");
        }
        this.timeout = milliseconds;
        _callRegistrator.setCallTimeout(timeout);
    }

    /**
     * Retrieves the client's current default timeout value. See {@link #setTimeout}.
     *
     * @return Connection timeout value in <code>milliseconds</code>
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * Returns the remote program number of the client.
     *
     * @return Service program number of the client.
     */
    public int getProgram() {
        return program;
    }

    /**
     * Returns the remote program version number of the client.
     *
     * @return Service version number of the client.
     */
    public int getVersion() {
        return version;
    }

    /**
     * Returns the InetAddress of the server the client connects to.
     */
    public InetAddress getHost() {
        return host;
    }

    /**
     * Returns the port number of the server the client connects to.
     *
     * @return Port number of the server.
     */
    public int getPort() {
        return port;
    }

    /**
     * Sets a new client authentication. The authentication is used to identify
     * the client when sending a call message. Different styles of client
     * authentication are defined through the <code>Auth</code> class
     * hierarchy. The constructed <code>call</code> messages will fill in this
     * client authentication into the appropriate (<code>auth</code>) field.
     *
     * @param newauth New client authentication to be used.
     */
    public void setAuth(OncRpcClientAuth newauth) {
        this.auth = newauth;
        _logger.fine("Authentication changed to: " + auth);
    }

    /**
     * Returns the current client authentication.
     *
     * @return client authentication
     */
    public OncRpcClientAuth getAuth() {
        return auth;
    }

    /**
     * Return a unique XID to identify remote procedure calls
     */
    protected int nextXid() {
        // getAndIncrement wraps from Integer.MAX_VALUE to Integer.MIN_VALUE, so xids repeat only
        // after 2^32 calls.
        return _xid.getAndIncrement();
    }

    protected void setState(State state) {
        if (_logger.isLoggable(Level.FINE)) {
            _logger.fine("Changing state from: " + _state + " to: " + state);
        }
        _state = state;
    }

    /**
     * CLOSING and CLOSED both count as closing.
     */
    protected boolean inClosingState() {
        if (State.CLOSING.equals(_state) || State.CLOSED.equals(_state)) {
            return true;
        }
        return false;
    }

    protected CallFactory.CallRegistrator getCallRegistrator() {
        return _callRegistrator;
    }

    public void setConnectionEventHandler(ConnectionEventHandler handler) {
        _eventHandler = handler;
    }

    /**
     * Does nothing when no handler is set.
     */
    void handleEvent(ConnectionEventHandler.ConnectionEvent event) {
        if (_eventHandler != null) {
            try {
                // Any exception from the handler is swallowed, so a failing handler cannot disturb
                // the code that reports the event.
                _eventHandler.handle(this, event);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Declared in lifecycle order: OPENING after construction, then OPEN, then CLOSING and CLOSED.
     */
    enum State {
        UNKNOWN,
        OPENING,
        OPEN,
        CLOSING,
        CLOSED,
    }
}
