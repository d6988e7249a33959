/*
 * XDR-encodable reply of the challenge step, carrying the server's DH public value, a nonce, and
 * signatures over that nonce and over the client's challenge. Encoding and decoding both use the
 * order dh_key, nonce, nonce_sig, challenge_sig, which the peer must match, and encoding fails if
 * any field is still null.
 */
package org.ralrorio.oncrpc.security;

import java.io.IOException;

import org.ralrorio.oncrpc.OncRpcException;
import org.ralrorio.oncrpc.XdrAble;
import org.ralrorio.oncrpc.XdrDecodingStream;
import org.ralrorio.oncrpc.XdrEncodingStream;

public class challengeReply implements XdrAble {
    public secBytes dh_key;
    public secBytes nonce;
    public secBytes nonce_sig;
    public secBytes challenge_sig;
    
    public challengeReply() {
    }
    
    public challengeReply(XdrDecodingStream xdr) 
         throws OncRpcException, IOException {
        xdrDecode(xdr);
    }

    public void xdrEncode(XdrEncodingStream xdr) 
         throws OncRpcException, IOException {
        dh_key.xdrEncode(xdr);
        nonce.xdrEncode(xdr);
        nonce_sig.xdrEncode(xdr);
        challenge_sig.xdrEncode(xdr);
    }

    public void xdrDecode(XdrDecodingStream xdr) 
         throws OncRpcException, IOException {
        // This order must mirror xdrEncode exactly.
        dh_key = new secBytes(xdr);
        nonce = new secBytes(xdr);
        nonce_sig = new secBytes(xdr);
        challenge_sig = new secBytes(xdr);
    }
}
