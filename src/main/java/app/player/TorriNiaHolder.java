/*
 * Keeps one shared holder that takes the session manager singleton at construction and also
 * carries a channel handler field. The nested listener declares start, pause, resume and stop
 * callbacks, each given a source and an id.
 */
package app.player;

import app.log2.Logger;
import torrinia.session.ChannelHandler;
import torrinia.session.TorriNiaManager;

public class TorriNiaHolder {
    public static Logger log = Logger.getInstance();
    public TorriNiaManager manager;
    public static TorriNiaHolder sInstance = null;
    public ChannelHandler handler;

    public TorriNiaHolder() {
        this.manager = TorriNiaManager.getInstance();
    }

    /**
     * Creates the holder on the first call; every call logs, but only when DEBUG is on.
     */
    public synchronized static TorriNiaHolder getInstance() {
        if(sInstance == null) {
            sInstance = new TorriNiaHolder();
        }
        log.info("PlayerSourceManager", "getInstance");
        return sInstance;
    }

    /**
     * Callbacks for player source state changes.
     */
    public interface PlayerSourceListener {

        void onSourcePause(PlayerSource source, int id);

        void onSourceResume(PlayerSource source, int id);

        void onSourceStart(PlayerSource source, int id);

        void onSourceStop(PlayerSource source, int id);
    }

}
