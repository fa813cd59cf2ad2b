package torrinia.cast.format;

/**
 * Member-less marker type; it declares no methods.
 */
public interface CastFormatMarker {
}
