/*
 * Receives SenderQueue backlog reports: a sustained empty queue, or a load level with queue size.
 */
package media.bitrate.control;

public interface SendQueueListener {
    void onQueueEmpty();

    void onQueueLoad(int loadValue, int queueSize);
}
