package com.veldetia.smpl.net;

import android.content.Context;

import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.pojo.RegInfo;

/**
 * Turns the stored registration back into the credentials the requests carry: a copy with reg id
 * and reg key decrypted with the account's secret where they are stored encrypted.
 */
public final class NetworkReset
{
	private NetworkReset()
	{
	}

	/**
	 * @throws EncryptionException when there is no registration or it cannot be decrypted
	 */
	public static Registration createRegistration(final Context context, final RegInfo stored) throws EncryptionException
	{
		if (stored == null)
		{
			throw new EncryptionException("no registration");
		}
		final String secret = Account.getInstance(context).encryptionSecret;
		final RegInfo plain = stored.copy();
		if (stored.isRegIdUsingEncryption())
		{
			plain.setRegid(EncryptionUtil.decrypt(stored.getRegid(), stored.getSalt(), secret));
		}
		if (stored.isRegKeyUsingEncryption())
		{
			plain.setRegkey(EncryptionUtil.decrypt(stored.getRegkey(), stored.getSalt(), secret));
		}
		plain.setRegIdUsingEncryption(false);
		plain.setRegKeyUsingEncryption(false);
		return new Registration(plain);
	}

	/**
	 * The decrypted registration.
	 */
	public static final class Registration
	{
		public final RegInfo regInfo;

		Registration(final RegInfo regInfo)
		{
			this.regInfo = regInfo;
		}
	}
}
