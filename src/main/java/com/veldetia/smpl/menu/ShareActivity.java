/*
 * Runs two flows, both answered through EventBus on the main thread. Each onStart registers the
 * screen and schedules TYPE_GET_SHARE_CODE; the answer arrives as a ShareCode event or as
 * SHARE_CODE_FAILED. The redeem button schedules TYPE_REDEEM_SHARE with the trimmed code and stays
 * disabled until SHARE_REDEEM_SUCCESS or SHARE_REDEEM_FAILED arrives. Between onStop and the next
 * onStart the screen is unregistered and receives no events.
 */
package com.veldetia.smpl.menu;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import bo.com.viva.comptelfwd.smpl.R;

import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.interaction.events.RedeemShareRequest;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.pojo.ShareCode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows the subscriber's own share code, fetched on each start, and redeems a code received from
 * someone else.
 */
public class ShareActivity extends AppCompatActivity
{
	/**
	 * Set in onCreate and read by the click handler and the event handlers.
	 */
	private TextView	codeView;
	private EditText	redeemEdit;
	private Button		redeemButton;
	private TextView	messageView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_activity_share_toolbar);
		toolbar.setTitle(R.string.text_share_screen_title);
		setSupportActionBar(toolbar);
		
		codeView = (TextView) findViewById(R.id.text_view_activity_share_code);
		redeemEdit = (EditText) findViewById(R.id.edit_text_activity_share_redeem);
		messageView = (TextView) findViewById(R.id.text_view_activity_share_msg);
		redeemButton = (Button) findViewById(R.id.button_activity_share_redeem);
		redeemButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Trimming makes input of only spaces count as empty, so no request is sent for
				// it.
				final String code = redeemEdit.getText().toString().trim();
				if (code.isEmpty())
				{
					messageView.setText(R.string.text_share_msg_redeem_empty);
					return;
				}
				
				ClientNetworkJob.schedule(ShareActivity.this, ClientNetworkJob.TYPE_REDEEM_SHARE, new RedeemShareRequest(code));
				
				// Blocks a second redeem while one is pending; only the two redeem result events
				// enable it again.
				redeemButton.setEnabled(false);
				messageView.setText(R.string.text_share_msg_redeem_waiting);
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
		
		// Scheduled after registering, so the reply finds a subscriber.
		ClientNetworkJob.schedule(this, ClientNetworkJob.TYPE_GET_SHARE_CODE, null);
	}
	
	@Override
	protected void onStop()
	{
		if (EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().unregister(this);
		
		super.onStop();
	}
	
	/**
	 * MAIN thread mode is needed because the handler sets a view's text.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(ShareCode shareCode)
	{
		codeView.setText(shareCode.getCode());
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(AppEvent event)
	{
		switch ((AppEvent.AppEventType) event.type)
		{
			case SHARE_CODE_FAILED:
				codeView.setText(R.string.text_share_msg_code_failed);
				break;
			
			case SHARE_REDEEM_SUCCESS:
				redeemButton.setEnabled(true);
				// After a success the field is emptied, so the same code is not sent again by
				// accident.
				redeemEdit.getText().clear();
				messageView.setText(R.string.text_share_msg_redeem_success);
				break;
			
			case SHARE_REDEEM_FAILED:
			{
				redeemButton.setEnabled(true);
				// The server's message when it sent one.
				final String label = PacketManager.getInstance(this).errorMessage;
				if (label != null && !label.isEmpty())
					messageView.setText(label);
				else
					messageView.setText(R.string.text_share_msg_redeem_failed);
				break;
			}
			
			// Other event types belong to other screens and are ignored.
			default:
				break;
		}
	}
}
