/*
 * Holds a registry of in-memory zip packs and an optional server key, and serves as the decryption
 * entry point for the first layer. l1Decrypt gets a passphrase from KeyVault, which opens a sealed
 * resource with AES-GCM under a key derived from the bytes of this class file. It then hands that
 * passphrase to L1Cipher together with the fixed iteration count, key length and mod id. The pack
 * list is copy-on-write, so registration and snapshot reads can run on different threads.
 */
package top.mivovex.q7dfba46dc2a53842fd682d68fa7c4e4c;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.minecraftforge.fml.common.Mod;

import top.mivovex.q7dfba46dc2a53842fd682d68fa7c4e4c.mem.MemZipPackResources;
import top.mivovex.q7dfba46dc2a53842fd682d68fa7c4e4c.scb.L1Cipher;

@Mod("mcs2_gunpack")
public final class AeBfGqZx {
    public static final String MOD_ID = "mcs2_gunpack";
    /**
     * These values and MOD_ID are passed unchanged to L1Cipher.decrypt in l1Decrypt, so they must
     * match the settings used to produce the L1 input.
     */
    public static final int L1_ITER = 100000;
    public static final int L1_KEYLEN = 256;

    private static final byte[] HOT_SALT = new byte[16];
    static { new SecureRandom().nextBytes(HOT_SALT); }

    /**
     * Volatile so that a key installed or cleared on one thread is seen by others. Readers copy it
     * into a local first, so the null check and the use see the same array.
     */
    private static volatile byte[] SERVER_KEY = null;
    /**
     * Each add makes a fresh copy, so the copy taken in getRegisteredMemPacks never sees a change
     * partway through.
     */
    private static final List<MemZipPackResources> PACKS = new CopyOnWriteArrayList<>();

    /**
     * Rejecting null here also keeps List.copyOf in the getter from throwing on a null element.
     */
    public static void registerMemPack(MemZipPackResources p) { PACKS.add(Objects.requireNonNull(p)); }
    /**
     * Returns an unmodifiable snapshot; packs registered later do not appear in a list already
     * handed out.
     */
    public static List<MemZipPackResources> getRegisteredMemPacks() { return List.copyOf(PACKS); }
    /**
     * Malformed input installs an empty array rather than null, so hasServerKey reports false for
     * it just as it does when no key is set.
     */
    public static void installServerKeyHex(String hexSha256) { SERVER_KEY = normalizeHexToBytes(hexSha256); }
    public static void clearServerKey() { SERVER_KEY = null; }
    public static boolean hasServerKey() { byte[] k = SERVER_KEY; return k != null && k.length > 0; }

    /**
     * Result is always 32 bytes. With no key, the digest is taken over empty input, and if SHA-256
     * is unavailable the result is all zeros.
     */
    public static byte[] hotKey() {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] k = SERVER_KEY;
            if (k != null) md.update(k);
            return md.digest();
        } catch (Exception ignore) {
            return new byte[32];
        }
    }

    /**
     * A GeneralSecurityException from L1Cipher becomes an empty array, so callers must treat a
     * zero-length result as failure. If the seal could not be opened, the passphrase passed on is
     * empty.
     */
    public static byte[] l1Decrypt(byte[] enc) {
        try {
            return L1Cipher.decrypt(enc, KeyVault.runtimePassphraseString(), L1_ITER, L1_KEYLEN, MOD_ID);
        } catch (GeneralSecurityException e) {
            return new byte[0];
        }
    }

    /**
     * Accepts any case and ignores surrounding whitespace. Null, blank input or any non-hex
     * character gives an empty array. Odd length gets a leading zero, so "abc" becomes "0abc" and
     * yields bytes 0x0a and 0xbc.
     */
    private static byte[] normalizeHexToBytes(String hex) {
        if (hex == null) return new byte[0];
        String s = hex.trim().toLowerCase(Locale.ROOT);
        if (s.isEmpty()) return new byte[0];
        if ((s.length() & 1) != 0) s = "0" + s;
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) return new byte[0];
            // hi fills the upper four bits and lo the lower ones: hi=0xb and lo=0xc give 0xbc,
            // which is stored as the signed byte -68.
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /**
     * Recovers the runtime passphrase from the sealed resource; in this code it is reached only
     * through runtimePassphraseString from l1Decrypt.
     */
    static final class KeyVault {
        private static final String SEAL_PATH = "/META-INF/gp.seal";
        private static final byte[] PEPPER = "qs.seal.v1".getBytes(StandardCharsets.UTF_8);

        /**
         * The char array is zeroed after it is copied, but the returned String stays in memory
         * until it is collected.
         */
        static String runtimePassphraseString() {
            char[] pw = runtimePassphraseChars();
            try { return new String(pw); } finally { Arrays.fill(pw, '\0'); }
        }

        // Seal layout: 12-byte GCM nonce, then ciphertext with 16-byte tag.
        // The AES key is SHA-256 over this class file's digest plus the pepper.
        static char[] runtimePassphraseChars() {
            byte[] sealed = null, classDigest = null, key = null, nonce = null, ctTag = null, plain = null;
            try (InputStream in = AeBfGqZx.class.getResourceAsStream(SEAL_PATH)) {
                // A missing seal, a seal too short, or any failure below yields an empty
                // passphrase instead of an exception.
                if (in == null) return new char[0];
                sealed = in.readAllBytes();
                // 12 + 16 is the smallest valid seal: a nonce and a tag with no ciphertext.
                if (sealed.length < 12 + 16) return new char[0];
                // The key depends on the exact bytes of AeBfGqZx.class. Any change or rebuild of
                // this class makes an existing seal fail to decrypt.
                classDigest = digestOfSelf();
                key = sha256(join(classDigest, PEPPER));
                nonce = Arrays.copyOfRange(sealed, 0, 12);
                ctTag = Arrays.copyOfRange(sealed, 12, sealed.length);
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                // A 128-bit tag length matches the 16-byte tag in the seal. A wrong key or altered
                // bytes make doFinal fail its tag check, which ends in the empty result.
                c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
                plain = c.doFinal(ctTag);
                return new String(plain, StandardCharsets.UTF_8).toCharArray();
            } catch (Throwable ignore) {
                return new char[0];
            } finally {
                // Zeroes every intermediate buffer on each exit path; clearing the returned char
                // array is left to the caller.
                wipe(sealed); wipe(classDigest); wipe(key); wipe(nonce); wipe(ctTag); wipe(plain);
            }
        }

        private static byte[] digestOfSelf() throws Exception {
            // Builds this class's resource path from its name, so a.b.C becomes /a/b/C.class.
            final String res = "/" + AeBfGqZx.class.getName().replace('.', '/') + ".class";
            try (InputStream in = AeBfGqZx.class.getResourceAsStream(res)) {
                if (in == null) throw new IllegalStateException("self class not found: " + res);
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                byte[] buf = new byte[65536];
                int n; while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
                return md.digest();
            }
        }

        private static byte[] sha256(byte[] b) throws Exception {
            MessageDigest md = MessageDigest.getInstance("SHA-256"); md.update(b); return md.digest();
        }
        /**
         * Concatenates a then b; here that is the 32-byte class digest followed by the pepper.
         */
        private static byte[] join(byte[] a, byte[] b) {
            byte[] out = new byte[a.length + b.length];
            System.arraycopy(a, 0, out, 0, a.length);
            System.arraycopy(b, 0, out, a.length, b.length);
            return out;
        }
    }

    /**
     * Tolerates null so the finally block can wipe buffers that were never assigned.
     */
    static void wipe(byte[] x) { if (x != null) Arrays.fill(x, (byte)0); }
}
