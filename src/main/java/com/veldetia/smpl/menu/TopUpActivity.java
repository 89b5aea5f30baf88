/*
 * Lets the user top up the account by voucher and reports the result to the caller. onCreate saves
 * the account balance and sets a CANCELED result right away, so leaving by any path returns it.
 * Send schedules TYPE_TOP_UP with the account's phone number, an amount of 0 and the trimmed
 * voucher, then disables itself. TOP_UP_SUCCESS sets OK and finishes. TOP_UP_FAILED shows the
 * error, enables the button again and keeps the result CANCELED. Events arrive through EventBus
 * only between onStart and onStop.
 */
package com.veldetia.smpl.menu;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import bo.com.viva.comptelfwd.smpl.R;

import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.interaction.TopUpRequest;
import com.veldetia.smpl.net.ClientNetworkJob;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Voucher top-up of the account's own number. The result always carries the balance from before
 * the top-up (RESULT_EXTRA_DATA), which MainActivity subtracts from the new balance to show the
 * amount added. OK after TOP_UP_SUCCESS; CANCELED otherwise.
 */
public class TopUpActivity extends AppCompatActivity
{
	/**
	 * The key is prefixed with the class name so it cannot collide with other extras in the result
	 * intent.
	 */
	public static final String RESULT_EXTRA_DATA = "com.veldetia.smpl.menu.TopUpActivity.RESULT_EXTRA_DATA";
	
	private EditText	voucherEdit;
	private Button		sendButton;
	private TextView	messageView;
	
	/**
	 * Example: a balance of 10.0 here and 30.0 after the top-up lets MainActivity show 20.0 added.
	 */
	private float		balanceBefore;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_top_up);
		
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_activity_top_up_toolbar);
		toolbar.setTitle(R.string.text_top_up_screen_title);
		setSupportActionBar(toolbar);
		
		// Read once in onCreate, before any top-up request is sent.
		balanceBefore = Account.getInstance(this).balance;
		// Leaving without a top-up returns the unchanged balance.
		setResult(RESULT_CANCELED, new Intent().putExtra(RESULT_EXTRA_DATA, balanceBefore));
		
		voucherEdit = (EditText) findViewById(R.id.edit_text_activity_top_up_voucher);
		messageView = (TextView) findViewById(R.id.text_view_activity_top_up_msg);
		sendButton = (Button) findViewById(R.id.button_activity_top_up_send);
		sendButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Trimming makes input of only spaces count as empty.
				final String voucher = voucherEdit.getText().toString().trim();
				if (voucher.isEmpty())
				{
					messageView.setText(R.string.text_top_up_msg_empty);
					return;
				}
				
				// The voucher decides the amount, so none is given here.
				ClientNetworkJob.schedule(TopUpActivity.this, ClientNetworkJob.TYPE_TOP_UP,
						new TopUpRequest(Account.getInstance(TopUpActivity.this).phoneNumber, 0f, voucher));
				
				// Prevents a second request while one is pending; only TOP_UP_FAILED enables it
				// again.
				sendButton.setEnabled(false);
				messageView.setText(R.string.text_top_up_msg_waiting);
			}
		});
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// EventBus throws when an object registers twice, so the registration is checked first.
		if (!EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().register(this);
	}
	
	@Override
	protected void onStop()
	{
		if (EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().unregister(this);
		
		super.onStop();
	}
	
	/**
	 * MAIN thread mode is needed because the handler changes views and finishes the activity.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(AppEvent event)
	{
		switch ((AppEvent.AppEventType) event.type)
		{
			case TOP_UP_SUCCESS:
				// The result must be set before finish() so that the caller receives OK.
				setResult(RESULT_OK, new Intent().putExtra(RESULT_EXTRA_DATA, balanceBefore));
				finish();
				break;
			
			case TOP_UP_FAILED:
			{
				// The server's message when it sent one.
				final String label = PacketManager.getInstance(this).errorMessage;
				if (label != null && !label.isEmpty())
					messageView.setText(label);
				else
					messageView.setText(R.string.text_top_up_msg_failed);
				
				sendButton.setEnabled(true);
				// The result stays CANCELED with the saved balance, so leaving after a failure
				// reports that no top-up happened.
				setResult(RESULT_CANCELED, new Intent().putExtra(RESULT_EXTRA_DATA, balanceBefore));
				break;
			}
			
			// Other event types belong to other screens and are ignored.
			default:
				break;
		}
	}
}
