package org.ralrorio.oncrpc;

import java.io.IOException;

/**
 * Instances of the class <code>XdrDynamicOpaque</code> represent
 * (de-)serializable dynamic-size opaque values, which are especially
 * useful in cases where a result with only a single opaque value is
 * expected from a remote function call or only a single opaque value
 * parameter needs to be supplied.
 */
public class XdrDynamicOpaque implements XdrAble {

    /** The encapsulated opaque value itself. */
    private byte[] value;

    /**
     * Constructs and initializes a new <code>XdrDynamicOpaque</code> object
     * without a value.
     */
    public XdrDynamicOpaque() {
    }

    /**
     * Constructs and initializes a new <code>XdrDynamicOpaque</code> object.
     *
     * @param value the opaque value.
     */
    public XdrDynamicOpaque(byte[] value) {
        // The array is stored as given, so the caller's later changes to it are what gets encoded.
        this.value = value;
    }

    /**
     * Returns the value of this <code>XdrDynamicOpaque</code> object as a
     * byte vector.
     *
     * @return The opaque value of this object.
     */
    public byte[] dynamicOpaqueValue() {
        // Returns the stored array itself, or null if none was set or decoded.
        return value;
    }

    /**
     * A null value throws NullPointerException before anything is encoded.
     */
    public void xdrEncode(XdrEncodingStream xdr) throws OncRpcException, IOException {
        xdr.xdrEncodeDynamicOpaque(value);
    }

    public void xdrDecode(XdrDecodingStream xdr) throws OncRpcException, IOException {
        // Replaces the array with a new one sized by the decoded length.
        value = xdr.xdrDecodeDynamicOpaque();
    }
}
