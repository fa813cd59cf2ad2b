package app.request;

/**
 * Base of the transcode builders; CHILD is the subclass's own type, TranscodeType the result type.
 */
public abstract class BaseBuilder<CHILD extends BaseBuilder<CHILD, TranscodeType>, TranscodeType> {
}
