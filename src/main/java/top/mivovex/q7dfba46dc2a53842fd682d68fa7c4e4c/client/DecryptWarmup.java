/*
 * Pre-decrypts the second-layer entries of every registered in-memory pack on a temporary
 * high-priority pool, then runs a callback on the client thread. Each provider from
 * GlobalPackRegistry is reached by reflection. Its aeClass supplies the pack list, and its
 * memClass supplies the key listing and the pre-decrypt methods. Keys are cut into CHUNK-sized
 * tasks, all run through invokeAll, and the pool is then shut down. RUNNING stops a second call
 * from starting a parallel run.
 */
package top.mivovex.q7dfba46dc2a53842fd682d68fa7c4e4c.client;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;

import top.mivovex.q7dfba46dc2a53842fd682d68fa7c4e4c.runtime.GlobalPackRegistry;

public final class DecryptWarmup {
    private DecryptWarmup() {}

    /**
     * True from a successful start until all tasks finish; it is reset at the end of the async
     * body.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);
    /**
     * Keys per task: 300 keys give chunks of 128, 128 and 44, so three tasks.
     */
    private static final int CHUNK = 128;

    public static void startWarmup() { startWarmupAndThen(null); }

    /**
     * When a run is already active, onDone is queued at once and does not wait for that run to
     * finish.
     */
    public static void startWarmupAndThen(final Runnable onDone) {
        if (!GlobalPackRegistry.hasAnySplitPacks()) {
            if (onDone != null) runOnMain(onDone);
            return;
        }
        if (!RUNNING.compareAndSet(false, true)) {
            if (onDone != null) runOnMain(onDone);
            return;
        }

        final int procs = Math.max(1, Runtime.getRuntime().availableProcessors());
        // Twice the processor count, with a minimum of 2; on 4 cores this gives 8 workers.
        final int threads = Math.max(2, procs * 2);

        final ForkJoinPool.ForkJoinWorkerThreadFactory fac = workerPool -> {
            ForkJoinWorkerThread t = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(workerPool);
            t.setName("QS-L2-" + t.getPoolIndex());
            t.setPriority(Thread.MAX_PRIORITY);
            t.setDaemon(true);
            return t;
        };

        // A fresh pool is created for each run and shut down in the finally block below.
        final ForkJoinPool pool = new ForkJoinPool(threads, fac, null, false);

        CompletableFuture.runAsync(() -> {
            final List<Callable<Void>> tasks = new ArrayList<>(4096);
            try {
                for (GlobalPackRegistry.Provider prov : GlobalPackRegistry.getProviders()) {
                    Class<?> aeCls = prov.aeClass;
                    Class<?> memCls = prov.memClass;
                    // If a provider lacks a required method, it throws here. The outer catch then
                    // stops collecting, and the tasks already gathered still run.
                    Method mGetPacks = aeCls.getMethod("getRegisteredMemPacks");
                    Method mCollectL2 = memCls.getMethod("collectAllSecondLayerKeys");

                    Method mPreL2Batch = null;
                    // The batch method is optional. Without it, each key in a chunk is passed to
                    // forcePreDecryptL2 one at a time.
                    try { mPreL2Batch = memCls.getMethod("forcePreDecryptL2Batch", List.class); } catch (NoSuchMethodException ignore) {}
                    Method mPreL2Single = memCls.getMethod("forcePreDecryptL2", String.class);

                    @SuppressWarnings("unchecked")
                    List<Object> packs = (List<Object>) mGetPacks.invoke(null);
                    if (packs == null || packs.isEmpty()) continue;

                    for (final Object p : packs) {
                        @SuppressWarnings("unchecked")
                        List<String> keys = (List<String>) mCollectL2.invoke(p);
                        if (keys == null || keys.isEmpty()) continue;

                        for (int i = 0; i < keys.size(); i += CHUNK) {
                            // subList is a view over keys, so tasks read the list returned by
                            // collectAllSecondLayerKeys while they run.
                            final List<String> sub = keys.subList(i, Math.min(keys.size(), i + CHUNK));
                            final Method batch = mPreL2Batch;
                            tasks.add(() -> {
                                try {
                                    if (batch != null) {
                                        batch.invoke(p, sub);
                                    } else {
                                        for (int k = 0; k < sub.size(); k++) mPreL2Single.invoke(p, sub.get(k));
                                    }
                                } catch (Throwable ignored) {}
                                return null;
                            });
                        }
                    }
                }
            } catch (Throwable ignored) {}

            try {
                // invokeAll blocks until every task is done; the get calls afterwards only surface
                // exceptions, which are ignored.
                List<Future<Void>> fs = pool.invokeAll(tasks);
                for (Future<Void> f : fs) {
                    try { f.get(); } catch (Throwable ignored) {}
                }
            } catch (Throwable ignored) {
            } finally {
                pool.shutdown();
            }

            // Cleared before the callback is queued, so onDone can start a new warmup.
            RUNNING.set(false);
            if (onDone != null) runOnMain(onDone);
        });
    }

    /**
     * Hands r to the client executor when Minecraft.m_91087_ returns an instance; otherwise it
     * runs r on the current thread. Any throwable is swallowed.
     */
    private static void runOnMain(Runnable r) {
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc != null) mc.execute(r);
            else r.run();
        } catch (Throwable ignored) {}
    }
}
