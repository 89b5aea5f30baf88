package com.veldetia.smpl.util;

import android.content.Context;

import com.veldetia.smpl.pojo.MetaInfo;

/**
 * Supplies the meta information sent with a purchase; each call gives a fresh MetaInfo that the
 * caller fills (e.g. with the poke id).
 */
public final class MetaInfoProvider
{
	private static final MetaInfoProvider INSTANCE = new MetaInfoProvider();

	private MetaInfoProvider()
	{
	}

	public static MetaInfoProvider getInstance(Context context)
	{
		return INSTANCE;
	}

	public MetaInfo getMetaInfo()
	{
		return new MetaInfo();
	}
}
