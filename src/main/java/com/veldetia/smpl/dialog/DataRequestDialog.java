/*
 * Builds its views in code: a white column padded by 16dp holding the title, the body text and a
 * row with the close and buy buttons. Each constructor resolves the offered packet from the shared
 * static id, so the text and the buy button both reflect that one packet. Close only posts
 * CLOSE_PURCHASE_DIALOG on the EventBus and leaves removing the overlay to its listeners. Buy
 * hands the packet to PacketManager.buyPacket.
 */
package com.veldetia.smpl.dialog;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import bo.com.viva.comptelfwd.smpl.R;

import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.pojo.Packet;
import com.veldetia.smpl.util.PriceFormatter;

import org.greenrobot.eventbus.EventBus;

/**
 * The quick-buy overlay shown while offline: it offers the packet the user is most likely to buy
 * and buys it from the balance, or closes. prepare() picks the offer afresh for the next dialog;
 * a dialog rebuilt without prepare() offers the same packet again.
 */
public class DataRequestDialog extends BaseDialog
{
	/**
	 * This is shared by every instance. Null means the next constructor asks PacketManager for the
	 * most bought packet id and keeps it.
	 */
	private static String offeredPacketId;

	final TextView titleView;
	final TextView bodyView;
	final Button buyButton;
	final Button closeButton;
	final Packet packet;

	public static void prepare()
	{
		offeredPacketId = null;
	}

	public DataRequestDialog(final Context context)
	{
		super(context);
		final PacketManager packetManager = PacketManager.getInstance(context);
		if (offeredPacketId == null)
		{
			offeredPacketId = packetManager.getMostBoughtPacketId();
		}
		// When no packet matches the id, packet stays null. The body then shows the "none" text
		// and the buy button stays disabled.
		packet = packetManager.findPacket(offeredPacketId);

		// This turns 16dp into pixels for the display's density, e.g. 32 px at density 2.
		final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		final LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(padding, padding, padding, padding);
		content.setBackgroundColor(Color.WHITE);

		titleView = new TextView(context);
		titleView.setText(R.string.data_request_dialog_title);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		content.addView(titleView);

		bodyView = new TextView(context);
		if (packet != null)
		{
			bodyView.setText(context.getString(R.string.data_request_dialog_body, packet.getDuration(),
				PriceFormatter.getInstance(context).format(packet.getCost())));
		}
		else
		{
			bodyView.setText(R.string.data_request_dialog_body_none);
		}
		content.addView(bodyView);

		final LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		closeButton = new Button(context);
		closeButton.setText(R.string.data_request_dialog_button_close);
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				EventBus.getDefault().post(new AppEvent(AppEvent.AppEventType.CLOSE_PURCHASE_DIALOG));
			}
		});
		buttons.addView(closeButton);

		buyButton = new Button(context);
		buyButton.setText(R.string.data_request_dialog_button_buy);
		// && binds tighter than ||, so this reads packet != null && (affordable || trial). A trial
		// packet is offered even when the balance doesn't cover it, and a null packet always
		// leaves the button disabled.
		buyButton.setEnabled(packet != null && packetManager.isAffordable(packet.getId()) || packet != null && packet.isTrial());
		buyButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				// The button is turned off before buying so a second tap can't start a second
				// purchase. Nothing in this class turns it back on.
				buyButton.setEnabled(false);
				PacketManager.getInstance(getContext()).buyPacket(packet, null);
			}
		});
		buttons.addView(buyButton);
		content.addView(buttons);

		addView(content);
	}
}
