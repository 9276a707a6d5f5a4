/*
 * Keeps one account and password pair encrypted in a single file in the app's no-backup directory.
 * save turns the pair into JSON and encrypts it with a fresh AES-GCM key. The bytes of that key
 * are wrapped by an RSA key pair held in the Android Keystore, and the result is written
 * atomically and then read back to check it. account and password call readLogin, which reverses
 * these steps and returns "" on any failure. init must run first, because every file access and
 * key generation needs the stored context, and all public methods lock on the class.
 */
package demo;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.AtomicFile;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.json.JSONObject;

/** Protects Fishjoy's remembered-login credentials behind an Android Keystore RSA key. */
public final class FishjoyRememberedLogin {
    private static final String FILE_NAME = "fishjoy-remembered-login";
    private static final String STORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "fishjoy.remembered-login.v1";
    private static final String AAD_CONTEXT = "fishjoy.remembered-login.v1";
    private static final String KEY_CIPHER = "RSA/ECB/PKCS1Padding";
    private static final byte VERSION = 1;
    private static final int AES_BYTES = 16;
    private static final int KEY_BITS = 2048;
    /**
     * An RSA ciphertext is as long as the modulus, so a 2048-bit key always gives 256 wrapped
     * bytes.
     */
    private static final int WRAPPED_BYTES = KEY_BITS / 8;
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    /**
     * Works out to 1 + 256 + 12 = 269 bytes before the GCM ciphertext starts.
     */
    private static final int HEADER_BYTES = 1 + WRAPPED_BYTES + IV_BYTES;
    private static final int MAX_FILE_BYTES = 1024 * 1024;
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Stays null until init gets a non-null context, and while it is null file() throws, so every
     * read and save fails.
     */
    private static Context application;

    private FishjoyRememberedLogin() { }

    static synchronized void init(Context context) {
        // A null context is ignored, so a context set earlier is kept.
        if (context != null) application = context.getApplicationContext();
    }

    /**
     * Returns "" both when nothing is stored and when the file or key cannot be read or decrypted.
     */
    public static synchronized String account() {
        JSONObject login = readLogin();
        return login == null ? "" : login.optString("account", "");
    }

    /**
     * The password is given only when the caller's account equals the stored one exactly, so a
     * wrong account gets "" just like a missing entry.
     */
    public static synchronized String password(String account) {
        if (account == null || account.isEmpty()) return "";
        JSONObject login = readLogin();
        return login != null && account.equals(login.optString("account", ""))
            ? login.optString("password", "")
            : "";
    }

    public static synchronized boolean save(String account, String password) {
        if (account == null || account.isEmpty() || password == null || password.isEmpty()) return false;
        byte[] cleartext = null;
        byte[] secret = new byte[AES_BYTES];
        try {
            AtomicFile file = file();
            JSONObject login = new JSONObject();
            login.put("account", account);
            login.put("password", password);
            cleartext = login.toString().getBytes(StandardCharsets.UTF_8);
            // Keeps the finished file within readPayload's 1 MiB limit: 1048576 - 269 header bytes
            // - 16 tag bytes allows at most 1048291 cleartext bytes.
            if (cleartext.length > MAX_FILE_BYTES - HEADER_BYTES - TAG_BITS / 8) return false;

            byte[] iv = new byte[IV_BYTES];
            // Each save draws a new AES key and IV, so no IV is ever used twice under one key.
            RANDOM.nextBytes(secret);
            RANDOM.nextBytes(iv);
            Cipher keyCipher = Cipher.getInstance(KEY_CIPHER);
            keyCipher.init(Cipher.ENCRYPT_MODE, wrappingKey(keyStore()));
            byte[] wrapped = keyCipher.doFinal(secret);
            if (wrapped.length != WRAPPED_BYTES) return false;

            byte[] ciphertext = bodyCipher(Cipher.ENCRYPT_MODE, secret, iv, wrapped).doFinal(cleartext);
            // Layout: version byte, RSA-wrapped AES key, GCM IV, then the GCM ciphertext with tag.
            byte[] payload = ByteBuffer.allocate(HEADER_BYTES + ciphertext.length)
                .put(VERSION)
                .put(wrapped)
                .put(iv)
                .put(ciphertext)
                .array();
            writePayload(file, payload);
            // Success means only that the bytes read back from disk equal the bytes just written.
            // A write that reports no error but leaves different content still returns false.
            return Arrays.equals(payload, readPayload(file));
        } catch (Exception e) {
            return false;
        } finally {
            if (cleartext != null) Arrays.fill(cleartext, (byte) 0);
            // Wipes the JSON bytes and the raw AES key whether the save succeeded or threw.
            Arrays.fill(secret, (byte) 0);
        }
    }

    public static synchronized boolean clear() {
        // With no context the method returns false before it touches the key or the file.
        if (application == null) return false;
        boolean keyRemoved = false;
        try {
            KeyStore keyStore = keyStore();
            keyStore.deleteEntry(KEY_ALIAS);
            // The key counts as removed only if the alias is gone after the delete, not merely
            // because deleteEntry did not throw.
            keyRemoved = !keyStore.containsAlias(KEY_ALIAS);
        } catch (Exception ignored) { }
        try {
            AtomicFile file = file();
            file.delete();
            File base = file.getBaseFile();
            // Once the private key is gone, any file left behind can no longer be decrypted, so
            // the method reports success whatever state the file is in.
            if (keyRemoved) return true;
            // When the key is still present, success needs the base file and AtomicFile's ".bak"
            // and ".new" companions all to be gone.
            return !base.exists()
                && !new File(base.getPath() + ".bak").exists()
                && !new File(base.getPath() + ".new").exists();
        } catch (Exception ignored) {
            return keyRemoved;
        }
    }

