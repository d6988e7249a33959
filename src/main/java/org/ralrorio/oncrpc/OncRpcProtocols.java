package org.ralrorio.oncrpc;

/**
 * Defines constants for some protocols widely used by
 * ONC/RPC based applications.
 *
 * @see OncRpcHttpClient
 */
public interface OncRpcProtocols {

    /** User Datagram Protocol (UDP). */
    public int ONCRPC_UDP = 17;

    /** Transmission Control Protocol (TCP). */
    public int ONCRPC_TCP = 6;

    /**
     * ONC/RPC for HTTP protocol. This protocol is emulated (implemented) by
     * this library to allow RPC calls to be made through a firewall using HTTP
     * forwarding supported by a web-server running in the same host where an
     * RPC-server is running.
     */
    public int ONCRPC_HTTP = -42;

    /** TCP with security negotiation. */
    public int ONCRPC_SECURE_TCP = -6;
}
