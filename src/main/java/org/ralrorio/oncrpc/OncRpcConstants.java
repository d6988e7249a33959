package org.ralrorio.oncrpc;

/**
 * Defines constants for version information.
 *
 * @see OncRpcException
 */
public interface OncRpcConstants {
    /**
     * Holds current software version name as a string.
     */
    public String REMOTETEA_VERSION_STRING = "1.0.7";

    /**
     * Holds current software major version.
     */
    public int REMOTETEA_VERSION_MAJOR = 1;

    /**
     * Holds current software minor version.
     */
    public int REMOTETEA_VERSION_MINOR = 0;

    /**
     * Holds current software patchlevel.
     */
    public int REMOTETEA_VERSION_PATCHLEVEL = 7;

    /**
     * Holds current software pre-version (<code>alpha</code>=-4,
     * <code>beta</code>=-3, <code>gamma</code>=-2, <code>rc</code>=-1,
     * <code>stable</code>=0).
     */
    public int REMOTETEA_VERSION_PREVERSION = 0;
}
