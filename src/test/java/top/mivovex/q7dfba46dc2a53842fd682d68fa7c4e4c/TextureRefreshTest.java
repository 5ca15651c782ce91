/*
 * Checks TextureRefresh's reload scheduling by counting ClientAssetsManager.RELOADS.
 * refreshViaTACZTwice reloads at once and again on the eleventh END-phase client tick, and
 * refreshDisplayOnly adds one more reload. Reloads may finish on another thread, so awaitReloads
 * polls for them.
 */
package top.mivovex.q7dfba46dc2a53842fd682d68fa7c4e4c;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tacz.guns.client.resource.ClientAssetsManager;

import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.Test;

import top.mivovex.q7dfba46dc2a53842fd682d68fa7c4e4c.client.TextureRefresh;

class TextureRefreshTest {
    private static void awaitReloads(int n) throws InterruptedException {
        // Polls for about five seconds, then waits another 100 ms so that an extra, unexpected
        // reload shows up as a count mismatch.
        for (int i = 0; i < 500 && ClientAssetsManager.RELOADS.get() < n; i++) Thread.sleep(10);
        Thread.sleep(100);
        assertEquals(n, ClientAssetsManager.RELOADS.get());
    }

    @Test
    void twiceReloadsNowAndAgainOnTheEleventhEndTick() throws Exception {
        TextureRefresh.refreshViaTACZTwice();
        awaitReloads(1);
        for (int i = 0; i < 10; i++) {
            // START ticks are sent as well, to show that only END ticks count toward the delay.
            TextureRefresh.Delayed.onClientTick(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            TextureRefresh.Delayed.onClientTick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        }
        awaitReloads(1);
        // This eleventh END tick triggers the second reload.
        TextureRefresh.Delayed.onClientTick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        awaitReloads(2);
        TextureRefresh.refreshDisplayOnly();
        awaitReloads(3);
    }
}
