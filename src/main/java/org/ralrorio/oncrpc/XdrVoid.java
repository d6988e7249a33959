package org.ralrorio.oncrpc;

import java.io.IOException;

/**
 * Instances of the class <code>XdrVoid</code> represent (de-)serializable
 * voids, which are especially useful in cases where no result is expected
 * from a remote function call or no parameters are supplied.
 */
public class XdrVoid implements XdrAble {

    /**
     * Static <code>XdrVoid</code> instance, which can be used in cases where
     * no data is to be serialized or deserialized but some ONC/RPC function
     * expects a reference to a XDR-able object.
     */
    public final static XdrVoid XDR_VOID = new XdrVoid();

    /**
     * Encodes nothing.
     */
    public void xdrEncode(XdrEncodingStream xdr) throws OncRpcException, IOException {
    }

    /**
     * Decodes nothing.
     */
    public void xdrDecode(XdrDecodingStream xdr) throws OncRpcException, IOException {
    }
}
