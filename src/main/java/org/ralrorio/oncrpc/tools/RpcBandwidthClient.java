/*
 * Command-line benchmark that measures ONC RPC throughput against RpcBandwidthServer. Arguments of
 * the form key=value are parsed into a map. start() reads the sizes and the op and connects once
 * over TCP, and doTest() resets the server counter and then times a write phase, a read phase, or
 * both. Writes send opaque blocks of a fixed size, either as one blocking call at a time or as
 * asynchronous calls counted down by a latch. Reads ask the server for chunks that arrive as
 * several batch replies. Each phase prints MB/s and calls/s, computed from wall-clock
 * milliseconds.
 */
package org.ralrorio.oncrpc.tools;

import java.net.InetAddress;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.ralrorio.oncrpc.ByteArrayPoolManager;
import org.ralrorio.oncrpc.OncRpcClient;
import org.ralrorio.oncrpc.OncRpcException;
import org.ralrorio.oncrpc.OncRpcTcpClient;
import org.ralrorio.oncrpc.RpcCallback;
import org.ralrorio.oncrpc.XdrAble;
import org.ralrorio.oncrpc.XdrBoolean;
import org.ralrorio.oncrpc.XdrDynamicOpaque;
import org.ralrorio.oncrpc.XdrInt;
import org.ralrorio.oncrpc.XdrLong;
import org.ralrorio.oncrpc.XdrVoid;

public class RpcBandwidthClient {
    private static final int DEFAULT_SIZE = 1000;
    private static final int DEFAULT_WRITE_BLOCK_KB = 64;
    private static final int DEFAULT_READ_CHUNK_KB = 128;
    private static final boolean DEFAULT_SYNCHRONOUS_WRITE = false;

    /**
     * Must match the port RpcBandwidthServer listens on, its DEFAULT_PORT of 55555.
     */
    private static final int PORT = 55555;

    protected OncRpcClient client = null;

    private final Map<String, String> _params;

    private boolean _synchronousWrite;

    private boolean _doWrite = false;

    private boolean _doRead = false;

    private int _blockSize;

     private int _readChunkKB;

    private int _sizeMB;

    private final DecimalFormat df = new DecimalFormat("#.##");

    public RpcBandwidthClient(Map<String, String> params) {
        this._params = params;
    }

    private void start() throws Exception {
        int replyTimeout = 60000;

        // A missing or empty value falls back to the default; a value that is not a decimal
        // integer throws NumberFormatException.
        _sizeMB = getIntegerParam("sizeMB", DEFAULT_SIZE);
        _blockSize = getIntegerParam("writeBlockKB", DEFAULT_WRITE_BLOCK_KB);
        _synchronousWrite = getBooleanParam("synchronousWrite", DEFAULT_SYNCHRONOUS_WRITE);
        _readChunkKB = getIntegerParam("readChunkKB", DEFAULT_READ_CHUNK_KB);

        final String host = this._params.get("serverIP");
        if (host == null || host.isEmpty()) {
            // exitWithError ends the JVM, so execution never continues past a failed check.
            exitWithError("Missing mandatory argument 'serverIP'. Please make sure argument is specified");
        }

        final String op = _params.get("op");
        if (op == null) {
            exitWithError("Missing mandatory argument 'op'. Please make sure argument is specified");
        }
        // These are plain substring tests, so an op such as readwrite enables both phases, and an
        // op containing neither word runs no phase.
        _doRead = op.contains("read");
        _doWrite = op.contains("write");

        try {
            client = createClient(host, PORT, replyTimeout);
        } catch (Exception e) {
            e.printStackTrace(System.out);
            exitWithError("Cannot create client to: " + host + " and port: " + PORT);
        }
        doTest(_sizeMB, _blockSize);
    }

    private void doTest(final int numMB, final int writeBlockKB) throws Exception {

        // isMxsServerProgram returns false, so the server's byte counter is reset before each
        // test.
        if (!RpcBandwidthServer.isMxsServerProgram()) {
            client.call(RpcBandwidthServer.BandwidthServerDispatcher.PROC_RESET, new XdrVoid(),
                    new XdrBoolean());
        }

        if (_doWrite) {
            // Example: 1000 MB with 64 KB blocks gives 1024000 / 64 = 16000 calls. Integer
            // division drops any remainder, and a writeBlockKB of zero throws ArithmeticException.
            int blocks = (numMB * 1024) / writeBlockKB; // MB / (KB / 1024)
            // One zero-filled buffer is reused for every block; only its size matters.
            byte[] b = new byte[writeBlockKB * 1024];
            XdrAble data = new XdrDynamicOpaque(b);
            long start = System.currentTimeMillis();
            int calls = doWrite(blocks, data);
            long stop = System.currentTimeMillis();
            double callsPerSec = calculateSpeed(calls, start, stop);
            // The rate uses the requested size, so 1000 MB taking 8000 ms gives 1000 * 1000 / 8000
            // = 125 MB/s.
            double speed = calculateSpeed(_sizeMB, start, stop);
            System.out.println("Speed of writing " + _sizeMB + " MB was [MB/s]: " + df.format(speed)
                    + ", req speed [calls/s]: " + df.format(callsPerSec));

        }

        if (_doRead) {
            long start = System.currentTimeMillis();
            int calls = doRead(_sizeMB);
            long stop = System.currentTimeMillis();
            double callsPerSec = calculateSpeed(calls, start, stop);
            double speed = calculateSpeed(_sizeMB, start, stop);
            System.out.println("Speed of reading " + _sizeMB + " MB was [MB/s]: " + df.format(speed)
                    + ", req speed [calls/s]: " + df.format(callsPerSec));
        }
    }

