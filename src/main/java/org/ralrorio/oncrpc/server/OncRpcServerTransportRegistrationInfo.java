package org.ralrorio.oncrpc.server;

/**
 * Holds the program number and version number a server transport serves.
 */
public class OncRpcServerTransportRegistrationInfo {

    /** The served program number. */
    public final int program;

    /** The served program version. */
    public final int version;

    /**
     * Constructs the registration of a program version.
     *
     * @param program the program number.
     * @param version the program version.
     */
    public OncRpcServerTransportRegistrationInfo(int program, int version) {
        // Both fields are final, so one instance can be handed to several transports and never
        // changes.
        this.program = program;
        this.version = version;
    }
}
