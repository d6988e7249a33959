package org.ralrorio.oncrpc;

/**
 * The class <code>OncRpcException</code> indicates ONC/RPC conditions
 * that a reasonable application might want to catch. The reason of the
 * exception is one of the <code>RPC_*</code> constants below, which carry
 * the numbers of Sun RPC's <code>clnt_stat</code>.
 */
public class OncRpcException extends Exception {

    /** The arguments of a call could not be encoded. */
    public static final int RPC_CANTENCODEARGS = 1;

    /** The result of a call could not be decoded. */
    public static final int RPC_CANTDECODERES = 2;

    /** A call could not be sent. */
    public static final int RPC_CANTSEND = 3;

    /** A reply could not be received. */
    public static final int RPC_CANTRECV = 4;

    /** No reply arrived within the timeout. */
    public static final int RPC_TIMEDOUT = 5;

    /** The server does not speak this version of the RPC protocol. */
    public static final int RPC_VERSMISMATCH = 6;

    /** The server refused the authentication of a call. */
    public static final int RPC_AUTHERROR = 7;

    /** The program is not available at the server. */
    public static final int RPC_PROGUNAVAIL = 8;

    /** The server does not offer the version of the program. */
    public static final int RPC_PROGVERSMISMATCH = 9;

    /** The program does not offer the procedure. */
    public static final int RPC_PROCUNAVAIL = 10;

    /** The server could not decode the arguments of a call. */
    public static final int RPC_CANTDECODEARGS = 11;

    /** The server failed with a system error. */
    public static final int RPC_SYSTEMERROR = 12;

    /** The portmapper knows no port for the program. */
    public static final int RPC_PROGNOTREGISTERED = 15;

    /** A generic failure, for example of a call still pending when its client closed. */
    public static final int RPC_FAILED = 16;

    /**
     * A decoding stream ran out of data. This reason is the library's own;
     * no <code>clnt_stat</code> code has its number.
     */
    public static final int RPC_BUFFERUNDERFLOW = 100;

    private static final long serialVersionUID = 1L;

    /** The reason of this exception, one of the <code>RPC_*</code> constants. */
    private final int reason;

    /**
     * Constructs an ONC/RPC exception with the given reason and a message
     * naming it.
     *
     * @param reason the reason, one of the <code>RPC_*</code> constants.
     */
    public OncRpcException(int reason) {
        // The message comes from the reason alone. A number with no text, such as 13, gives
        // "ONC/RPC error 13".
        super(reasonText(reason));
        this.reason = reason;
    }

    /**
     * Returns the reason of this exception.
     *
     * @return one of the <code>RPC_*</code> constants.
     */
    public int getReason() {
        return reason;
    }

    /**
     * Each constant has its own text. Numbers without a constant, such as 13 and 14, fall to the
     * default text.
     */
    private static String reasonText(int reason) {
        switch (reason) {
            case RPC_CANTENCODEARGS: return "can not encode RPC arguments";
            case RPC_CANTDECODERES: return "can not decode RPC result";
            case RPC_CANTSEND: return "can not send";
            case RPC_CANTRECV: return "can not receive";
            case RPC_TIMEDOUT: return "timed out";
            case RPC_VERSMISMATCH: return "RPC version mismatch";
            case RPC_AUTHERROR: return "authentication error";
            case RPC_PROGUNAVAIL: return "program unavailable";
            case RPC_PROGVERSMISMATCH: return "program version mismatch";
            case RPC_PROCUNAVAIL: return "procedure unavailable";
            case RPC_CANTDECODEARGS: return "can not decode RPC arguments";
            case RPC_SYSTEMERROR: return "remote system error";
            case RPC_PROGNOTREGISTERED: return "program not registered";
            case RPC_FAILED: return "failed";
            case 17: return "unknown protocol";
            // The value 100 lies above every clnt_stat number, so it cannot be confused with a
            // status a peer reports.
            case RPC_BUFFERUNDERFLOW: return "buffer underflow";
            // This covers any reason not listed, including negative values, so the constructor
            // never gets a null message.
            default: return "ONC/RPC error " + reason;
        }
    }
}
