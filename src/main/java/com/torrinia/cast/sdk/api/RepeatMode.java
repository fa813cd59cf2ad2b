package com.torrinia.cast.sdk.api;

/**
 * How the sink's player repeats its media list; the name is sent to the sink as it is.
 */
public enum RepeatMode {
    /**
     * Renaming a constant changes what the sink receives.
     */
    REPEAT_NONE,
    REPEAT_ONE,
    REPEAT_ALL
}
