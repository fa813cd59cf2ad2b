package app.encoder;

/**
 * The projection mode of a cast session: the phone's screen (mirror) or a media resource played by
 * the sink. Its ordinal travels in the connect message, so MEDIA_RESOURCE must stay 1.
 */
public enum ProjectionMode {
    MIRROR,
    MEDIA_RESOURCE
}
