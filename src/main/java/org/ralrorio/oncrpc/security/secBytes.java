/*
 * Carries a byte array as XDR variable-length opaque data. The stream constructor decodes at once,
 * so containers can build each element straight from the stream.
 */
package org.ralrorio.oncrpc.security;

import java.io.IOException;

import org.ralrorio.oncrpc.OncRpcException;
import org.ralrorio.oncrpc.XdrAble;
import org.ralrorio.oncrpc.XdrDecodingStream;
import org.ralrorio.oncrpc.XdrEncodingStream;

public class secBytes implements XdrAble {
    public byte [] value;
    
    public secBytes() {
    }
    
    public secBytes(byte [] value) {
        this.value = value;
    }
    
    public secBytes(XdrDecodingStream xdr) 
         throws OncRpcException, IOException {
        xdrDecode(xdr);
    }

    public void xdrEncode(XdrEncodingStream xdr) 
         throws OncRpcException, IOException {
        // A 5-byte value takes 12 bytes on the wire: 4 for the length, 5 of data and 3 of zero
        // padding.
        xdr.xdrEncodeDynamicOpaque(value);
    }

    public void xdrDecode(XdrDecodingStream xdr) 
         throws OncRpcException, IOException {
        value = xdr.xdrDecodeDynamicOpaque();
    }
}
