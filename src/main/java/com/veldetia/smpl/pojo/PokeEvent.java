/*
 * Records a poke interaction as a timestamped RTLog event and hands it to EventTracker.
 * logPokeEvent builds the event and reads the poke-event interval from configuration. It starts
 * tracking with that interval for SHOWN and with zero for CLICKED and REDEEMED; any other action
 * string is not tracked.
 */
package com.veldetia.smpl.pojo;

import android.content.Context;

import bo.com.viva.comptelfwd.smpl.R;

import com.veldetia.smpl.config.ConfigurationManager;
import com.veldetia.smpl.interaction.EventTracker;

public class PokeEvent extends RTLog {

    private final String pokeid;
    private final String action;
    private final String asset;

    public static final String SHOWN = "SHOWN";
    public static final String CLICKED = "CLICKED";
    public static final String REDEEMED = "REDEEMED";

    public static final String APP = "APP";
    public static final String NOTIFICATION = "NOTIFICATION";

    private static final long DURATION_DEFAULT_SEC = 0;

    private static final String KEY_SEPARATOR = "-";

    public PokeEvent(String pokeid, String action, String asset) {
        this.pokeid = pokeid;
        this.action = action;
        this.asset = asset;
    }

    public String getPokeid() {
        return pokeid;
    }

    public String getAction() {
        return action;
    }

    public String getAsset() {
        return asset;
    }

    /**
     * Example: id p1, asset APP, action SHOWN and duration 60 give "p1-APP-SHOWN-60".
     */
    public String getKey(long duration) {
        return pokeid + KEY_SEPARATOR + asset + KEY_SEPARATOR + action + KEY_SEPARATOR + duration;
    }

    public static void logPokeEvent(Context context, String pokeId, String action, String asset) {
        PokeEvent pokeEvent = new PokeEvent(pokeId, action, asset);

        ConfigurationManager config = ConfigurationManager.getInstance(context);
        // The configuration value comes back as Object and is cast to Integer, then widened to
        // long. A non-Integer value throws ClassCastException, and a null value throws
        // NullPointerException on unboxing.
        long duration = (Integer) config.getResourceValue(R.integer.session_interval_poke_events_secs, ConfigurationManager.ValueType.integer);

        // A null action throws NullPointerException at this switch.
        switch (action) {
            case PokeEvent.SHOWN:
                EventTracker.getInstance(context).startTrackingEvent(pokeEvent, duration);
                break;
            case PokeEvent.CLICKED:
                EventTracker.getInstance(context).startTrackingEvent(pokeEvent, DURATION_DEFAULT_SEC);
                break;
            case PokeEvent.REDEEMED:
                EventTracker.getInstance(context).startTrackingEvent(pokeEvent, DURATION_DEFAULT_SEC);
                break;
        }
    }
}
