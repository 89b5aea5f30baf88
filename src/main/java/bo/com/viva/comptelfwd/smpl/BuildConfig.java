package bo.com.viva.comptelfwd.smpl;

public final class BuildConfig
{
	public static final boolean DEBUG = false;
}
