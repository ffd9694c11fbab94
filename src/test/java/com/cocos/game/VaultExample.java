/*
 * Saves credentials taken from system properties, waits for the password to be stored, then prints
 * Vault's values before and after forgetting the user.
 */
package com.cocos.game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The game script's part: mvn -q test -Dtest=VaultExample -Dvault.user=ana -Dvault.pass=s3cret -Dvault.auto=true */
@RunWith(RobolectricTestRunner.class)
public class VaultExample {

    @Test
    public void run() throws Exception {
        VaultTest.start();
        String user = System.getProperty("vault.user");
        // Boolean.getBoolean is true only when the property reads true, in any case; an unset
        // property gives false.
        Vault.save(user, System.getProperty("vault.pass"), Boolean.getBoolean("vault.auto"));
        VaultTest.await(Vault::hasPass);
        print();
        Vault.forget(user);
        print();
    }

    private static void print() {
        System.out.println("user=" + Vault.user() + " auto=" + Vault.auto()
            + " hasPass=" + Vault.hasPass() + " password=" + Vault.password());
    }
}
