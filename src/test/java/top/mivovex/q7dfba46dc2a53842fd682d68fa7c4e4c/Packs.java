/*
 * Test helper that writes what the pack builder would produce: zips of entries, mod jars with a
 * gp.pack.info manifest, L1 and HK1 encrypted payloads, and a gp.seal holding PASS. Each payload
 * mirrors the decrypt side: a 12-byte nonce, then GCM ciphertext with its tag. L1 is keyed by
 * PBKDF2 with MOD_ID as salt, and HK1 by SHA-256 of the hex key's bytes. gameDir sets the gamedir
 * system property, so each call redirects later lookups to the newest directory.
 */
package top.mivovex.q7dfba46dc2a53842fd682d68fa7c4e4c;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import net.minecraft.server.packs.resources.IoSupplier;

/** Plays the pack builder's part: zips, mod jars, L1 and HK1 entries, and a seal of its own. */
final class Packs {
    private Packs() {}

    static final String PASS = "test passphrase";
    static final String KEY_HEX = "00112233445566778899aabbccddeeff";

    /** A fresh game dir, the one FMLPaths.GAMEDIR reads. */
    static Path gameDir() throws IOException {
        Path dir = Files.createTempDirectory("game");
        // Any code reading this property after the call sees the newest temp dir, not an earlier
        // one.
        System.setProperty("gamedir", dir.toString());
        return dir;
    }

    /** Zip of name/content pairs (content a String or byte[]), all STORED or all DEFLATED. */
    static byte[] zip(int method, Object... entries) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            // Entries alternate name and content, so an odd count throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < entries.length; i += 2) {
                byte[] data = bytes(entries[i + 1]);
                ZipEntry e = new ZipEntry((String) entries[i]);
                e.setMethod(method);
                // A STORED entry needs its size and CRC set before putNextEntry, or
                // ZipOutputStream rejects it; DEFLATED entries have these computed as they are
                // written.
                if (method == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    e.setSize(data.length);
                    e.setCrc(crc.getValue());
                }
                zos.putNextEntry(e);
                zos.write(data);
                zos.closeEntry();
            }
        }
        return bos.toByteArray();
    }

    /** Writes <game dir>/mods/<name> with META-INF/gp.pack.info and the given packs/ entries. */
    static void modJar(Path gameDir, String name, String mode, Object... packs) throws IOException {
        StringBuilder list = new StringBuilder();
        // Two slots at the front hold the manifest, and the pack pairs shift by two. For example,
        // ("packs/s.zip", s, "packs/d.zip", d) gives the list "packs/s.zip","packs/d.zip" and the
        // entries [manifest, json, "packs/s.zip", s, "packs/d.zip", d].
        Object[] entries = new Object[packs.length + 2];
        for (int i = 0; i < packs.length; i += 2) {
            list.append(i == 0 ? "\"" : ",\"").append(packs[i]).append('"');
            entries[i + 2] = packs[i];
            entries[i + 3] = packs[i + 1];
        }
        entries[0] = "META-INF/gp.pack.info";
        // mode becomes pack_channel_mode, the pack names become packs_injected, and modid is
        // always "m".
        entries[1] = "{\"modid\":\"m\",\"pack_channel_mode\":\"" + mode + "\",\"packs_injected\":[" + list + "]}";
        Files.createDirectories(gameDir.resolve("mods"));
        Files.write(gameDir.resolve("mods").resolve(name), zip(ZipEntry.DEFLATED, entries));
    }

    /** Seals PASS into META-INF/gp.seal on the test class path, the way KeyVault unseals it. */
    static void seal() throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // The key must match KeyVault's. Updating md with the class file's digest and then the
        // pepper equals hashing their concatenation.
        String res = "/" + AeBfGqZx.class.getName().replace('.', '/') + ".class";
        try (InputStream in = AeBfGqZx.class.getResourceAsStream(res)) {
            md.update(MessageDigest.getInstance("SHA-256").digest(in.readAllBytes()));
        }
        md.update("qs.seal.v1".getBytes(StandardCharsets.UTF_8));
        // The seal is written into the test code source, assumed to be a directory, so that
        // getResourceAsStream("/META-INF/gp.seal") finds it.
        Path dir = Path.of(Packs.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolve("META-INF");
        Files.createDirectories(dir);
        Files.write(dir.resolve("gp.seal"), gcm(md.digest(), bytes(PASS)));
    }

    static byte[] l1(Object plain, String passphrase) throws Exception {
        // The salt, iteration count and key length are the same ones l1Decrypt passes to L1Cipher,
        // so the output decrypts only under the same passphrase.
        PBEKeySpec spec = new PBEKeySpec(passphrase.toCharArray(), AeBfGqZx.MOD_ID.getBytes(StandardCharsets.UTF_8),
                AeBfGqZx.L1_ITER, AeBfGqZx.L1_KEYLEN);
        return gcm(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(), bytes(plain));
    }

    /** HK1 + nonce + AES-GCM under SHA-256 of the server key bytes. */
    static byte[] hk(Object plain, String keyHex) throws Exception {
        // parseHex throws on odd-length or non-hex input, unlike the mod's own hex parsing. The
        // key is the SHA-256 of the 16 parsed bytes, the same hash hotKey gives once the same hex
        // is installed.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(java.util.HexFormat.of().parseHex(keyHex));
        byte[] body = gcm(key, bytes(plain));
        // The layout is the 3-byte "HK1" marker, then the GCM body: 3 + 12 + plaintext length + 16
        // bytes.
        byte[] out = new byte[3 + body.length];
        System.arraycopy("HK1".getBytes(StandardCharsets.US_ASCII), 0, out, 0, 3);
        System.arraycopy(body, 0, out, 3, body.length);
        return out;
    }

    /** 12-byte nonce, then AES/GCM ciphertext with its tag. */
    private static byte[] gcm(byte[] key, byte[] plain) throws Exception {
        byte[] nonce = new byte[12];
        // Each call draws a fresh random nonce, so the same plaintext encrypts to different bytes
        // every time.
        new SecureRandom().nextBytes(nonce);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        byte[] ct = c.doFinal(plain);
        byte[] out = new byte[12 + ct.length];
        System.arraycopy(nonce, 0, out, 0, 12);
        System.arraycopy(ct, 0, out, 12, ct.length);
        return out;
    }

    static byte[] bytes(Object o) {
        // A byte[] passes through unchanged; anything else becomes its toString in UTF-8.
        return o instanceof byte[] b ? b : o.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The text a supplier gives, or null where there is no supplier or no stream. */
    static String read(IoSupplier<InputStream> s) throws IOException {
        // A missing supplier or a null stream yields null, which lets tests assertNull on hidden
        // entries.
        if (s == null) return null;
        try (InputStream in = s.m_247737_()) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
