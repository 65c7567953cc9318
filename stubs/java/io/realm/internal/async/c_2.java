// Stand-in for Realm Java's io.realm.internal.async.RealmThreadPoolExecutor (c_2 in the build;
// in-memory replacement): a() is newDefaultExecutor. Also runs Realm's asynchronous transactions.
package io.realm.internal.async;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class c_2 extends ThreadPoolExecutor {
    private c_2(int threads) {
        super(threads, threads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), runnable -> {
            Thread thread = new Thread(runnable, "RealmAsync");
            thread.setDaemon(true);
            return thread;
        });
    }

    public static c_2 a() {
        return new c_2(Runtime.getRuntime().availableProcessors() * 2 + 1);
    }
}
