package com.veldetia.smpl.b;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import bo.com.viva.comptelfwd.smpl.R;

import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.interaction.PokeTracker;
import com.veldetia.smpl.pojo.Packet;
import com.veldetia.smpl.pojo.Poke;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles templates for packets and pokes, serves as the RecyclerView adapter.
 */
public final class PacketAdapter extends RecyclerView.Adapter {

    /* Members. */
    protected Context context;
    /**
     * Positions index this array directly: all pokes first, then exactly one header, then all
     * packets. The array is replaced as a whole on reload and never edited in place.
     */
    public ListItem[] items;

    /**
     * Basic click handling interface for data item clicks.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Each holder copies this listener when it is created, so assigning a new listener later does
     * not reach holders that already exist.
     */
    public OnItemClickListener clickListener;

    /**
     * Default constructor.
     *
     * @param context Any context type.
     */
    public PacketAdapter(Context context) {
        // Only the application context is kept, so the adapter does not hold on to an Activity. It
        // also serves for every string and drawable lookup.
        this.context = context.getApplicationContext();
        this.items = buildItems(this.context);
    }

    /**
     * Reload items using the already provided context and notify the adapter of the change.
     */
    public final void reload() {
        // The whole list is rebuilt from the manager and the adapter is notified of a full change.
        // No per-item change events are sent.
        this.items = buildItems(context);
        notifyDataSetChanged();
    }

    /* Default overrides. */

    @Override
    public final int getItemViewType(int position) {
        // Packet types are 0 to 3, poke types 4 to 9 and the header 10. These ranges do not
        // overlap, so one switch in onCreateViewHolder covers them all.
        if (isValidPosition(position)) {
            final ListItem item = items[position];
            if (item instanceof PacketItem) {
                return ((PacketItem) item).type;
            } else if (item instanceof PokeItem) {
                return ((PokeItem) item).type;
            } else if (item instanceof HeaderItem) {
                // The header borrows PacketItem.TYPE_HEADER (10), which sits outside the poke
                // range 4 to 9.
                return PacketItem.TYPE_HEADER;
            }
        }
        // Out-of-range positions and unknown item classes get the default packet layout.
        return PacketItem.TYPE_DEFAULT;
    }

    @Override
    public final int getItemCount() {
        return items.length;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        /* The default packet layout is used for unknown view types. */
        int layoutId = R.layout.item_packet_default;

        /* Pick the layout for the view type. */
        switch (viewType) {
            case PacketItem.TYPE_DISCOUNT:
                layoutId = R.layout.item_packet_discount;
                break;
            case PacketItem.TYPE_FREE_SINGLE:
                layoutId = R.layout.item_packet_free_single;
                break;
            case PacketItem.TYPE_FREE_MULTIPLE:
                layoutId = R.layout.item_packet_free_multiple;
                break;
            case PokeItem.TYPE_DEFAULT:
                layoutId = R.layout.item_poke_default;
                break;
            case PokeItem.TYPE_ACTION:
                layoutId = R.layout.item_poke_action;
                break;
            case PokeItem.TYPE_PACKET_DEFAULT:
                layoutId = R.layout.item_poke_packet_default;
                break;
            case PokeItem.TYPE_PACKET_DISCOUNT:
                layoutId = R.layout.item_poke_packet_discount;
                break;
            case PokeItem.TYPE_PACKET_FREE_SINGLE:
                layoutId = R.layout.item_poke_packet_free_single;
                break;
            case PokeItem.TYPE_PACKET_FREE_MULTIPLE:
                layoutId = R.layout.item_poke_packet_free_multiple;
                break;
            // The header type is listed last but matches on its value, 10, not on its order.
            case PacketItem.TYPE_HEADER:
                layoutId = R.layout.item_header;
                break;
        }

        /* Create the view. */
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        ItemHolder holder;

        /* Create view holder object for the view. */
        switch (viewType) {
            // Default is written first but still only catches values without a case. This covers
            // TYPE_DEFAULT (0) and any unknown type, so holder is always assigned.
            default:
                holder = new PacketDefaultHolder(view);
                break;
            case PacketItem.TYPE_DISCOUNT:
                holder = new PacketDiscountHolder(view);
                break;
            case PacketItem.TYPE_FREE_SINGLE:
                holder = new PacketFreeSingleHolder(view);
                break;
            case PacketItem.TYPE_FREE_MULTIPLE:
                holder = new PacketFreeMultipleHolder(view);
                break;

            case PokeItem.TYPE_DEFAULT:
                holder = new PokeDefaultHolder(view);
                break;
            case PokeItem.TYPE_ACTION:
                holder = new PokeActionHolder(view);
                break;
            case PokeItem.TYPE_PACKET_DEFAULT:
                holder = new PokePacketDefaultHolder(view);
                break;
            case PokeItem.TYPE_PACKET_DISCOUNT:
                holder = new PokePacketDiscountHolder(view);
                break;
            case PokeItem.TYPE_PACKET_FREE_SINGLE:
                holder = new PokePacketFreeSingleHolder(view);
                break;
            case PokeItem.TYPE_PACKET_FREE_MULTIPLE:
                holder = new PokePacketFreeMultipleHolder(view);
                break;

            case PacketItem.TYPE_HEADER:
                holder = new HeaderHolder(view);
                break;
        }

        // The listener is fixed at creation. Rebinding a recycled holder does not refresh it.
        holder.listener = clickListener;
        return holder;
    }

