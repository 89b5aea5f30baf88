package com.veldetia.smpl.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.veldetia.smpl.pojo.ClientConfig;
import com.veldetia.smpl.pojo.ClientProperties;
import com.veldetia.smpl.pojo.ConfigItem;
import com.veldetia.smpl.pojo.Packet;
import com.veldetia.smpl.pojo.Poke;
import com.veldetia.smpl.pojo.PropertyItem;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Local cache of the data the last sync brought (packet catalogue, pokes, config items and
 * version, properties and hash), kept as JSON in SharedPreferences, plus plain int values such as
 * the crash marker.
 */
public class AppPreferences
{
	private static final String KEY_PACKETS = "com.veldetia.smpl.prefs.AppPreferences.PACKETS";
	private static final String KEY_POKES = "com.veldetia.smpl.prefs.AppPreferences.POKES";
	private static final String KEY_CONFIG_ITEMS = "com.veldetia.smpl.prefs.AppPreferences.CONFIG_ITEMS";
	private static final String KEY_CONFIG_VERSION = "com.veldetia.smpl.prefs.AppPreferences.CONFIG_VERSION";
	private static final String KEY_PROPERTY_ITEMS = "com.veldetia.smpl.prefs.AppPreferences.PROPERTY_ITEMS";
	private static final String KEY_PROPERTY_HASH = "com.veldetia.smpl.prefs.AppPreferences.PROPERTY_HASH";
	private static final String KEY_PACKET_VIEW = "com.veldetia.smpl.prefs.AppPreferences.PACKET_VIEW";
	private static final String DEFAULT_PACKET_VIEW = "list";

	private static volatile AppPreferences instance;

	private final SharedPreferences prefs;
	private final Gson gson = new Gson();

	/**
	 * A sync requested for the next start; MainApplication runs it and clears the flag.
	 */
	public boolean syncPending;

	private AppPreferences(Context context)
	{
		Context appContext = context.getApplicationContext();
		prefs = appContext.getSharedPreferences(appContext.getPackageName() + ".app", Context.MODE_PRIVATE);
	}

	public static AppPreferences getInstance(Context context)
	{
		if (instance == null)
		{
			synchronized (AppPreferences.class)
			{
				if (instance == null)
				{
					instance = new AppPreferences(context);
				}
			}
		}
		return instance;
	}

	public int getInt(String key, int defaultValue)
	{
		return prefs.getInt(key, defaultValue);
	}

	/**
	 * Written synchronously, so a value set from the crash handler survives the process.
	 */
	public void putInt(String key, int value)
	{
		prefs.edit().putInt(key, value).commit();
	}

	/**
	 * Offset of the device time zone from UTC right now, in minutes.
	 */
	public int getTimeZoneOffset()
	{
		return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
	}

	public String getPacketViewPref()
	{
		return prefs.getString(KEY_PACKET_VIEW, DEFAULT_PACKET_VIEW);
	}

	public List<Packet> getPackets()
	{
		return readList(KEY_PACKETS, new TypeToken<List<Packet>>() {}.getType());
	}

	public void savePackets(List<Packet> packets)
	{
		writeJson(KEY_PACKETS, packets, new TypeToken<List<Packet>>() {}.getType());
	}

	public List<Poke> getPokes()
	{
		return readList(KEY_POKES, new TypeToken<List<Poke>>() {}.getType());
	}

	public void savePokes(List<Poke> pokes)
	{
		writeJson(KEY_POKES, pokes, new TypeToken<List<Poke>>() {}.getType());
	}

	public List<ConfigItem> getConfigItems()
	{
		return readList(KEY_CONFIG_ITEMS, new TypeToken<List<ConfigItem>>() {}.getType());
	}

	public long getConfigVersion()
	{
		return prefs.getLong(KEY_CONFIG_VERSION, 0L);
	}

	/**
	 * Keeps the config items and their version.
	 */
	public void saveConfig(ClientConfig config)
	{
		if (config == null)
		{
			return;
		}
		writeJson(KEY_CONFIG_ITEMS, config.getConfigs(), new TypeToken<List<ConfigItem>>() {}.getType());
		prefs.edit().putLong(KEY_CONFIG_VERSION, config.getVersion()).apply();
	}

	public List<PropertyItem> getPropertyItems()
	{
		return readList(KEY_PROPERTY_ITEMS, new TypeToken<List<PropertyItem>>() {}.getType());
	}

	public String getPropertyHash()
	{
		return prefs.getString(KEY_PROPERTY_HASH, "");
	}

	/**
	 * Keeps the property items and their hash.
	 */
	public void saveProperties(ClientProperties properties)
	{
		if (properties == null)
		{
			return;
		}
		writeJson(KEY_PROPERTY_ITEMS, properties.getProperties(), new TypeToken<List<PropertyItem>>() {}.getType());
		prefs.edit().putString(KEY_PROPERTY_HASH, properties.getHash()).apply();
	}

	/**
	 * Never null: a missing or unreadable value gives an empty list.
	 */
	private <T> List<T> readList(String key, Type type)
	{
		String json = prefs.getString(key, null);
		if (json == null || json.isEmpty())
		{
			return new ArrayList<>();
		}
		try
		{
			List<T> list = gson.fromJson(json, type);
			return list != null ? list : new ArrayList<T>();
		}
		catch (RuntimeException e)
		{
			return new ArrayList<>();
		}
	}

	private void writeJson(String key, Object value, Type type)
	{
		SharedPreferences.Editor editor = prefs.edit();
		if (value == null)
		{
			editor.remove(key);
		}
		else
		{
			editor.putString(key, gson.toJson(value, type));
		}
		editor.apply();
	}
}
