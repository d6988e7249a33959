package org.ralrorio.oncrpc;

import java.io.IOException;
import java.net.InetAddress;

/**
 * The <code>XdrTcpEncodingStream</code> class extends {@link XdrEncodingStream}
 * by TCP/IP-specifics. The TCP transport protocol is frame-based, where a
 * fragment header of 4 bytes containing the total size of the fragment
 * precedes each fragment. Each ONC/RPC call consists of a sequence of
 * fragments where the last fragment is signaled with an "end of record marker"
 * that is simply a specific bit in the fragment header.
 * <p>
 * At the moment, there is a one-to-one mapping between ONC/RPC calls and
 * records (of fragments, that is).
 */
public class XdrTcpEncodingStream extends XdrEncodingStream {

    /**
     * Constructs a new <code>XdrTcpEncodingStream</code> where data is
     * buffered in a buffer of the given size.
     * <p>
     * The buffer is used to assembly a single fragment of an ONC/RPC call.
     * Here, a fragment can also be a whole ONC/RPC record actually.
     *
     * @param tunnel the transport above which record fragments need to be
     *        transported.
     *
     * @param bufferSize size of the buffer used for assembling a single
     *        fragment. Sizes below 1024 bytes are raised to 1024 bytes,
     *        other sizes are rounded up to a multiple of four bytes, as
     *        ONC/RPC fragments have to be multiples of 4 bytes in size.
     *
     * @throws IOException if an I/O error occurs.
     */
    public XdrTcpEncodingStream(FragmentTunnel tunnel, int bufferSize) throws IOException {
        super();
        _tunnel = tunnel;
        //
        // Make sure that we have a buffer that is large enough to contain at
        // least the 4 bytes of a possible record marker.
        //
        if (bufferSize < 1024) {
            bufferSize = 1024;
        }
        if ((bufferSize & 0x3) != 0) {
            // align to a multiple of four bytes
            bufferSize = (bufferSize + 4) & ~0x3;
        }
        buffer = ByteArrayPoolManager.getBlock(bufferSize);
        //
        // Note: the buffer has to be greater than or equal to 4 bytes in size
        // (catched above).
        //
        bufferHighmark = bufferSize - 4 - _tunnel.getReserved();
        clean();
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
     * Begins encoding of outgoing data.
     *
     * @throws OncRpcException if an ONC/RPC exception occurs.
     * @throws java.io.IOException if an I/O exception occurs.
     */
    public void beginEncoding(InetAddress receiverAddress, int receiverPort)
            throws OncRpcException, IOException {
    }

    /**
     * Ends encoding of outgoing data. Calling this method makes sure that any
     * buffered data is flushed.
     *
     * @see #flush
     *
     * @throws OncRpcException if an ONC/RPC exception occurs.
     * @throws java.io.IOException if an I/O exception occurs.
     */
    public void endEncoding() throws OncRpcException, IOException {
        // Marks the record complete and sends it at once.
        flush(true, false);
    }

    /**
     * Ends encoding of outgoing data providing control on whether the call
     * has to be issued immediately or if it could be postponed until more data
     * arrive, which should ensure fewer system calls to send out data.
     *
     * @param flush if <code>true</code> the data will be sent right now,
     *        otherwise no assumptions about the time of data sending is
     *        made.
     *
     * @throws OncRpcException if an ONC/RPC exception occurs.
     * @throws java.io.IOException if an I/O exception occurs.
     *
     * @see #endEncoding
     */
    public void endEncoding(boolean flush) throws OncRpcException, IOException {
        // With flush false the fragment stays buffered and the next record starts a new header in
        // the same buffer.
        flush(true, !flush);
    }

    private void flush(boolean lastFragment, boolean batchMode) throws OncRpcException, IOException {
        //
        // Calculate the size of the current fragment and store its length
        // property in the fragment header.
        //
        int fragmentHeaderIndex;
        // The length excludes the 4-byte header itself; for example a header at 0 and index 20
        // gives 16.
        int fragmentLength = (bufferIndex - bufferFragmentHeaderIndex) - 4;
        if (lastFragment) {
            //
            // Mark this fragment as the last fragment of a whole ONC/RPC
            // record.
            //
            fragmentLength |= 0x80000000;
        }
        fragmentHeaderIndex = bufferFragmentHeaderIndex;
        buffer[fragmentHeaderIndex++] = (byte) (fragmentLength >>> 24);
        buffer[fragmentHeaderIndex++] = (byte) (fragmentLength >>> 16);
        buffer[fragmentHeaderIndex++] = (byte) (fragmentLength >>> 8);
        buffer[fragmentHeaderIndex  ] = (byte)fragmentLength;
        //
        // Only send out fragment as a whole, if in non-batch-mode it was
        // the last fragment of a record, or in any case if the buffer is
        // almost full.
        //
        if (( lastFragment && !batchMode ) || (bufferIndex >= bufferHighmark)) {
            _tunnel.writeFragment(buffer, bufferIndex);
            //
            // Prepare for a new fragment...
            //
            bufferFragmentHeaderIndex = 0;
            bufferIndex = 4;
        } else {
            //
            // Prepare for the next fragment...
            //
            bufferFragmentHeaderIndex = bufferIndex;
            // Four bytes are reserved for the header of the next fragment, which is filled in by
            // the next flush.
            bufferIndex += 4;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void close() throws OncRpcException, IOException {
        try {
            ByteArrayPoolManager.returnBlock(buffer);
            this.buffer = null;
            _tunnel = null;
        }
        finally {
            super.close();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void clean() {
        super.clean();
        bufferFragmentHeaderIndex = 0;
        // Index 4 leaves the first four bytes for the fragment header written at flush time.
        bufferIndex = 4;
    }

    /**
     * {@inheritDoc}
     */
    public void xdrEncodeInt(int value)
            throws OncRpcException, IOException {
        //
        // Flush the current fragment if the buffer is full.
        //
        if (bufferIndex > bufferHighmark) {
            flush(false, false);
        }
        //
        // XDR always uses big endian byte order :)
        //
        buffer[bufferIndex++] = (byte) (value >>> 24);
        buffer[bufferIndex++] = (byte) (value >>> 16);
        buffer[bufferIndex++] = (byte) (value >>> 8);
        buffer[bufferIndex++] = (byte) value;
    }

    /**
     * {@inheritDoc}
     */
    public void xdrEncodeOpaque(byte[] value, int valueOffset, int valueLength)
            throws OncRpcException, IOException {
        int padding = (4 - valueLength) & 0x3;
        int n = 0;

        while (valueLength > 0) {
            // The +4 turns the high mark into the number of bytes still free in the current
            // fragment.
            n = bufferHighmark - bufferIndex + 4;
            if (n >= valueLength) {
                System.arraycopy(value, valueOffset, buffer, bufferIndex, valueLength);
                bufferIndex += valueLength;
                break; // this is our exit here
            }
            System.arraycopy(value, valueOffset, buffer, bufferIndex, n);
            bufferIndex += n;
            valueOffset += n;
            valueLength -= n;
            flush(false, false);
        }
        // Padding always fits, since the previous copy leaves the index at or below high mark + 4
        // and the high mark keeps four more bytes free.
        System.arraycopy(paddingZeros, 0, buffer, bufferIndex, padding);
        bufferIndex += padding;
    }

    // Debugging representation of the stream state.
    public String debug_dumpAsString() {
        return "XdrTcpEncodingStream_[bufferIndex=" + bufferIndex
                + ", bufferHighmark=" + bufferHighmark
                + ", bufferFragmentHeaderIndex=" + bufferFragmentHeaderIndex
                + ", buffer=" + StringUtils.encodeHexString(buffer) + "]";
    }

    /**
     * Buffer containing the next part of the message to be sent.
     *
     * Currently, we reserve a 4 byte header at the beginning of the buffer
     * for the TCP/IP fragment header/length (in bytes).
     */
    private byte[] buffer;

    /**
     * Index of the next byte to be placed in the buffer.
     */
    private int bufferIndex;

    /**
     * Buffer "high mark", the upper limit for the bufferIndex. If
     * more data is written beyond this limit, the buffer is flushed.
     */
    private final int bufferHighmark;

    /**
     * Index of the first byte (i.e. the fragment header) of the fragment
     * currently assembled in buffer.
     */
    private int bufferFragmentHeaderIndex;

    /**
     * 4-byte block of zeroes, used as "padding" when needed.
     */
    private static final byte[] paddingZeros = new byte[] {0, 0, 0, 0};
    /** Transport layer access for the fragmentation frames. */
    private FragmentTunnel _tunnel;

}
