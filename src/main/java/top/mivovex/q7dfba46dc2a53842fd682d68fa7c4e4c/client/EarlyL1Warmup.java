/*
 * Reads selected server-data resources of the given packs once, in parallel and off the caller's
 * thread, so trigger returns at once. For each pack, each namespace from m_5698_ and each of
 * SERVER_DATA_PATHS, every entry passed to the m_8031_ callback becomes a task that drains its
 * stream. The tasks run on a fresh pool of daemon threads, which is shut down once all of them
 * end. STARTED lets this happen only once per process.
 */
package top.mivovex.q7dfba46dc2a53842fd682d68fa7c4e4c.client;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public final class EarlyL1Warmup {
    private EarlyL1Warmup() {}

    /**
     * Never reset, so only the first trigger call does any work, even if that call found nothing.
     */
    private static final AtomicBoolean STARTED = new AtomicBoolean(false);

    /**
     * packs is iterated later on another thread, so the collection must stay unchanged until task
     * building is done.
     */
    public static void trigger(Collection<? extends PackResources> packs) {
        if (!STARTED.compareAndSet(false, true)) return;

        final int procs = Math.max(1, Runtime.getRuntime().availableProcessors());
        // Same sizing as the second-layer warmup: twice the cores, with a minimum of 2.
        final int threads = Math.max(2, procs * 2);

        final ForkJoinPool.ForkJoinWorkerThreadFactory fac = workerPool -> {
            ForkJoinWorkerThread t = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(workerPool);
            t.setName("QS-L1-" + t.getPoolIndex());
            t.setPriority(Thread.MAX_PRIORITY);
            t.setDaemon(true);
            return t;
        };

        final ForkJoinPool pool = new ForkJoinPool(threads, fac, null, false);

        CompletableFuture.runAsync(() -> {
            try {
                final List<Callable<Void>> tasks = new ArrayList<>(2048);

                for (PackResources p : packs) {
                    Set<String> namespaces = safeNamespaces(p, PackType.SERVER_DATA);
                    if (namespaces.isEmpty()) continue;
                    for (final String ns : namespaces) {
                        for (final String path : SERVER_DATA_PATHS) {
                            // Each listed resource is read through once to warm its decryption
                            p.m_8031_(PackType.SERVER_DATA, ns, path, (loc, sup) -> {
                                tasks.add(() -> {
                                    try (InputStream in = sup.m_247737_()) {
                                        if (in == null) return null;
                                        // Each task has a 128 KiB buffer. The bytes are discarded;
                                        // only the read-through matters.
                                        byte[] buf = new byte[131072];
                                        while (in.read(buf) > 0) { }
                                    } catch (Throwable ignored) {}
                                    return null;
                                });
                            });
                        }
                    }
                }

                // Blocks until all drain tasks finish; errors inside tasks were already swallowed
                // there.
                List<Future<Void>> futures = pool.invokeAll(tasks);
                for (Future<Void> f : futures) {
                    try { f.get(); } catch (Throwable ignored) {}
                }
            } catch (Throwable ignored) {
            } finally {
                pool.shutdown();
            }
        });
    }

    /**
     * Paths listed under each namespace; resources outside them are not read ahead.
     */
    private static final String[] SERVER_DATA_PATHS = new String[] {
            "data/guns","data/attachments","data/blocks",
            "index/guns","index/ammo","index/attachments","index/blocks",
            "recipe_filters","tacz_tags/attachments","scripts"
    };

    /**
     * Both a failure and null become an empty set, so a pack that cannot report namespaces is
     * skipped.
     */
    private static Set<String> safeNamespaces(PackResources r, PackType t) {
        try {
            Set<String> n = r.m_5698_(t);
            return n == null ? Collections.emptySet() : n;
        } catch (Throwable ignored) { return Collections.emptySet(); }
    }
}
