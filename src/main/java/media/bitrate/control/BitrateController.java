/*
 * Requests bitrate changes by a factor or a delta, a reaction to temperature, a slice count and a
 * frame rate, each with a reason text.
 */
package media.bitrate.control;

/**
 * Media data controller interface.
 */
public interface BitrateController {
    void changeBitrateByRate(String reason, int event, double rate);

    void changeBitrateByDelta(String reason, int event, int delta);

    void setBitrateByTemperature(String reason, boolean isHighTemperature);

    void setSliceNum(String reason, int event, int sliceNum);

    void setFps(String reason, int eventType, int newFps);
}
