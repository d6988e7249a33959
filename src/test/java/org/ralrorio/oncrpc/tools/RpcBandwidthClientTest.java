/*
 * Starts one RpcBandwidthServer for the whole class and, per case, launches the bandwidth client
 * with this JVM's java binary and class path, then checks its exit code and merged output. Results
 * come back as "code:output" strings, which the assertions also pass as their failure message so
 * both parts show.
 */
package org.ralrorio.oncrpc.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the client as its own java process, since its paths end in System.exit, against a server
 * in this JVM.
 */
public class RpcBandwidthClientTest {

    private static RpcBandwidthServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new RpcBandwidthServer();
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Runs the client and returns its exit code and output. */
    private static String run(boolean bufferSize, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path")));
        if (bufferSize) {
            command.add("-Doncrpc.buffersizekb=64");
        }
        command.add(RpcBandwidthClient.class.getName());
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        InputStream in = process.getInputStream();
        byte[] buffer = new byte[4096];
        // Output is drained to end of stream before waitFor, so the child cannot stall on a full
        // pipe.
        for (int n; (n = in.read(buffer)) > 0;) {
            output.write(buffer, 0, n);
        }
        assertTrue("client did not end", process.waitFor(60, TimeUnit.SECONDS));
        // A clean run, for example, gives "0:" followed by everything the client printed.
        return process.exitValue() + ":" + output;
    }

    @Test
    public void asynchronousWritePrintsSpeedAndTheBytesTheServerSummed() throws Exception {
        String out = run(true, "serverIP=127.0.0.1", "op=write", "sizeMB=3");
        assertTrue(out, out.startsWith("0:"));
        // 3 MB is 3 * 1024 * 1024 = 3145728 bytes, the total the server must report.
        assertTrue(out, out.contains("Final number of bytes transferred: " + 3 * 1024 * 1024));
        assertTrue(out, out.contains("Speed of writing 3 MB was [MB/s]: "));
    }

    @Test
    public void synchronousWriteSendsOneWayCalls() throws Exception {
        String out = run(true, "serverIP=127.0.0.1", "op=write", "sizeMB=3", "synchronousWrite=true");
        assertTrue(out, out.startsWith("0:"));
        assertTrue(out, out.contains("Speed of writing 3 MB was [MB/s]: "));
        // In synchronous mode the summed-bytes line must not appear.
        assertTrue(out, !out.contains("Final number"));
    }

    @Test
    public void readTakesSeveralRepliesToEachCall() throws Exception {
        String out = run(true, "serverIP=127.0.0.1", "op=read", "sizeMB=3", "readChunkKB=512");
        assertTrue(out, out.startsWith("0:"));
        assertTrue(out, out.contains("Speed of reading 3 MB was [MB/s]: "));
        assertTrue(out, !out.contains("Exception"));
    }

    @Test
    public void wrongArgumentsPrintTheUsage() throws Exception {
        // No serverIP, no op, and an argument without "=" must each end with code 255 and the
        // usage text.
        String[][] wrong = {
                {"op=write"},
                {"serverIP=127.0.0.1"},
                {"serverIP=127.0.0.1", "op"},
        };
        for (String[] args : wrong) {
            String out = run(true, args);
            assertTrue(out, out.startsWith("255:Error: "));
            assertTrue(out, out.contains("Usage: serverIP=xyz"));
        }
        // Without the buffer-size property the client cannot create its client and names port
        // 55555, the port used when no argument gives one.
        String out = run(false, "serverIP=127.0.0.1", "op=write");
        assertEquals(out, "255", out.substring(0, 3));
        assertTrue(out, out.contains("Cannot create client to: 127.0.0.1 and port: 55555"));
    }
}
