/*
 * Handles the two ping procedures by echoing the decoded argument: PROC_PING_VOID returns nothing,
 * and PROC_PING_INT returns the integer it received (77 in, 77 out). Any other procedure number is
 * refused as unavailable, and the program and version arguments are ignored.
 */
package org.ralrorio.oncrpc.tools;

import java.io.IOException;

import org.ralrorio.oncrpc.OncRpcException;
import org.ralrorio.oncrpc.XdrInt;
import org.ralrorio.oncrpc.XdrVoid;
import org.ralrorio.oncrpc.server.OncRpcCallInformation;
import org.ralrorio.oncrpc.server.OncRpcDispatchable;

public class BasicServerDispatcher implements OncRpcDispatchable {


    /* (non-Javadoc)
     * @see org.ralrorio.oncrpc.server.OncRpcDispatchable#dispatchOncRpcCall(org.ralrorio.oncrpc.server.OncRpcCallInformation, int, int, int)
     */
    @Override
    public void dispatchOncRpcCall(OncRpcCallInformation call, int program, int version,
            int procedure) throws OncRpcException, IOException {
        switch (procedure) {
        case BasicServerConfigurable.PROC_PING_VOID: {
            call.retrieveCall(XdrVoid.XDR_VOID);
            call.reply(XdrVoid.XDR_VOID);
            break;
        }
        case BasicServerConfigurable.PROC_PING_INT: {
            XdrInt param = new XdrInt();
            call.retrieveCall(param);
            call.reply(param);
            break;
        }
        default: {
            call.failProcedureUnavailable();
            break;
        }
        }
    }


}
