package org.ralrorio.oncrpc;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import org.ralrorio.oncrpc.security.SecurityCallbackClient;
import org.ralrorio.oncrpc.security.SecurityFrontend;

/**
 * This class provides ONC/RPC clients calling over connected TCP/IP
 * (Transmission Control Protocol) transports. It enumerates all methods for
 * calling a service procedure at the ONC/RPC server.
 *
 */
public class OncRpcSecureTcpClient extends OncRpcTcpClient {

    /**
     * Set only in createTunnel. startSecurity needs createTunnel to have run first.
     */
    private SecurityFrontend _security;

    /**
     * Constructs an instance of a calling ONC/RPC client stub over TCP/IP.
     * Just calls constructor {@link #OncRpcSecureTcpClient(InetAddress, int, int,
     * int, int)} with {@code port} set to {@code 0} and {@code timeout} set to
     * {@code -1} (look that method description for details on those fields)
     */
    public OncRpcSecureTcpClient(InetAddress host, int program, int version)
            throws OncRpcException, IOException {
        this(host, program, version, 0, -1);
    }

    /**
     * Constructs an instance of a calling ONC/RPC client stub over TCP/IP.
     * Just calls constructor {@link #OncRpcSecureTcpClient(InetAddress, int, int,
     * int, int)} with {@code timeout} set to {@code -1} (look that method description
     * for details on that field)
     */
    public OncRpcSecureTcpClient(InetAddress host, int program, int version, int port)
            throws OncRpcException, IOException {
        this(host, program, version, port, -1);
    }

    /**
     * Constructs an instance of a calling ONC/RPC client stub over TCP/IP.
     * <p>
     * If <code>port</code> is equal to <code>0</code>, the client will
     * try to find the requested port number through a remote call to the
     * portmapper on the server.
     *
     * @param host       Name or IP address of the host the client shall be created for.
     * @param program    Specifies the ONC/RPC program number to be called at the server.
     * @param version    Specifies the ONC/RPC program version number to be called at the
     *                   server.
     * @param port       Specifies the server port address of the server's portmapper. Will be
     *                   contacted to obtain the desired protocol automatically. If the port
     *                   address specified is <code>0</code>, the port number of the desired
     *                   service will be requested from the portmapper.
     * @param timeout    specifies the timeout for input operations in milliseconds.
     * @throws OncRpcException if the client object is not created properly.
     */
    public OncRpcSecureTcpClient(InetAddress host, int program,
            int version, int port, int timeout) throws OncRpcException, IOException {
        // A sending limit of 0 is passed on to the next constructor.
        this(host, program, version, port, 0, timeout);
    }

    /**
     * Constructs an instance of a calling ONC/RPC client stub over TCP/IP.
     * Just calls parent constructor and starts security negotiation.
     */
    public OncRpcSecureTcpClient (InetAddress host, int program,
            int version, int port, int maxBufferedSendingMessageSize, int timeout)
            throws OncRpcException, IOException {
        super(host, program, version, port, maxBufferedSendingMessageSize, timeout,
                OncRpcProtocols.ONCRPC_SECURE_TCP);
        // Negotiation starts only after the parent constructor has returned.
        startSecurity();
    }

    /**
     * Any failure closes the client before it propagates. OncRpcException, IOException and
     * RuntimeException are rethrown as they are. Any other Throwable, Errors included, is wrapped
     * in a RuntimeException that names the host and port.
     */
    private void startSecurity() throws OncRpcException, IOException {
        try {
            _security.start();
        } catch (OncRpcException e) {
            close();
            throw e;
        } catch (IOException e) {
            close();
            throw e;
        } catch (RuntimeException e) {
            close();
            throw e;
        } catch (Throwable t) {
            close();
            throw new RuntimeException("Exception, host: " + host + ", port: " + port, t);
        }
    }

    @Override
    protected FragmentTunnel createTunnel(Socket socket) throws IOException, OncRpcException {
        FragmentTunnel tunnel = new FragmentTunnel(socket);
        _security = new SecurityFrontend(this, SecurityCallbackClient.getSecurityCallback(), tunnel);
        return tunnel;
    }

    /**
     * Every call path locks this client, so only one call runs at a time. The nested calls between
     * these overloads re-enter the same monitor, which Java allows.
     */
    @Override
    public synchronized void call(int procedureNumber, int versionNumber, XdrAble parameters, XdrAble result)
            throws OncRpcException {
        super.call(procedureNumber, versionNumber, parameters, result);
    }

    @Override
    public synchronized void call(int procedureNumber, int versionNumber, XdrAble params)
            throws OncRpcException {
        super.call(procedureNumber, versionNumber, params);
    }

    @Override
    public synchronized void call(int procedureNumber, int versionNumber, XdrAble params, XdrAble result, RpcCallback callback)
            throws OncRpcException {
        super.call(procedureNumber, versionNumber, params, result, callback);
    }

    @Override
    public synchronized void call(int procedureNumber, XdrAble params) throws OncRpcException {
        super.call(procedureNumber, params);
    }

    @Override
    public synchronized void call(int procedureNumber, XdrAble params, XdrAble result)
            throws OncRpcException {
        super.call(procedureNumber, params, result);
    }

    @Override
    public synchronized void call(int procedureNumber, XdrAble params, XdrAble result,
            RpcCallback callback) throws OncRpcException {
        super.call(procedureNumber, params, result, callback);
    }

    /**
     * The monitor stays held while waiting for the reply, so other calls on this client wait up to
     * the timeout as well.
     */
    @Override
    protected synchronized void callBlockingMethod(int procedureNumber, int versionNumber,
            XdrAble parameters, XdrAble result) throws OncRpcException {
        super.callBlockingMethod(procedureNumber, versionNumber, parameters, result);
    }
}
