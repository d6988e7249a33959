/*
 * Encodes an array of secBytes as an XDR variable-length array: a 4-byte element count, then each
 * element's own length-prefixed, padded bytes.
 */
package org.ralrorio.oncrpc.security;

import java.io.IOException;

import org.ralrorio.oncrpc.OncRpcException;
import org.ralrorio.oncrpc.XdrAble;
import org.ralrorio.oncrpc.XdrDecodingStream;
import org.ralrorio.oncrpc.XdrEncodingStream;

public class secCertificates implements XdrAble {
    public secBytes [] value;
    
    public secCertificates() {
    }
    
    public secCertificates(secBytes [] value) {
        this.value = value;
    }

    public void xdrEncode(XdrEncodingStream xdr) 
         throws OncRpcException, IOException {
        int $size = value.length;
        // Every element must be non-null, since each one encodes itself.
        xdr.xdrEncodeInt($size);
        for ( int $idx = 0; $idx < $size; ++$idx ) {
            value[$idx].xdrEncode(xdr);
        }
    }

    public void xdrDecode(XdrDecodingStream xdr) 
         throws OncRpcException, IOException {
        int $size = xdr.xdrDecodeInt();
        // The decoded count sizes the array directly, so a negative count makes the allocation
        // throw NegativeArraySizeException.
        value = new secBytes[$size];
        for ( int $idx = 0; $idx < $size; ++$idx ) {
            value[$idx] = new secBytes(xdr);
        }
    }
}
