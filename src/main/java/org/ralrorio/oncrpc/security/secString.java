/*
 * Carries a string as XDR variable-length opaque data. It converts the string to and from bytes
 * with the character encoding set on the stream, or with the platform's default when none is set.
 */
package org.ralrorio.oncrpc.security;

import java.io.IOException;

import org.ralrorio.oncrpc.OncRpcException;
import org.ralrorio.oncrpc.XdrAble;
import org.ralrorio.oncrpc.XdrDecodingStream;
import org.ralrorio.oncrpc.XdrEncodingStream;

public class secString implements XdrAble {
    public String value;
    
    public secString() {
    }
    
    public secString(String value) {
        this.value = value;
    }

    public void xdrEncode(XdrEncodingStream xdr) 
         throws OncRpcException, IOException {
        xdr.xdrEncodeString(value);
    }

    public void xdrDecode(XdrDecodingStream xdr) 
         throws OncRpcException, IOException {
        value = xdr.xdrDecodeString();
    }
}
