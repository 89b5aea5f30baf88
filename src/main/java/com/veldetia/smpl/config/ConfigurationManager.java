/*
 * Resolves configuration values by Android resource id. A server entry whose name equals the
 * resource's entry name and whose type matches overrides the bundled resource, and otherwise the
 * resource itself is read when its type fits. The entry list starts from persisted items and is
 * swapped as a whole by updateConfig, so readers iterate a list that is never changed in place.
 * isResourceEnabled reads the same entries' enabled flag.
 */
package com.veldetia.smpl.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.veldetia.smpl.interaction.InteractionEvents;
import com.veldetia.smpl.pojo.ClientConfig;
import com.veldetia.smpl.pojo.ConfigItem;
import com.veldetia.smpl.prefs.AppPreferences;
import com.veldetia.smpl.util.ConfigParseException;
import com.veldetia.smpl.util.JsonUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class ConfigurationManager {

  /**
   * The constant's name, for example "integer_array", is matched against an entry's type string.
   * getTypeName is matched against the Android resource type, where both array kinds map to
   * "array".
   */
  public enum ValueType {
    integer {
      @Override
      public String getTypeName() {
        return "integer";
      }
    }, string {
      @Override
      public String getTypeName() {
        return "string";
      }
    }, integer_array {
      @Override
      public String getTypeName() {
        return "array";
      }
    }, string_array {
      @Override
      public String getTypeName() {
        return "array";
      }
    }, bool {
      @Override
      public String getTypeName() {
        return "bool";
      }
    };

    public abstract String getTypeName();
  }

  @SuppressLint("StaticFieldLeak") //We store an Application Context to avoid a leak
  private static volatile ConfigurationManager instance = null;

  private final Context context;

  private volatile List<ConfigEntry> configs = new ArrayList<>();

  private Gson gson;

  /**
   * Double-checked locking on a volatile field. Only the first caller's context is used, reduced
   * to the application context.
   */
  public static ConfigurationManager getInstance(Context context) {
    ConfigurationManager localInstance = instance;
    if (localInstance == null) {
      synchronized (ConfigurationManager.class) {
        localInstance = instance;
        if (localInstance == null) {
          instance = localInstance = new ConfigurationManager(context);
        }
      }
    }
    return localInstance;
  }

  private ConfigurationManager(Context context) {
    this.context = context.getApplicationContext();
    this.gson = new Gson();
    this.configs = toConfigEntries(AppPreferences.getInstance(this.context).getConfigItems());
  }

  /**
   * Example: for R.integer.background_sync_interval_ms, an entry {name
   * "background_sync_interval_ms", type "integer", value "60000"} returns Integer 60000. Any
   * exception in the override path, such as value "abc" failing Integer.valueOf, is posted as an
   * ErrorEvent, and the bundled resource is used instead.
   */
  public Object getResourceValue(int resourceId, ValueType valueType) throws Resources.NotFoundException {
    try {
      String name = context.getResources().getResourceEntryName(resourceId);
      for (ConfigEntry entry : configs) {
        if (entry.name.equals(name)) {
          // An entry with a matching name but a different type is skipped, and the search
          // continues.
          if (entry.type.equals(valueType.toString())) {
            return convertValue(entry.value, valueType);
          }
        }
      }
    } catch (Exception exception) {
      org.greenrobot.eventbus.EventBus.getDefault().post(new InteractionEvents.ErrorEvent(Thread.currentThread().getName(), exception));
    }
    // An unknown id throws NotFoundException here, outside the try block, so it reaches the
    // caller.
    String typeName = context.getResources().getResourceTypeName(resourceId);
    if (typeName.equals(valueType.getTypeName())) {
      switch (valueType) {
        case integer:
          return context.getResources().getInteger(resourceId);

        case string:
          return context.getResources().getString(resourceId);

        case integer_array:
          return context.getResources().getIntArray(resourceId);

        case string_array:
          return context.getResources().getStringArray(resourceId);

        case bool:
          return context.getResources().getBoolean(resourceId);

        default:
          return context.getResources().getString(resourceId);
      }
    }
    // Reached when the resource's real type differs from the requested one, for example asking
    // integer of a bool resource.
    throw new Resources.NotFoundException("Unable to validate type, id: "
        + resourceId + ", type: " + valueType);
  }

  /**
   * The first entry with a matching name decides, whatever its type. An unknown id or no matching
   * entry means enabled.
   */
  public boolean isResourceEnabled(int resourceId) {
    String name;
    try {
      name = context.getResources().getResourceEntryName(resourceId);
    } catch (Resources.NotFoundException ex) {
      return true;
    }
    for (ConfigEntry entry : configs) {
      if (entry.name.equals(name)) {
        return entry.enabled;
      }
    }
    return true;
  }

  public void updateConfig(ClientConfig clientConfig) {
    if (clientConfig != null) {
      final List<ConfigEntry> newConfigs;
      // The server list is taken only when its version is at least the stored one and it is
      // non-empty. Otherwise the persisted items are reloaded, and an empty result leaves the
      // current list in place.
      if (clientConfig.getVersion() >= AppPreferences.getInstance(context).getConfigVersion()
          && clientConfig.getConfigs() != null && !clientConfig.getConfigs().isEmpty()) {
        newConfigs = toConfigEntries(clientConfig.getConfigs());
      } else {
        newConfigs = toConfigEntries(AppPreferences.getInstance(context).getConfigItems());
      }
      if (!newConfigs.isEmpty()){
        configs = newConfigs;
      }
    }
  }

  private Object convertValue(String value, ValueType type) throws Exception {
    switch (type) {
      case integer:
        return Integer.valueOf(value);
      case string:
        return value;
      case bool:
        // Any text other than "true", ignoring case, becomes false.
        return Boolean.parseBoolean(value);
      case integer_array:
        try {
          // A JSON array that fails to parse yields an empty array instead of an exception.
          return JsonUtil.fromJson(gson, value, int[].class);
        } catch (final ConfigParseException ex) {
          return new int[0];
        }
      case string_array:
        try {
          return JsonUtil.fromJson(gson, value, String[].class);
        } catch (final ConfigParseException ex) {
          return new String[0];
        }
      default:
        Log.w("ConfigurationManager", "convert(v, t): This should never happen!");
        throw new Exception("ConfigurationManager convert(v, t): case not supported");
    }
  }

  private List<ConfigEntry> toConfigEntries(List<ConfigItem> configItems) {
    final List<ConfigEntry> list;
    // null and empty input both give a new empty list.
    if (configItems == null || configItems.isEmpty()) {
      list = new ArrayList<>();
    } else {
      list = new ArrayList<>(configItems.size());
      for (ConfigItem item : configItems) {
        list.add(new ConfigEntry(item));
      }
    }
    return list;
  }

  private final class ConfigEntry {

    final String name;
    final String value;
    final String type;
    final boolean enabled;

    public ConfigEntry(final ConfigItem item) {
      this.name = item.getName();
      this.value = item.getValue();
      this.type = item.getType();
      this.enabled = item.getEnabled();
    }
  }
}