    /**
     * @param sizeMB
     * @throws Exception
     */
    private int doRead(int sizeMB) throws Exception {
        System.out.println("Read " + sizeMB + " MB, read chunk size [KB]: " + _readChunkKB);
        // Long arithmetic: 1000 MB is 1048576000 bytes, and any size of 2048 MB or more would
        // overflow an int.
        final long totalBytesToRead = 1024L * 1024 * sizeMB;
        final int bytesPerRead = _readChunkKB * 1024;
        XdrInt chunkSize = new XdrInt(bytesPerRead);
        XdrDynamicOpaque res = new XdrDynamicOpaque();

        // sync guards the readDone hand-off between the reply callback and the wait loop below.
        final Object sync = new byte[0];
        final AtomicBoolean readDone = new AtomicBoolean();
        final AtomicLong bytesRead = new AtomicLong();
        // Batch callback: one read call yields several replies, and the callback counts bytes
        // across them until a whole chunk has arrived.
        RpcCallback<XdrAble> cb = new RpcCallback<XdrAble>() {
            int readInBatch = 0;

            @Override
            public void onReply(XdrAble result) {
                XdrDynamicOpaque rep = (XdrDynamicOpaque) result;
                byte[] val = rep.dynamicOpaqueValue();
                readInBatch += val.length;
                bytesRead.addAndGet(val.length);
                // The received array goes back to the pool right after it is counted, so it must
                // not be kept.
                ByteArrayPoolManager.returnBlock(val);
                // Example: readChunkKB 200 asks for 204800 bytes. The server answers with 131072
                // bytes and then 73728 bytes, and only the second reply reaches the threshold and
                // wakes the loop.
                if (readInBatch >= bytesPerRead) {
                    readInBatch = 0;
                    synchronized (sync) {
                        readDone.set(true);
                        sync.notify();
                    }
                }
            }

            @Override
            public void onFailure(OncRpcException e) {
                System.out.println("Exception during transmission");
                e.printStackTrace(System.out);
            }

            @Override
            public boolean isBatchCallback() {
                return true;
            }
        };

        boolean doRead = true;
        int callCount = 0;
        // One read is outstanding at a time: issue a call, wait until its chunk is complete, then
        // stop once the running total reaches the target. With the defaults, 1000 MB in 128 KB
        // chunks takes 8000 calls.
        do {
            client.call(RpcBandwidthServer.BandwidthServerDispatcher.PROC_ARAO_READ, chunkSize, res,
                    cb);
            callCount++;
            while (doRead) {
                synchronized (sync) {
                    if (readDone.get() == false) {
                        // Waking every second only re-checks the flag; there is no overall
                        // timeout, and onFailure never sets readDone.
                        sync.wait(1000);
                    } else {
                        // Clearing the flag before the next call keeps one completion from being
                        // counted twice.
                        readDone.set(false);
                        long readSoFar = bytesRead.get();
                        if (readSoFar >= totalBytesToRead) {
                            doRead = false;
                        }
                        break;
                    }
                }
            }
        } while (doRead);
        return callCount;
    }

