/*
 * Stateless consumer used with Optional.ifPresent to call onConnectFailed(0) on a CastCallback
 * that is still reachable.
 */
package app.cast;

import java.util.function.Consumer;

public final class ConnectFailConsumer implements Consumer
{
    public static final ConnectFailConsumer INSTANCE;
    
    static {
        INSTANCE = new ConnectFailConsumer();
    }
    
    @Override
    public final void accept(final Object o) {
        ((CastCallback) o).onConnectFailed(0);
    }
}
