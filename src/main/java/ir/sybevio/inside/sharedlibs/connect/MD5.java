package ir.sybevio.inside.sharedlibs.connect;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as 32 lowercase hex digits. File hashes are upper-cased by their callers before they
 * are compared with the server's; text digests (login tokens) go to the server as they are.
 */
public class MD5 {

    /**
     * Digest of the UTF-8 bytes of text; null for null text.
     */
    public static String calculateMD5(String text) {
        if (text == null)
            return null;
        MessageDigest digest = newDigest();
        digest.update(text.getBytes(Charset.forName("UTF-8")));
        return toHex(digest.digest());
    }

    /**
     * Digest of the file's content; null when the file can't be read.
     */
    public static String calculateMD5(File file) {
        if (file == null)
            return null;
        MessageDigest digest = newDigest();
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = new FileInputStream(file)) {
            int read;
            while ((read = in.read(buffer)) > 0)
                digest.update(buffer, 0, read);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return toHex(digest.digest());
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // every Java platform has MD5
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        return hex.toString();
    }
}
