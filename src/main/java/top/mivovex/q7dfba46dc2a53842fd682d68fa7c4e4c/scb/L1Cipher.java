package top.mivovex.q7dfba46dc2a53842fd682d68fa7c4e4c.scb;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * L1 layer: a 12-byte GCM nonce, then AES/GCM ciphertext with its 16-byte tag, under a
 * PBKDF2WithHmacSHA256 key derived from the passphrase with the mod id as salt.
 */
public final class L1Cipher {
    private L1Cipher() {}

    public static byte[] decrypt(byte[] enc, String passphrase, int iterations, int keyLengthBits, String modId)
            throws GeneralSecurityException {
        if (enc == null || enc.length < 12 + 16) throw new GeneralSecurityException("L1 input too short");
        PBEKeySpec spec = new PBEKeySpec(passphrase.toCharArray(), modId.getBytes(StandardCharsets.UTF_8),
                iterations, keyLengthBits);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, enc, 0, 12));
            return c.doFinal(enc, 12, enc.length - 12);
        } finally {
            spec.clearPassword();
            Arrays.fill(key, (byte) 0);
        }
    }
}
