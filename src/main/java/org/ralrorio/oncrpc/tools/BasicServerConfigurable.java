/*
 * Hosts an ONC RPC server on a TCP port and forwards each incoming call to a dispatcher that can
 * be replaced. start() runs a daemon thread that begins listening and then waits on leaveTheStage
 * until shutdown() sets _leave. After that the thread closes the transport and signals
 * leftTheStage. Before start() returns, it pings the server from a local client to confirm that it
 * answers. A JVM shutdown hook calls shutdown(), so a running server is asked to stop when the
 * process exits.
 */
package org.ralrorio.oncrpc.tools;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.ralrorio.oncrpc.OncRpcClient;
import org.ralrorio.oncrpc.OncRpcException;
import org.ralrorio.oncrpc.OncRpcTcpClient;
import org.ralrorio.oncrpc.XdrInt;
import org.ralrorio.oncrpc.server.OncRpcCallInformation;
import org.ralrorio.oncrpc.server.OncRpcDispatchable;
import org.ralrorio.oncrpc.server.OncRpcTcpServerTransport;

public class BasicServerConfigurable implements OncRpcDispatchable {
     private static final Logger _logger = Logger.getLogger(BasicServerConfigurable.class.getName());
     
    // The following are some pre-defined "numbers" for the service (excluding
    // the application defined numbers)
    public static final int PROC_PING_VOID = 0;

    public static final int PROC_PING_INT = 1;

    private OncRpcTcpServerTransport tcpTrans;
    
    /**
     * Monitor that the server thread waits on until _leave becomes true.
     */
    private final Object leaveTheStage = new Object();

    /**
     * Monitor that guards _thServer; shutdown() waits on it, for up to ten seconds, while the
     * server thread finishes closing.
     */
    private final Object leftTheStage = new Object();

    private boolean _leave = false;

    private OncRpcDispatchable _dispatcher = null;

    private Thread _thServer = null;

    public BasicServerConfigurable(int port, OncRpcDispatchable dispatcher) throws OncRpcException,
            IOException {
        setDispatcher(dispatcher);
        // The transport dispatches to this object rather than straight to the dispatcher, so
        // setDispatcher can swap the handler after the transport exists.
        tcpTrans = new OncRpcTcpServerTransport(this, port,
                RpcBandwidthServer.program, 1,
                65536);
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
             @Override
            public void run() {
                _logger.fine("Shutdown Hook Thread activated");
                BasicServerConfigurable.this.shutdown();
            }
        }));
    }

    public void start() {
        // A second call while the server thread is alive does nothing, because _thServer is
        // cleared only when that thread exits.
        if (_thServer != null) {
            return;
        }
        _thServer = new Thread(new Runnable() {
            @Override
            public void run() {
                _logger.fine("Start server.");

                tcpTrans.listen();
                synchronized (leaveTheStage) {
                    // Looping on the flag absorbs spurious wakeups and interrupts, so the thread
                    // leaves only after shutdown() has set _leave.
                    while (!_leave) {
                        try {
                            leaveTheStage.wait();
                        } catch (InterruptedException e) {
                            // keep waiting until shutdown is requested
                        }
                    }
                }
                _logger.fine("Server shutting down...");
                try {
                    tcpTrans.close();
                    tcpTrans = null;
                    _logger.fine("Server shut down.");
                } finally {
                    // Clearing and notifying under leftTheStage means shutdown(), which holds that
                    // lock while it signals, is already waiting when this notify runs.
                    synchronized (leftTheStage) {
                        _thServer = null;
                        leftTheStage.notify();
                    }
                }
            }
            });
        _thServer.setDaemon(true);
        _thServer.setName("BasicConfSvr");
        _thServer.start();
        _logger.fine("Server started");
        boolean up = false;
        // Makes up to five ping attempts; each exception is logged and counts as a failed try.
        for (int tries = 0; tries < 5; ++tries) {
            try {
                if (isServerUp()) {
                    up = true;
                    break;
                }
            } catch (Exception e) {
                _logger.log(Level.WARNING, "Exception: ", e);
            }
        }
        if (!up) {
            shutdown();
            throw new RuntimeException("Could not start the server (server not up)");
        }
        _logger.fine("Server up");
    }

     /**
      * Opens a new TCP client to localhost on the transport's port, sends PROC_PING_INT with 77
      * and requires 77 back. Any other value throws, and every failure reaches the retry loop in
      * start(). The client is closed in every case.
      */
     private boolean isServerUp() throws UnknownHostException, OncRpcException, IOException {
         OncRpcClient client = new OncRpcTcpClient(InetAddress.getByName("localhost"),
                 RpcBandwidthServer.program, 1, tcpTrans
                     .getPort());
         try {
             client.setTimeout(1000);
             client.setAuth(null);
             XdrInt reply = new XdrInt();
             client.call(PROC_PING_INT, new XdrInt(77), reply);
             if (reply.intValue() != 77) {
                 throw new RuntimeException(
                     "Unexpected result from server on ping: " + reply.intValue());
             }
         } finally {
             client.close();
         }
         return true;
     }

     @Override
    public void dispatchOncRpcCall(OncRpcCallInformation call, int program,
            int version, int procedure) throws OncRpcException, IOException {
        if (_dispatcher == null) {
            throw new NullPointerException("Server dispatcher is null");
        }
        _dispatcher.dispatchOncRpcCall(call, program, version, procedure);
    }

    public void shutdown() {
        // Set before the notify, so the server thread sees the flag when it wakes and checks its
        // loop again.
        _leave = true;
        synchronized (leftTheStage) {
            if (_thServer != null) {
                synchronized (leaveTheStage) {
                    leaveTheStage.notify();
                }
                _logger.fine("Requesting server to shut down...");
                try {
                    // leftTheStage is held from before the notify until wait() releases it, so the
                    // server thread's notify cannot come before this wait. After ten seconds
                    // shutdown returns even if the thread has not finished.
                    leftTheStage.wait(10 * 1000/*ms*/);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public void setDispatcher(OncRpcDispatchable disp) {
        this._dispatcher = disp;
    }

}
