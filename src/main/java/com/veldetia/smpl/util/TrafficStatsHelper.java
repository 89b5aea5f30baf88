package com.veldetia.smpl.util;

import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

/**
 * Per-app data usage from NetworkStatsManager (API 23+). Bytes sent plus received by one uid in
 * the last periodMs; 0 when there is no entry or the app may not read usage statistics.
 */
@TargetApi(Build.VERSION_CODES.M)
public final class TrafficStatsHelper
{
	private final Context context;

	private TrafficStatsHelper(Context context)
	{
		this.context = context.getApplicationContext();
	}

	public static TrafficStatsHelper getInstance(Context context)
	{
		return new TrafficStatsHelper(context);
	}

	public long getMobileUsage(int uid, long periodMs)
	{
		return usage(ConnectivityManager.TYPE_MOBILE, uid, periodMs);
	}

	public long getWifiUsage(int uid, long periodMs)
	{
		return usage(ConnectivityManager.TYPE_WIFI, uid, periodMs);
	}

	private long usage(int networkType, int uid, long periodMs)
	{
		NetworkStatsManager manager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
		if (manager == null)
		{
			return 0L;
		}
		long end = System.currentTimeMillis();
		long total = 0L;
		NetworkStats stats = null;
		try
		{
			stats = manager.queryDetailsForUid(networkType, null, end - periodMs, end, uid);
			NetworkStats.Bucket bucket = new NetworkStats.Bucket();
			while (stats.hasNextBucket())
			{
				stats.getNextBucket(bucket);
				total += bucket.getRxBytes() + bucket.getTxBytes();
			}
		}
		catch (RuntimeException e)
		{
			// no usage access granted, or no data for this network
			return 0L;
		}
		finally
		{
			if (stats != null)
			{
				stats.close();
			}
		}
		return total;
	}
}
