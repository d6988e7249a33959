package org.ralrorio.oncrpc.web;

import java.io.IOException;
import java.net.Socket;

/**
 * A connection to the web server through which
 * {@link org.ralrorio.oncrpc.OncRpcHttpClient} forwards its calls.
 */
public class HttpClientConnection {

    /** The socket connected to the web server. */
    private final Socket socket;

    /**
     * Connects to the web server.
     *
     * @param hostname the host of the web server.
     * @param port the port of the web server.
     * @throws IOException if the connection can not be established.
     */
    public HttpClientConnection(String hostname, int port) throws IOException {
        // Connecting happens in the constructor, so an unreachable web server throws here and no
        // instance exists.
        socket = new Socket(hostname, port);
    }

    /**
     * Closes the connection.
     */
    public void close() {
        // The exception is swallowed, so close() can be called on any path without a try block.
        try {
            socket.close();
        } catch (IOException e) {
            // the connection is gone either way
        }
    }
}
