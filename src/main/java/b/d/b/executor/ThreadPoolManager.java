/*
 * Hands out fixed-size executors through a lazily created, synchronized singleton. Every getter
 * call builds a new pool rather than returning a shared one.
 */
package b.d.b.executor;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolManager {
    public static ThreadPoolManager instance;

    public synchronized static ThreadPoolManager getInstance() {
        if (instance == null) {
            instance = new ThreadPoolManager();
        }
        return instance;
    }

    public ThreadPoolExecutor getWorkerPool() {
        return createPool(20);
    }

    public ThreadPoolExecutor getSingleThreadPool() {
        return createPool(1);
    }

    public final ThreadPoolExecutor createPool(int number) {
        // At most 100 tasks wait in the queue. Once it is full, DiscardOldestPolicy drops the
        // oldest waiting task to admit the new one.
        LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>(100);
        return new ThreadPoolExecutor(number, number, 0, TimeUnit.SECONDS,
            queue, new ThreadPoolExecutor.DiscardOldestPolicy());
    }
}
