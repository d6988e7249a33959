/*
 * Stand-alone bandwidth server paired with RpcBandwidthClient. It installs a no-op security
 * callback and wraps a BasicServerConfigurable on port 55555 around BandwidthServerDispatcher.
 * main keeps the process alive until an exception occurs. The dispatcher adds sink procedures that
 * absorb client payloads, a read procedure that streams zero-filled data back as several replies,
 * and a reset for the running byte counter. Other procedure numbers fall through to the ping
 * handling in BasicServerDispatcher.
 */
package org.ralrorio.oncrpc.tools;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.ralrorio.oncrpc.ByteArrayPoolManager;
import org.ralrorio.oncrpc.OncRpcException;
import org.ralrorio.oncrpc.XdrBoolean;
import org.ralrorio.oncrpc.XdrDynamicOpaque;
import org.ralrorio.oncrpc.XdrInt;
import org.ralrorio.oncrpc.XdrLong;
import org.ralrorio.oncrpc.XdrVoid;
import org.ralrorio.oncrpc.server.OncRpcCallInformation;

public class RpcBandwidthServer {
    private static final Logger _logger = Logger.getLogger(RpcBandwidthServer.class.getName());

    static final int MXS_RPC_SERVER_PROGRAM = 600000000;

    static final int program = 300665;

    static final int version = 2;

    final static int DEFAULT_PORT = 55555;

    private BasicServerConfigurable server;

    public RpcBandwidthServer() throws Exception {
        // Security is set up before the server transport is created.
        SecurityCallbackServerNoop.initialiseSecurity();
        server = new BasicServerConfigurable(DEFAULT_PORT, new BandwidthServerDispatcher());
    }

    void start() {
        server.start();
    }

    /**
     * Setting server to null makes a second stop() do nothing.
     */
    void stop() {
        if (server != null) {
            server.shutdown();
            server = null;
        }
    }

    static class BandwidthServerDispatcher extends BasicServerDispatcher {
        static final int PROC_BOOLEAN_SINK = 3;

        static final int PROC_LONG_SINK = 4;

        static final int PROC_ARAO_READ = 38;

        static final int PROC_VOID_SINK = 39;

        static final int PROC_RESET = 99;

        static final XdrVoid xdrVoid = new XdrVoid();

        static final XdrBoolean xdrBooleanTrue = new XdrBoolean(true);

        private static final int _64K = 1024 * 64;

        private static final int _128K = 1024 * 128;

        /**
         * Running total of payload bytes seen by PROC_LONG_SINK since the last PROC_RESET, kept
         * across calls on this dispatcher instance.
         */
        long bytesReceived = 0l;

        /**
         * Zero-filled buffers allocated once and reused for every read reply, so the two common
         * chunk sizes need no allocation per reply.
         */
        private final byte[] _data64k = new byte[_64K];

        private final byte[] _data128k = new byte[_128K];

        @Override
        public void dispatchOncRpcCall(OncRpcCallInformation call, int program, int version,
                int procedure) throws OncRpcException, IOException {

            switch (procedure) {
                case PROC_BOOLEAN_SINK: {
                    XdrDynamicOpaque param = new XdrDynamicOpaque();
                    call.retrieveCall(param);

                    // The payload is decoded and discarded; only an acknowledgement is returned.
                    call.reply(xdrBooleanTrue);
                    break;
                }
                case PROC_LONG_SINK: {
                    XdrDynamicOpaque param = new XdrDynamicOpaque();
                    call.retrieveCall(param);
                    final byte[] bytesValue = param.dynamicOpaqueValue();
                    int len = (bytesValue == null) ? -1 : bytesValue.length;
                    bytesReceived += len;
                    // Example: after a reset, two 64 KB blocks produce replies of 65536 and then
                    // 131072.
                    XdrLong res = new XdrLong(bytesReceived);
                    call.reply(res);
                    break;
                }
                case PROC_VOID_SINK: {
                    XdrDynamicOpaque param = new XdrDynamicOpaque();
                    call.retrieveCall(param);
                    // The decoded array goes back to the pool, and no reply is sent for this
                    // procedure.
                    ByteArrayPoolManager.returnBlock(param.dynamicOpaqueValue());
                    break;
                }
                case PROC_ARAO_READ: {

                    XdrInt param = new XdrInt();
                    call.retrieveCall(param);
                    // One call can produce several replies, each carrying part of the requested
                    // size. Example: 204800 gives one 131072-byte reply and then a new 73728-byte
                    // array; 196608 gives one 131072-byte reply and then the 64K buffer.
                    int toRead = param.intValue();

                    // Send chunks of size 128K while at least 128K remain;
                    // if exactly 64K remain send the preallocated 64K buffer,
                    // otherwise send the remaining bytes (nothing if <= 0)

                    XdrDynamicOpaque res = new XdrDynamicOpaque(_data128k);
                    while (toRead >= _128K) {
                        call.reply(res);
                        toRead -= _128K;
                    }

                    res = null;
                    if (toRead == _64K) {
                        res = new XdrDynamicOpaque(_data64k);
                    } else {
                        if (toRead > 0) {
                            res = new XdrDynamicOpaque(new byte[toRead]);
                        }
                    }
                    if (res != null) {
                        call.reply(res);
                    }
                    break;
                }
                case PROC_RESET: {
                    XdrVoid param = new XdrVoid();
                    call.retrieveCall(param);
                    // The counter is cleared before the acknowledgement goes out, so the client's
                    // next write phase counts from zero.
                    bytesReceived = 0;
                    call.reply(xdrBooleanTrue);
                    break;
                }
                default: {
                    // Ping procedures 0 and 1, and any unknown number, are handled by
                    // BasicServerDispatcher.
                    super.dispatchOncRpcCall(call, program, version, procedure);
                }
            }
        }

    }

    public static void main(String[] args) {
        RpcBandwidthServer bs = null;
        try {
            bs = new RpcBandwidthServer();
            bs.start();
            // The server runs on a daemon thread, so main must sleep here to keep the JVM alive.
            for (;;) {
                Thread.sleep(2000);
            }
        } catch (Exception e) {
            _logger.log(Level.SEVERE, "Exception", e);
        } finally {
            if (bs != null) {
                bs.stop();
            }
        }
    }

    /**
     * Returns false, and RpcBandwidthClient sends PROC_RESET only when this is false.
     */
    static boolean isMxsServerProgram() {
        return false;
    }

}
