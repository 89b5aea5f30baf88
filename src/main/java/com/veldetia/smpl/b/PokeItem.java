package com.veldetia.smpl.b;

/**
 * Common event data structure for holding information about pokes.
 */
public final class PokeItem extends ListItem {

    /* Template types in use. */
    public static final int TYPE_DEFAULT = 4;
    /**
     * Poke types use 4 to 9 to stay clear of PacketItem's 0 to 3 and the header's 10 in the
     * adapter's single view type space.
     */
    public static final int TYPE_ACTION = 5;
    public static final int TYPE_PACKET_DEFAULT = 6;
    public static final int TYPE_PACKET_DISCOUNT = 7;
    public static final int TYPE_PACKET_FREE_SINGLE = 8;
    public static final int TYPE_PACKET_FREE_MULTIPLE = 9;

    /* Immutable template data members. */
    private final String id;
    final int type;
    final String title;
    final String subtitle;
    final String actionLabel;
    final String icon;
    /**
     * Set only for the TYPE_PACKET_* types built by the adapter. The adapter checks for null
     * before binding packet views.
     */
    final PacketItem packet;

    /**
     * Constructor.
     *
     * @param id Unique poke id.
     * @param type Computed poke item type.
     * @param title Main display text view text.
     * @param subtitle Secondary display text view text.
     * @param actionLabel Text view to display on the action button.
     * @param icon Icon name.
     * @param packet Packet data structure, null if not a packet type.
     */
    public PokeItem(String id, int type, String title, String subtitle, String actionLabel, String icon, PacketItem packet) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.subtitle = subtitle;
        this.actionLabel = actionLabel;
        this.icon = icon;
        this.packet = packet;
    }

    /* Default overrides. */

    @Override
    public final String getId() {
        return id;
    }

}
