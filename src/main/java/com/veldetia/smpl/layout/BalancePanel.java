/*
 * Shows one value field: refresh puts either the account's balance or a fixed postpaid text into
 * it.
 */
package com.veldetia.smpl.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import bo.com.viva.comptelfwd.smpl.R;

import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.util.PriceFormatter;

/**
 * Shows the account balance as last received (postpaid accounts have none to show).
 */
public class BalancePanel extends LinearLayout
{
	private final TextView valueText;

	public BalancePanel(Context context)
	{
		this(context, null);
	}

	public BalancePanel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(VERTICAL);
		inflate(context, R.layout.panel_balance, this);
		// Looked up once after inflation, then reused by every refresh.
		valueText = (TextView) findViewById(R.id.text_view_panel_balance_value);
	}

	/**
	 * Shows the account's current balance.
	 */
	public void refresh()
	{
		Account account = Account.getInstance(getContext());

		// Postpaid accounts show the postpaid string instead of a balance value.
		if (account.isPostpaid()) {
			valueText.setText(R.string.balance_panel_postpaid);
		} else {
			// The balance is formatted by the shared PriceFormatter.
			valueText.setText(PriceFormatter.getInstance(getContext()).format(account.balance));
		}
	}
}
