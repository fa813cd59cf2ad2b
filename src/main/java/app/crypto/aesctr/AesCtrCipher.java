/*
 * Encrypts and decrypts byte arrays with AES under a 16-byte key, in CTR or GCM mode chosen by an
 * integer id that parseAlgorithm derives from a name. encrypt draws a fresh 16-byte IV from the
 * shared RandomSource, runs the JCE cipher and prepends the IV to its output; decrypt splits that
 * same layout back into IV and cipher text. Both report the failures they check by logging and
 * returning an empty array, so callers test the result length rather than catching exceptions.
 */
package app.crypto.aesctr;

import android.util.Log;

import app.log2.Logger;
import app.util.RandomSource;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCtrCipher {

	public static final String TAG = "a";

	// Log
	public static final Logger log = Logger.getInstance();

	// Algorithm ids: 0 = none, 1 = AES-128-CTR, 2 = AES-128-GCM
	public static int parseAlgorithm(String algorithm) {
		// Starts at 0 so that a null or unrecognised name maps to "none".
		int result = 0;

		if ( algorithm == null )
			return result;

		// The match ignores case but must otherwise be exact: "AES128CTR" gives 1, while
		// "aes-128-ctr" gives 0.
		if ( algorithm.compareToIgnoreCase("aes128ctr") == 0 )
			result = 1;
		else if ( algorithm.compareToIgnoreCase("aes128gcm") == 0 )
			result = 2;
		else
			result = 0;

		return result;
	}

	// Output layout: 16-byte random IV followed by the cipher text
	public static byte[] encrypt(int algorithmCipher, byte[] data, byte[] secureKey) {
		String logMsg = null;

		// Only ids 1 and 2 go on; any other id, including 0 from parseAlgorithm, returns an empty
		// array without logging.
		if (algorithmCipher != 1
				&& algorithmCipher != 2) {
			return new byte[0];
		}

		// The IV is one AES block, and a new one per call means the same key and data encrypt to
		// different output each time.
		byte[] iv = new byte[16];
		SecureRandom secureRandom = RandomSource.INSTANCE.getSecureRandom();
		// With no generator the IV is emptied, so the length check below returns an empty array
		// and encryption never runs without a random IV.
		if (secureRandom == null) {
			iv = new byte[0];
		} else {
			secureRandom.nextBytes(iv);
		}
		if (iv.length == 0) {
			return new byte[0];
		}

		byte[] encryptData = null;
		// The single-pass loop lets each check break out to the shared logging below; a non-null
		// logMsg marks failure.
		do {
			if (data == null) {
				logMsg = "encrypt data is null";
				break;
			}

			if (secureKey == null) {
				logMsg = "encrypt secureKey is null";
				break;
			}

			// Only AES-128 keys are accepted here; a 32-byte key is rejected before reaching
			// Cipher.
			if (secureKey.length != 16) {
				logMsg = new StringBuilder().append("encrypt secureKey length is not ").append(16).append("byte, secureKey: ").append(secureKey.length).toString();
				break;
			}

			try {
				// Id 1 selects CTR; id 2 is the only other id that gets this far and selects GCM.
				Cipher cipher = Cipher.getInstance(algorithmCipher == 1 ? "AES/CTR/NoPadding" : "AES/GCM/NoPadding");

				SecretKeySpec secretKeySpec = new SecretKeySpec(secureKey, "AES");
				AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
				cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, paramSpec);

				encryptData = cipher.doFinal(data);
				logMsg = null;
			} catch (NoSuchAlgorithmException e) {
				logMsg = new StringBuilder().append("encrypt it isn't support this algorithm, error: ").append(e.getLocalizedMessage()).toString();
			} catch (InvalidKeyException ex) {
				logMsg = new StringBuilder().append("encrypt security key is invalid, error: ").append(ex.getLocalizedMessage()).toString();
			} catch (InvalidAlgorithmParameterException ex) {
				logMsg = new StringBuilder().append("encrypt algorithm parameter is invalid, error: ").append(ex.getLocalizedMessage()).toString();
			} catch (NoSuchPaddingException ex) {
				logMsg = new StringBuilder().append("encrypt padding is invalid, error: ").append(ex.getLocalizedMessage()).toString();
			} catch (BadPaddingException ex) {
				logMsg = new StringBuilder().append("encrypt bad padding, error: ").append(ex.getLocalizedMessage()).toString();
			} catch (IllegalBlockSizeException ex) {
				logMsg = new StringBuilder().append("encrypt illegal block size, error: ").append(ex.getLocalizedMessage()).toString();
			}
		} while (false);

		if (logMsg != null) {
			// Failures are logged under the literal "AesCtrAlgorithm" tag, not TAG.
			Log.e("AesCtrAlgorithm", logMsg);
			return new byte[0];
		}

		if (encryptData == null) {
			return new byte[0];
		}

		// Example: 5 bytes encrypted with CTR give 5 bytes of cipher text and a 21-byte result, IV
		// at offsets 0 to 15 and cipher text at 16 to 20; with GCM the doFinal output also carries
		// the authentication tag.
		byte[] resultData = new byte[encryptData.length + 16];
		System.arraycopy(iv, 0, resultData, 0, 16);
		System.arraycopy(encryptData, 0, resultData, 16, encryptData.length);

		return resultData;
	}

	// Input layout: 16-byte IV followed by the cipher text
	public static byte[] decrypt(int algorithmCipher, byte[] data, byte[] secureKey) {
		String logMsg = null;

		if (algorithmCipher != 1
				&& algorithmCipher != 2) {
			return new byte[0];
		}

		// Input shorter than 16 bytes cannot hold the IV; exactly 16 bytes gives an empty cipher
		// text.
		if (data.length < 16) {
			logMsg = new StringBuilder().append("decrypt ciperText's length < ").append(16).toString();
			Log.e("AesCtrAlgorithm", logMsg);
			return new byte[0];
		}

		// Example: 21 bytes of input split into a 16-byte IV and 5 bytes of cipher text.
		int encryptedTextLength = data.length - 16;
		byte[] iv = new byte[16];
		byte[] encryptedText = new byte[encryptedTextLength];
		System.arraycopy(data, 0, iv, 0, 16);
		System.arraycopy(data, 16, encryptedText, 0, encryptedTextLength);

		byte[] decryptData = null;
		do {
			if (secureKey == null) {
				logMsg = "decrypt secureKey is null";
				break;
			}

			if (secureKey.length != 16) {
				logMsg = new StringBuilder().append("decrypt secureKey length is not ").append(16).append("byte secureKey: ").append(secureKey.length).toString();
				break;
			}

			try {
				// Must be the same mode that encrypt used for this id, or the output is wrong or
				// GCM fails its tag check.
				String algorithm = algorithmCipher == 1 ? "AES/CTR/NoPadding" : "AES/GCM/NoPadding";
				Cipher cipher = Cipher.getInstance(algorithm);
				SecretKeySpec secretKeySpec = new SecretKeySpec(secureKey, "AES");
				AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
				cipher.init(Cipher.DECRYPT_MODE,  secretKeySpec, paramSpec);

				decryptData = cipher.doFinal(encryptedText);
				logMsg = null;
			} catch (NoSuchAlgorithmException e) {
				logMsg = new StringBuilder().append("decrypt it isn't support this algorithm, error: ").append(e.getLocalizedMessage()).toString();
			} catch (InvalidKeyException e) {
				logMsg = new StringBuilder().append("decrypt security key is invalid, error: ").append(e.getLocalizedMessage()).toString();
			} catch (InvalidAlgorithmParameterException e) {
				logMsg = new StringBuilder().append("decrypt algorithm parameter is invalid, error: ").append(e.getLocalizedMessage()).toString();
			} catch (NoSuchPaddingException e) {
				logMsg = new StringBuilder().append("decrypt padding is invalid, error: ").append(e.getLocalizedMessage()).toString();
			} catch (BadPaddingException e) {
				logMsg = new StringBuilder().append("decrypt bad padding, error: ").append(e.getLocalizedMessage()).toString();
			} catch (IllegalBlockSizeException e) {
				logMsg = new StringBuilder().append("decrypt illegal block size, error: ").append(e.getLocalizedMessage()).toString();
			}
		} while (false);

		if (logMsg != null) {
			Log.e("AesCtrAlgorithm", logMsg);
			return new byte[0];
		}

		return decryptData;
	}
}
