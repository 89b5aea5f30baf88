/*
 * Records which pokes the user has consumed as a set of ids in a concurrent map, loaded once from
 * a private preferences file when the singleton is built. markConsumed adds an id and rewrites the
 * whole map as JSON, while isPokeNew answers from memory only.
 */
package com.veldetia.smpl.interaction;

import android.content.Context;
import android.content.SharedPreferences;

import com.veldetia.smpl.util.ConfigParseException;
import com.veldetia.smpl.util.JsonUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.concurrent.ConcurrentHashMap;

public class PokeTracker {

	public ConcurrentHashMap<String, Boolean> consumedPokes;
	private final Context context;
	private final Gson gson;
	/**
	 * Volatile for the double-checked locking in getInstance.
	 */
	private static volatile PokeTracker instance = null;
	private static final String PREF_KEY_POKES_CONSUMED = "com.veldetia.smpl.interaction.PokeTracker.PREF_KEY_POKES_CONSUMED";

	private PokeTracker(Context context) {
		this.context = context.getApplicationContext();
		gson = new Gson();
		consumedPokes = loadConsumed();
	}

	public static PokeTracker getInstance(Context context) {
		PokeTracker tmp = instance;
		if(tmp == null) {
			synchronized(PokeTracker.class) {
				tmp = instance;
				if(tmp == null) {
					tmp = new PokeTracker(context);
					instance = tmp;
				}
			}
		}
		return tmp;
	}

	/**
	 * Synchronized so the check, the put and the rewrite of preferences cannot interleave. An id
	 * already present causes no write, and a serialization failure stores "", which loadConsumed
	 * reads as an empty map.
	 */
	public final synchronized void markConsumed(final String pokeId) {
		if(!consumedPokes.containsKey(pokeId)) {
			consumedPokes.put(pokeId, true);
			String consumedPokesJson = "";
			try {
				consumedPokesJson = JsonUtil.toJson(gson, consumedPokes, new TypeToken<ConcurrentHashMap<String, Boolean>>() {
				}.getType());
			} catch(ConfigParseException e) {
				consumedPokesJson = "";
			}
			SharedPreferences.Editor editor = getPrefs(context).edit();
			editor.putString(PREF_KEY_POKES_CONSUMED, consumedPokesJson);
			editor.apply();
		}
	}

	public final boolean isPokeNew(final String pokeId) {
		return !consumedPokes.containsKey(pokeId);
	}

	private ConcurrentHashMap<String, Boolean> loadConsumed() {
		String jsonString = getPrefs(context).getString(PREF_KEY_POKES_CONSUMED, "");
		ConcurrentHashMap<String, Boolean> result;
		// A missing key defaults to "" and gives an empty map; unparseable JSON also gives an
		// empty map, so every poke counts as new.
		if(jsonString.equals("")) {
			result = new ConcurrentHashMap<>();
		} else {
			try {
				result = (ConcurrentHashMap<String, Boolean>) JsonUtil.fromJson(gson, jsonString, new TypeToken<ConcurrentHashMap<String, Boolean>>() {
				}.getType());
			} catch(ConfigParseException e) {
				result = new ConcurrentHashMap<>();
			}
		}
		return result;
	}

	/**
	 * A file separate from PacketManager's, named after the package plus ".PokeTracker".
	 */
	private static SharedPreferences getPrefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".PokeTracker", Context.MODE_PRIVATE);
	}
}
