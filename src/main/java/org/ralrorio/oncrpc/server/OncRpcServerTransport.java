package org.ralrorio.oncrpc.server;

import java.io.IOException;

import org.ralrorio.oncrpc.OncRpcException;
import org.ralrorio.oncrpc.XdrAble;

/**
 * The abstract base of server transports, which receive ONC/RPC calls and
 * hand them to a dispatcher.
 */
public abstract class OncRpcServerTransport {

    /** The dispatcher the calls are handed to. */
    protected OncRpcDispatchable dispatcher;

    /** The port the transport listens on or is connected to. */
    protected int port;

    /** The program versions served through this transport. */
    protected OncRpcServerTransportRegistrationInfo[] info;

    /**
     * Constructs a server transport.
     *
     * @param dispatcher the dispatcher the calls are handed to.
     * @param port the port of the transport.
     * @param info the program versions served.
     */
    protected OncRpcServerTransport(OncRpcDispatchable dispatcher, int port,
            OncRpcServerTransportRegistrationInfo[] info) {
        // Subclasses read these three fields directly, so they are set before any subclass code
        // runs.
        this.dispatcher = dispatcher;
        // This is only the requested port. A subclass that binds to 0 overwrites it with the port
        // it actually got.
        this.port = port;
        // The array is kept as given, not copied, and every call handled by this transport shares
        // it.
        this.info = info;
    }

    /**
     * Returns the port of the transport.
     *
     * @return the port number.
     */
    public int getPort() {
        // For a transport that asked for port 0, this is the bound port once construction has
        // finished. It is not 0.
        return port;
    }

    /**
     * Registers the served program versions with the portmapper.
     *
     * @throws OncRpcException if the registration fails.
     */
    public abstract void register() throws OncRpcException;

    /**
     * Starts receiving calls; returns at once.
     */
    public abstract void listen();

    /**
     * Closes the transport.
     */
    public abstract void close();

    /**
     * Sets the character encoding for the strings of calls and replies.
     *
     * @param characterEncoding the encoding, or <code>null</code> for the
     *        platform's default.
     */
    public abstract void setCharacterEncoding(String characterEncoding);

    /**
     * Returns the character encoding for the strings of calls and replies.
     *
     * @return the encoding, or <code>null</code> for the platform's default.
     */
    public abstract String getCharacterEncoding();

    /**
     * Decodes the parameters of the call being dispatched and ends its record.
     *
     * @param call the parameters to fill.
     * @throws OncRpcException if an ONC/RPC error occurs.
     * @throws IOException if an I/O error occurs.
     */
    protected abstract void retrieveCall(XdrAble call) throws OncRpcException, IOException;

    /**
     * Sends a reply: its header, then the result, if any.
     *
     * @param callInfo the answered call.
     * @param state the reply header.
     * @param reply the result, or <code>null</code>.
     * @throws OncRpcException if an ONC/RPC error occurs.
     * @throws IOException if an I/O error occurs.
     */
    protected abstract void reply(OncRpcCallInformation callInfo, OncRpcServerReplyMessage state,
            XdrAble reply) throws OncRpcException, IOException;

    /**
     * Handles an exception the dispatcher raised for a call.
     *
     * @param callInfo the call, or <code>null</code>.
     * @param e the exception.
     */
    protected abstract void exceptionOnDispatch(OncRpcCallInformation callInfo, Exception e);
}
