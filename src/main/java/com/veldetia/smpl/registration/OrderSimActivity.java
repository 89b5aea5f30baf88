/*
 * Offers two cards. The first continues to TermsConditionsApprovalActivity, and the second opens
 * the order_operator_sim_url address through ActivityUtils. The screen and each choice post an
 * RFReport for analytics. Back resets the registration flow, and the screen finishes when the flow
 * is interrupted or completed.
 */
package com.veldetia.smpl.registration;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.View;

import bo.com.viva.comptelfwd.smpl.R;

import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.util.ActivityUtils;
import com.veldetia.smpl.pojo.RFReport;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OrderSimActivity extends AppCompatActivity
{

	private CardView simOneCard;
	private CardView simTwoCard;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration_order_sim);

		simOneCard = (CardView)findViewById(R.id.card_view_activity_registration_order_sim_one);
		simOneCard.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent intent = new Intent(OrderSimActivity.this, TermsConditionsApprovalActivity.class);
				startActivity(intent);

				// Analytics 
				EventBus.getDefault().post(new RFReport(RFReport.Type.VALID_SIM_CHECK));
			}
		});

		simTwoCard = (CardView)findViewById(R.id.card_view_activity_registration_order_sim_two);
		simTwoCard.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The screen stays open after the URL is launched, so the user comes back to these
				// choices.
				ActivityUtils.openUrl(OrderSimActivity.this,getString(R.string.order_operator_sim_url));

				// Analytics 
				EventBus.getDefault().post(new RFReport(RFReport.Type.ORDER_SIM_CHECK));
			}
		});

		// The guard is needed because EventBus throws when the same subscriber is registered
		// twice.
		if (!EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().register(this);

		// Analytics
		EventBus.getDefault().post(new RFReport(RFReport.Type.ORDER_SIM_SCREEN));
	}

	@Override
	protected void onDestroy()
	{
		if (EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().unregister(this);

		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// Going back abandons the attempt by resetting the shared registration flow state.
		RegistrationFlow.getInstance(this).reset();

		super.onBackPressed();
	}

	/**
	 * Closes this screen when the registration flow ends either way.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(AppEvent appEvent)
	{
		switch ((AppEvent.AppEventType)appEvent.type)
		{
			case REGISTRATION_FLOW_INTERRUPTED:
			case REGISTRATION_FLOW_COMPLETED:
				finish();
				break;
		}
	}
}
