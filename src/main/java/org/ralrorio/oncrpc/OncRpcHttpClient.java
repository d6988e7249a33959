package org.ralrorio.oncrpc;

import java.io.IOException;

import org.ralrorio.oncrpc.web.HttpClientConnection;

/**
 * This class provides ONC/RPC clients calling over HTTP protocol. It enumerates
 * all methods for calling a service procedure at the ONC/RPC server.
 *
 * @see XdrBufferEncodingStream
 * @see XdrHttpDecodingStream
 * @see OncRpcClientAuth
 * @see OncRpcPortmapClient
 * @see OncRpcProtocols
 */
public class OncRpcHttpClient extends OncRpcClient {

    private String hostname;
    private int httpPort;
    /**
     * Path specified by Common Gateway Interface
     */
    private String cgiHandlerPath;
    private String oncrpcHostname;
    private int oncrpcProtocol;
    /**
     * HTTP connection object
     */
    private HttpClientConnection httpClient;
    /**
     * Send stream for sending call request
     */
    private XdrBufferEncodingStream sendingXdr;
    /**
     * Receive stream for retrieving reply
     */
    private XdrHttpDecodingStream receivingXdr;

    /**
     * Constructs an instance of a calling ONC/RPC client stub over HTTP protocol,
     * using HTTP port 80 and TCP.
     *
     * @param hostname Name of the host where a CGI server is running.
     * @param cgiHandlerPath Path to a program, that acts as the server side to handle the access.
     * @param oncrpcHostname Name of a host where the ONC/RPC server is running (from the CGI scripts
     *                       point of view, usually <code>localhost</code> or <code>127.0.0.1</code>).
     * @param program Specifies the ONC/RPC program number to be called at the server.
     * @param version Specifies the ONC/RPC version number to be called at the server.
     * @param port Specifies the port address of ONC/RPC server.
     * @throws OncRpcException if the client object is not created properly.
     */
    public OncRpcHttpClient(String hostname, String cgiHandlerPath, String oncrpcHostname,
                            int program, int version, int port) throws OncRpcException, IOException {
        this(hostname, 80, cgiHandlerPath, oncrpcHostname, program, version, port, OncRpcProtocols.ONCRPC_TCP);
    }

    /**
     * Constructs an instance of a calling ONC/RPC client stub over HTTP protocol,
     * using HTTP port 80.
     *
     * @param hostname Name of the host where a CGI server is running.
     * @param cgiHandlerPath Path to a program, that acts as the server side to handle the access.
     * @param oncrpcHostname Name of a host where the ONC/RPC server is running (from the CGI scripts
     *                       point of view, usually <code>localhost</code> or <code>127.0.0.1</code>).
     * @param program Specifies the ONC/RPC program number to be called at the server.
     * @param version Specifies the ONC/RPC version number to be called at the server.
     * @param port Specifies the port address of ONC/RPC server.
     * @param protocol specifies the protocol to be used to create a connection. Must be one of
     *                 <code>org.ralrorio.oncrpc.OncRpcProtocols.ONCRPC_TCP</code> or
     *                 <code>org.ralrorio.oncrpc.OncRpcProtocols.ONCRPC_UDP</code>.
     * @throws OncRpcException if the client object is not created properly.
     */
    public OncRpcHttpClient(String hostname, String cgiHandlerPath, String oncrpcHostname, int program, int version,
                            int port, int protocol) throws OncRpcException, IOException {
        this(hostname, 80, cgiHandlerPath, oncrpcHostname, program, version, port, protocol);
    }

