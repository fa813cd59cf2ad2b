package media.bitrate.control;

/**
 * Media data controller interface.
 */
public interface BitrateController {
}
