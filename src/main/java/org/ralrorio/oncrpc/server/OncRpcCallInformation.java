package org.ralrorio.oncrpc.server;

import java.io.IOException;
import java.net.InetAddress;

import org.ralrorio.oncrpc.OncRpcCallMessage;
import org.ralrorio.oncrpc.OncRpcException;
import org.ralrorio.oncrpc.XdrAble;
import org.ralrorio.oncrpc.XdrVoid;

/**
 * Objects of class <code>OncRpcCallInformation</code> contain information
 * about individual ONC/RPC calls. They are given to dispatchers, which
 * retrieve the call's parameters and answer through them.
 */
public class OncRpcCallInformation {

    /**
     * The steps of a call between its header and its last reply.
     */
    public enum CallInfoState {
        /** The header is decoded; the parameters are still in the stream. */
        PendingDecoding,
        /** The call's record is read; no reply is being sent. */
        PendingReply,
        /** A reply is being encoded. */
        PendingEncoding,
        /** A reply was sent; a batch call may send more. */
        Replied
    }

    /** The header of the call, filled by the transport. */
    public final OncRpcCallMessage callMessage = new OncRpcCallMessage();

    /** The transport the call came through. */
    private final OncRpcServerTransport transport;

    /** The address of the caller. */
    private final InetAddress peerAddress;

    /** The port of the caller. */
    private final int peerPort;

    /**
     * Null until set, and volatile so a state set by one thread is seen by another. send skips the
     * parameters only when the state is PendingDecoding.
     */
    private volatile CallInfoState state;

    /**
     * Constructs the information of a call.
     *
     * @param transport the transport the call came through.
     * @param peerAddress the address of the caller.
     * @param peerPort the port of the caller.
     */
    public OncRpcCallInformation(OncRpcServerTransport transport, InetAddress peerAddress, int peerPort) {
        // The transport is used both to read the parameters and to send every reply.
        this.transport = transport;
        this.peerAddress = peerAddress;
        this.peerPort = peerPort;
    }

    public InetAddress getPeerAddress() {
        return peerAddress;
    }

    public int getPeerPort() {
        return peerPort;
    }

    public CallInfoState getState() {
        return state;
    }

    public void setState(CallInfoState state) {
        this.state = state;
    }

    /**
     * Decodes the parameters of the call and ends its record.
     *
     * @param call the parameters to fill.
     * @throws OncRpcException if an ONC/RPC error occurs.
     * @throws IOException if an I/O error occurs.
     */
    public void retrieveCall(XdrAble call) throws OncRpcException, IOException {
        // The state changes only after decoding succeeds; if decoding throws, a later send tries
        // to retrieve the parameters again.
        transport.retrieveCall(call);
        state = CallInfoState.PendingReply;
    }

    /**
     * Sends a successful reply with the given result. A batch call may reply
     * several times.
     *
     * @param reply the result.
     * @throws OncRpcException if an ONC/RPC error occurs.
     * @throws IOException if an I/O error occurs.
     */
    public void reply(XdrAble reply) throws OncRpcException, IOException {
        // Can be called again after Replied; each call sends another reply.
        send(OncRpcServerReplyMessage.MSG_ACCEPTED, OncRpcServerReplyMessage.SUCCESS, 0, reply);
    }

    /**
     * Answers that the program has no such procedure (PROC_UNAVAIL).
     *
     * @throws OncRpcException if an ONC/RPC error occurs.
     * @throws IOException if an I/O error occurs.
     */
    public void failProcedureUnavailable() throws OncRpcException, IOException {
        send(OncRpcServerReplyMessage.MSG_ACCEPTED, OncRpcServerReplyMessage.PROC_UNAVAIL, 0, null);
    }

    /**
     * Answers that the server failed (SYSTEM_ERR).
     *
     * @throws OncRpcException if an ONC/RPC error occurs.
     * @throws IOException if an I/O error occurs.
     */
    public void failSystemError() throws OncRpcException, IOException {
        send(OncRpcServerReplyMessage.MSG_ACCEPTED, OncRpcServerReplyMessage.SYSTEM_ERR, 0, null);
    }

    /**
     * Denies the call for its authentication (AUTH_ERROR).
     *
     * @param authStatus the <code>auth_stat</code> sent with the denial.
     * @throws OncRpcException if an ONC/RPC error occurs.
     * @throws IOException if an I/O error occurs.
     */
    public void failAuthenticationFailed(int authStatus) throws OncRpcException, IOException {
        // Only this denial carries an auth status; accepted replies pass 0.
        send(OncRpcServerReplyMessage.MSG_DENIED, OncRpcServerReplyMessage.AUTH_ERROR, authStatus, null);
    }

    /**
     * Sends a reply; parameters not retrieved yet are skipped first, so that
     * the next call on the transport is read in step.
     */
    private void send(int replyStatus, int status, int authStatus, XdrAble reply)
            throws OncRpcException, IOException {
        // The unread parameters must be consumed first, or the next call on the transport would be
        // read from the middle of this one.
        if (state == CallInfoState.PendingDecoding) {
            retrieveCall(XdrVoid.XDR_VOID);
        }
        // If transport.reply throws, the state stays PendingEncoding rather than Replied.
        state = CallInfoState.PendingEncoding;
        // Error replies pass null and so carry no result body.
        transport.reply(this, new OncRpcServerReplyMessage(this, replyStatus, status, authStatus), reply);
        state = CallInfoState.Replied;
    }
}
