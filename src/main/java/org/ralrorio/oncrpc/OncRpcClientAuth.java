package org.ralrorio.oncrpc;

import java.io.IOException;

/**
 * The base class of client authentications, which identify a client to the
 * server in each call message. An application supplies its own subclass
 * through {@link OncRpcClient#setAuth(OncRpcClientAuth)}; while none is set,
 * calls carry AUTH_NONE.
 */
public abstract class OncRpcClientAuth {

    /**
     * Encodes the credential and the verifier of a call message, each as its
     * flavor followed by its opaque body.
     *
     * @param xdr the stream the call message is encoded into.
     * @throws OncRpcException if an ONC/RPC error occurs.
     * @throws IOException if an I/O error occurs.
     */
    public abstract void xdrEncodeCredVerf(XdrEncodingStream xdr) throws OncRpcException, IOException;
}
