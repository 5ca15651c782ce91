/*
 * Runs ClientAssetsManager.reloadAllPack on one background daemon thread, with at most one reload
 * queued or running at a time. refreshViaTACZTwice starts one reload now and a second one after a
 * countdown that the client tick handler in Delayed decrements.
 */
package top.mivovex.q7dfba46dc2a53842fd682d68fa7c4e4c.client;

import com.tacz.guns.client.resource.ClientAssetsManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public final class TextureRefresh {
    private TextureRefresh() {}

    private static final ExecutorService RELOAD_EXEC = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "QS-Reload"); t.setDaemon(true); return t;
    });
    /**
     * Set while a reload is queued or running; calls made during that time are dropped, not
     * deferred.
     */
    private static final AtomicBoolean RELOADING = new AtomicBoolean(false);

    @Deprecated
    public static void refreshDisplayOnly() { refreshViaTACZ(); }

    public static void refreshViaTACZ() {
        if (!RELOADING.compareAndSet(false, true)) return;
        RELOAD_EXEC.execute(() -> {
            try { ClientAssetsManager.reloadAllPack(); } catch (Throwable ignored) {}
            finally { RELOADING.set(false); }
        });
    }

    public static void refreshViaTACZTwice() {
        refreshViaTACZ();
        // A value of 10 fires the second reload on the 11th end-phase tick: ticks count 10 down to
        // 0, and the tick that sees 0 triggers the reload.
        scheduleDelayedReload(10);
    }
    /**
     * -1 means nothing is pending; a new schedule overwrites any countdown already in progress.
     */
    private static volatile int delayedTicks = -1;
    private static void scheduleDelayedReload(int ticks) { if (ticks <= 0) return; delayedTicks = ticks; }

    @Mod.EventBusSubscriber(value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static class Delayed {
        @SubscribeEvent
        public static void onClientTick(TickEvent.ClientTickEvent e) {
            // Only end-phase ticks count, so each client tick moves the countdown once.
            if (e.phase != TickEvent.Phase.END) return;
            int d = delayedTicks; if (d < 0) return;
            // If the first reload is still running, RELOADING causes this one to be dropped.
            if (d == 0) { delayedTicks = -1; refreshViaTACZ(); }
            else delayedTicks = d - 1;
        }
    }
}
