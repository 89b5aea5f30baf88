/*
 * Each Permission constant pairs a manifest name with a check through ContextCompat. The singleton
 * walks every constant in declaration order and collects those not granted. hasAllPermissions is
 * true exactly when that list is empty. The singleton keeps only the application context.
 */
package com.veldetia.smpl.dialog;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks the runtime permissions the app needs: reading the phone state (SIM number) and
 * receiving and reading SMS (the registration code).
 */
public final class PermissionChecker
{
	private static volatile PermissionChecker instance;

	private final Context context;

	public enum Permission
	{
		READ_PHONE_STATE(Manifest.permission.READ_PHONE_STATE),
		RECEIVE_SMS(Manifest.permission.RECEIVE_SMS),
		READ_SMS(Manifest.permission.READ_SMS);

		public final String manifestName;

		Permission(final String manifestName)
		{
			this.manifestName = manifestName;
		}

		public boolean isGranted(final Context context)
		{
			return hasPermission(context, manifestName);
		}
	}

	private PermissionChecker(final Context context)
	{
		this.context = context.getApplicationContext();
	}

	public static PermissionChecker getInstance(final Context context)
	{
		if (instance == null)
		{
			synchronized (PermissionChecker.class)
			{
				if (instance == null)
				{
					instance = new PermissionChecker(context);
				}
			}
		}
		return instance;
	}

	/**
	 * This is static so the enum constants, which hold no context, can check against whatever
	 * context they are given.
	 */
	public static boolean hasPermission(final Context context, final String permission)
	{
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	public boolean hasAllPermissions()
	{
		return getMissingPermissions().length == 0;
	}

	/**
	 * The manifest names of the permissions not granted yet, for requesting them.
	 */
	public String[] getMissingPermissions()
	{
		final List<String> missing = new ArrayList<>();
		// The order follows the declaration. For example, with only READ_PHONE_STATE granted, the
		// result holds the names of RECEIVE_SMS and then READ_SMS.
		for (Permission permission : Permission.values())
		{
			if (!permission.isGranted(context))
			{
				missing.add(permission.manifestName);
			}
		}
		// The array is empty when everything is granted.
		return missing.toArray(new String[0]);
	}
}
