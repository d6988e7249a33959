/*
 * Wraps one secBytes, so a challenge has exactly the wire form of a single variable-length opaque
 * value, with no tag or length of its own.
 */
package org.ralrorio.oncrpc.security;

import java.io.IOException;

import org.ralrorio.oncrpc.OncRpcException;
import org.ralrorio.oncrpc.XdrAble;
import org.ralrorio.oncrpc.XdrDecodingStream;
import org.ralrorio.oncrpc.XdrEncodingStream;

public class secChallenge implements XdrAble {
    public secBytes value;
    
    public secChallenge() {
    }
    
    public secChallenge(secBytes value) {
        this.value = value;
    }

    public void xdrEncode(XdrEncodingStream xdr) 
         throws OncRpcException, IOException {
        value.xdrEncode(xdr);
    }

    public void xdrDecode(XdrDecodingStream xdr) 
         throws OncRpcException, IOException {
        // Decoding replaces the wrapped object with a new one instead of filling the old one.
        value = new secBytes(xdr);
    }
}
