package top.mivovex.q7dfba46dc2a53842fd682d68fa7c4e4c;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;

import example.HostExample;

import org.junit.jupiter.api.Test;

import top.mivovex.q7dfba46dc2a53842fd682d68fa7c4e4c.runtime.GlobalWarmupLock;

class MergedPackTest {
    @Test
    void discoveredPackBecomesTaczResourcesWithInMemoryPacksFirst() throws Exception {
        Path game = Packs.gameDir();
        Path lang = Files.createDirectories(game.resolve("tacz/assets/tacz/lang"));
        Files.writeString(lang.resolve("en_us.json"), "original");
        Files.writeString(lang.resolve("zh_cn.json"), "original only");
        Packs.modJar(game, "a.jar", "split", "packs/p.zip", Packs.zip(ZipEntry.DEFLATED,
                "assets/tacz/lang/en_us.json", "injected", "data/tacz/guns/g.json.hk", Packs.hk("g", Packs.KEY_HEX)));

        Pack merged = HostExample.discoverExtensions(PackType.CLIENT_RESOURCES);
        assertEquals("tacz_resources", merged.m_10446_());
        try (PackResources res = merged.m_10445_()) {
            assertEquals("injected", Packs.read(res.m_214146_(PackType.CLIENT_RESOURCES, new ResourceLocation("tacz", "lang/en_us.json"))));
            assertEquals("original only", Packs.read(res.m_214146_(PackType.CLIENT_RESOURCES, new ResourceLocation("tacz", "lang/zh_cn.json"))));
        }

        // The leader's lock is released once the L2 warmup has run.
        for (int i = 0; i < 500 && !"1".equals(System.getProperty("qs.warmup.done")); i++) Thread.sleep(10);
        assertEquals("1", System.getProperty("qs.warmup.done"));
        assertTrue(GlobalWarmupLock.tryBecomeLeader());
    }
}
