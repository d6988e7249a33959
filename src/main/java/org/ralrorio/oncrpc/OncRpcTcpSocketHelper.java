package org.ralrorio.oncrpc;

import java.net.Socket;
import java.net.SocketException;

/**
 * Sets the options of a TCP socket that the ONC/RPC transports rely on.
 */
public class OncRpcTcpSocketHelper {

    /**
     * The size of the send and receive buffers requested of the operating
     * system: 64 KiB, the size of a server's record buffers.
     */
    private static final int REQUESTED_BUFFER_SIZE = 65536;

    /** The socket whose options are set. */
    private final Socket socket;

    /**
     * Constructs a helper for the given socket.
     *
     * @param socket the TCP socket.
     */
    public OncRpcTcpSocketHelper(Socket socket) {
        this.socket = socket;
    }

    /**
     * Switches Nagle's algorithm (TCP_NODELAY) off or on.
     *
     * @param noDelay if <code>true</code>, small records are sent at once
     *        instead of being held back to be joined with later data.
     * @param ignoreFailure if <code>true</code>, a socket that refuses the
     *        option is left as it is; otherwise the exception is thrown.
     * @throws SocketException if the option can not be set and failures are
     *         not ignored.
     */
    public void setNoTcpDelay(boolean noDelay, boolean ignoreFailure) throws SocketException {
        try {
            // Passing true turns Nagle's algorithm off.
            socket.setTcpNoDelay(noDelay);
        } catch (SocketException e) {
            // When failures are ignored, the socket keeps whatever TCP_NODELAY setting it already
            // had.
            if (!ignoreFailure) {
                throw e;
            }
        }
    }

    /**
     * Asks the operating system for send and receive buffers of 64 KiB.
     *
     * @param onlyIfSmaller if <code>true</code>, a buffer that is larger
     *        already is left as it is.
     * @throws SocketException if the options can not be read or set.
     */
    public void setRequestedSocketBufSizes(boolean onlyIfSmaller) throws SocketException {
        // The size is only a hint to the operating system, which may grant another size. Read
        // getSendBufferSize() afterwards for the real one. With onlyIfSmaller false, a larger
        // buffer is shrunk to 64 KiB.
        if (!onlyIfSmaller || socket.getSendBufferSize() < REQUESTED_BUFFER_SIZE) {
            socket.setSendBufferSize(REQUESTED_BUFFER_SIZE);
        }
        // The receive buffer follows the same rule as the send buffer, tested on its own, so the
        // two may end up different.
        if (!onlyIfSmaller || socket.getReceiveBufferSize() < REQUESTED_BUFFER_SIZE) {
            socket.setReceiveBufferSize(REQUESTED_BUFFER_SIZE);
        }
    }

    /**
     * Returns the size of the socket's send buffer (SO_SNDBUF).
     *
     * @return the size in bytes.
     * @throws SocketException if the option can not be read.
     */
    public int getSendBufferSize() throws SocketException {
        // This can differ from REQUESTED_BUFFER_SIZE even after setRequestedSocketBufSizes().
        return socket.getSendBufferSize();
    }

    /**
     * Returns the size of the socket's receive buffer (SO_RCVBUF).
     *
     * @return the size in bytes.
     * @throws SocketException if the option can not be read.
     */
    public int getReceiveBufferSize() throws SocketException {
        return socket.getReceiveBufferSize();
    }
}
