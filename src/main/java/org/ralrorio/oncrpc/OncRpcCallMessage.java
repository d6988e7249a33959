package org.ralrorio.oncrpc;

import java.io.IOException;

/**
 * The header of an ONC/RPC call message (RFC 5531): transaction id, message
 * type CALL, RPC version 2, program, version and procedure, then the
 * credential and the verifier. Clients encode it before the parameters of a
 * call; servers decode it before they dispatch the call.
 */
public class OncRpcCallMessage implements XdrAble {

    /** The message type of a call. */
    public static final int CALL = 0;

    /** The version of the RPC protocol spoken. */
    public static final int RPC_VERSION = 2;

    /** The flavor of the null authentication. */
    public static final int AUTH_NONE = 0;

    /** The transaction id, which the reply repeats. */
    public int xid;

    /** The program number of the called procedure. */
    public int program;

    /** The version number of the called program. */
    public int version;

    /** The number of the called procedure. */
    public int procedure;

    /** The authentication encoded with the call, or <code>null</code> for AUTH_NONE. */
    private OncRpcClientAuth auth;

    /**
     * Constructs an empty call message, to be filled by {@link #xdrDecode}.
     */
    public OncRpcCallMessage() {
    }

    /**
     * Constructs a call message to be encoded.
     *
     * @param xid the transaction id.
     * @param program the program number.
     * @param version the program version.
     * @param procedure the procedure number.
     * @param auth the client authentication, or <code>null</code> for AUTH_NONE.
     */
    public OncRpcCallMessage(int xid, int program, int version, int procedure, OncRpcClientAuth auth) {
        this.xid = xid;
        this.program = program;
        this.version = version;
        this.procedure = procedure;
        this.auth = auth;
    }

    /**
     * The field order is fixed by the wire format of a call header, and the parameters of the call
     * follow directly after it.
     */
    public void xdrEncode(XdrEncodingStream xdr) throws OncRpcException, IOException {
        xdr.xdrEncodeInt(xid);
        xdr.xdrEncodeInt(CALL);
        xdr.xdrEncodeInt(RPC_VERSION);
        xdr.xdrEncodeInt(program);
        xdr.xdrEncodeInt(version);
        xdr.xdrEncodeInt(procedure);
        if (auth == null) {
            // credential and verifier: flavor AUTH_NONE with an empty body each
            xdr.xdrEncodeInt(AUTH_NONE);
            // This is the body length. A zero-length opaque has no padding, so each empty slot is
            // two ints: flavor, then length 0.
            xdr.xdrEncodeInt(0);
            xdr.xdrEncodeInt(AUTH_NONE);
            xdr.xdrEncodeInt(0);
        } else {
            // The subclass must write both the credential and the verifier, or the parameters that
            // follow would be read as authentication data.
            auth.xdrEncodeCredVerf(xdr);
        }
    }

    /**
     * Decodes the header; the message type, the RPC version, the credential
     * and the verifier are read and skipped.
     */
    public void xdrDecode(XdrDecodingStream xdr) throws OncRpcException, IOException {
        xid = xdr.xdrDecodeInt();
        // The message type and the RPC version are read only to move the stream forward. Their
        // values are not checked here.
        xdr.xdrDecodeInt();
        xdr.xdrDecodeInt();
        program = xdr.xdrDecodeInt();
        version = xdr.xdrDecodeInt();
        procedure = xdr.xdrDecodeInt();
        // Two rounds, the credential and then the verifier, each a flavor and an opaque body. Both
        // are dropped, so this message keeps no credential after decoding.
        for (int i = 0; i < 2; i++) {
            xdr.xdrDecodeInt();
            xdr.xdrDecodeDynamicOpaque();
        }
    }
}
