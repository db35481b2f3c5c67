/*
 * Derives byte keys and a daily token, and wraps MCrypt for string encryption. createEnc hashes
 * its input with SHA-512 and writes the digest as lowercase hex. get1 scrambles the stored seed
 * bytes before passing them to createEnc to make the IV and key. The Net variants apply MCrypt
 * twice with hex text between the layers, the salt variants use a caller-given key and a single
 * layer, and each encrypt or decrypt method returns null on any exception.
 */
package ir.sybevio.inside.sharedlibs.connect;

import android.support.annotation.NonNull;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

public class EncImp {
    private final static byte digits[] =
        { '0', '1', '2', '3', '4', '5', '6', '7',
          '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    public final static int ENC1_LEN = 64;
    // placeholder seed bytes; the real values must be supplied
    private final static byte[] IV_BYTES = {
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0, 0};
    // placeholder seed bytes; the real values must be supplied
    private final static byte[] KEY_BYTES = {
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0};

    /**
     * Writes two hex characters per digest byte, high nibble first, so endLen 16 uses the first 8
     * of the 64 digest bytes; the byte 0xA3 becomes 'a', '3'. Returns null if SHA-512 is
     * unavailable.
     */
    public static byte[] createEnc(byte[] keyBase, int endLen) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            digest.update(keyBase);
            byte[] bytesOut = digest.digest();

            byte[] result = new byte[endLen];
            for(int i = 0, j = 0 ; i < endLen ; i += 2, j++) {
                result[i] = digits[(bytesOut[j] & 0xF0) >>> 4];
                result[i+1] = digits[bytesOut[j] & 0x0F];
            }

            return result;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each byte is XORed with the previous input byte plus 1, and the first byte with 1. For
     * example, {5, 7} becomes {4, 1}, since 5^1 = 4 and 7^6 = 1. The result is then hashed to 16
     * hex characters.
     */
    public static byte[] get1(byte[] base) {
        byte result[] = new byte[base.length];
        for(int i = 0; i < base.length; i++) {
            if(i == 0)
                result[i] = (byte)(base[i] ^ 1);
            else
            result[i] = (byte)(base[i] ^ (base[i-1] + 1));
        }
        return createEnc(result, 16);
    }

    public static String decryptNet(String code) {
        byte[] iv = get1(IV_BYTES);
        byte[] key = get1(KEY_BYTES);
        MCrypt mcrypt = new MCrypt(iv, key);

        try {
            // Reverses encryptNet: the first decrypt yields the hex text of the inner layer, and
            // the second yields the plain text. Both conversions to String use the platform
            // default charset.
            String code1 = new String(  mcrypt.decrypt(code)  );
            String code2 = new String(  mcrypt.decrypt(code1)  );
            return  code2;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String encryptNet(String code) {
        byte[] iv = get1(IV_BYTES);
        byte[] key = get1(KEY_BYTES);
        MCrypt mcrypt = new MCrypt(iv, key);

        try {
            // The inner ciphertext is turned into hex text, and that text is encrypted again, so
            // decryptNet must decrypt twice.
            String code1 = MCrypt.bytesToHex( mcrypt.encrypt(code) );
            String code2 = MCrypt.bytesToHex( mcrypt.encrypt(code1) );
            return  code2;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String decrypt(String code, byte[] salt) {
        byte[] iv = get1(IV_BYTES);
        // The caller's salt is passed to MCrypt as given for the key, while the IV is still
        // derived from IV_BYTES.
        MCrypt mcrypt = new MCrypt(iv, salt, true);

        try {
            byte[] bytes = mcrypt.decrypt(code);
            return new String( bytes );
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String encrypt(String code, byte[] salt) {
        byte[] iv = get1(IV_BYTES);
        MCrypt mcrypt = new MCrypt(iv, salt, true);

        try {
            // getBytes uses the platform default charset, matching the new String in decrypt.
            byte[] bytes = mcrypt.encrypt(code.getBytes());
            String str = MCrypt.bytesToHex(bytes);
            return str;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @NonNull
    public static byte[] getKeyFromSalt(byte[] salt) {
        return getKeyFromSalt(salt, 47);
    }
    /**
     * Uses the same chaining as get1 plus add, without hashing. The cast to byte wraps, so salt
     * {120} with add 47 gives 121 + 47 = 168, stored as -88. The one-argument form uses 47.
     */
    @NonNull
    public static byte[] getKeyFromSalt(@NonNull byte[] salt, int add) {
        byte[] tmp = new byte[salt.length];
        for(int i = 0; i < salt.length; i++)
            if(i == 0)
                tmp[i] = (byte)((short)(salt[i] ^ 1) + add);
            else
                tmp[i] = (byte)((short)(salt[i] ^ (salt[i-1] + 1)) + add);

        return tmp;
    }

    public static String getToken() {
        return getToken("");
    }

    /**
     * The token is the MD5 of the UTC year and day of year written together as digits, followed by
     * the seed, so it changes once a day at UTC midnight. A null seed counts as empty, the same as
     * getToken().
     */
    public static String getToken(String seed) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int y = c.get(Calendar.YEAR);
        int d = c.get(Calendar.DAY_OF_YEAR);
        String token = String.valueOf(y) + String.valueOf(d) + (seed == null ? "" : seed);
        return MD5.calculateMD5(token);
    }

    @NonNull
    public static byte[] charToBytesWithClearOrig(char[] chars) {
        CharBuffer cb = CharBuffer.wrap(chars);
        ByteBuffer bb = Charset.forName("UTF-8").encode(cb);

        // The encoder's backing array can be longer than its output, so only the range from
        // position to limit is copied.
        byte[] returned = Arrays.copyOfRange(bb.array(), bb.position(), bb.limit());

        // CharBuffer.wrap shares the caller's array, so this clears the caller's chars; the
        // encoder's buffer is cleared too, leaving only the returned copy.
        Arrays.fill(cb.array(), (char) 0);
        Arrays.fill(bb.array(), (byte) 0);

        return returned;
    }
}
