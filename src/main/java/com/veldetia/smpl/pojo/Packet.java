/*
 * Packet data object that adds an id, a creation value, affordable and hidden flags, and a link to
 * a Poke to the fields inherited from PacketCommon.
 */
package com.veldetia.smpl.pojo;

public class Packet extends PacketCommon {

    private String id;
    private String created;
    private boolean affordable;
    private boolean hidden;
    /**
     * Java serialization skips transient fields, so this link is not restored with the packet and
     * must be set again.
     */
    private transient Poke poke;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public boolean getAffordable() {
        return affordable;
    }

    public void setAffordable(boolean affordable) {
        this.affordable = affordable;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean getHidden() {
        return hidden;
    }

    public Poke getPoke() {
        return poke;
    }

    public void setPoke(Poke poke) {
        this.poke = poke;
    }

}
