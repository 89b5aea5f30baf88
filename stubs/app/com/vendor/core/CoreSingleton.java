package com.vendor.core;

/**
 * Stand-in for the vendor's core library, which can't be had here. The app only reads INSTANCE
 * at start-up to initialise the class; the stand-in has nothing to set up.
 */
public final class CoreSingleton
{
	public static final CoreSingleton INSTANCE = new CoreSingleton();

	private CoreSingleton()
	{
	}
}
