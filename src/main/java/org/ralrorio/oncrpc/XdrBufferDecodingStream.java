package org.ralrorio.oncrpc;

import java.io.IOException;

/**
 * The <code>XdrBufferDecodingStream</code> class provides the necessary
 * functionality to {@link XdrDecodingStream} to retrieve XDR packets from a
 * byte buffer holding one whole record, such as a received datagram.
 */
public class XdrBufferDecodingStream extends XdrDecodingStream {

    /** The buffer holding the record. */
    private final byte[] buffer;

    /** The length of the record in the buffer. */
    private final int bufferLength;

    /** The index of the next byte to be read. */
    private int bufferIndex;

    /**
     * Constructs a new <code>XdrBufferDecodingStream</code> over the first
     * <code>length</code> bytes of <code>buffer</code>.
     *
     * @param buffer the buffer holding the record.
     * @param length the length of the record.
     */
    public XdrBufferDecodingStream(byte[] buffer, int length) {
        // The array is kept, not copied; bytes at or after length are never read.
        this.buffer = buffer;
        // All bounds checks compare against this length, not the array's size.
        this.bufferLength = length;
    }

    /**
     * Starts decoding at the start of the record.
     */
    public void beginDecoding() throws OncRpcException, IOException {
        // Rewinding lets the same record be decoded again from its first byte.
        bufferIndex = 0;
    }

    /**
     * Ends decoding; the rest of the record is left unread.
     */
    public void endDecoding() throws OncRpcException, IOException {
        // Moving to the end makes any further decode fail with RPC_BUFFERUNDERFLOW.
        bufferIndex = bufferLength;
    }

    /**
     * {@inheritDoc}
     *
     * @throws OncRpcException with RPC_BUFFERUNDERFLOW past the end of the record.
     */
    public int xdrDecodeInt() throws OncRpcException, IOException {
        // The check comes before any read, so a failed decode leaves the index where it was.
        require(4);
        // The mask stops sign extension of each byte, so 0x80 adds 128, not -128. Bytes 00 00 01
        // 02 decode to 258.
        int value = buffer[bufferIndex++] & 0xFF;
        value = (value << 8) + (buffer[bufferIndex++] & 0xFF);
        value = (value << 8) + (buffer[bufferIndex++] & 0xFF);
        value = (value << 8) + (buffer[bufferIndex++] & 0xFF);
        return value;
    }

    /**
     * {@inheritDoc}
     *
     * @throws OncRpcException with RPC_BUFFERUNDERFLOW past the end of the record.
     */
    public void xdrDecodeOpaque(byte[] opaque, int offset, int length)
            throws OncRpcException, IOException {
        // Pads to a multiple of four: length 5 gives 3 bytes of padding (8 in all), while lengths
        // 4 and 0 give none.
        int padding = (4 - length) & 0x3;
        // The data and the skipped padding must both lie inside the record.
        require(length + padding);
        System.arraycopy(buffer, bufferIndex, opaque, offset, length);
        bufferIndex += length + padding;
    }

    /**
     * Throws before anything is read, so the stream position stays valid after a failure.
     */
    private void require(int length) throws OncRpcException {
        if (bufferIndex + length > bufferLength) {
            throw new OncRpcException(OncRpcException.RPC_BUFFERUNDERFLOW);
        }
    }
}