    private static JSONObject readLogin() {
        byte[] cleartext = null;
        byte[] secret = null;
        try {
            // readPayload only accepts files larger than 285 bytes, so the fixed-size reads below
            // cannot underflow and at least 17 bytes of GCM data remain.
            ByteBuffer buffer = ByteBuffer.wrap(readPayload(file()));
            if (buffer.get() != VERSION) return null;
            byte[] wrapped = new byte[WRAPPED_BYTES];
            byte[] iv = new byte[IV_BYTES];
            buffer.get(wrapped).get(iv);
            byte[] ciphertext = new byte[buffer.remaining()];
            buffer.get(ciphertext);

            KeyStore keyStore = keyStore();
            Key key = keyStore.getKey(KEY_ALIAS, null);
            // A missing alias, or a key that is not private, returns null here rather than
            // throwing.
            if (!(key instanceof PrivateKey)) return null;

            Cipher keyCipher = Cipher.getInstance(KEY_CIPHER);
            keyCipher.init(Cipher.DECRYPT_MODE, key);
            secret = keyCipher.doFinal(wrapped);
            if (secret.length != AES_BYTES) return null;
            cleartext = bodyCipher(Cipher.DECRYPT_MODE, secret, iv, wrapped).doFinal(ciphertext);
            JSONObject login = new JSONObject(new String(cleartext, StandardCharsets.UTF_8));
            String account = login.getString("account");
            String password = login.getString("password");
            // getString throws when a field is missing, and the catch turns that into null. Empty
            // strings are also rejected, which matches what save refuses to store.
            return account.isEmpty() || password.isEmpty() ? null : login;
        } catch (Exception e) {
            return null;
        } finally {
            if (cleartext != null) Arrays.fill(cleartext, (byte) 0);
            if (secret != null) Arrays.fill(secret, (byte) 0);
        }
    }

    /**
     * The AAD ties the ciphertext to the context string, the version byte and the wrapped key.
     * Changing any of them in the file makes the GCM tag check fail, so encryption and decryption
     * must add them in this same order.
     */
    private static Cipher bodyCipher(int mode, byte[] secret, byte[] iv, byte[] wrapped)
        throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(secret, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        cipher.updateAAD(AAD_CONTEXT.getBytes(StandardCharsets.US_ASCII));
        cipher.updateAAD(new byte[] {VERSION});
        cipher.updateAAD(wrapped);
        return cipher;
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(STORE);
        // The Android Keystore is loaded with no stream or password.
        keyStore.load(null);
        return keyStore;
    }

    private static PublicKey wrappingKey(KeyStore keyStore) throws Exception {
        // The key pair is created on first use. KeyPairGeneratorSpec.Builder needs the application
        // context, which init supplies.
        if (!keyStore.containsAlias(KEY_ALIAS)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                "RSA", STORE);
            generator.initialize(new KeyPairGeneratorSpec.Builder(application)
                .setAlias(KEY_ALIAS)
                .setSubject(new X500Principal("CN=Fishjoy Login Storage"))
                .setSerialNumber(BigInteger.ONE)
                .setKeySize(KEY_BITS)
                .setStartDate(new Date(0L))
                .setEndDate(new Date(4102444800000L))
                .build());
            return generator.generateKeyPair().getPublic();
        }
        Certificate certificate = keyStore.getCertificate(KEY_ALIAS);
        // If the alias exists but has no certificate or private key, this throws so that save
        // fails instead of encrypting to a key it could not later undo.
        if (certificate == null || !(keyStore.getKey(KEY_ALIAS, null) instanceof PrivateKey)) {
            throw new GeneralSecurityException();
        }
        return certificate.getPublicKey();
    }

    private static AtomicFile file() throws IOException {
        // Files in getNoBackupFilesDir are left out of Android's automatic backups.
        File directory = application == null ? null : application.getNoBackupFilesDir();
        if (directory == null) throw new IOException();
        return new AtomicFile(new File(directory, FILE_NAME));
    }

    private static byte[] readPayload(AtomicFile file) throws IOException {
        try (FileInputStream stream = file.openRead();
             DataInputStream data = new DataInputStream(stream)) {
            long size = stream.getChannel().size();
            if (size <= HEADER_BYTES + TAG_BITS / 8 || size > MAX_FILE_BYTES) throw new IOException();
            byte[] payload = new byte[(int) size];
            data.readFully(payload);
            // Any extra byte past the measured size, for example if the file grew after its size
            // was read, rejects the whole read.
            if (data.read() != -1) throw new IOException();
            return payload;
        }
    }

    /**
     * If any step before the commit throws, failWrite discards the partial new file and leaves the
     * previous committed file as it was.
     */
    private static void writePayload(AtomicFile file, byte[] payload) throws IOException {
        FileOutputStream stream = file.startWrite();
        boolean committed = false;
        try {
            stream.write(payload);
            file.finishWrite(stream);
            committed = true;
        } finally {
            if (!committed) file.failWrite(stream);
        }
    }

}
