package com.veldetia.smpl.b;

import android.content.Context;

import bo.com.viva.comptelfwd.smpl.R;

import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.util.DurationFormatter;
import com.veldetia.smpl.util.HashUtil;
import com.veldetia.smpl.util.PriceFormatter;
import com.veldetia.smpl.pojo.Packet;

import java.util.ArrayList;
import java.util.List;

/**
 * Maintains packet items and converts packets into items.
 */
public final class PacketItems {

    /**
     * Gather and convert all available packets into a set of items for display.
     * @param context Any context type.
     * @return Array of packet items.
     */
    static PacketItem[] buildPacketItems(Context context) {
        final PacketManager manager = PacketManager.getInstance(context);

        final List<Packet> packets = manager.getAvailablePackets();
        final List<PacketItem> items = new ArrayList<>();

        /* Map packets to visible element list. */
        for (Packet packet : packets) {
            // Hidden packets are skipped. The rest keep the order returned by getAvailablePackets.
            if (!packet.getHidden()) {
                items.add(toPacketItem(context, packet));
            }
        }
        return items.toArray(new PacketItem[0]);
    }

    /**
     * Convert packet to item representation for list display.
     *
     * @param context Any context type.
     * @param packet Packet to convert.
     * @return PacketItem for display in list.
     */
    public static PacketItem toPacketItem(Context context, Packet packet) {
        final String id = packet.getId();

        /* Determine type for packet. */
        final int type;
        // Precedence: more than one reward or refund, then one or a trial, then a discount.
        // Example: 1 reward and 1 refund make 2, so the packet is free multiple even if it is
        // discounted.
        int totalCount = packet.getRewards() + packet.getRefunds();
        if (totalCount > 1) {
            type = PacketItem.TYPE_FREE_MULTIPLE;
        } else if (totalCount == 1 || packet.isTrial()) {
            type = PacketItem.TYPE_FREE_SINGLE;
        } else if (packet.getCost() >= 0 && packet.getCost() < packet.getOriginalCost()) {
            type = PacketItem.TYPE_DISCOUNT;
        } else {
            type = PacketItem.TYPE_DEFAULT;
        }

        /* Determine texts for duration. */
        final String durationValue;
        final String durationUnit;
        final DurationFormatter.DurationText durationTexts = DurationFormatter.format(context, packet.getDuration());
        // The trailing space separates the value from the unit shown next to it.
        durationValue = durationTexts.value + " ";
        durationUnit = durationTexts.unit;

        /* Find symbol from current currency. */
        final String currencyLabel = context.getString(R.string.currency);

        /* Find currency position. */
        final int currencyPosition;
        final String symbol = context.getString(R.string.currency);
        PriceFormatter.init(context);

        // A formatted price that begins with the currency string puts the symbol on the left (1).
        // Otherwise it goes on the right (2).
        if (PriceFormatter.formatPrice(packet.getCost()).startsWith(symbol)) {
            currencyPosition = 1;
        } else {
            currencyPosition = 2;
        }

        /* Format texts for prices. */
        final String price;
        final float cost = packet.getCost();
        // Free types show the free label instead of the cost.
        if (type == PacketItem.TYPE_FREE_SINGLE || type == PacketItem.TYPE_FREE_MULTIPLE) {
            price = context.getString(R.string.packet_price_free);
        } else {
            PriceFormatter.init(context);
            price = PriceFormatter.formatPriceNoCurrency(cost);
        }

        PriceFormatter.init(context);
        // The original price keeps the currency symbol, while price above is formatted without it.
        final String originalPrice = PriceFormatter.formatPrice(packet.getOriginalCost());

        /* Get the text for discount. */
        final String discountText;
        if (type == PacketItem.TYPE_DISCOUNT) {
            final float discountedCost = packet.getCost();
            final float fullCost = packet.getOriginalCost();
            PriceFormatter.init(context);
            final int percentage = PriceFormatter.discountPercentage(discountedCost, fullCost);
            discountText = context.getString(R.string.text_packet_discount_percentage, percentage);
        } else {
            // An empty text makes the adapter leave the capsule unchanged.
            discountText = "";
        }

        /* Cap count texts at two digits. */
        final String rewardsText = formatCount(packet.getRewards());
        final String refundsText = formatCount(packet.getRefunds());
        final String totalText = formatCount(packet.getRewards() + packet.getRefunds());
        final boolean affordable = packet.getAffordable();

        return new PacketItem(id, type, durationValue, durationUnit, currencyLabel, currencyPosition, price, originalPrice, discountText, rewardsText, refundsText, totalText, affordable);
    }

    /**
     * Basic number formatting to limit string length to two characters.
     *
     * @param count Current count.
     * @return Limited text to represent the current count.
     */
    private static String formatCount(int count) {
        // Counts above 99 are clamped to 99 before padding, e.g. 150 becomes 99. Values of 99 or
        // less pass through.
        return HashUtil.padLeft((count > 99) ? 99 : count, "0");
    }

    /**
     * Poke information for holding the computed item properties determined from the packet type, availability and size.
     */
    static final class PokeClassification {

        /* Fields. */
        final int type;
        final PacketItem item;

        /**
         * PokeClassification constructor.
         *
         * @param type Determined poke item type.
         * @param item Packet item, optional. Null value if not a packet type.
         */
        PokeClassification(int type, PacketItem item) {
            // item is null for non-packet classifications.
            this.type = type;
            this.item = item;
        }

    }

}
