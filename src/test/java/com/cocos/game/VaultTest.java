/*
 * Tests Vault under Robolectric with the in-memory Keystore provider: each test starts a fresh
 * activity, saves a known user and password, and waits for the password to land, then checks the
 * stored fields, key reuse across saves, tampered ciphertext and forget.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.Security;
import java.util.function.BooleanSupplier;

import keystore.AndroidKeyStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VaultTest {

    private AppActivity activity;
    private SharedPreferences prefs;

    /** Installs the Keystore stand-in, as Android does at process start, then starts the game's activity. */
    static AppActivity start() {
        // addProvider skips a provider whose name is already installed and returns -1, so the
        // repeated calls from each setUp keep the first one.
        Security.addProvider(new AndroidKeyStore());
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /** Waits, at most two seconds, for the queued Keystore work to show. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 100 polls 20 ms apart; on timeout it returns without failing, so the assertions that
        // follow report the problem.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(20);
    }

    @Before
    public void setUp() throws Exception {
        activity = start();
        prefs = activity.getSharedPreferences("vault", Context.MODE_PRIVATE);
        Vault.save("ana", "s3cret", true);
        await(Vault::hasPass);
    }

    @Test
    public void startSetsTheInstanceVaultUses() {
        assertSame(activity, AppActivity.instance);
    }

    @Test
    public void saveWritesUserAndAutoAtOnceThenThePassword() {
        // No await here, because setUp's save already made hasPass true; user and auto are checked
        // as written at once.
        Vault.save("bo", "n3w", false);
        assertEquals("bo", Vault.user());
        assertFalse(Vault.auto());
        assertTrue(Vault.hasPass());
    }

    @Test
    public void passwordDecryptsWithTheKeyKeptFromTheFirstSave() throws Exception {
        assertEquals("s3cret", Vault.password());
        String pass = prefs.getString("pass", ""), iv = prefs.getString("iv", "");
        Vault.save("ana", "n3w", true);
        // hasPass is already true from setUp, so waiting on it would return at once; this waits
        // instead until the stored ciphertext differs from the copy taken above.
        await(() -> !pass.equals(prefs.getString("pass", "")));
        assertEquals("n3w", Vault.password());
        // commit writes synchronously, so Vault reads back the old pass and iv; getting s3cret
        // again is expected only if the second save reused the first key.
        prefs.edit().putString("pass", pass).putString("iv", iv).commit();
        assertEquals("s3cret", Vault.password());
    }

    @Test
    public void tamperedCiphertextReadsAsEmpty() {
        byte[] ct = Base64.decode(prefs.getString("pass", ""), Base64.NO_WRAP);
        // Flipping one bit of the first ciphertext byte should make decryption fail, which Vault
        // is expected to report as an empty password.
        ct[0] ^= 1;
        prefs.edit().putString("pass", Base64.encodeToString(ct, Base64.NO_WRAP)).commit();
        assertEquals("", Vault.password());
    }

    @Test
    public void forgetKeepsTheUserAndDropsPasswordAndAutoLogin() {
        Vault.forget("ana");
        assertEquals("ana", Vault.user());
        assertFalse(Vault.auto());
        assertFalse(prefs.contains("iv"));
        assertEquals("", Vault.password());
    }
}
