package app.util;

import java.security.SecureRandom;

/**
 * The app's one strong random source, shared by the ciphers, the packetizer and the USB link.
 */
public enum RandomSource {
    /**
     * An enum singleton, created once when the class is first used.
     */
    INSTANCE;

    public SecureRandom secureRandom = new SecureRandom();

    public SecureRandom getSecureRandom() {
        return secureRandom;
    }
}
