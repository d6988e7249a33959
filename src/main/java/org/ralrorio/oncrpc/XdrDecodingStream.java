package org.ralrorio.oncrpc;

import java.io.IOException;

/**
 * Defines the abstract base class for all decoding XDR streams. A decoding
 * XDR stream returns data in the form of Java data types which it reads
 * from a data source (for instance, network or memory buffer) in the
 * platform-independent XDR format of RFC 4506.
 * <p>
 * Derived classes implement the decoding of an int and of fixed-length
 * opaque data; the other XDR codings are written here on top of those.
 */
public abstract class XdrDecodingStream {

    /**
     * The character encoding for deserializing strings, or <code>null</code>
     * for the platform's default.
     */
    private String characterEncoding = null;

    /**
     * Begins decoding the next XDR record.
     *
     * @throws OncRpcException if an ONC/RPC error occurs.
     * @throws IOException if an I/O error occurs.
     */
    public abstract void beginDecoding() throws OncRpcException, IOException;

    /**
     * Ends decoding the current XDR record, skipping what is left of it.
     *
     * @throws OncRpcException if an ONC/RPC error occurs.
     * @throws IOException if an I/O error occurs.
     */
    public abstract void endDecoding() throws OncRpcException, IOException;

    /**
     * Closes this decoding XDR stream and releases any system resources
     * associated with it.
     *
     * @throws OncRpcException if an ONC/RPC error occurs.
     * @throws IOException if an I/O error occurs.
     */
    public void close() throws OncRpcException, IOException {
    }

    /**
     * Decodes an int (a 4-byte big-endian integer).
     *
     * @return the decoded int.
     * @throws OncRpcException if an ONC/RPC error occurs.
     * @throws IOException if an I/O error occurs.
     */
    public abstract int xdrDecodeInt() throws OncRpcException, IOException;

    /**
     * Decodes <code>length</code> bytes of fixed-length opaque data into
     * <code>opaque</code> from <code>offset</code> on, and skips their
     * padding.
     *
     * @param opaque the array to fill.
     * @param offset the start in <code>opaque</code>.
     * @param length the number of bytes to decode.
     * @throws OncRpcException if an ONC/RPC error occurs.
     * @throws IOException if an I/O error occurs.
     */
    public abstract void xdrDecodeOpaque(byte[] opaque, int offset, int length)
            throws OncRpcException, IOException;

    /**
     * Decodes <code>length</code> bytes of fixed-length opaque data and skips
     * their padding.
     *
     * @param length the number of bytes to decode.
     * @return the decoded bytes.
     * @throws OncRpcException if an ONC/RPC error occurs.
     * @throws IOException if an I/O error occurs.
     */
    public byte[] xdrDecodeOpaque(int length) throws OncRpcException, IOException {
        // A negative length read from the wire becomes an ONC/RPC error here, not an exception
        // from allocating the array.
        if (length < 0) {
            throw new OncRpcException(OncRpcException.RPC_BUFFERUNDERFLOW);
        }
        // A length of 0 gives an empty array and reads nothing.
        byte[] value = new byte[length];
        xdrDecodeOpaque(value, 0, length);
        return value;
    }

    /**
     * Decodes variable-length opaque data: its length, then the padded bytes.
     *
     * @return the decoded bytes.
     * @throws OncRpcException if an ONC/RPC error occurs.
     * @throws IOException if an I/O error occurs.
     */
    public byte[] xdrDecodeDynamicOpaque() throws OncRpcException, IOException {
        // The length must be read before the bytes; a negative length is rejected by the check
        // above.
        return xdrDecodeOpaque(xdrDecodeInt());
    }

    /**
     * Decodes a boolean: any int but 0 is <code>true</code>.
     *
     * @return the decoded boolean.
     * @throws OncRpcException if an ONC/RPC error occurs.
     * @throws IOException if an I/O error occurs.
     */
    public boolean xdrDecodeBoolean() throws OncRpcException, IOException {
        // Any int other than 0 is true, so 2 decodes as true, but the encoder only ever writes 1.
        return xdrDecodeInt() != 0;
    }

    /**
     * Decodes an XDR hyper: the high int, then the low int.
     *
     * @return the decoded long.
     * @throws OncRpcException if an ONC/RPC error occurs.
     * @throws IOException if an I/O error occurs.
     */
    public long xdrDecodeLong() throws OncRpcException, IOException {
        // The high int is sign-extended, which is right for the upper half of a signed long.
        long high = xdrDecodeInt();
        // The mask keeps the low int unsigned. For high 1 and low -1 the result is 0x1FFFFFFFF
        // (8589934591); without the mask the OR would give -1.
        return (high << 32) | (xdrDecodeInt() & 0xFFFFFFFFL);
    }

    /**
     * Decodes a string from variable-length opaque data, using the character
     * encoding of this stream.
     *
     * @return the decoded string.
     * @throws OncRpcException if an ONC/RPC error occurs.
     * @throws IOException if an I/O error occurs.
     */
    public String xdrDecodeString() throws OncRpcException, IOException {
        // The length counts bytes, not characters, and the string is built from exactly those
        // bytes.
        byte[] bytes = xdrDecodeDynamicOpaque();
        // Both ends must use the same encoding; an unknown name throws
        // UnsupportedEncodingException, which is an IOException.
        return characterEncoding == null
                ? new String(bytes) : new String(bytes, characterEncoding);
    }

    /**
     * Sets the character encoding for deserializing strings.
     *
     * @param characterEncoding the encoding to use, or <code>null</code> for
     *        the platform's default.
     */
    public void setCharacterEncoding(String characterEncoding) {
        // Applies to strings decoded from now on; null falls back to the platform default.
        this.characterEncoding = characterEncoding;
    }

    /**
     * Returns the character encoding for deserializing strings.
     *
     * @return the encoding, or <code>null</code> for the platform's default.
     */
    public String getCharacterEncoding() {
        return characterEncoding;
    }
}
