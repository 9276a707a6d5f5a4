/*
 * Serves help images as Base64 PNG strings, either from a downloaded archive under the app's files
 * directory or from a copy packaged in assets. Both readers first filter the name through allowed
 * and check the whole archive against one fixed byte size and SHA-256. They then read just the
 * requested entry under a size cap and accept it only if its header describes a PNG of at most 960
 * by 540. init must run first, and any failure yields an empty string. Methods are synchronized
 * because they share the cached verification and the loaded asset bytes.
 */
package demo;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/* 21008：帮助图片读取。 */
public final class FishjoyFcHelp {
    private static final String ARCHIVE = "migration/fc/21008/assets/resources/native/6a/6aabc1e9-3d29-44de-b117-852e63b6d97a.7a38f.zip";
    private static final String EMBEDDED_ARCHIVE = "fishjoy-games/files/" + ARCHIVE;
    private static final String ARCHIVE_SHA256 = "1be89df06f534d668da7193115e4364c2e5a5ea5233543f1c45184c223f67a8f";
    private static final int ARCHIVE_BYTES = 11914;
    private static final int MAX_PNG_BYTES = 98304;
    private static final int[] PAGES_PER_TAB = {7, 5, 2, 3, 6};
    private static final byte[] PNG_MAGIC = {
            (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'
    };
    /**
     * Null until init runs, or if canonicalisation fails; readPng then returns empty.
     */
    private static File gameRoot;
    private static AssetManager assets;
    private static byte[] embeddedArchive;
    /**
     * Together with verifiedModified, this records the last file that passed the hash check. A
     * later call on the same file with an unchanged modification time skips rehashing.
     */
    private static File verified;
    private static long verifiedModified;

    private FishjoyFcHelp() {}

    /**
     * A repeated init drops the cached asset bytes and the verification record, so the next reads
     * recheck everything.
     */
    static synchronized void init(Context context) {
        assets = context.getAssets();
        embeddedArchive = null;
        try {
            gameRoot = new File(context.getFilesDir(), "fishjoy-v2-games/21008").getCanonicalFile();
        } catch (IOException e) {
            gameRoot = null;
        }
        verified = null;
    }

    public static synchronized String readPng(String resourceVersion, String relativePath) {
        // The version must be exactly 64 lowercase hex digits, so it cannot carry path separators.
        if (gameRoot == null || resourceVersion == null || !resourceVersion.matches("[a-f0-9]{64}")
                || !allowed(relativePath)) return "";
        try {
            File dir = new File(gameRoot, resourceVersion);
            // Comparing against the canonical form rejects directories that resolve elsewhere. The
            // .complete marker must also be present.
            if (!dir.equals(dir.getCanonicalFile())
                    || !new File(dir, ".complete").isFile()) return "";
            File zipFile = new File(dir, ARCHIVE);
            if (!zipFile.equals(zipFile.getCanonicalFile())
                    || !zipFile.isFile() || zipFile.length() != ARCHIVE_BYTES
                    || !verifyArchive(zipFile)) return "";
            try (ZipFile zip = new ZipFile(zipFile)) {
                ZipEntry entry = zip.getEntry(relativePath);
                // Under 24 bytes there is no room for the signature plus the IHDR width and height
                // that png reads.
                if (entry == null || entry.isDirectory()
                        || entry.getSize() < 24 || entry.getSize() > MAX_PNG_BYTES) return "";
                try (InputStream input = zip.getInputStream(entry)) {
                    // readEntry throws if the inflated length differs from the declared size, and
                    // the catch turns that into an empty result.
                    byte[] bytes = readEntry(input, (int) entry.getSize());
                    return png(bytes) ? Base64.encodeToString(bytes, Base64.NO_WRAP) : "";
                }
            }
        } catch (Exception e) { return ""; }
    }

    public static synchronized String readAssetPng(String relativePath) {
        if (assets == null || !allowed(relativePath)) return "";
        try {
            if (embeddedArchive == null) {
                try (InputStream input = assets.open(EMBEDDED_ARCHIVE, AssetManager.ACCESS_STREAMING)) {
                    // The packaged bytes are cached only after the hash matches. On a mismatch the
                    // cache stays null, so the next call retries.
                    byte[] bytes = readEntry(input, ARCHIVE_BYTES);
                    if (!matchesArchiveHash(MessageDigest.getInstance("SHA-256").digest(bytes))) {
                        return "";
                    }
                    embeddedArchive = bytes;
                }
            }
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(embeddedArchive))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                    // Because allowed admits no slash, only entries at the archive root can match.
                    if (!entry.getName().equals(relativePath) || entry.isDirectory()) continue;
                    // A streamed entry reports -1 when its size is stored after the data. In that
                    // case only the bounded read and the 24-byte minimum apply.
                    long declared = entry.getSize();
                    if (declared != -1L && (declared < 24 || declared > MAX_PNG_BYTES)) {
                        return "";
                    }
                    byte[] bytes = readBounded(zip, MAX_PNG_BYTES);
                    return bytes.length >= 24
                            && (declared == -1L || bytes.length == declared)
                            && png(bytes) ? Base64.encodeToString(bytes, Base64.NO_WRAP) : "";
                }
                return "";
            }
        } catch (Exception e) { return ""; }
    }

    /* 只接受固定命名的帮助图片，分页图片还需在该页签的页数之内。 */
    private static boolean allowed(String path) {
        if (path == null) return false;
        if (path.matches("page_(img_(00[1-9]|01[0-2])|btn_00[12]|nu_(00[0-9]|010))\\.png")) return true;
        if (!path.matches("page_0[0-4]_0[0-6]\\.png")) return false;
        // For example, page_02_01.png gives tab 2 and page 1 and is accepted because tab 2 has 2
        // pages, while page_02_02.png is rejected.
        int tab = path.charAt(6) - '0';
        int page = path.charAt(9) - '0';
        return page < PAGES_PER_TAB[tab];
    }

    private static boolean verifyArchive(File file) throws Exception {
        long modified = file.lastModified();
        if (file.equals(verified) && modified == verifiedModified) return true;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[16384];
            for (int count; (count = input.read(buffer)) != -1;) digest.update(buffer, 0, count);
        }
        byte[] value = digest.digest();
        if (!matchesArchiveHash(value)) return false;
        verified = file;
        verifiedModified = modified;
        return true;
    }

    private static boolean matchesArchiveHash(byte[] value) {
        // Each digest byte is compared with the next pair of hex digits in ARCHIVE_SHA256.
        for (int i = 0; i < value.length; i++) {
            int expected = Integer.parseInt(ARCHIVE_SHA256.substring(i * 2, i * 2 + 2), 16);
            if ((value[i] & 0xff) != expected) return false;
        }
        return true;
    }

    private static byte[] readEntry(InputStream input, int expected) throws IOException {
        byte[] value = readBounded(input, expected);
        // Any length other than the expected one fails, whether shorter or longer.
        if (value.length != expected) throw new IOException("FC_HELP_ENTRY_SIZE");
        return value;
    }

    private static byte[] readBounded(InputStream input, int maximum) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(maximum, 8192));
        byte[] buffer = new byte[8192];
        for (int count; (count = input.read(buffer)) != -1;) {
            // The check fails as soon as the running total would pass the maximum, so an oversized
            // stream is never fully buffered.
            if (output.size() + count > maximum) throw new IOException("FC_HELP_ENTRY_SIZE");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    private static boolean png(byte[] value) {
        // Callers guarantee at least 24 bytes, which covers every offset read here.
        for (int i = 0; i < PNG_MAGIC.length; i++) if (value[i] != PNG_MAGIC[i]) return false;
        // Bytes 8 to 11, the first chunk length, are not checked; bytes 12 to 15 must spell IHDR.
        if (value[12] != 'I' || value[13] != 'H' || value[14] != 'D' || value[15] != 'R') {
            return false;
        }
        int width = readInt(value, 16);
        int height = readInt(value, 20);
        // A width or height with the top bit set reads as negative and fails the positive check.
        return width > 0 && width <= 960 && height > 0 && height <= 540;
    }

    /**
     * Reads four bytes as a big-endian 32-bit value; for example, 00 00 03 C0 gives 960.
     */
    private static int readInt(byte[] value, int offset) {
        return ((value[offset] & 0xff) << 24) | ((value[offset + 1] & 0xff) << 16)
                | ((value[offset + 2] & 0xff) << 8) | (value[offset + 3] & 0xff);
    }
}
