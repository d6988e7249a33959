/*
 * Writes records either through an encoding stream or as raw words, and reads them back through a
 * single decoding stream over the accepted socket. Each fragment starts with a 4-byte header: its
 * top bit marks the last fragment of a record, and its low 31 bits give the fragment length in
 * bytes. The tests cover records split over fragments, padding, empty fragments, and malformed or
 * overrun records.
 */
package org.ralrorio.oncrpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Record marking of the TCP streams, over a loopback socket pair.
 */
public class XdrTcpStreamTest {

    private Socket writer;
    private Socket reader;
    private XdrTcpDecodingStream in;

    @Before
    public void connect() throws Exception {
        ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        writer = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
        reader = listener.accept();
        // Only the listener is closed here; both sockets of the connected pair stay open until the
        // test ends.
        listener.close();
        in = new XdrTcpDecodingStream(new FragmentTunnel(reader), 1024);
    }

    @After
    public void close() throws Exception {
        writer.close();
        reader.close();
    }

    private void writeRaw(int... words) throws IOException {
        OutputStream out = writer.getOutputStream();
        for (int w : words) {
            // Writes each int big-endian, most significant byte first, as XDR and the fragment
            // headers require.
            out.write(new byte[] {(byte) (w >>> 24), (byte) (w >>> 16), (byte) (w >>> 8), (byte) w});
        }
    }

    @Test
    public void recordsSpanSeveralFragments() throws Exception {
        byte[] data = new byte[2501];
        // (byte) i cycles through every byte value, so any misplaced byte shows up in the
        // comparison.
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        FragmentTunnel tunnel = new FragmentTunnel(writer);
        // fragments of 1004 bytes at most: the opaque spans three
        XdrTcpEncodingStream small = new XdrTcpEncodingStream(tunnel, 1024);
        small.beginEncoding(null, 0);
        small.xdrEncodeDynamicOpaque(data);
        small.xdrEncodeLong(-2L);
        small.xdrEncodeString("end");
        // This record is 2524 bytes: the opaque takes 4 + 2501 + 3 padding = 2508, the long 8, and
        // the string 4 + 3 + 1 padding = 8.
        small.endEncoding();
        // one fragment larger than the decoding buffer
        XdrTcpEncodingStream large = new XdrTcpEncodingStream(tunnel, 8192);
        large.beginEncoding(null, 0);
        large.xdrEncodeDynamicOpaque(data);
        large.xdrEncodeBoolean(true);
        // Here the record is 2508 + 4 = 2512 bytes, which is expected to go out as a single
        // fragment.
        large.endEncoding();

        in.beginDecoding();
        assertArrayEquals(data, in.xdrDecodeDynamicOpaque());
        assertEquals(-2L, in.xdrDecodeLong());
        assertEquals("end", in.xdrDecodeString());
        in.endDecoding();
        in.beginDecoding();
        assertArrayEquals(data, in.xdrDecodeDynamicOpaque());
        assertTrue(in.xdrDecodeBoolean());
        in.endDecoding();
    }

    @Test
    public void oddOpaquesArePaddedWithZeros() throws Exception {
        XdrTcpEncodingStream out = new XdrTcpEncodingStream(new FragmentTunnel(writer), 1024);
        out.beginEncoding(null, 0);
        out.xdrEncodeDynamicOpaque(new byte[] {1, 2, 3, 4, 5});
        out.xdrEncodeInt(7);
        out.endEncoding();
        byte[] wire = new byte[20];
        new DataInputStream(reader.getInputStream()).readFully(wire);
        // The 20 bytes are the header 0x80 0 0 16 (last fragment, 16 bytes), the length 5, the
        // five bytes, three zero pad bytes, then 7.
        assertArrayEquals(new byte[] {(byte) 0x80, 0, 0, 16, 0, 0, 0, 5, 1, 2, 3, 4, 5, 0, 0, 0, 0, 0, 0, 7}, wire);

        // The same record written by hand, followed by a second record holding the single word 0,
        // which decodes as an empty opaque.
        writeRaw(0x80000010, 5, 0x01020304, 0x05000000, 7, 0x80000004, 0);
        in.beginDecoding();
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, in.xdrDecodeDynamicOpaque());
        assertEquals(7, in.xdrDecodeInt());
        in.endDecoding();
        // an empty opaque that ends its record
        in.beginDecoding();
        assertEquals(0, in.xdrDecodeDynamicOpaque().length);
        // Reading zero bytes once the record is used up must not fail.
        in.xdrDecodeOpaque(new byte[0], 0, 0);
        in.endDecoding();
    }

    @Test
    public void emptyFragmentIsAcceptedOnlyAtTheEndOfARecord() throws Exception {
        // Record one is a 4-byte fragment holding 42, then an empty last fragment; record two is a
        // single last fragment holding 43. After that comes an empty fragment without the last
        // flag, followed by 44, which beginDecoding is expected to reject.
        writeRaw(4, 42, 0x80000000, 0x80000004, 43, 0, 44);
        in.beginDecoding();
        assertEquals(42, in.xdrDecodeInt());
        in.endDecoding();
        in.beginDecoding();
        assertEquals(43, in.xdrDecodeInt());
        in.endDecoding();
        try {
            in.beginDecoding();
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void fragmentLengthMustBeAMultipleOfFour() throws Exception {
        // The header marks a last fragment of 5 bytes, which is not a multiple of four.
        writeRaw(0x80000005, 0, 0);
        try {
            in.beginDecoding();
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void readingPastTheRecordUnderflows() throws Exception {
        writeRaw(0x80000004, 1);
        in.beginDecoding();
        in.xdrDecodeInt();
        try {
            // The record holds one int, so a second read must fail with an underflow instead of
            // reading past the record.
            in.xdrDecodeInt();
            fail();
        } catch (OncRpcException e) {
            assertEquals(OncRpcException.RPC_BUFFERUNDERFLOW, e.getReason());
        }
    }
}
