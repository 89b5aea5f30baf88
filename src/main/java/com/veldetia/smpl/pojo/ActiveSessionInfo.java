/*
 * Holds the active and fallback packet lists and an expiration-warning value taken from a
 * SyncInfo. extract builds an instance, turning null lists into empty ones, and isValid reports
 * whether either list has any entries. clear resets both lists to new empty lists and the warning
 * to zero.
 */
package com.veldetia.smpl.pojo;

import java.util.ArrayList;
import java.util.List;

public class ActiveSessionInfo {

    private List<ActivePacket> activePackets = new ArrayList<>(0);
    private List<ActivePacket> fallbackPackets = new ArrayList<>(0);
    private long expirationWarning;

    /**
     * True when at least one list is non-null and non-empty; the null checks matter because the
     * setters accept null. Example: active empty and fallback holding one packet gives true.
     */
    public boolean isValid() {
        return ((activePackets != null && !activePackets.isEmpty()) || (fallbackPackets != null && !fallbackPackets.isEmpty()));
    }

    public void clear() {
        activePackets = new ArrayList<>(0);
        fallbackPackets = new ArrayList<>(0);
        expirationWarning = 0;
    }

    /**
     * Null lists from syncInfo become new empty lists, so both list getters return non-null right
     * after extract; a null syncInfo throws NullPointerException on the first getter call.
     */
    public static ActiveSessionInfo extract(SyncInfo syncInfo) {
        ActiveSessionInfo sessionInfo = new ActiveSessionInfo();

        sessionInfo.activePackets = (syncInfo.getActivepackets() != null) ? syncInfo.getActivepackets() : new ArrayList<ActivePacket>(0);
        sessionInfo.fallbackPackets = (syncInfo.getFallbackpackets() != null) ? syncInfo.getFallbackpackets() : new ArrayList<ActivePacket>(0);
        sessionInfo.expirationWarning = syncInfo.getExpiration_warning();

        return sessionInfo;
    }

    public List<ActivePacket> getActivePackets() {
        return activePackets;
    }

    public void setActivePackets(List<ActivePacket> activePackets) {
        this.activePackets = activePackets;
    }

    public List<ActivePacket> getFallbackPackets() {
        return fallbackPackets;
    }

    public void setFallbackPackets(List<ActivePacket> fallbackPackets) {
        this.fallbackPackets = fallbackPackets;
    }

    public long getExpirationWarning() {
        return expirationWarning;
    }

    public void setExpirationWarning(long expirationWarning) {
        this.expirationWarning = expirationWarning;
    }

}
