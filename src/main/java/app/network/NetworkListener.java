package app.network;

/**
 * Callbacks of the RTCP controller.
 */
public interface NetworkListener {

    /**
     * The sink's receive report; rate is dropped packets over received packets.
     */
    void onReport(double rate);

    /**
     * The sink's average latency in milliseconds.
     */
    void onUpdateLatency(long avgLatency);

    /**
     * The averaged clock offset to the sink in milliseconds.
     */
    void onOffSet(long offset);
}
