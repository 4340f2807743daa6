package de.renvozo.libraries;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts encrypted records (MSR data) from the KDC scanner with the key handed to the constructor.
 */
public class AES {
	private final SecretKeySpec key;

	public AES(byte[] key) {
		this.key = new SecretKeySpec(key, "AES");
	}

	/**
	 * Decrypts the first length bytes of data in place.
	 * @return the length of the decrypted data, or 0 when it cannot be decrypted
	 */
	public int DecryptData(int length, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] plain = cipher.doFinal(data, 0, length);
			System.arraycopy(plain, 0, data, 0, plain.length);
			return plain.length;
		} catch (Exception e) {
			MyUtils.myLog("AES", "DecryptData: " + e);
			return 0;
		}
	}
}
