package media.encoder.audio;

/**
 * Marker interface with no methods; AudioEncoder implements it.
 */
public interface EncodedFrameSink {
}
