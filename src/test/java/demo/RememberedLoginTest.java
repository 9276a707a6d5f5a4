/*
 * Checks FishjoyRememberedLogin against an in-memory AndroidKeyStore provider that is registered
 * for each test. save stores one account and password, account and password read them back, and
 * clear removes both. A changed byte in the stored file, or a missing key, makes the login read as
 * absent instead of failing.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Security;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AndroidKeyStoreProvider;

/** The remembered login, with the keystore stand-in where the device's AndroidKeyStore would be. */
@RunWith(RobolectricTestRunner.class)
public class RememberedLoginTest {
    /**
     * The alias under which the login's key pair is found in the key store.
     */
    private static final String ALIAS = "fishjoy.remembered-login.v1";

    @Before
    public void addDeviceKeyStore() {
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    @After
    public void removeDeviceKeyStore() {
        // Removing the provider by name means the next test starts with a new, empty store.
        Security.removeProvider("AndroidKeyStore");
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // load(null) opens the AndroidKeyStore type, which has no file to load.
        store.load(null);
        return store;
    }

    @Test
    public void savesReplacesAndClearsTheLogin() throws Exception {
        assertTrue(FishjoyRememberedLogin.save("ann", "pw1"));
        assertEquals("ann", FishjoyRememberedLogin.account());
        assertEquals("pw1", FishjoyRememberedLogin.password("ann"));
        // A password comes back only for the account it was saved with, and any other account gets
        // an empty string.
        assertEquals("", FishjoyRememberedLogin.password("bob"));
        PublicKey key = keyStore().getCertificate(ALIAS).getPublicKey();

        assertTrue(FishjoyRememberedLogin.save("bob", "pw2"));
        assertEquals("bob", FishjoyRememberedLogin.account());
        assertEquals("pw2", FishjoyRememberedLogin.password("bob"));
        // Saving a second login keeps the same key pair rather than generating a new one.
        assertEquals(key, keyStore().getCertificate(ALIAS).getPublicKey());

        assertTrue(FishjoyRememberedLogin.clear());
        assertEquals("", FishjoyRememberedLogin.account());
        // clear also deletes the key, not just the stored login.
        assertFalse(keyStore().containsAlias(ALIAS));
    }

    @Test
    public void refusesEmptyValues() {
        assertFalse(FishjoyRememberedLogin.save("", "pw1"));
        assertFalse(FishjoyRememberedLogin.save("ann", ""));
        assertEquals("", FishjoyRememberedLogin.account());
    }

    @Test
    public void changedFileReadsAsNoLogin() throws Exception {
        assertTrue(FishjoyRememberedLogin.save("ann", "pw1"));
        File stored = new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "fishjoy-remembered-login");
        try (RandomAccessFile file = new RandomAccessFile(stored, "rw")) {
            // Flips the lowest bit of the file's last byte.
            file.seek(file.length() - 1);
            int last = file.read();
            file.seek(file.length() - 1);
            file.write(last ^ 1);
        }
        // Any change to the stored bytes reads as no login at all.
        assertEquals("", FishjoyRememberedLogin.account());
    }

    @Test
    public void deletedKeyReadsAsNoLogin() throws Exception {
        assertTrue(FishjoyRememberedLogin.save("ann", "pw1"));
        keyStore().deleteEntry(ALIAS);
        // Without the key the stored file cannot be read, so the account comes back empty.
        assertEquals("", FishjoyRememberedLogin.account());
    }
}
