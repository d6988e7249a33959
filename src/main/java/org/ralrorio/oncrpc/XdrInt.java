package org.ralrorio.oncrpc;

import java.io.IOException;

/**
 * Instances of the class <code>XdrInt</code> represent (de-)serializable
 * integers.
 */
public class XdrInt implements XdrAble {

    /** The encapsulated int value itself. */
    private int value;

    /**
     * Constructs and initializes a new <code>XdrInt</code> object with 0.
     */
    public XdrInt() {
    }

    /**
     * Constructs and initializes a new <code>XdrInt</code> object.
     *
     * @param value Int value.
     */
    public XdrInt(int value) {
        // Decoding overwrites this value.
        this.value = value;
    }

    /**
     * Returns the value of this <code>XdrInt</code> object as an int
     * primitive.
     *
     * @return The primitive <code>int</code> value of this object.
     */
    public int intValue() {
        return value;
    }

    /**
     * Always four bytes, big-endian.
     */
    public void xdrEncode(XdrEncodingStream xdr) throws OncRpcException, IOException {
        xdr.xdrEncodeInt(value);
    }

    public void xdrDecode(XdrDecodingStream xdr) throws OncRpcException, IOException {
        // Replaces the held value; on a decoding error it is left unchanged.
        value = xdr.xdrDecodeInt();
    }
}
