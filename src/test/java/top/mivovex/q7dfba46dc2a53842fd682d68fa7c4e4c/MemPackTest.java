/*
 * Builds two mod jars under a fresh game dir and checks the in-memory packs that the registry
 * makes from them. a.jar holds a STORED zip with L1, HK, plain and display entries under a MyPack/
 * folder, plus a DEFLATED zip. b.jar holds a byte-identical copy of the stored zip in split mode.
 * packs is built once for all tests, and the server key is static state in AeBfGqZx that some
 * tests change.
 */
package top.mivovex.q7dfba46dc2a53842fd682d68fa7c4e4c;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import top.mivovex.q7dfba46dc2a53842fd682d68fa7c4e4c.runtime.GlobalPackRegistry;

class MemPackTest {
    static List<PackResources> packs;

    @BeforeAll
    static void build() throws Exception {
        // The seal must be written before any .j1 entry is read, so that L1 decryption runs under
        // PASS.
        Packs.seal();
        Path game = Packs.gameDir();
        byte[] stored = Packs.zip(ZipEntry.STORED,
                "MyPack/assets/tacz/lang/x.json.j1", Packs.l1("l1-x", Packs.PASS),
                "MyPack/assets/tacz/lang/shadow.json.j1", Packs.l1("encrypted", Packs.PASS),
                "MyPack/assets/tacz/lang/shadow.json", "plain wins",
                "MyPack/data/tacz/guns/g.json.hk", Packs.hk("hk-g", Packs.KEY_HEX),
                "MyPack/assets/tacz/display/guns/g_display.json", "{\"model\": \"Tacz:Models/Gun A\"}");
        byte[] deflated = Packs.zip(ZipEntry.DEFLATED, "assets/extra/textures/a.txt", "deflated text");
        // a.jar in plain mode lists both zips, which become packs 0 and 1.
        Packs.modJar(game, "a.jar", "plain", "packs/s.zip", stored, "packs/d.zip", deflated);
        Packs.modJar(game, "b.jar", "split", "packs/copy.zip", stored);
        packs = GlobalPackRegistry.ensureAndGetPacks();
    }

    private static String get(PackType type, String ns, String path) throws Exception {
        return Packs.read(packs.get(0).m_214146_(type, new ResourceLocation(ns, path)));
    }

    @Test
    void servesPlainL1AndMirroredEntriesListedByPrefix() throws Exception {
        assertEquals("l1-x", get(PackType.CLIENT_RESOURCES, "tacz", "lang/x.json"));
        // The assets entry is also served under SERVER_DATA, which is the mirroring the test name
        // refers to.
        assertEquals("l1-x", get(PackType.SERVER_DATA, "tacz", "lang/x.json"));
        assertEquals(Set.of("tacz"), packs.get(0).m_5698_(PackType.SERVER_DATA));
        TreeMap<String, String> listed = new TreeMap<>();
        packs.get(0).m_8031_(PackType.CLIENT_RESOURCES, "tacz", "lang", (loc, sup) -> {
            try { listed.put(loc.toString(), Packs.read(sup)); } catch (Exception e) { throw new AssertionError(e); }
        });
        // Listing under "lang" yields each resource once, with .j1 stripped, and shadow.json gives
        // the plain text. The TreeMap sorts the results so the string is stable.
        assertEquals("{tacz:lang/shadow.json=plain wins, tacz:lang/x.json=l1-x}", listed.toString());
    }

    @Test
    void plainShadowsEncrypted() throws Exception {
        assertEquals("plain wins", get(PackType.CLIENT_RESOURCES, "tacz", "lang/shadow.json"));
    }

    @Test
    void deflatedEntriesAndDedupeAcrossJars() throws Exception {
        assertEquals(2, packs.size());
        assertEquals("deflated text", Packs.read(packs.get(1).m_214146_(PackType.CLIENT_RESOURCES, new ResourceLocation("extra", "textures/a.txt"))));
        // b.jar's only pack is a copy, so no split provider registers.
        assertFalse(GlobalPackRegistry.hasAnySplitPacks());
    }

    @Test
    void hkEntriesShowOnlyWhileAServerKeyIsHeldAlsoUnderData() throws Exception {
        // With no server key held, the HK entry is hidden.
        assertNull(get(PackType.SERVER_DATA, "tacz", "guns/g.json"));
        GlobalPackRegistry.propagateServerKeyHex(Packs.KEY_HEX);
        assertTrue(AeBfGqZx.hasServerKey());
        assertEquals("hk-g", get(PackType.SERVER_DATA, "tacz", "guns/g.json"));
        // Under CLIENT_RESOURCES the same data entry is reachable with a data/ prefix on its path.
        assertEquals("hk-g", get(PackType.CLIENT_RESOURCES, "tacz", "data/guns/g.json"));
        // Clearing the key resets the shared static state for the other tests.
        AeBfGqZx.clearServerKey();
        assertNull(get(PackType.SERVER_DATA, "tacz", "guns/g.json"));
    }

    @Test
    void serverKeyHexRules() throws Exception {
        AeBfGqZx.installServerKeyHex("abc");
        // The three-digit hex is padded to two bytes, and hotKey equals the SHA-256 of exactly
        // those bytes.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(new byte[] {0x0a, (byte) 0xbc}), AeBfGqZx.hotKey());
        AeBfGqZx.installServerKeyHex("zz");
        // "zz" is not hex, so an empty array is installed. hasServerKey is then false, yet hotKey
        // is the SHA-256 of empty input rather than zeros.
        assertFalse(AeBfGqZx.hasServerKey());
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(), AeBfGqZx.hotKey());
    }

    @Test
    void displayJsonAtTheTopOfANamespaceIsRepaired() throws Exception {
        // The spaced, upper-case model location is repaired even when the display file is read
        // straight from the pack.
        assertEquals("{\"model\":\"tacz:models/gun_a\"}", get(PackType.CLIENT_RESOURCES, "tacz", "display/guns/g_display.json"));
    }
}