    /**
     * Constructs an instance of a calling ONC/RPC client stub over HTTP protocol.
     *
     * @param hostname Name of the host where a CGI server is running.
     * @param httpPort port address of http server, which host is running on.
     * @param cgiHandlerPath Path to a program, that acts as the server side to handle the access.
     * @param oncrpcHostname Name of a host where the ONC/RPC server is running (from the CGI scripts
     *                       point of view, usually <code>localhost</code> or <code>127.0.0.1</code>).
     * @param program Specifies the ONC/RPC program number to be called at the server.
     * @param version Specifies the ONC/RPC version number to be called at the server.
     * @param port Specifies the port address of ONC/RPC server.
     * @param protocol specifies the protocol to be used to create a connection. Must be one of
     *                 <code>org.ralrorio.oncrpc.OncRpcProtocols.ONCRPC_TCP</code> or
     *                 <code>org.ralrorio.oncrpc.OncRpcProtocols.ONCRPC_UDP</code>.
     * @throws OncRpcException if the client object is not created properly.
     */
    public OncRpcHttpClient(String hostname, int httpPort, String cgiHandlerPath, String oncrpcHostname, int program,
                            int version, int port, int protocol) throws OncRpcException, IOException {
        // Passing ONCRPC_HTTP keeps the base constructor from querying the portmapper. The base
        // host field stays null, so getHost() returns null and getHostname() gives the web
        // server's name.
        super(null, program, version, -1, OncRpcProtocols.ONCRPC_HTTP);
        this.httpPort = httpPort;
        this.cgiHandlerPath = cgiHandlerPath;
        this.oncrpcHostname = oncrpcHostname;
        this.oncrpcProtocol = protocol;
        // This overwrites the -1 stored by the base constructor with the ONC/RPC server's port.
        this.port = port;
        this.hostname = hostname;

        this.httpClient = new HttpClientConnection(hostname, httpPort);
        // Call records are encoded into an 8192-byte buffer.
        this.sendingXdr = new XdrBufferEncodingStream(8192);
        // Replies are read from the same connection that carries the calls.
        this.receivingXdr = new XdrHttpDecodingStream(httpClient);
    }

    /**
     * Closes all sockets and streams for this client.
     *
     * @throws OncRpcException if I/O error occurs.
     */
    @Override
    public void close() throws OncRpcException {
        // Each resource is set to null after closing, so a second close() does nothing.
        // IOExceptions raised while closing the streams are ignored.
        if (httpClient != null) {
            httpClient.close();
            httpClient = null;
        }
        if (sendingXdr != null) {
            try {
                sendingXdr.close();
            } catch (IOException e) {
            } finally {
                sendingXdr = null;
            }
        }
        if (receivingXdr != null) {
            try {
                receivingXdr.close();
            } catch (IOException e) {
            } finally {
                receivingXdr = null;
            }
        }
    }

    /**
     * @see #call(int, int, XdrAble, XdrAble)
     */
    @Override
    public void call(int procedureNumber, int versionNumber,
                     XdrAble params) throws OncRpcException {
        // Every call path reaches this method or the callback variant below, including call(int,
        // int, XdrAble, XdrAble). Both throw, so no call can currently be made through this class.
        throw new UnsupportedOperationException("Operation not supported in current version of RPC library");
    }

    /**
     * @see #call(int, int, XdrAble, XdrAble, RpcCallback)
     */
    @Override
    public synchronized void call(int procedureNumber, int versionNumber,
                                  XdrAble params, XdrAble result, RpcCallback callback)
            throws OncRpcException {
        throw new UnsupportedOperationException("Operation with callback unsupported");
    }

    
    /**
     * Specifies a character encoding to be used for translating String values
     * to byte representations for transmission.
     *
     * @param characterEncoding must be a known character encoding, such as <code>US-ASCII</code>.
     * @see String#getBytes(String)
     */
    @Override
    public void setCharacterEncoding(String characterEncoding) {
        // Must not be called after close(), which sets both streams to null.
        sendingXdr.setCharacterEncoding(characterEncoding);
        receivingXdr.setCharacterEncoding(characterEncoding);
    }

    /**
     * Returns currently set character encoding used for translating String
     * values to byte representations for transmission.
     *
     * @return character encoding of the receiving stream
     * @see String#getBytes(String)
     */
    @Override
    public String getCharacterEncoding() {
        // The receiving stream's value is returned; setCharacterEncoding always sets both streams
        // together.
        return receivingXdr.getCharacterEncoding();
    }

    /**
     * Return the host name of the server
     * @return host name
     */
    public String getHostname() {
        return hostname;
    }

    /**
     * Return the port number of the web server which hosts the CGI script which
     * forwards the calls to the ONC/RPC server.
     * @return http port
     */
    public int getHttpPort() {
        return httpPort;
    }
}
