package org.ralrorio.oncrpc;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Defines the abstract base class for all encoding XDR streams. An encoding
 * XDR stream receives data in the form of Java data types and writes it to
 * a data sink (for instance, network or memory buffer) in the
 * platform-independent XDR format of RFC 4506.
 * <p>
 * Derived classes implement the encoding of an int and of fixed-length
 * opaque data; the other XDR codings are written here on top of those two.
 */
public abstract class XdrEncodingStream {

    /**
     * The character encoding for serializing strings, or <code>null</code>
     * for the platform's default.
     */
    private String characterEncoding = null;

    /**
     * Begins encoding a new XDR record.
     *
     * @param receiverAddress address of the receiver of the record.
     * @param receiverPort port number of the receiver.
     * @throws OncRpcException if an ONC/RPC error occurs.
     * @throws IOException if an I/O error occurs.
     */
    public abstract void beginEncoding(InetAddress receiverAddress, int receiverPort)
            throws OncRpcException, IOException;

    /**
     * Ends the current XDR record and flushes it to the data sink.
     *
     * @throws OncRpcException if an ONC/RPC error occurs.
     * @throws IOException if an I/O error occurs.
     */
    public abstract void endEncoding() throws OncRpcException, IOException;

    /**
     * Resets the stream to its state after construction, dropping what was
     * encoded and not yet sent.
     */
    public void clean() {
    }

    /**
     * Closes this encoding XDR stream and releases any system resources
     * associated with it.
     *
     * @throws OncRpcException if an ONC/RPC error occurs.
     * @throws IOException if an I/O error occurs.
     */
    public void close() throws OncRpcException, IOException {
    }

    /**
     * Encodes an int (a 4-byte big-endian integer).
     *
     * @param value the int to encode.
     * @throws OncRpcException if an ONC/RPC error occurs.
     * @throws IOException if an I/O error occurs.
     */
    public abstract void xdrEncodeInt(int value) throws OncRpcException, IOException;

    /**
     * Encodes fixed-length opaque data: <code>length</code> bytes of
     * <code>value</code> from <code>offset</code> on, padded with zeros to a
     * multiple of four bytes. The length itself is not encoded.
     *
     * @param value the opaque data.
     * @param offset the start of the data in <code>value</code>.
     * @param length the number of bytes to encode.
     * @throws OncRpcException if an ONC/RPC error occurs.
     * @throws IOException if an I/O error occurs.
     */
    public abstract void xdrEncodeOpaque(byte[] value, int offset, int length)
            throws OncRpcException, IOException;

    /**
     * Encodes variable-length opaque data: its length, then the padded bytes.
     *
     * @param value the opaque data.
     * @throws OncRpcException if an ONC/RPC error occurs.
     * @throws IOException if an I/O error occurs.
     */
    public void xdrEncodeDynamicOpaque(byte[] value) throws OncRpcException, IOException {
        // Throws NullPointerException on a null value before anything is written. An empty array
        // is encoded as the int 0 alone.
        xdrEncodeInt(value.length);
        // The length goes first, in the same order xdrDecodeDynamicOpaque reads it back.
        xdrEncodeOpaque(value, 0, value.length);
    }

    /**
     * Encodes a boolean as the int 1 or 0.
     *
     * @param value the boolean to encode.
     * @throws OncRpcException if an ONC/RPC error occurs.
     * @throws IOException if an I/O error occurs.
     */
    public void xdrEncodeBoolean(boolean value) throws OncRpcException, IOException {
        // Always 1 for true, although decoders accept any nonzero int.
        xdrEncodeInt(value ? 1 : 0);
    }

    /**
     * Encodes a long as an XDR hyper: the high int, then the low int.
     *
     * @param value the long to encode.
     * @throws OncRpcException if an ONC/RPC error occurs.
     * @throws IOException if an I/O error occurs.
     */
    public void xdrEncodeLong(long value) throws OncRpcException, IOException {
        // The unsigned shift takes the upper 32 bits without a sign fill, so 0x100000002 is
        // written as 1, then 2.
        xdrEncodeInt((int) (value >>> 32));
        // The cast keeps only the low 32 bits.
        xdrEncodeInt((int) value);
    }

    /**
     * Encodes a string as variable-length opaque data, using the character
     * encoding of this stream.
     *
     * @param value the string to encode.
     * @throws OncRpcException if an ONC/RPC error occurs.
     * @throws IOException if an I/O error occurs.
     */
    public void xdrEncodeString(String value) throws OncRpcException, IOException {
        // The length written is the byte count of the encoded string, which can differ from its
        // character count. A null value throws NullPointerException, and an unknown encoding name
        // throws UnsupportedEncodingException.
        xdrEncodeDynamicOpaque(characterEncoding == null
                ? value.getBytes() : value.getBytes(characterEncoding));
    }

    /**
     * Sets the character encoding for serializing strings.
     *
     * @param characterEncoding the encoding to use, or <code>null</code> for
     *        the platform's default.
     */
    public void setCharacterEncoding(String characterEncoding) {
        // Applies to strings encoded from now on; null falls back to the platform default.
        this.characterEncoding = characterEncoding;
    }

    /**
     * Returns the character encoding for serializing strings.
     *
     * @return the encoding, or <code>null</code> for the platform's default.
     */
    public String getCharacterEncoding() {
        return characterEncoding;
    }
}
