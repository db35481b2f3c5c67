/*
 * Derives a Realm encryption key from a salt in three steps. getKey hashes the salt with MD5,
 * stretches or cuts the digest to the wanted length, and then splashKey mixes each byte with its
 * predecessor plus an offset. All methods are static and keep no state.
 */
package ir.sybevio.dolphinenglishdic.database;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class SecClass {

        /**
         * Each output byte depends on the unmixed input byte before it, not on the previous
         * output. Example with add 2 and input 0x10, 0x20: first 0x10^1 = 0x11, plus 2 gives 0x13.
         * Then 0x20^(0x10+1) = 0x31, plus 2 gives 0x33. The byte cast keeps only the low eight
         * bits, so overflow wraps.
         */
        @NonNull
        public static byte[] splashKey(@NonNull byte[] key, int add) {
            int c;
            byte[] newKey = new byte[key.length];
            for(int i = 0; i < key.length; i++){
                if (i == 0)
                    c = (char)(key[i] ^ 1);
                else
                    c = (char)(key[i] ^ (key[i - 1] + 1));
                newKey[i] = (byte)(c + add);
            }
            return newKey;
        }

        public static byte[] hashKey(@NonNull byte[] key){
            String TAG = SecClass.class.getSimpleName();
            MessageDigest digester = null;
            try {
                digester = MessageDigest.getInstance("MD5");
            } catch ( NoSuchAlgorithmException ex ){
                Log.e(TAG, "Exception while getting digest", ex);
                // getKey passes this null on to its caller.
                return null;
            }
            try {
                digester.update(key);
                return digester.digest();
            } catch (Exception e) {
                throw new RuntimeException("Unable to process file for MD5", e);
            }
        }

        /**
         * Longer input is truncated. Shorter input is repeated until the array is full, with the
         * last copy cut short. A 16-byte MD5 digest with fixedSize 40 gives two full copies plus
         * the first 8 bytes.
         */
        public static byte[] getFixedSize(@NonNull byte[] in, int fixedSize) {
            if ( in.length == fixedSize )
                return in;
            if ( in.length > fixedSize )
                return Arrays.copyOf(in, fixedSize);
            byte[] out = new byte[fixedSize];
            for (int i = 0; i < fixedSize; i += in.length)
                System.arraycopy(in, 0, out, i, Math.min(in.length, fixedSize - i));
            return out;
        }

        @Nullable
        public static byte[] getKey(byte[] salt, int keyLen, int keyAdd) {
            byte[] key = SecClass.hashKey(salt);
            if ( key == null )
                return null;
            key = SecClass.getFixedSize(key, keyLen);
            return SecClass.splashKey(key, keyAdd );
        }
}
