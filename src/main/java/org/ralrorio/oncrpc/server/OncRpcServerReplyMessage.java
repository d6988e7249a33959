package org.ralrorio.oncrpc.server;

import org.ralrorio.oncrpc.OncRpcReplyMessage;

/**
 * The header of a reply a server sends to a call.
 */
public class OncRpcServerReplyMessage extends OncRpcReplyMessage {

    /**
     * Constructs the header of a reply to the given call.
     *
     * @param call the answered call.
     * @param replyStatus {@link #MSG_ACCEPTED} or {@link #MSG_DENIED}.
     * @param status the accept status or the reject status.
     * @param authStatus the authentication status, sent with {@link #AUTH_ERROR} only.
     */
    public OncRpcServerReplyMessage(OncRpcCallInformation call, int replyStatus, int status, int authStatus) {
        // The reply carries the call's xid, so that the client can match it to its call.
        super(call.callMessage.xid, replyStatus, status, authStatus);
    }
}
