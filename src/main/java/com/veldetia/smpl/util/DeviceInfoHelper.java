/*
 * Builds a DeviceInfo from build constants, the telephony service, secure settings and the package
 * manager, calling each private reader once. When a value is missing or unreadable, the readers
 * substitute UNAVAILABLE, null, false or empty text. The only state written is the installation
 * id, kept in a preferences file of its own.
 */
package com.veldetia.smpl.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.veldetia.smpl.pojo.DeviceInfo;

import java.io.File;
import java.util.UUID;

/**
 * Collects the device description sent with registration. Ids the app may not read are passed
 * as {@link #UNAVAILABLE}, which DeviceInfo skips; DeviceInfo stores only hashes of the ids.
 */
public final class DeviceInfoHelper
{
	public static final String UNAVAILABLE = "com.veldetia.smpl.util.Telephony.UNAVAILABLE";
	private static final String PREF_KEY_UNIQUE_ID = "com.veldetia.smpl.util.DeviceInfoHelper.UNIQUE_ID";
	private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su"};

	private DeviceInfoHelper()
	{
	}

	public static DeviceInfo getDeviceInfo(Context context)
	{
		Context appContext = context.getApplicationContext();
		TelephonyManager telephony = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);

		DeviceInfo info = new DeviceInfo();
		info.setOsversion(Integer.toString(Build.VERSION.SDK_INT));
		info.setOsrelease(Build.VERSION.RELEASE);
		info.setManufacturer(Build.MANUFACTURER);
		info.setModel(Build.MODEL);
		// Multi-SIM is reported only from API 23, where getPhoneCount exists; earlier versions or
		// a missing telephony service give "false".
		info.setMultisim(Boolean.toString(telephony != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& telephony.getPhoneCount() > 1));
		info.setUniqueid(getInstallationId(appContext));
		info.setDeviceidhash(getDeviceId(telephony));
		info.setAndroididhash(getAndroidId(appContext));
		info.setSerialnumberhash(getSerialNumber());
		info.setIsrooted(isRooted());
		info.setBuildsource(getInstaller(appContext));
		info.setIsonwifi(NetworkUtil.isOnWifi(appContext));
		return info;
	}

	/**
	 * A random id made once per installation.
	 */
	private static String getInstallationId(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + ".device", Context.MODE_PRIVATE);
		String id = prefs.getString(PREF_KEY_UNIQUE_ID, null);
		// The first call stores a new random UUID; every later call returns that stored value.
		if (id == null)
		{
			id = UUID.randomUUID().toString();
			prefs.edit().putString(PREF_KEY_UNIQUE_ID, id).apply();
		}
		return id;
	}

	@SuppressLint({"MissingPermission", "HardwareIds"})
	@SuppressWarnings("deprecation")
	private static String getDeviceId(TelephonyManager telephony)
	{
		try
		{
			String id = telephony != null ? telephony.getDeviceId() : null;
			// An empty id counts as unavailable, just like null.
			return id != null && !id.isEmpty() ? id : UNAVAILABLE;
		}
		catch (RuntimeException e)
		{
			// no READ_PHONE_STATE, or not allowed for apps on this Android version
			return UNAVAILABLE;
		}
	}

	@SuppressLint("HardwareIds")
	private static String getAndroidId(Context context)
	{
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id != null && !id.isEmpty() ? id : UNAVAILABLE;
	}

	@SuppressWarnings("deprecation")
	private static String getSerialNumber()
	{
		String serial = Build.SERIAL;
		// The platform's UNKNOWN placeholder is reported as null rather than UNAVAILABLE.
		return serial == null || Build.UNKNOWN.equals(serial) ? null : serial;
	}

	private static boolean isRooted()
	{
		// One signal is enough to report the device as rooted: a build signed with test keys, or
		// an su binary at any of the listed paths.
		if (Build.TAGS != null && Build.TAGS.contains("test-keys"))
		{
			return true;
		}
		for (String path : SU_PATHS)
		{
			if (new File(path).exists())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The package that installed the app (e.g. the store), or "" when sideloaded.
	 */
	@SuppressWarnings("deprecation")
	private static String getInstaller(Context context)
	{
		try
		{
			String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
			return installer != null ? installer : "";
		}
		catch (RuntimeException e)
		{
			// A failing package-manager call is reported the same way as a sideloaded install.
			return "";
		}
	}
}
