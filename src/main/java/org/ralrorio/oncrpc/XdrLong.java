package org.ralrorio.oncrpc;

import java.io.IOException;

/**
 * Instances of the class <code>XdrLong</code> represent (de-)serializable
 * longs, which are XDR hypers.
 */
public class XdrLong implements XdrAble {

    /** The encapsulated long value itself. */
    private long value;

    /**
     * Constructs and initializes a new <code>XdrLong</code> object with 0.
     */
    public XdrLong() {
    }

    /**
     * Constructs and initializes a new <code>XdrLong</code> object.
     *
     * @param value Long value.
     */
    public XdrLong(long value) {
        // Decoding overwrites this value.
        this.value = value;
    }

    /**
     * Returns the value of this <code>XdrLong</code> object as a long
     * primitive.
     *
     * @return The primitive <code>long</code> value of this object.
     */
    public long longValue() {
        return value;
    }

    /**
     * Eight bytes: the high int, then the low int.
     */
    public void xdrEncode(XdrEncodingStream xdr) throws OncRpcException, IOException {
        xdr.xdrEncodeLong(value);
    }

    public void xdrDecode(XdrDecodingStream xdr) throws OncRpcException, IOException {
        // Replaces the held value; it is left unchanged if either int fails to decode.
        value = xdr.xdrDecodeLong();
    }
}
