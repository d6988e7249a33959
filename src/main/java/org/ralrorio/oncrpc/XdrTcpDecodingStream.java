package org.ralrorio.oncrpc;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * The <code>XdrTcpDecodingStream</code> class extends {@link XdrDecodingStream}
 * by TCP/IP-specifics. The TCP transport protocol is frame-based, where a
 * fragment header of 4 bytes containing the total size of the fragment
 * precedes each fragment. Each ONC/RPC call consists of a sequence of
 * fragments where the last fragment is terminated with an "end of record
 * marker" that is simply a specific bit in the fragment header.
 * <p>
 * The decoder uses a read-ahead buffer to avoid reading more byte from the
 * underlying {@link InputStream} than necessary to decode a request. This
 * makes it possible to implement persistent ONC/RPC connections that are used
 * for more than single call or stream (this concept is referred to as "reusing
 * the channel"): the decoder simply positions the stream just after the next
 * record marker, so the next request can be read after it.
 */
public class XdrTcpDecodingStream extends XdrDecodingStream {

    /**
     * Constructs a new <code>XdrTcpDecodingStream</code> where incoming data
     * is read from the given {@link FragmentTunnel} instance and buffered in
     * a buffer with the given size.
     *
     * @param tunnel the transport layer abstraction for reading one or more
     *        record fragments including its fragment header.
     *
     * @param bufferSize size of the buffer that is used read a whole fill of
     *        data from the underlying stream and to buffer pending,
     *        read-ahead data. Sizes below 1024 bytes are raised to 1024
     *        bytes, other sizes are rounded up to a multiple of four bytes.
     *
     * @throws IOException if a problem occurs.
     */
    public XdrTcpDecodingStream(FragmentTunnel tunnel, int bufferSize) throws IOException {
        super();
        _tunnel = tunnel;
        //
        // Make sure that we have a buffer that is large enough to contain at
        // least the 4 bytes of a possible record marker, in particular when
        // we're being passed in sub-zero buffer sizes.
        //
        if (bufferSize < 1024) {
            bufferSize = 1024;
        }
        if ((bufferSize & 0x3) != 0) {
            // align to a multiple of four bytes
            bufferSize = (bufferSize + 4) & ~0x3;
        }
        // The buffer comes from a pool and is handed back in close(), so it must not be used after
        // close().
        buffer = ByteArrayPoolManager.getBlock(bufferSize);
        bufferIndex = 0;
        // A high mark of -4 makes the first decode call see the buffer as exhausted and run fill()
        // before touching any byte.
        bufferHighmark = -4;
        lastFragment = false;
        fragmentLength = 0;
    }

    /**
     * {@inheritDoc}
     */
    public InetAddress getSenderAddress() {
        return _tunnel.getSocket().getInetAddress();
    }

    /**
     * {@inheritDoc}
     */
    public int getSenderPort() {
        return _tunnel.getSocket().getPort();
    }

    /**
     * Begins decoding of incoming data. This triggers the filling of the
     * internal buffers from the current stream.
     *
     * @throws OncRpcException if not enough data could be read.
     * @throws IOException if an I/O error occurs. In particular, an
     *         <code>InterruptedIOException</code> is thrown if the socket
     *         timeout interval expires.
     */
    public void beginDecoding() throws OncRpcException, IOException {

        fill();

    }

    /**
     * Reads the specified amount of bytes from the input stream, it makes sure
     * to fill the buffer completely. Otherwise throws a
     * <code>OncRpcException</code> exception, indicating end of buffer, if
     * null-bytes are read.
     *
     * @param stream input stream where to read from
     * @param buffer byte array to fill in read data
     * @param length number of bytes to read
     * @throws java.io.IOException if an I/O error occurs. In particular, an
     *         <code>InterruptedIOException</code> is thrown if the socket
     *         timeout interval expires.
     * @throws OncRpcException if not enough data could be read to fill the
     *         buffer.
     */
    private void readBuffer(InputStream stream, byte[] buffer, int length)
            throws IOException, OncRpcException  {
        int p = 0;
        while (length > 0) {
            // A single read may return fewer bytes than asked for, so the loop continues at offset
            // p until length reaches zero.
            int n = stream.read(buffer, p, length);
            // A return of -1 means end of stream; a return of 0 is treated the same, so the loop
            // cannot spin without progress.
            if (n <= 0) {
                throw new OncRpcException(OncRpcException.RPC_CANTRECV);
            }
            length -= n;
            p += n;
        }
    }

    /**
     * Fills the decoding buffer.
     *
     * @throws OncRpcException if enough data could be read, for example
     *         because the connection was terminated unexpectedly.
     * @throws IOException if an I/O error occurs. In particular, an
     *         <code>InterruptedIOException</code> is thrown if the socket
     *         timeout interval expires.
     */
    private void fill()
            throws OncRpcException, IOException {
        //
        // Check whether we need to read in or at least start a new
        // fragment, as we're either processing the start of a new fill
        // or the data of the previous fragment is exhausted.
        //
        if (fragmentLength <= 0) {
            //
            // That's it, we need to read in and take a look at the fragment
            // header to get the length of the next fragment, and to extract
            // the end-of-record bit, if present in the header.
            //
            if (lastFragment) {
                // The end-of-record fragment has already been consumed, so reading another header
                // would run into the next request on a reused channel.
                throw new OncRpcException(OncRpcException.RPC_BUFFERUNDERFLOW);
            }
            byte[] head = ByteArrayPoolManager.getBlock(4);
            _tunnel.readBuffer(head, 4);
            // The header is read big endian; for example bytes 80 00 00 10 give a length of 16
            // with the top bit set.
            fragmentLength = head[0] & 0xFF;
            fragmentLength = (fragmentLength << 8) + (head[1] & 0xFF);
            fragmentLength = (fragmentLength << 8) + (head[2] & 0xFF);
            fragmentLength = (fragmentLength << 8) + (head[3] & 0xFF);
            if ((fragmentLength & 0x80000000) != 0) {
                // The sign bit is the end-of-record marker.
                fragmentLength &= 0x7FFFFFFF;
                lastFragment = true;
            }
            else {
                lastFragment = false;
            }
            // The header block goes back to the pool only after all four bytes have been read into
            // fragmentLength.
            ByteArrayPoolManager.returnBlock(head);
            //
            // Assert that the fragment length is a multiple of four bytes, as
            // required for all ONC/RPC fragments. Also, only a trailing
            // fragment is allowed to be empty.
            //

            if ((fragmentLength & 0x3) != 0) {
                // protocol error
                throw new IOException(
                        "ONC/RPC XDR fragment length is not a multiple of four");
            }
            // An empty fragment is accepted only as the final fragment, where it carries nothing
            // but the end-of-record marker.
            if ((fragmentLength == 0) && (!lastFragment)) {
                throw new IOException(
                        "empty ONC/RPC XDR fragment which is not a trailing fragment");
            }
        }
        //
        // Read into the buffer as much data as possible, taking care of
        // stopping reading at the end of the fragment in order to stay
        // exactly positioned at the end-of-record marker for a possibly
        // persistent channel (i.e. reusing the channel for subsequent
        // requests).
        //
        bufferIndex = 0;
        // When the rest of the fragment fits, only that many bytes are read, so the stream stops
        // exactly at the next header.
        if (fragmentLength < buffer.length) {
            _tunnel.readFragment(buffer, fragmentLength);
            // The high mark is the last index at which a full 4-byte int can still start; for
            // example a 12-byte fragment gives 8, so ints start at 0, 4 and 8.
            bufferHighmark = fragmentLength - 4;
            fragmentLength = 0;
        }
        else {
            // The buffer length is a multiple of four, so a fragment that spans several fills is
            // always split on int boundaries.
            _tunnel.readBuffer(buffer, buffer.length);
            bufferHighmark = buffer.length - 4;
            fragmentLength -= buffer.length;
        }
    }

    /**
     * Ends decoding of incoming data. This method makes sure that the decoding
     * stream is positioned behind the end-of-record marker if this marker has
     * not been seen yet.
     *
     * @throws OncRpcException if enough data could be read, for example
     *         because the connection was terminated unexpectedly. 
     * @throws IOException if an I/O error occurs. In particular, an
     *         <code>InterruptedIOException</code> is thrown if the socket
     *         timeout interval expires.
     */
    public void endDecoding() throws OncRpcException, IOException {

        // Any unread rest of the record, including later fragments, is skipped so the channel is
        // positioned after the end-of-record marker.
        try {
            //
            // If we already reached the end of the stream no additional
            // work is necessary at all.
            //
            while ((!lastFragment) || (fragmentLength != 0)) {
                //
                // If we haven't read in the complete fragment yet, let's do
                // it now. The remaining data of the current buffer is
                // simply thrown away.
                //
                fill();
            }
        } finally{
        //
        // Clean up things now as the user code might re-use this decoding
        // stream in a subsequent call or other decoding attempt.
        //
            bufferIndex = 0;
            // The state is reset even when skipping fails, so the next beginDecoding starts with a
            // fresh header read.
            bufferHighmark = -4;
            lastFragment = false;
            fragmentLength = 0;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void close() throws OncRpcException, IOException {
        // The field is cleared before the block goes back to the pool, so this stream no longer
        // refers to a block another user may hold.
        final byte[] buf = buffer;
        buffer = null;
        ByteArrayPoolManager.returnBlock(buf);
        _tunnel = null;
    }

    /**
     * {@inheritDoc}
     */
    public int xdrDecodeInt()
            throws OncRpcException, IOException {
        //
        // XDR decoding is done in big endian byte order. Switching over
        // to another record fragment when needed is taken care of by
        // fill() when required.
        //
        while (bufferIndex > bufferHighmark) {
            // A loop rather than a single check, because fill() may consume an empty trailing
            // fragment and leave nothing to read.
            fill();
        }
        int value = buffer[bufferIndex++] & 0xFF;
        value = (value << 8) + (buffer[bufferIndex++] & 0xFF);
        value = (value << 8) + (buffer[bufferIndex++] & 0xFF);
        value = (value << 8) + (buffer[bufferIndex++] & 0xFF);
        return value;
    }

    /**
     * {@inheritDoc}
     */
    public byte[] xdrDecodeOpaque(int length)
            throws OncRpcException, IOException {
        // A negative length from the wire is rejected before any array is sized from it.
        if (length < 0) {
            throw new OncRpcException(OncRpcException.RPC_BUFFERUNDERFLOW);
        }
        // This gives the number of bytes needed to reach a multiple of four; for example length 5
        // gives 3 and length 8 gives 0.
        int padding = ((4 - length) & 0x3);
        int offset = 0;
        int n = 0;
        final int total = length;

        // An empty opaque reads nothing, so it must not fill past the end of the record.
        while (length > 0 && bufferIndex > bufferHighmark) {
            fill();
        }
        //
        // The result array grows along with the data actually received
        // instead of being allocated for the announced length up front.
        //
        byte[] value = new byte[Math.min(length, bufferHighmark - bufferIndex + 4)];
        while (length > 0) {
            //
            // Calculate how much bytes is still available in the
            // record fragment. (and put it to a local variable 'n')
            //
            n = bufferHighmark - bufferIndex + 4;
            int needed = offset + Math.min(n, length);
            if (needed > value.length) {
                // The array at least doubles and never exceeds total; for example total 100 and a
                // current size of 20 grows to 40 or to needed if larger.
                value = Arrays.copyOf(value, (int) Math.min(total,
                        Math.max(needed, 2L * value.length)));
            }
            if (n >= length) {

                System.arraycopy(buffer, bufferIndex, value, offset, length);
                bufferIndex += length;
                break; // this is the exit here...
            }
            //
            // Copy what is left in the buffer and continue with the rest.
            //
            System.arraycopy(buffer, bufferIndex, value, offset, n);
            bufferIndex += n;
            offset += n;
            length -= n;
            //
            // Yes, we have spill over into the next record fragment, so we
            // need to fill up the buffer first before going on. This
            // will also properly handle the boundaries for us :)
            //
            fill();
        }
        //
        // Skip over padding bytes.
        //
        bufferIndex += padding;
        return value;
    }

    /**
     * {@inheritDoc}
     */
    public void xdrDecodeOpaque(byte[] opaque, int offset, int length)
            throws OncRpcException, IOException {
        int padding = ((4 - length) & 0x3);
        int n = 0;

        // Unlike the other decoders this checks once; the copy loop then calls fill() whenever the
        // buffer runs out. Zero bytes read nothing, so they must not fill past the end of the record.
        if (length > 0 && bufferIndex > bufferHighmark) {
            fill();
        }
        while (length > 0) {
            n = bufferHighmark - bufferIndex + 4;
            if (n >= length) {
                System.arraycopy(buffer, bufferIndex, opaque, offset, length);
                bufferIndex += length;
                break;
            }
            System.arraycopy(buffer, bufferIndex, opaque, offset, n);
            bufferIndex += n;
            offset += n;
            length -= n;
            fill();
        }
        // The caller's array receives only the data; the padding bytes are skipped in the stream
        // buffer.
        bufferIndex += padding;
    }

    private byte[] buffer;
    private int bufferIndex;
    private int bufferHighmark;

    /**
     * Number of bytes of the current ONC/RPC fragment not yet read into the
     * buffer.
     */
    private int fragmentLength;
    /**
     * True if the last seen fragment was the last user data fragment of a
     * pending ONC/RPC call.
     */
    private boolean lastFragment;

    /** Transport layer access for the fragmentation frames. */
    private FragmentTunnel _tunnel;
}
