package org.ralrorio.oncrpc.security;

import java.math.BigInteger;

/**
 * The constants of the security handshake: the published 1024-bit
 * Diffie-Hellman group of SKIP, in which client and server agree on the key
 * of the tunnel.
 */
public interface security {
    /**
     * Parsed in base 16. Both sides must use this exact modulus, or their agreed keys differ.
     */
    public static final BigInteger skip1024Modulus = new BigInteger(
          "F488FD584E49DBCD20B49DE49107366B336C380D451D0F7C88B31C7C5B2D8EF6"
        + "F3C923C043F0A55B188D8EBB558CB85D38D334FD7C175743A31D186CDE33212C"
        + "B52AFF3CE1B1294018118D7C84A70A72D686C40319C807297ACA950CD9969FAB"
        + "D00A509B0246D3083D66A45D419F9C7CBD894B221926BAABA25EC355E92F78C7", 16);
    /**
     * The generator used with the modulus above; it must also be the same on both sides.
     */
    public static final BigInteger skip1024Base = BigInteger.valueOf(2);
}
