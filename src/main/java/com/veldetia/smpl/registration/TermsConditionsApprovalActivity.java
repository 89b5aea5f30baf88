package com.veldetia.smpl.registration;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import bo.com.viva.comptelfwd.smpl.R;

import com.veldetia.smpl.config.TermsAndConditionsManager;
import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.menu.TermsConditionsActivity;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.pojo.RFReport;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Terms approval. Accepting stores the current terms hash and the accepted-once flag. During
 * registration the flow then goes on to the number screen; opened from MainActivity's terms gate
 * (already registered) the screen just closes.
 */
public class TermsConditionsApprovalActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration_terms_conditions_approval);
		
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_activity_registration_terms_conditions_approval_toolbar);
		toolbar.setTitle(R.string.text_terms_conditions_screen_title);
		setSupportActionBar(toolbar);
		
		TermsConditionsActivity.showSections(this,
				(LinearLayout) findViewById(R.id.linear_layout_activity_registration_terms_conditions_approval_sections));
		
		Button acceptButton = (Button) findViewById(R.id.button_activity_registration_terms_conditions_approval_accept);
		acceptButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				TermsAndConditionsManager termsManager = TermsAndConditionsManager.getInstance(TermsConditionsApprovalActivity.this);
				termsManager.saveHash(termsManager.computeHash());
				termsManager.saveAcceptedOnce(true);
				
				// Analytics
				EventBus.getDefault().post(new RFReport(RFReport.Type.TEC_CHECK));
				
				// A registered user came through MainActivity's terms gate and goes back there; the
				// server's hash is then compared with the accepted one, which is sent when it differs.
				if (!Account.getInstance(TermsConditionsApprovalActivity.this).isRegistered())
					startActivity(new Intent(TermsConditionsApprovalActivity.this, InputNumberActivity.class));
				else
				{
					ClientNetworkJob.schedule(TermsConditionsApprovalActivity.this, ClientNetworkJob.TYPE_TEC_GET_HASH, null);
					finish();
				}
			}
		});
		
		if (!EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().register(this);
		
		// Analytics
		EventBus.getDefault().post(new RFReport(RFReport.Type.TEC_SCREEN));
	}
	
	@Override
	protected void onDestroy()
	{
		if (EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().unregister(this);
		
		super.onDestroy();
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(AppEvent appEvent)
	{
		// Screens of the flow close themselves when the flow is interrupted or completed.
		switch ((AppEvent.AppEventType) appEvent.type)
		{
			case REGISTRATION_FLOW_INTERRUPTED:
			case REGISTRATION_FLOW_COMPLETED:
				finish();
				break;
			default:
				break;
		}
	}
}
