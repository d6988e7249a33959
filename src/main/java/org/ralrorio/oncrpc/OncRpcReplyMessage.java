package org.ralrorio.oncrpc;

import java.io.IOException;

/**
 * The header of an ONC/RPC reply message (RFC 5531): transaction id,
 * message type REPLY and reply status; an accepted reply goes on with its
 * verifier and accept status, a denied one with its reject status and, for
 * AUTH_ERROR, the authentication status. Servers encode it before the
 * result of a call; clients decode it to find the call it answers.
 */
public class OncRpcReplyMessage implements XdrAble {

    /** The message type of a reply. */
    public static final int REPLY = 1;

    /** Reply status: the call was accepted. */
    public static final int MSG_ACCEPTED = 0;

    /** Reply status: the call was denied. */
    public static final int MSG_DENIED = 1;

    /** Accept status: the call was executed; its result follows. */
    public static final int SUCCESS = 0;

    /** Accept status: the program is not served. */
    public static final int PROG_UNAVAIL = 1;

    /** Accept status: the version of the program is not served. */
    public static final int PROG_MISMATCH = 2;

    /** Accept status: the program has no such procedure. */
    public static final int PROC_UNAVAIL = 3;

    /** Accept status: the arguments could not be decoded. */
    public static final int GARBAGE_ARGS = 4;

    /** Accept status: the server failed, for example out of memory. */
    public static final int SYSTEM_ERR = 5;

    /** Reject status: the server authenticates no call of this client. */
    public static final int AUTH_ERROR = 1;

    /** The transaction id of the answered call. */
    public int xid;

    /** {@link #MSG_ACCEPTED} or {@link #MSG_DENIED}. */
    public int replyStatus;

    /** The accept status of an accepted reply, or the reject status of a denied one. */
    public int status;

    /** The authentication status of a reply denied with {@link #AUTH_ERROR}. */
    public int authStatus;

    /**
     * Constructs an empty reply message, to be filled by {@link #xdrDecode}.
     */
    public OncRpcReplyMessage() {
    }

    /**
     * Constructs a reply message to be encoded.
     *
     * @param xid the transaction id of the answered call.
     * @param replyStatus {@link #MSG_ACCEPTED} or {@link #MSG_DENIED}.
     * @param status the accept status or the reject status.
     * @param authStatus the authentication status, sent with {@link #AUTH_ERROR} only.
     */
    public OncRpcReplyMessage(int xid, int replyStatus, int status, int authStatus) {
        this.xid = xid;
        this.replyStatus = replyStatus;
        this.status = status;
        this.authStatus = authStatus;
    }

    public void xdrEncode(XdrEncodingStream xdr) throws OncRpcException, IOException {
        xdr.xdrEncodeInt(xid);
        xdr.xdrEncodeInt(REPLY);
        xdr.xdrEncodeInt(replyStatus);
        // Only an accepted reply carries a verifier. A denied reply goes straight on to its reject
        // status.
        if (replyStatus == MSG_ACCEPTED) {
            // verifier: flavor AUTH_NONE with an empty body
            xdr.xdrEncodeInt(OncRpcCallMessage.AUTH_NONE);
            xdr.xdrEncodeInt(0);
        }
        // The meaning of status depends on replyStatus: accept_stat when the reply was accepted,
        // reject_stat when it was denied.
        xdr.xdrEncodeInt(status);
        // The auth_stat field follows only a denial with AUTH_ERROR. Writing it in any other case
        // would shift the result for the decoder.
        if (replyStatus == MSG_DENIED && status == AUTH_ERROR) {
            xdr.xdrEncodeInt(authStatus);
        }
    }

    /**
     * Decodes the header up to the result of an accepted reply; the version
     * ranges of mismatch replies are left in the stream.
     */
    public void xdrDecode(XdrDecodingStream xdr) throws OncRpcException, IOException {
        xid = xdr.xdrDecodeInt();
        // The message type is read to move the stream forward, and its value is not checked.
        xdr.xdrDecodeInt();
        replyStatus = xdr.xdrDecodeInt();
        if (replyStatus == MSG_ACCEPTED) {
            // The verifier's flavor and body are discarded, so the stream stops at the accept
            // status.
            xdr.xdrDecodeInt();
            xdr.xdrDecodeDynamicOpaque();
        }
        status = xdr.xdrDecodeInt();
        // This condition must match the one in xdrEncode, or the stream falls out of step with the
        // sender.
        if (replyStatus == MSG_DENIED && status == AUTH_ERROR) {
            authStatus = xdr.xdrDecodeInt();
        }
    }

    /**
     * Returns the exception a client raises for this reply.
     *
     * @return <code>null</code> for an accepted reply with SUCCESS, else the
     *         exception of the matching <code>clnt_stat</code> reason.
     */
    public OncRpcException getException() {
        // Any denial other than AUTH_ERROR maps to RPC_VERSMISMATCH, whatever reject status was
        // sent.
        if (replyStatus == MSG_DENIED) {
            return status == AUTH_ERROR
                    ? new OncRpcAuthenticationException(authStatus)
                    : new OncRpcException(OncRpcException.RPC_VERSMISMATCH);
        }
        // Any reply status other than MSG_DENIED, unknown values included, is treated as accepted
        // here.
        switch (status) {
            case SUCCESS:
                return null;
            case PROG_UNAVAIL:
                return new OncRpcException(OncRpcException.RPC_PROGUNAVAIL);
            case PROG_MISMATCH:
                return new OncRpcException(OncRpcException.RPC_PROGVERSMISMATCH);
            case PROC_UNAVAIL:
                return new OncRpcException(OncRpcException.RPC_PROCUNAVAIL);
            case GARBAGE_ARGS:
                return new OncRpcException(OncRpcException.RPC_CANTDECODEARGS);
            // SYSTEM_ERR and any accept status without its own case both give RPC_SYSTEMERROR.
            default:
                return new OncRpcException(OncRpcException.RPC_SYSTEMERROR);
        }
    }
}