    /**
     * @param blocks
     * @param data
     * @throws OncRpcException
     * @throws InterruptedException
     */
    private int doWrite(final int blocks, XdrAble data) throws OncRpcException, InterruptedException {
        int count = 0;
        // Blocking mode waits for each reply before it sends the next block.
        if (_synchronousWrite) {
            XdrVoid res = new XdrVoid();
            for (int i = 0; i < blocks; i++) {
                client.call(RpcBandwidthServer.BandwidthServerDispatcher.PROC_VOID_SINK, data, res);
                count++;
            }
        } else {
            // To check if all bytes were transferred: Calculate how many bytes
            // have been transmitted and check the number here with this value
            // obtained on the server in the batch-reply
            XdrLong res = new XdrLong();
            // Each reply carries the server's running byte count, and val keeps the latest one
            // received.
            final AtomicLong val = new AtomicLong();
            // The count is final only once every call has its answer.
            final CountDownLatch answered = new CountDownLatch(blocks);

            // Counts down on both reply and failure, so the await below returns even when some
            // calls fail.
            RpcCallback<XdrAble> cb = new RpcCallback<XdrAble>() {

                @Override
                public void onReply(XdrAble result) {
                    XdrLong l = (XdrLong) result;
                    val.set(l.longValue());
                    answered.countDown();
                }

                @Override
                public void onFailure(OncRpcException e) {
                    System.out.println("Exception during transmission");
                    e.printStackTrace(System.out);
                    answered.countDown();
                }

                @Override
                public boolean isBatchCallback() {
                    return false;
                }
            };

            // Calls are queued without waiting; count only tracks how many were issued.
            for (int i = 0; i < blocks; i++) {
                client.call(RpcBandwidthServer.BandwidthServerDispatcher.PROC_LONG_SINK, data, res, cb);
                count++;
            }
            // Blocks until every issued call has been answered or has failed, so the stop time
            // covers the whole transfer.
            answered.await();
            System.out.println("Final number of bytes transferred: " + val.get());

        }
        return count;
    }

    /**
     * Only "true", in any letter case, gives true; any other non-null value, including an empty
     * one, gives false rather than the default.
     */
    private boolean getBooleanParam(String name, boolean def) {
        String v = _params.get(name);
        if (v == null) {
            return def;
        }
        return Boolean.parseBoolean(v);
    }

     private int getIntegerParam(String name, int defValue) {
         int v = 0;
         String s = _params.get(name);
         if (s == null || s.isEmpty()) {
             v = defValue;
         } else {
             v = Integer.parseInt(s);
         }
         return v;
     }

    /**
     * Converts a count over a millisecond interval to a rate per second, 1000 * n / ms. A zero
     * interval is treated as 1 ms so the result stays finite.
     */
    private static double calculateSpeed(int numMB, long start, long stop) {
        double speed = 1000.0 * numMB;
        long took = stop - start;
        if (took == 0) {
            took = 1;
        }
        speed /= took;
        return speed;
    }

    static OncRpcClient createClient(String host, int serverPort, int replyTimeout) throws Exception {
        System.out.println("Connecting to: " + host + ":" + serverPort);
        // The oncrpc.buffersizekb system property is required; a missing or negative value stops
        // the client with a RuntimeException.
        final Integer val = Integer.getInteger("oncrpc.buffersizekb");
        if (val == null || val < 0) {
            throw new RuntimeException("Property oncrpc.buffersizekb not set or < 0");
        }
        final int bufferSize = val * 1024;
        OncRpcClient client = new OncRpcTcpClient(InetAddress.getByName(host), RpcBandwidthServer.program,
                RpcBandwidthServer.version, serverPort, bufferSize);
        client.setTimeout(replyTimeout);
        client.setAuth(null);
        return client;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> params = buildParams(args);
        RpcBandwidthClient bc = new RpcBandwidthClient(params);
        bc.start();
    }

    private static Map<String, String> buildParams(String[] args) {
        final Map<String, String> params = new HashMap<String, String>();
        for (String s : args) {
            // Splitting on every '=' means a value that contains '=' gives more than two parts and
            // is rejected. "key=" gives a single part, because trailing empty strings are dropped.
            String[] kv = s.split("=");
            if (kv == null) {
                exitWithError("No '=' character in parameter: " + s);
            }
            if (kv.length != 2) {
                exitWithError("Cannot parse parameter: " + s + ". Missing '='");
            }
            // An argument such as "=value" splits into an empty key and is caught here.
            if (kv[0] == null || kv[0].isEmpty()) {
                exitWithError("Invalid key when parsing string: " + s);
            }
            if (kv[1] == null || kv[1].isEmpty()) {
                exitWithError("Invalid value when parsing string: " + s);
            }
            params.put(kv[0], kv[1]);
        }
        return params;
    }

    /**
     * Prints the message and the usage line, then ends the JVM with status -1, so callers never
     * return from here.
     */
    private static void exitWithError(String msg) {
        if (msg != null && !msg.isEmpty()) {
            System.out.println("Error: " + msg + "\n");
        }
        printUsage();
        System.exit(-1);
    }

    private static void printUsage() {
        System.out.println("Usage: serverIP=xyz <op=write|read> [writeBlockKB="
            + DEFAULT_WRITE_BLOCK_KB + "] [readChunkKB=" + DEFAULT_READ_CHUNK_KB + "]"
            + " [sizeMB=" + DEFAULT_SIZE + "] [synchronousWrite=" + DEFAULT_SYNCHRONOUS_WRITE + "]");
    }

}
