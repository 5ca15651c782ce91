/*
 * Checks that the decrypt warmup reads and caches every HK-encrypted entry of a split pack before
 * it calls its completion callback. The test builds a mod jar holding two HK entries, propagates
 * the matching server key, starts the warmup and waits on a latch. It then installs a different
 * key and reads both entries through the registry's first pack, so they can only come back if the
 * warmup cached them.
 */
package top.mivovex.q7dfba46dc2a53842fd682d68fa7c4e4c;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;

import org.junit.jupiter.api.Test;

import top.mivovex.q7dfba46dc2a53842fd682d68fa7c4e4c.client.DecryptWarmup;
import top.mivovex.q7dfba46dc2a53842fd682d68fa7c4e4c.runtime.GlobalPackRegistry;

class DecryptWarmupTest {
    @Test
    void splitPacksHaveEveryHkEntryPreDecryptedBeforeOnDone() throws Exception {
        Path game = Packs.gameDir();
        Packs.modJar(game, "a.jar", "split", "packs/p.zip", Packs.zip(ZipEntry.DEFLATED,
                "data/tacz/guns/a.json.hk", Packs.hk("gun a", Packs.KEY_HEX),
                "data/tacz/attachments/b.json.hk", Packs.hk("att b", Packs.KEY_HEX)));
        GlobalPackRegistry.propagateServerKeyHex(Packs.KEY_HEX);

        CountDownLatch done = new CountDownLatch(1);
        // done::countDown is the onDone callback, and the 10-second await fails the test if the
        // warmup never calls it.
        DecryptWarmup.startWarmupAndThen(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));

        // Under another key only what the warmup cached can still be read.
        AeBfGqZx.installServerKeyHex("ff");
        var pack = GlobalPackRegistry.ensureAndGetPacks().get(0);
        // "ff" parses to the single byte 0xff, so a server key is still held but its bytes differ
        // from the key the entries were sealed under; a correct read here has to come from the
        // warmup.
        assertEquals("gun a", Packs.read(pack.m_214146_(PackType.SERVER_DATA, new ResourceLocation("tacz", "guns/a.json"))));
        assertEquals("att b", Packs.read(pack.m_214146_(PackType.SERVER_DATA, new ResourceLocation("tacz", "attachments/b.json"))));
    }
}
