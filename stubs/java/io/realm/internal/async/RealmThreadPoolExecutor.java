// Stand-in for Realm Java's io.realm.internal.async.RealmThreadPoolExecutor (in-memory
// replacement). Also runs Realm's asynchronous transactions.
package io.realm.internal.async;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RealmThreadPoolExecutor extends ThreadPoolExecutor {
    private RealmThreadPoolExecutor(int threads) {
        // The queue here is unbounded, while Realm's default executor bounds its queue.
        super(threads, threads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), runnable -> {
            Thread thread = new Thread(runnable, "RealmAsync");
            thread.setDaemon(true);
            return thread;
        });
    }

    public static RealmThreadPoolExecutor newDefaultExecutor() {
        return new RealmThreadPoolExecutor(Runtime.getRuntime().availableProcessors() * 2 + 1);
    }
}
