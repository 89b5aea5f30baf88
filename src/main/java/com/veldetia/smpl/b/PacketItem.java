package com.veldetia.smpl.b;

/**
 * Common packet data structure for information integrity and convenience functions for string conversions.
 */
public final class PacketItem extends ListItem {

    /* Template types in use. */
    public static final int TYPE_DEFAULT = 0;
    /**
     * Packet types use 0 to 3 and the header 10. They share one view type space with PokeItem's 4
     * to 9, so new values must not overlap.
     */
    public static final int TYPE_DISCOUNT = 1;
    public static final int TYPE_FREE_SINGLE = 2;
    public static final int TYPE_FREE_MULTIPLE = 3;
    public static final int TYPE_HEADER = 10;

    /* Immutable fields. */
    private final String id;
    public final int type;
    public final String durationValue;
    public final String durationUnit;
    private final String currencyLabel;
    /**
     * toPacketItem sets 1 for a left symbol and 2 for a right one. The adapter shows the right
     * symbol for anything but 1.
     */
    public final int currencyPosition;
    public final String price;
    public final String originalPrice;
    /**
     * Empty unless the type is TYPE_DISCOUNT.
     */
    public final String discountText;
    private final String rewardsText;
    private final String refundsText;
    /**
     * The reward plus refund count, clamped to 99 before formatting.
     */
    public final String totalText;
    private final boolean affordable;

    /**
     * PacketItem constructor.
     *
     * @param id Unique packet id.
     * @param type Item type for view template.
     * @param durationValue Duration value text.
     * @param durationUnit Duration unit text.
     * @param currencyLabel Currency label.
     * @param currencyPosition Display position for currency symbol.
     * @param price Price text, or the free price label for free packets.
     * @param originalPrice Original base price for use with discounts.
     * @param discountText Discount percentage or value to show as string.
     * @param rewardsText Count of total rewards.
     * @param refundsText Count of current refunds.
     * @param totalText Count of total refunds and rewards.
     * @param affordable Status for checking if the current packet is affordable.
     */
    PacketItem(String id, int type, String durationValue, String durationUnit, String currencyLabel, int currencyPosition, String price, String originalPrice, String discountText, String rewardsText, String refundsText, String totalText, boolean affordable) {
        this.id = id;
        this.type = type;
        this.durationValue = durationValue;
        this.durationUnit = durationUnit;
        this.currencyLabel = currencyLabel;
        this.currencyPosition = currencyPosition;
        this.price = price;
        this.originalPrice = originalPrice;
        this.discountText = discountText;
        this.rewardsText = rewardsText;
        this.refundsText = refundsText;
        this.totalText = totalText;
        this.affordable = affordable;
    }

    /* Default overrides. */

    @Override
    public final String getId() {
        return id;
    }

}
