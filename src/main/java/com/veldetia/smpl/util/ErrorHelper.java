package com.veldetia.smpl.util;

import android.content.Context;

import com.veldetia.smpl.interaction.PacketManager;

import java.util.Arrays;
import java.util.List;

/**
 * Sorts server error codes (string resource entry names such as "err_old_client") into those the
 * user can retry and those that end the flow.
 */
public final class ErrorHelper
{
	/**
	 * Codes that end the registration flow: the client is too old, or the subscriber may not use
	 * the service.
	 */
	private static final List<String> BLOCKING = Arrays.asList("err_old_client", "err_not_registered");

	/**
	 * Codes after which a purchase cannot simply be retried.
	 */
	private static final List<String> NOT_RECOVERABLE = Arrays.asList("err_old_client", "err_not_registered",
			"err_packet_not_available", "err_trial_used");

	private ErrorHelper()
	{
	}

	public static boolean isBlockingError(Context context, String code)
	{
		return code != null && BLOCKING.contains(code);
	}

	/**
	 * Takes the error text shown to the user; it is not recoverable when it is the error message
	 * noted with one of the non-recoverable codes.
	 */
	public static boolean isRecoverable(Context context, String label)
	{
		final PacketManager packetManager = PacketManager.getInstance(context);
		return label == null || !label.equals(packetManager.errorMessage) || !NOT_RECOVERABLE.contains(packetManager.errorCode);
	}
}