    /**
     * Binds items based on view type and position on screen.
     *
     * @param viewHolder Target view holder.
     * @param position Position of the holder in adapter.
     */
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // No range check here: RecyclerView only passes positions below getItemCount.
        ItemHolder holder = (ItemHolder) viewHolder;
        ListItem item = items[position];

        /* Bind data based on holder type. */
        if (holder instanceof PacketDefaultHolder) {
            final PacketItem packet = (PacketItem) item;
            PacketDefaultHolder h = (PacketDefaultHolder) holder;

            h.durationValue.setText(packet.durationValue);
            h.durationUnit.setText(packet.durationUnit);
            h.price.setText(packet.price);
            // currencyPosition 1 shows the left symbol. Every other value shows the right one.
            bindVisibility(h.currencyLeft, h.currencyRight, packet.currencyPosition);
        } else if (holder instanceof PacketDiscountHolder) {
            final PacketItem packet = (PacketItem) item;
            PacketDiscountHolder h = (PacketDiscountHolder) holder;

            h.durationValue.setText(packet.durationValue);
            h.durationUnit.setText(packet.durationUnit);
            h.price.setText(packet.price);
            bindVisibility(h.currencyLeft, h.currencyRight, packet.currencyPosition);
            h.priceOriginal.setText(packet.originalPrice);

            // An empty discount text leaves the capsule's current text unchanged.
            setTextIfPresent(h.percentageText, packet.discountText);
        } else if (holder instanceof PacketFreeSingleHolder) {
            final PacketItem packet = (PacketItem) item;
            PacketFreeSingleHolder h = (PacketFreeSingleHolder) holder;

            // Free templates have no currency views. Here price holds the free label from
            // toPacketItem.
            h.durationValue.setText(packet.durationValue);
            h.durationUnit.setText(packet.durationUnit);
            h.price.setText(packet.price);
        } else if (holder instanceof PacketFreeMultipleHolder) {
            final PacketItem packet = (PacketItem) item;
            PacketFreeMultipleHolder h = (PacketFreeMultipleHolder) holder;

            h.durationValue.setText(packet.durationValue);
            h.durationUnit.setText(packet.durationUnit);
            h.price.setText(packet.price);
            // totalText is the reward plus refund count, clamped to 99 before formatting.
            h.remaining.setText(context.getString(R.string.text_packet_remaining, packet.totalText));
        } else if (holder instanceof PokeDefaultHolder) {
            final PokeItem poke = (PokeItem) item;
            PokeDefaultHolder h = (PokeDefaultHolder) holder;

            // The icon name must not be null, because getIconDrawable switches on it.
            h.icon.setImageDrawable(getIconDrawable(poke.icon));
            h.title.setText(poke.title);
            h.body.setText(poke.subtitle);
        } else if (holder instanceof PokeActionHolder) {
            final PokeItem poke = (PokeItem) item;
            PokeActionHolder h = (PokeActionHolder) holder;

            h.icon.setImageDrawable(getIconDrawable(poke.icon));
            h.title.setText(poke.title);
            h.body.setText(poke.subtitle);
            // Every poke gets the same action label, read from a string resource in buildItems.
            h.actionText.setText(poke.actionLabel);
        } else if (holder instanceof PokePacketDefaultHolder) {
            final PokeItem poke = (PokeItem) item;
            PokePacketDefaultHolder h = (PokePacketDefaultHolder) holder;

            h.icon.setImageDrawable(getIconDrawable(poke.icon));
            h.title.setText(poke.title);
            h.body.setText(poke.subtitle);

            // For packet poke types buildItems always attaches a packet. When it is null, the
            // packet views are left untouched.
            final PacketItem packet = poke.packet;
            if (packet != null) {
                h.durationValue.setText(packet.durationValue);
                h.durationUnit.setText(packet.durationUnit);
                h.price.setText(packet.price);
                bindVisibility(h.currencyLeft, h.currencyRight, packet.currencyPosition);
            }
        } else if (holder instanceof PokePacketDiscountHolder) {
            final PokeItem poke = (PokeItem) item;
            PokePacketDiscountHolder h = (PokePacketDiscountHolder) holder;

            h.icon.setImageDrawable(getIconDrawable(poke.icon));
            h.title.setText(poke.title);
            h.body.setText(poke.subtitle);

            final PacketItem packet = poke.packet;
            if (packet != null) {
                h.durationValue.setText(packet.durationValue);
                h.durationUnit.setText(packet.durationUnit);
                h.price.setText(packet.price);
                bindVisibility(h.currencyLeft, h.currencyRight, packet.currencyPosition);
                h.priceOriginal.setText(packet.originalPrice);

                // Discount pokes always carry a non-empty text from toPacketItem, but the empty
                // check still applies.
                setTextIfPresent(h.percentageText, packet.discountText);
            }
        } else if (holder instanceof PokePacketFreeSingleHolder) {
            final PokeItem poke = (PokeItem) item;
            PokePacketFreeSingleHolder h = (PokePacketFreeSingleHolder) holder;

            h.icon.setImageDrawable(getIconDrawable(poke.icon));
            h.title.setText(poke.title);
            h.body.setText(poke.subtitle);

            final PacketItem packet = poke.packet;
            if (packet != null) {
                h.durationValue.setText(packet.durationValue);
                h.durationUnit.setText(packet.durationUnit);
                h.price.setText(packet.price);
            }
        } else if (holder instanceof PokePacketFreeMultipleHolder) {
            final PokeItem poke = (PokeItem) item;
            PokePacketFreeMultipleHolder h = (PokePacketFreeMultipleHolder) holder;

            h.icon.setImageDrawable(getIconDrawable(poke.icon));
            h.title.setText(poke.title);
            h.body.setText(poke.subtitle);

            final PacketItem packet = poke.packet;
            if (packet != null) {
                h.durationValue.setText(packet.durationValue);
                h.durationUnit.setText(packet.durationUnit);
                h.price.setText(packet.price);
                h.remaining.setText(context.getString(R.string.text_packet_remaining, packet.totalText));
            }
        } else if (holder instanceof HeaderHolder) {
            final HeaderItem header = (HeaderItem) item;
            HeaderHolder h = (HeaderHolder) holder;

            // Headers carry only a title and have no id of their own.
            h.title.setText(header.title);
        }
    }

    /**
     * Returns the id of the item at the given index, or the unset id if the index is invalid.
     * @param position List item index.
     * @return Item id.
     */
    public final String getIdAt(int position) {
        // The header and invalid positions both yield the unset id. Callers cannot tell them apart
        // by id alone.
        return isValidPosition(position) ? items[position].getId() : "com.veldetia.smpl.data.Item.UNSET";
    }

    /**
     * Helper method to verify that the item at the given index is a packet item view.
     * @param position List item index.
     * @return True if index is valid and item is a packet item.
     */
    public final boolean isPacketAt(int position) {
        // False for out-of-range positions, headers and pokes, including packet pokes that carry a
        // packet.
        return isValidPosition(position) ? items[position] instanceof PacketItem : false;
    }

    /**
     * Helper method to verify that the item at the given index is a poke item view.
     * @param position List item index.
     * @return True if index is valid and item is a poke item.
     */
    public final boolean isPokeAt(int position) {
        // True for every poke type, including those that show a packet.
        return isValidPosition(position) ? items[position] instanceof PokeItem : false;
    }

    /**
     * Verifies that position is a valid access value for data.
     * @param position List item index.
     * @return True if index is a valid position.
     */
    public final boolean isValidPosition(int position) {
        // Rejects negative values such as RecyclerView.NO_POSITION (-1) and anything at or past
        // the end.
        return position >= 0 && position < items.length;
    }

    /**
     * Creates a poke icon for display based on the poke item icon attribute.
     * @param icon Icon attribute string.
     * @return A new drawable object.
     */
    private Drawable getIconDrawable(String icon) {
        Drawable drawable;

        /* Load poke icons. */
        switch (icon) {
            case "warn":
                drawable = context.getResources().getDrawable(R.drawable.ic_poke_warning);
                break;
            case "topUp":
                drawable = context.getResources().getDrawable(R.drawable.ic_poke_topup);
                break;
            case "discount":
                drawable = context.getResources().getDrawable(R.drawable.ic_poke_sale);
                break;
            case "info":
            default:
                drawable = context.getResources().getDrawable(R.drawable.ic_poke_info);
                break;
        }

        return drawable;
    }

    /**
     * Helper method to handle the binding of a currency visibility for a currency pair.
     * @param left Left side symbol.
     * @param right Right side symbol.
     * @param position Position to choose for binding, 1 for left 2 for right.
     */
    private static void bindVisibility(TextView left, TextView right, int position) {
        // Only 1 selects the left symbol. 2, 0 or any other value shows the right symbol and hides
        // the left.
        final boolean isLeft = position == 1;
        left.setVisibility(isLeft ? View.VISIBLE : View.GONE);
        right.setVisibility(isLeft ? View.GONE : View.VISIBLE);
    }

    /**
     * Helper for setting the text value in a capsule view.
     * @param view Target view.
     * @param text Text to display.
     */
    private static void setTextIfPresent(TextView view, String text) {
        // text must not be null, since isEmpty is called on it. An empty text keeps the view's
        // previous content.
        if (!text.isEmpty()) {
            view.setText(text);
        }
    }

    /**
     * Builds a set of item data to bind to the views, performing all the filtering and conversions.
     * @param context Any context type.
     * @return Bindable item data.
     */
    private static ListItem[] buildItems(Context context) {
        // The same manager supplies both the pokes and, through PacketItems, the packets, so both
        // lists come from one state.
        final PacketManager manager = PacketManager.getInstance(context);

        /* Build a list of locally filtered pokes. */
        final List<Poke> filteredPokes = new ArrayList<>();
        for (Poke poke : manager.pokes) {
            // All checks must pass, and the && short-circuits. The tracker is only asked about
            // novelty for pokes that target "client", are a poke type or have an available packet,
            // and are usable.
            if (poke.getTargets().contains("client") && (PacketManager.isPokeType(poke) || manager.hasAvailablePacketFor(poke)) && manager.isPokeUsable(poke) && PokeTracker.getInstance(manager.context).isPokeNew(poke.getId())) {
                /* Only add client pokes that pass the availability and novelty checks. */
                filteredPokes.add(poke);
            }
        }

        /* Map pokes to graphical elements. */
        final List<PokeItem> pokeItems = new ArrayList<>();
        for (Poke poke : filteredPokes) {
            final String id = poke.getId();
            // The title and subtitle both come from the poke's localized language entry.
            final String title = poke.getLocalizedLang().getTitle();
            final String subtitle = poke.getLocalizedLang().getSubtitle();
            // The action label is the same resource for every poke. Only the action template shows
            // it.
            final String actionLabel = context.getString(R.string.text_poke_action);
            final String icon = poke.getIcon();
            final String pokeType = poke.getType();

            /* Classify the poke: visible packet pokes, link action pokes, or plain pokes. */
            PacketItems.PokeClassification classification = null;
            // The type matches case-insensitively. A "packets" poke with no ids, a missing
            // preferred packet or a hidden one gets no classification here and ends up as
            // TYPE_DEFAULT.
            if ("packets".equalsIgnoreCase(pokeType) && !poke.getPacketids().isEmpty()) {
                final Packet preferred = PacketManager.getInstance(context).findPacket(poke.getPreferredPacketId());
                if (preferred != null && !preferred.getHidden()) {
                    final PacketItem packetItem = PacketItems.toPacketItem(context, preferred);
                    final int packetPokeType;
                    // The packet template maps to its poke twin: discount 1 becomes 7, free single
                    // 2 becomes 8, free multiple 3 becomes 9, and anything else becomes 6.
                    switch (packetItem.type) {
                        case PacketItem.TYPE_DISCOUNT:
                            packetPokeType = PokeItem.TYPE_PACKET_DISCOUNT;
                            break;
                        case PacketItem.TYPE_FREE_SINGLE:
                            packetPokeType = PokeItem.TYPE_PACKET_FREE_SINGLE;
                            break;
                        case PacketItem.TYPE_FREE_MULTIPLE:
                            packetPokeType = PokeItem.TYPE_PACKET_FREE_MULTIPLE;
                            break;
                        default:
                            packetPokeType = PokeItem.TYPE_PACKET_DEFAULT;
                            break;
                    }
                    classification = new PacketItems.PokeClassification(packetPokeType, packetItem);
                }
            } else if ("poke".equalsIgnoreCase(pokeType) && !poke.getAction().isEmpty()
                    && "openlink".equals(poke.getAction().getType())) {
                // Only "poke" pokes whose action type is exactly "openlink" (case-sensitive) get
                // the action template. Other actions fall back to the default.
                classification = new PacketItems.PokeClassification(PokeItem.TYPE_ACTION, null);
            }
            // Every poke ends with a classification, so each filtered poke yields exactly one
            // item.
            if (classification == null) {
                classification = new PacketItems.PokeClassification(PokeItem.TYPE_DEFAULT, null);
            }

            final int type = classification.type;
            // packet is null for everything except the packet poke types.
            final PacketItem packet = classification.item;

            pokeItems.add(new PokeItem(id, type, title, subtitle, actionLabel, icon, packet));
        }
        final PokeItem[] pokeArray = pokeItems.toArray(new PokeItem[0]);

        /* Create a header that is displayed in the list just after the pokes and before the packets. */
        final String headerTitle = context.getString(R.string.text_packet_header_title);
        // The header is added even when there are no pokes and no packets, so getItemCount is
        // never below 1.
        final HeaderItem header = new HeaderItem(headerTitle);

        /* Map all packets to graphical elements. */
        final PacketItem[] packetArray = PacketItems.buildPacketItems(context);

        /* Join all item sets together into one list. */
        final ListItem[] array = new ListItem[pokeArray.length + 1 + packetArray.length];
        // With p pokes, index p is the header and index i > p takes packetArray[i - p - 1].
        // Example: 2 pokes and 3 packets give length 6, header at 2, and index 4 shows
        // packetArray[1].
        for (int i = 0; i < array.length; i++) {
            if (i < pokeArray.length) {
                array[i] = pokeArray[i];
            } else if (i == pokeArray.length) {
                array[i] = header;
            } else {
                array[i] = packetArray[i - (pokeArray.length + 1)];
            }
        }
        // The order is fixed: pokes, header, packets. isPacketAt and isPokeAt rely only on the
        // item class, not on this order.
        return array;
    }

    /* ViewHolder classes. */

    /**
     * Common view holder interface for storing default view type data.
     */
    static class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /* Click listener. */
        OnItemClickListener listener;

        /**
         * Generic item view holder.
         *
         * @param view Generic view parameter.
         */
        ItemHolder(View view) {
            super(view);

            // The whole item view is the click target. No child view registers its own listener
            // here.
            view.setOnClickListener(this);
        }

        /* Default overrides. */

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION while the list is changing.
                // The listener receives it as is, and isValidPosition rejects it.
                listener.onItemClick(getAdapterPosition());
            }
        }

    }

    /**
     * Holds the group header.
     */
    static final class HeaderHolder extends ItemHolder {

        /* Views. */
        final TextView title;

        /**
         * HeaderHolder constructor.
         *
         * @param view Generic view parameter.
         */
        HeaderHolder(View view) {
            // The header layout must contain this id, or the title is null and binding throws.
            super(view);

            /* Find all views. */
            title = (TextView) view.findViewById(R.id.text_view_item_header_title);
        }

    }

    /**
     * Holds the default packet type template.
     */
    static final class PacketDefaultHolder extends ItemHolder {

        /* Views. */
        final TextView durationValue;
        final TextView durationUnit;
        final TextView price;
        final TextView currencyLeft;
        final TextView currencyRight;

        /**
         * PacketDefaultHolder constructor.
         *
         * @param view Generic view parameter.
         */
        PacketDefaultHolder(View view) {
            super(view);

            /* Find all views. */
            durationValue = (TextView) view.findViewById(R.id.text_view_template_packet_default_duration_value);
            durationUnit = (TextView) view.findViewById(R.id.text_view_template_packet_default_duration_unit);
            price = (TextView) view.findViewById(R.id.text_view_template_packet_default_price);
            currencyLeft = (TextView) view.findViewById(R.id.text_view_template_packet_default_currency_left);
            currencyRight = (TextView) view.findViewById(R.id.text_view_template_packet_default_currency_right);
        }

    }

    /**
     * Holds the discount type packet template.
     */
    static final class PacketDiscountHolder extends ItemHolder {

        /* Views. */
        final TextView durationValue;
        final TextView durationUnit;
        final TextView price;
        final TextView currencyLeft;
        final TextView currencyRight;
        final TextView priceOriginal;

        final TextView percentageText;

        /**
         * Constructor.
         *
         * @param view Generic view parameter.
         */
        PacketDiscountHolder(View view) {
            super(view);

            /* Find all views. */
            durationValue = (TextView) view.findViewById(R.id.text_view_template_packet_discount_duration_value);
            durationUnit = (TextView) view.findViewById(R.id.text_view_template_packet_discount_duration_unit);
            price = (TextView) view.findViewById(R.id.text_view_template_packet_discount_price);
            currencyLeft = (TextView) view.findViewById(R.id.text_view_template_packet_discount_currency_left);
            currencyRight = (TextView) view.findViewById(R.id.text_view_template_packet_discount_currency_right);
            priceOriginal = (TextView) view.findViewById(R.id.text_view_template_packet_discount_price_original);

            // The percentage capsule id is the same in both discount layouts.
            percentageText = (TextView) view.findViewById(R.id.text_view_new_ui_discount_percentage_capsule_text);
        }

    }

    /**
     * Holds the free single type packet template.
     */
    static final class PacketFreeSingleHolder extends ItemHolder {

        /* Views. */
        final TextView durationValue;
        final TextView durationUnit;
        final TextView price;

        /**
         * PacketFreeSingleHolder constructor.
         *
         * @param view Generic view parameter.
         */
        PacketFreeSingleHolder(View view) {
            super(view);

            /* Find all views. */
            durationValue = (TextView) view.findViewById(R.id.text_view_template_packet_free_single_duration_value);
            durationUnit = (TextView) view.findViewById(R.id.text_view_template_packet_free_single_duration_unit);
            price = (TextView) view.findViewById(R.id.text_view_template_packet_free_single_price);
        }

    }

    /**
     * Holds the free multiple type packet template.
     */
    static final class PacketFreeMultipleHolder extends ItemHolder {

        /* Views. */
        final TextView durationValue;
        final TextView durationUnit;
        final TextView price;
        final TextView remaining;

        /**
         * PacketFreeMultipleHolder constructor.
         *
         * @param view Generic view parameter.
         */
        PacketFreeMultipleHolder(View view) {
            super(view);

            /* Find all views. */
            durationValue = (TextView) view.findViewById(R.id.text_view_template_packet_free_multiple_duration_value);
            durationUnit = (TextView) view.findViewById(R.id.text_view_template_packet_free_multiple_duration_unit);
            price = (TextView) view.findViewById(R.id.text_view_template_packet_free_multiple_price);
            remaining = (TextView) view.findViewById(R.id.text_view_template_packet_free_multiple_remaining);
        }

    }

    /**
     * Holds the default poke type template.
     */
    static final class PokeDefaultHolder extends ItemHolder {

        /* Views. */
        final ImageView icon;
        final TextView title;
        final TextView body;

        /**
         * PokeDefaultHolder constructor.
         *
         * @param view Generic view parameter.
         */
        PokeDefaultHolder(View view) {
            super(view);

            /* Find all views. */
            icon = (ImageView) view.findViewById(R.id.image_view_template_poke_icon);
            title = (TextView) view.findViewById(R.id.text_view_template_poke_title);
            body = (TextView) view.findViewById(R.id.text_view_template_poke_body);
        }

    }

    /**
     * Holds a poke type with an action button template.
     */
    static final class PokeActionHolder extends ItemHolder {

        /* Views. */
        final ImageView icon;
        final TextView title;
        final TextView body;
        final TextView actionText;

        /**
         * PokeActionHolder constructor.
         *
         * @param view Generic view parameter.
         */
        PokeActionHolder(View view) {
            super(view);

            /* Find all views. */
            icon = (ImageView) view.findViewById(R.id.image_view_template_poke_icon);
            title = (TextView) view.findViewById(R.id.text_view_template_poke_title);
            body = (TextView) view.findViewById(R.id.text_view_template_poke_body);
            // The action text id exists only in the action poke layout.
            actionText = (TextView) view.findViewById(R.id.text_view_item_poke_action_action_text);
        }

    }

    /**
     * Holds a poke type with an action button and a default packet template.
     */
    static final class PokePacketDefaultHolder extends ItemHolder {

        /* Views. */
        final ImageView icon;
        final TextView title;
        final TextView body;

        final TextView durationValue;
        final TextView durationUnit;
        final TextView price;
        final TextView currencyLeft;
        final TextView currencyRight;

        /**
         * PokePacketDefaultHolder constructor.
         *
         * @param view Generic view parameter.
         */
        PokePacketDefaultHolder(View view) {
            super(view);

            /* Find all views. */
            icon = (ImageView) view.findViewById(R.id.image_view_template_poke_icon);
            title = (TextView) view.findViewById(R.id.text_view_template_poke_title);
            body = (TextView) view.findViewById(R.id.text_view_template_poke_body);

            durationValue = (TextView) view.findViewById(R.id.text_view_template_packet_default_duration_value);
            durationUnit = (TextView) view.findViewById(R.id.text_view_template_packet_default_duration_unit);
            price = (TextView) view.findViewById(R.id.text_view_template_packet_default_price);
            currencyLeft = (TextView) view.findViewById(R.id.text_view_template_packet_default_currency_left);
            currencyRight = (TextView) view.findViewById(R.id.text_view_template_packet_default_currency_right);
        }

    }

    /**
     * Holds a poke type with an action button and a discount packet template.
     */
    static final class PokePacketDiscountHolder extends ItemHolder {

        /* Views. */
        final ImageView icon;
        final TextView title;
        final TextView body;

        final TextView durationValue;
        final TextView durationUnit;
        final TextView price;
        final TextView currencyLeft;
        final TextView currencyRight;
        final TextView priceOriginal;

        final TextView percentageText;

        /**
         * PokePacketDiscountHolder constructor.
         *
         * @param view Generic view parameter.
         */
        PokePacketDiscountHolder(View view) {
            super(view);

            /* Find all views. */
            icon = (ImageView) view.findViewById(R.id.image_view_template_poke_icon);
            title = (TextView) view.findViewById(R.id.text_view_template_poke_title);
            body = (TextView) view.findViewById(R.id.text_view_template_poke_body);

            durationValue = (TextView) view.findViewById(R.id.text_view_template_packet_discount_duration_value);
            durationUnit = (TextView) view.findViewById(R.id.text_view_template_packet_discount_duration_unit);
            price = (TextView) view.findViewById(R.id.text_view_template_packet_discount_price);
            currencyLeft = (TextView) view.findViewById(R.id.text_view_template_packet_discount_currency_left);
            currencyRight = (TextView) view.findViewById(R.id.text_view_template_packet_discount_currency_right);
            priceOriginal = (TextView) view.findViewById(R.id.text_view_template_packet_discount_price_original);

            percentageText = (TextView) view.findViewById(R.id.text_view_new_ui_discount_percentage_capsule_text);
        }

    }

    /**
     * Holds a poke type with an action button and a free single packet template.
     */
    static final class PokePacketFreeSingleHolder extends ItemHolder {

        /* Views. */
        final ImageView icon;
        final TextView title;
        final TextView body;

        final TextView durationValue;
        final TextView durationUnit;
        final TextView price;

        /**
         * PokePacketFreeSingleHolder constructor.
         *
         * @param view Generic view parameter.
         */
        PokePacketFreeSingleHolder(View view) {
            super(view);

            /* Find all views. */
            icon = (ImageView) view.findViewById(R.id.image_view_template_poke_icon);
            title = (TextView) view.findViewById(R.id.text_view_template_poke_title);
            body = (TextView) view.findViewById(R.id.text_view_template_poke_body);

            durationValue = (TextView) view.findViewById(R.id.text_view_template_packet_free_single_duration_value);
            durationUnit = (TextView) view.findViewById(R.id.text_view_template_packet_free_single_duration_unit);
            price = (TextView) view.findViewById(R.id.text_view_template_packet_free_single_price);
        }

    }

    /**
     * Holds a poke type with an action button and a free multiple packet template.
     */
    static final class PokePacketFreeMultipleHolder extends ItemHolder {

        /* Views. */
        final ImageView icon;
        final TextView title;
        final TextView body;

        final TextView durationValue;
        final TextView durationUnit;
        final TextView price;
        final TextView remaining;

        /**
         * PokePacketFreeMultipleHolder constructor.
         *
         * @param view Generic view parameter.
         */
        PokePacketFreeMultipleHolder(View view) {
            super(view);

            /* Find all views. */
            icon = (ImageView) view.findViewById(R.id.image_view_template_poke_icon);
            title = (TextView) view.findViewById(R.id.text_view_template_poke_title);
            body = (TextView) view.findViewById(R.id.text_view_template_poke_body);

            durationValue = (TextView) view.findViewById(R.id.text_view_template_packet_free_multiple_duration_value);
            durationUnit = (TextView) view.findViewById(R.id.text_view_template_packet_free_multiple_duration_unit);
            price = (TextView) view.findViewById(R.id.text_view_template_packet_free_multiple_price);
            remaining = (TextView) view.findViewById(R.id.text_view_template_packet_free_multiple_remaining);
        }

    }

}
