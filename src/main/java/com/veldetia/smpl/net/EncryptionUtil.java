/*
 * Encrypts strings with a key derived from a secret and a salt, and decrypts them again.
 * generateSalt supplies the salt, and callers pass the same salt and secret to encrypt and
 * decrypt. Each encrypt call draws a fresh IV, so the same plain text gives a different result
 * every time. decrypt reads the IV back from the first 16 bytes. deriveKey rebuilds the key on
 * every call.
 */
package com.veldetia.smpl.net;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the reg id and reg key for storage. The AES key is derived with PBKDF2 from the
 * account's secret and a per-registration salt; the text is Base64 of a random IV followed by the
 * AES/CBC cipher text. decrypt(encrypt(x, salt, secret), salt, secret) gives x.
 */
public final class EncryptionUtil
{
	/**
	 * The algorithm, ITERATIONS and KEY_BITS must stay the same between encrypt and decrypt;
	 * changing any of them makes stored values undecryptable.
	 */
	private static final String KEY_ALGORITHM = "PBKDF2WithHmacSHA1";
	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	private static final int ITERATIONS = 1000;
	private static final int KEY_BITS = 128;
	/**
	 * IV_BYTES equals the AES block size, which CBC requires.
	 */
	private static final int SALT_BYTES = 16;
	private static final int IV_BYTES = 16;

	/**
	 * One shared generator supplies both salts and IVs.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private EncryptionUtil()
	{
	}

	/**
	 * A new random salt as Base64 text.
	 */
	public static String generateSalt()
	{
		final byte[] salt = new byte[SALT_BYTES];
		RANDOM.nextBytes(salt);
		// 16 bytes give 24 Base64 characters; NO_WRAP keeps them on one line.
		return Base64.encodeToString(salt, Base64.NO_WRAP);
	}

	public static String encrypt(final String plain, final String salt, final String secret) throws EncryptionException
	{
		if (plain == null)
		{
			throw new EncryptionException("nothing to encrypt");
		}
		try
		{
			final byte[] iv = new byte[IV_BYTES];
			RANDOM.nextBytes(iv);
			final Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, deriveKey(salt, secret), new IvParameterSpec(iv));
			// PKCS5 padding rounds up to the next multiple of 16: 20 bytes of plain text give 32
			// bytes, so out is 48 bytes and the Base64 text is 64 characters.
			final byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
			final byte[] out = new byte[IV_BYTES + encrypted.length];
			System.arraycopy(iv, 0, out, 0, IV_BYTES);
			System.arraycopy(encrypted, 0, out, IV_BYTES, encrypted.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		}
		catch (GeneralSecurityException e)
		{
			throw new EncryptionException("encrypt failed", e);
		}
	}

	public static String decrypt(final String encryptedText, final String salt, final String secret) throws EncryptionException
	{
		if (encryptedText == null)
		{
			throw new EncryptionException("nothing to decrypt");
		}
		try
		{
			// Invalid Base64 throws IllegalArgumentException, which is caught below.
			final byte[] in = Base64.decode(encryptedText, Base64.NO_WRAP);
			// A valid input has at least 32 bytes: the 16-byte IV plus one cipher block.
			if (in.length <= IV_BYTES)
			{
				throw new EncryptionException("cipher text too short");
			}
			final Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, deriveKey(salt, secret), new IvParameterSpec(in, 0, IV_BYTES));
			// A wrong secret or salt gives a different key; decryption then fails the padding
			// check or returns wrong text.
			return new String(cipher.doFinal(in, IV_BYTES, in.length - IV_BYTES), StandardCharsets.UTF_8);
		}
		catch (GeneralSecurityException | IllegalArgumentException e)
		{
			throw new EncryptionException("decrypt failed", e);
		}
	}

	private static SecretKeySpec deriveKey(final String salt, final String secret) throws GeneralSecurityException, EncryptionException
	{
		if (salt == null || secret == null)
		{
			throw new EncryptionException("salt and secret are required");
		}
		// The salt's Base64 text is used as UTF-8 bytes without decoding, so decrypt must receive
		// exactly the same string.
		final PBEKeySpec spec = new PBEKeySpec(secret.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), ITERATIONS, KEY_BITS);
		final byte[] key = SecretKeyFactory.getInstance(KEY_ALGORITHM).generateSecret(spec).getEncoded();
		// Wipes the spec's copy of the secret once the key is made.
		spec.clearPassword();
		return new SecretKeySpec(key, "AES");
	}
}
