/*
 * Keeps a swappable list of named on/off properties, loaded first from persisted items and
 * replaced by updateProperties. Its single query looks up a property under the entry name of one
 * bool resource and falls back to that resource's own value. Access goes through a lazily created
 * singleton that holds the application context.
 */
package com.veldetia.smpl.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;

import bo.com.viva.comptelfwd.smpl.R;

import com.veldetia.smpl.pojo.ClientProperties;
import com.veldetia.smpl.pojo.PropertyItem;
import com.veldetia.smpl.prefs.AppPreferences;

import java.util.ArrayList;
import java.util.List;

public class PropertyManager {

  @SuppressLint("StaticFieldLeak") //We store an Application Context to avoid a leak
  private static volatile PropertyManager instance = null;

  private final Context context;

  private volatile List<PropertyEntry> properties = new ArrayList<>();

  /**
   * Double-checked locking on a volatile field. Only the first caller's context is used.
   */
  public static PropertyManager getInstance(Context context) {
    PropertyManager localInstance = instance;
    if (localInstance == null) {
      synchronized (PropertyManager.class) {
        localInstance = instance;
        if (localInstance == null) {
          instance = localInstance = new PropertyManager(context);
        }
      }
    }
    return localInstance;
  }

  private PropertyManager(Context context) {
    this.context = context.getApplicationContext();
    properties = toPropertyEntries(AppPreferences.getInstance(this.context).getPropertyItems());
  }

  /**
   * The resource entry name is the lookup key, and the first property with that name decides. When
   * none matches, the bundled bool is returned, and false is returned if the resource is missing.
   */
  public boolean isStandalonePacketDrawerEnabled() {
    String name;
    try {
      name = context.getResources().getResourceEntryName(R.bool.default_standalone_packet_drawer_setting);
    } catch (Resources.NotFoundException ex) {
      return false;
    }
    for (PropertyEntry entry : properties) {
      if (entry.name.equals(name)) {
        return entry.enabled;
      }
    }
    return getDefaultStandalonePacketDrawerSetting();
  }

  private boolean getDefaultStandalonePacketDrawerSetting() {
    try {
      return context.getResources().getBoolean(R.bool.default_standalone_packet_drawer_setting);
    } catch (Resources.NotFoundException ex) {
      return false;
    }
  }

  public void updateProperties(ClientProperties clientProperties) {
    if (clientProperties != null && clientProperties.getHash() != null) {
      List<PropertyEntry> newProperties;
      // The server list is used only when its hash differs from the stored one and it is
      // non-empty. Otherwise the persisted items are reloaded, and an empty result keeps the
      // current list.
      if (!clientProperties.getHash().equals(AppPreferences.getInstance(context).getPropertyHash())
          && !clientProperties.getProperties().isEmpty()) {
        newProperties = toPropertyEntries(clientProperties.getProperties());
      } else {
        newProperties = toPropertyEntries(AppPreferences.getInstance(context).getPropertyItems());
      }
      if (!newProperties.isEmpty()) {
        this.properties =  newProperties;
      }
    }
  }

  private List<PropertyEntry> toPropertyEntries(List<PropertyItem> propertyItems) {
    final List<PropertyEntry> list;
    // null and empty input both give a new empty list.
    if (propertyItems == null || propertyItems.isEmpty()) {
      list = new ArrayList<>();
    } else {
      list = new ArrayList<>(propertyItems.size());
      for (PropertyItem item : propertyItems) {
        list.add(new PropertyEntry(item));
      }
    }
    return list;
  }

  private final class PropertyEntry {

    final String name;
    final boolean enabled;

    public PropertyEntry(final PropertyItem item) {
      this.name = item.getName();
      this.enabled = item.isEnabled();
    }
  }
}
