package org.ralrorio.oncrpc;

import java.io.IOException;

/**
 * Instances of the class <code>XdrBoolean</code> represent (de-)serializable
 * booleans.
 */
public class XdrBoolean implements XdrAble {

    /** The encapsulated boolean value itself. */
    private boolean value;

    /**
     * Constructs and initializes a new <code>XdrBoolean</code> object with
     * <code>false</code>.
     */
    public XdrBoolean() {
    }

    /**
     * Constructs and initializes a new <code>XdrBoolean</code> object.
     *
     * @param value Boolean value.
     */
    public XdrBoolean(boolean value) {
        // The array is stored as given, not copied.
        this.value = value;
    }

    /**
     * Written as the int 1 or 0, so it takes four bytes on the wire.
     */
    public void xdrEncode(XdrEncodingStream xdr) throws OncRpcException, IOException {
        xdr.xdrEncodeBoolean(value);
    }

    /**
     * Any nonzero int decodes as true, so a decoded 2 is re-encoded as 1.
     */
    public void xdrDecode(XdrDecodingStream xdr) throws OncRpcException, IOException {
        value = xdr.xdrDecodeBoolean();
    }
}
