/*
 * Wraps one AES/CBC `Cipher` from the "BC" provider with a fixed key and IV, plus hex conversion
 * helpers. Without `pad`, `encrypt(String)` appends zero bytes up to a block boundary, and
 * `decrypt` strips trailing zero bytes. `decrypt` takes hex text, while both `encrypt` methods
 * return raw bytes. Each call re-inits the shared `cipher`, so calls on one instance must not
 * overlap.
 */
package ir.sybevio.inside.sharedlibs.connect;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MCrypt{
	static final char HEX_CHARS[] = {
			'0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'a', 'b',
			'c', 'd', 'e', 'f'};

	private IvParameterSpec ivspec;
	private SecretKeySpec keyspec;
	private Cipher cipher;
	private boolean pad;

	public MCrypt(byte[] iv, byte[] key){
		this(iv, key, false);
	}

	/**
	 * If `getInstance` fails, the error is only printed and `cipher` stays null. Later `init`
	 * calls then fail inside their try blocks and surface as the wrapped `Exception`.
	 */
	public MCrypt(byte[] iv, byte[] key, boolean pad){
		this.pad = pad;
		ivspec = new IvParameterSpec(iv);
		keyspec = new SecretKeySpec(key, "AES");
		try{
			if(pad)
				cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
			else
				cipher = Cipher.getInstance("AES/CBC/NoPadding", "BC");
		} catch(NoSuchAlgorithmException e){
			e.printStackTrace();
		} catch(NoSuchPaddingException e){
			e.printStackTrace();
		} catch(NoSuchProviderException e){
			e.printStackTrace();
		}
	}

	public byte[] encrypt(String text) throws Exception{
		if(text == null || text.length() == 0)
			throw new Exception("Empty string");
		byte[] encrypted = null;
		try{
			cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
			encrypted = cipher.doFinal(padString(text).getBytes());
		} catch(Exception e){
			throw new Exception("[encrypt] " + e.getMessage());
		}
		return encrypted;
	}

	/**
	 * No padding is added here, so with `NoPadding` the input length must already be a multiple of
	 * 16, or `doFinal` fails.
	 */
	public byte[] encrypt(byte[] bytes) throws Exception{
		if(bytes == null || bytes.length == 0)
			throw new Exception("Empty string");
		try{
			cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
			return cipher.doFinal(bytes);
		} catch(Exception e){
			throw new Exception("[encrypt] " + e.getMessage());
		}
	}

	public byte[] decrypt(String code) throws Exception{
		if(code == null || code.length() == 0)
			throw new Exception("Empty string");

		byte[] decrypted = null;
		try{
			cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
			// The result never ends in a zero byte, because every trailing zero is removed,
			// including any the plaintext itself ended with.
			decrypted = cipher.doFinal(hexToBytes(code));
			if(decrypted.length > 0){
				// count the trailing zero bytes and cut them off the end
				int z = 0;
				for(int i = (decrypted.length - 1) ; i >= 0 ; --i)
					if(decrypted[i] == 0)
						z += 1;
					else
						break;
				if(z > 0){
					byte[] tmp = new byte[decrypted.length - z];
					System.arraycopy(decrypted, 0, tmp, 0, decrypted.length - z);
					decrypted = tmp;
				}
			}
		} catch(Exception e){
			throw new Exception("[decrypt] " + e.getMessage());
		}
		return decrypted;
	}

	public static String bytesToHex(byte[] buf){
		char[] chars = new char[2 * buf.length];
		for(int i = 0 ; i < buf.length ; ++i){
			// High nibble first: byte -1 (0xFF) gives 15 and 15, producing "ff".
			chars[2 * i] = HEX_CHARS[(buf[i] & 0xF0) >>> 4];
			chars[2 * i + 1] = HEX_CHARS[buf[i] & 0x0F];
		}
		return new String(chars);
	}

	public static byte[] hexToBytes(String str){
		if(str == null)
			return null;
		// Null or one-character input gives null. An odd-length string drops its last character,
		// and "0aff" becomes {0x0a, (byte) 0xff}.
		if(str.length() < 2)
			return null;
		int len = str.length() / 2;
		byte[] buffer = new byte[len];
		for(int i = 0 ; i < len ; i++)
			buffer[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
		return buffer;
	}

	private String padString(String source){
		if(pad)
			return source;
		int paddingChar = 0;
		int size = 16;
		// The size is counted in encoded bytes. Input already on a 16-byte boundary still gains a
		// whole block: 5 bytes gets 11 zeros, and 16 bytes gets 16.
		int x = source.getBytes().length % size;
		int padLength = size - x;

		for(int i = 0 ; i < padLength ; i++){
			source += (char) paddingChar;
		}

		return source;
	}

}
