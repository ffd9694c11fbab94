package com.cocos.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Lưu tên đăng nhập, cờ auto-login và mật khẩu. Mật khẩu được mã hoá AES-GCM
 *  bằng khoá trong Android Keystore; mọi thao tác Keystore chạy trên một
 *  executor riêng. */
public final class Vault {

    private static final String ALIAS = "ngoalong-vault";
    /**
     * One single thread runs every Keystore task, so key() is never entered concurrently and a
     * save queued before a password() read completes before that read runs.
     */
    private static final ExecutorService KEY_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * password() waits at most this many milliseconds for decryption before giving up and
     * returning an empty string.
     */
    private static final long READ_MS = 1500;

    /**
     * Requires AppActivity.instance to be set; user, auto, pass and iv all live in the private
     * "vault" preferences file.
     */
    private static SharedPreferences prefs() {
        return AppActivity.instance.getSharedPreferences("vault", Context.MODE_PRIVATE);
    }

    public static String user()   { return prefs().getString("user", ""); }
    public static boolean auto()  { return prefs().getBoolean("auto", false); }
    /**
     * Becomes true only after the queued encryption in save() has written its result, so it can
     * still be false right after save() returns.
     */
    public static boolean hasPass() { return !prefs().getString("pass", "").isEmpty(); }

    public static void forget(String user) {
        // Ciphertext and IV are removed together and auto-login is cleared, while the user name is
        // kept.
        prefs().edit().putString("user", user).remove("pass").remove("iv").putBoolean("auto", false).apply();
        // A save still queued would write its ciphertext afterwards, so the removal queues behind it.
        KEY_EXECUTOR.execute(() -> prefs().edit().remove("pass").remove("iv").apply());
    }

    public static boolean save(String user, String pass, boolean auto) {
        // user + auto ghi ngay.
        prefs().edit().putString("user", user).putBoolean("auto", auto).apply();
        // pass mã hoá trên executor; lỗi chỉ ghi log.
        KEY_EXECUTOR.execute(() -> {
            try {
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                // No IV is supplied, so the cipher picks one itself; it is stored next to the
                // ciphertext because decryption needs the same IV.
                c.init(Cipher.ENCRYPT_MODE, key());
                // GCM output is the plaintext plus a 16-byte tag, e.g. a 6-byte password becomes
                // 22 bytes before Base64.
                byte[] ct = c.doFinal(pass.getBytes(StandardCharsets.UTF_8));
                prefs().edit()
                    .putString("iv", Base64.encodeToString(c.getIV(), Base64.NO_WRAP))
                    .putString("pass", Base64.encodeToString(ct, Base64.NO_WRAP))
                    .apply();
            } catch (Exception e) { Log.w("NgoaLong", "vault save: " + e); }
        });
        // Returns true once the task is queued; encryption failures show up only in the log.
        return true;
    }

    public static String password() {
        // Giải mã trên executor rồi chờ có thời hạn READ_MS.
        Future<String> f = KEY_EXECUTOR.submit(() -> {
            // Read here, after any save queued earlier; with no ciphertext there is nothing to decrypt.
            String pass = prefs().getString("pass", "");
            if (pass.isEmpty()) return "";
            String ivB64 = prefs().getString("iv", "");
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length matches the 16-byte tag added at encryption; a wrong IV or
            // changed ciphertext makes doFinal throw.
            c.init(Cipher.DECRYPT_MODE, key(),
                new GCMParameterSpec(128, Base64.decode(ivB64, Base64.NO_WRAP)));
            return new String(c.doFinal(Base64.decode(pass, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        });
        try {
            return f.get(READ_MS, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // Interrupts a task still running after a timeout; every failure, including a missing
            // key or bad tag, ends here as an empty string.
            f.cancel(true);
            // Không ném lỗi ra ngoài; lỗi hoặc quá hạn thì trả chuỗi rỗng.
            Log.w("NgoaLong", "vault read: " + e);
            return "";
        }
    }

    private static SecretKey key() throws IOException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableEntryException, CertificateException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // Reuses the stored key so earlier ciphertext stays decryptable; only the first call
        // creates one.
        if (ks.containsAlias(ALIAS)) return ((KeyStore.SecretKeyEntry) ks.getEntry(ALIAS, null)).getSecretKey();

        // Chưa có khoá thì tạo khoá AES-GCM mới trong Keystore.
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // The key is limited to GCM with no padding, matching the "AES/GCM/NoPadding"
        // transformation used by save() and password().
        kg.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build());
        return kg.generateKey();
    }
}
