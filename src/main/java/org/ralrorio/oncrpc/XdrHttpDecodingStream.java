package org.ralrorio.oncrpc;

import org.ralrorio.oncrpc.web.HttpClientConnection;

/**
 * The decoding stream of {@link OncRpcHttpClient}, over the replies its
 * {@link HttpClientConnection} receives. The HTTP client sends no calls in
 * this version, so no reply is ever buffered and every decode runs out of
 * data.
 */
public class XdrHttpDecodingStream extends XdrBufferDecodingStream {

    /**
     * Constructs the decoding stream for the given connection.
     *
     * @param connection the connection to the web server.
     */
    public XdrHttpDecodingStream(HttpClientConnection connection) {
        // An empty record: every decode throws RPC_BUFFERUNDERFLOW at its first read.
        super(new byte[0], 0);
    }
}
