/*
 * Tests the L1 layer in two ways: l1Decrypt on input sealed under the test passphrase, under a
 * wrong one and on too-short input, and a loader hook that names a pack from an encrypted
 * gunpack.meta.json.j1. The @BeforeAll writes the seal so that KeyVault unseals Packs.PASS. Each
 * zip case runs the HEAD handler first and, when it does not cancel, falls through to TACZ's own
 * fromZipPath.
 */
package top.mivovex.q7dfba46dc2a53842fd682d68fa7c4e4c;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tacz.guns.resource.GunPackLoader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;

import example.HostExample;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

class L1MetaTest {
    @BeforeAll
    static void seal() throws Exception { Packs.seal(); }

    @Test
    void l1RoundTripsUnderTheSealedPassphraseOnly() throws Exception {
        assertArrayEquals(Packs.bytes("secret"), AeBfGqZx.l1Decrypt(Packs.l1("secret", Packs.PASS)));
        // A wrong passphrase derives a different key, so the GCM tag check fails and l1Decrypt
        // turns the GeneralSecurityException into an empty array.
        assertEquals(0, AeBfGqZx.l1Decrypt(Packs.l1("secret", "wrong")).length);
        // Five bytes is below the 28-byte minimum of a 12-byte nonce plus a 16-byte tag, so
        // L1Cipher throws before any key is derived.
        assertEquals(0, AeBfGqZx.l1Decrypt(new byte[5]).length);
    }

    /** fromZipPath as TACZ runs it with the HEAD handler applied. */
    private static GunPackLoader.GunPack load(Path zip, boolean[] taken) throws Exception {
        CallbackInfoReturnable<GunPackLoader.GunPack> cir = HostExample.headOfFromZipPath(zip);
        // taken records whether the handler cancelled, meaning it built the pack itself and its
        // return value replaces TACZ's call.
        taken[0] = cir.isCancelled();
        return taken[0] ? cir.getReturnValue() : GunPackLoader.fromZipPath(zip);
    }

    @Test
    void encryptedMetaNamesThePackAndTheRestIsLeftToTacz() throws Exception {
        Path dir = Files.createTempDirectory("tacz");
        Path enc = Files.write(dir.resolve("enc.zip"), Packs.zip(ZipEntry.DEFLATED,
                "gunpack.meta.json.j1", Packs.l1("{\"name\":\"Sealed Pack\"}", Packs.PASS)));
        Path plain = Files.write(dir.resolve("plain.zip"), Packs.zip(ZipEntry.DEFLATED,
                "gunpack.meta.json", "{\"name\":\"Plain Pack\"}"));
        Path bad = Files.write(dir.resolve("bad.zip"), Packs.zip(ZipEntry.DEFLATED,
                "gunpack.meta.json.j1", Packs.l1("{\"name\":\"x\"}", "wrong")));
        Path broken = Files.write(dir.resolve("broken.zip"), Packs.zip(ZipEntry.DEFLATED,
                "gunpack.meta.json.j1", Packs.l1("{\"name\":", Packs.PASS)));
        boolean[] taken = new boolean[1];

        GunPackLoader.GunPack pack = load(enc, taken);
        assertTrue(taken[0]);
        assertEquals("Sealed Pack", pack.name());
        assertEquals(enc, pack.path());
        assertEquals("Plain Pack", load(plain, taken).name());
        assertFalse(taken[0]);
        // The meta was sealed under "wrong", so it fails to decrypt, the handler leaves the zip to
        // TACZ, and the asserted result is null.
        assertNull(load(bad, taken));
        assertFalse(taken[0]);
        // This meta decrypts, but its JSON {"name": is cut short, and the handler still does not
        // take the zip.
        assertNull(load(broken, taken));
        assertFalse(taken[0]);
    }
}
