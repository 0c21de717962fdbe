/*
 * Stand-in for the maker's com.solralio.encryption_1_0_0 library, which no
 * registry serves: Blowfish through the JDK's javax.crypto, the key taken from
 * the given string, the cipher text in Base64.
 */
package com.solralio.encryption_1_0_0;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class EncryptionManager {

	private static final String ALGORITHM = "Blowfish";
	private static final EncryptionManager BLOWFISH = new EncryptionManager();

	private EncryptionManager() {
	}

	public static EncryptionManager getBlowFishInstance() {
		return BLOWFISH;
	}

	public String encryptString(String key, String data) throws EncryptionManagerException {
		try {
			byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key).doFinal(data.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(encrypted);
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new EncryptionManagerException("Cannot encrypt: " + e.getMessage(), e);
		}
	}

	public String decryptString(String key, String data) throws EncryptionManagerException {
		try {
			byte[] decrypted = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(data));
			return new String(decrypted, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new EncryptionManagerException("Cannot decrypt: " + e.getMessage(), e);
		}
	}

	private static Cipher cipher(int mode, String key) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(ALGORITHM + "/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), ALGORITHM));
		return cipher;
	}
}
