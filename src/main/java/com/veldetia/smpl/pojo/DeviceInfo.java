/*
 * Collects device and OS properties into fields that each start at a default value. String setters
 * ignore null, so a field keeps its prior value. Three identifiers are never stored as given: each
 * is reduced to its String.hashCode() and passed through StringHelper.hashCodeToString. The root
 * flag, build source and Wi-Fi flag are stored exactly as passed.
 */
package com.veldetia.smpl.pojo;

import com.veldetia.smpl.helper.StringHelper;

public class DeviceInfo {

    private static final String UNSET = "";

    private String osversion = UNSET;
    private String osrelease = UNSET;
    private String manufacturer = UNSET;
    private String model = UNSET;
    private String multisim = UNSET;
    private String uniqueid = UNSET;
    private String deviceidhash = UNSET;
    private String androididhash = UNSET;
    private String serialnumberhash = UNSET;
    private boolean isrooted = false;
    private String buildsource = UNSET;
    private boolean isonwifi;

    public void setOsversion(String osversion) {
        if (osversion != null) {
            this.osversion = osversion;
        }
    }

    public void setOsrelease(String osrelease) {
        if (osrelease != null) {
            this.osrelease = osrelease;
        }
    }

    public void setManufacturer(String manufacturer) {
        if (manufacturer != null) {
            this.manufacturer = manufacturer;
        }
    }

    public void setModel(String model) {
        if (model != null) {
            this.model = model;
        }
    }

    public void setMultisim(String multisim) {
        if (multisim != null) {
            this.multisim = multisim;
        }
    }

    public void setUniqueid(String uniqueid) {
        if (uniqueid != null) {
            this.uniqueid = uniqueid;
        }
    }

    /**
     * Null input, empty input and input equal to the literal sentinel text are skipped, leaving
     * the prior hash in place. Otherwise only the 32-bit hashCode reaches hashCodeToString, so
     * different ids can map to the same value.
     */
    public void setDeviceidhash(String deviceid) {
        if ((deviceid != null && !deviceid.isEmpty()) && !"com.veldetia.smpl.util.Telephony.UNAVAILABLE".equals(deviceid)) {
            this.deviceidhash = StringHelper.hashCodeToString(deviceid.hashCode(), "");
        }
    }

    /**
     * Same guard and hashing as setDeviceidhash, applied to the Android id.
     */
    public void setAndroididhash(String androidid) {
        if ((androidid != null && !androidid.isEmpty()) && !"com.veldetia.smpl.util.Telephony.UNAVAILABLE".equals(androidid)) {
            this.androididhash = StringHelper.hashCodeToString(androidid.hashCode(), "");
        }
    }

    /**
     * Unlike the two hash setters above, no sentinel text is checked here; only null and empty
     * input are skipped.
     */
    public void setSerialnumberhash(String serialNumber) {
        if (serialNumber != null && !serialNumber.isEmpty()) {
            this.serialnumberhash = StringHelper.hashCodeToString(serialNumber.hashCode(), "");
        }
    }

    public void setIsrooted(boolean isrooted) {
        this.isrooted = isrooted;
    }

    /**
     * No null guard here, so a null argument replaces the default, unlike the other string
     * setters.
     */
    public void setBuildsource(String buildsource) {
        this.buildsource = buildsource;
    }

    public void setIsonwifi(boolean isonwifi) {
        this.isonwifi = isonwifi;
    }
}
