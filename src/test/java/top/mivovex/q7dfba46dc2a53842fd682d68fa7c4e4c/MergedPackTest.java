/*
 * Tests the merged tacz_resources pack that HostExample.discoverExtensions builds from the game
 * dir's tacz folder together with the registry's in-memory packs, and the cross-process warmup
 * lock in tacz/.qs_warmup.lock. The first test checks that an injected entry overrides the
 * folder's file while folder-only files stay readable, then waits for the qs.warmup.done property.
 * The second test starts a separate JVM that holds the file lock and checks that discovery still
 * finishes once that JVM lets go.
 */
package top.mivovex.q7dfba46dc2a53842fd682d68fa7c4e4c;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.zip.ZipEntry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;

import example.HostExample;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import top.mivovex.q7dfba46dc2a53842fd682d68fa7c4e4c.runtime.GlobalWarmupLock;

/** By name: the registry scans the first test's game dir once per JVM. */
@TestMethodOrder(MethodOrderer.MethodName.class)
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
            // en_us.json exists both on disk and in the pack; in-memory packs are consulted first,
            // so "injected" wins.
            assertEquals("injected", Packs.read(res.m_214146_(PackType.CLIENT_RESOURCES, new ResourceLocation("tacz", "lang/en_us.json"))));
            assertEquals("original only", Packs.read(res.m_214146_(PackType.CLIENT_RESOURCES, new ResourceLocation("tacz", "lang/zh_cn.json"))));
        }

        // The leader's lock is released once the L2 warmup has run.
        for (int i = 0; i < 500 && !"1".equals(System.getProperty("qs.warmup.done")); i++) Thread.sleep(10);
        assertEquals("1", System.getProperty("qs.warmup.done"));
        // Becoming leader succeeds only if no holder still has the lock.
        assertTrue(GlobalWarmupLock.tryBecomeLeader());
    }

    @Test
    void otherProcessLeaderIsWaitedForUntilItReleasesTheLock() throws Exception {
        Path game = Packs.gameDir();
        // Another game process holds the warmup lock for a second.
        Path lock = Files.createDirectories(game.resolve("tacz")).resolve(".qs_warmup.lock");
        // Holder is a single-file source program run by the java launcher. It takes the file lock,
        // prints a newline to signal this, sleeps one second and exits, which releases the lock.
        Path holder = Files.writeString(game.resolve("Holder.java"), "class Holder { public static void main(String[] a) throws Exception {"
                + " java.nio.channels.FileChannel.open(java.nio.file.Path.of(a[0]), java.nio.file.StandardOpenOption.CREATE,"
                + " java.nio.file.StandardOpenOption.WRITE).lock(); System.out.println(); Thread.sleep(1000); } }");
        Process other = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                holder.toString(), lock.toString()).start();
        // Blocking on the first output byte ensures the lock is held before discovery starts.
        other.getInputStream().read();
        // Clearing the flag keeps a value left by the earlier test from counting for this run.
        System.clearProperty("qs.warmup.done");

        // The preemptive 30-second limit turns a hang on the lock into a test failure.
        Pack merged = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> HostExample.discoverExtensions(PackType.SERVER_DATA));
        assertEquals("tacz_resources", merged.m_10446_());
        assertTrue(GlobalWarmupLock.tryBecomeLeader());
    }
}
