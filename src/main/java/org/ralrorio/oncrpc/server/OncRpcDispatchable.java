package org.ralrorio.oncrpc.server;

import java.io.IOException;

import org.ralrorio.oncrpc.OncRpcException;

/**
 * Tags classes as being able to dispatch and handle ONC/RPC requests from
 * clients.
 */
public interface OncRpcDispatchable {

    /**
     * Dispatches the incoming ONC/RPC call. The dispatcher retrieves the
     * parameters of the call through <code>call</code> and answers through
     * it.
     *
     * @param call the call, with its transport and peer.
     * @param program the program number the call was made to.
     * @param version the program version the call was made to.
     * @param procedure the procedure number the call was made to.
     * @throws OncRpcException if an ONC/RPC error occurs.
     * @throws IOException if an I/O error occurs.
     */
    void dispatchOncRpcCall(OncRpcCallInformation call, int program, int version, int procedure)
            throws OncRpcException, IOException;
}
