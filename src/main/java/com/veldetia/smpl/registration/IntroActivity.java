/*
 * Shows the first registration screen: a formatted intro text and a continue button that leads to
 * TermsConditionsApprovalActivity. When a sticky unregistration notice is stored, an animated
 * banner explains it. Each creation resets the stored terms-and-conditions hash to 0 and the
 * accepted-once flag to false. The screen finishes itself when the registration flow is
 * interrupted or completed.
 */
package com.veldetia.smpl.registration;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bo.com.viva.comptelfwd.smpl.R;

import com.veldetia.smpl.config.TermsAndConditionsManager;
import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.event.StickyEvents;
import com.veldetia.smpl.util.HtmlFormatter;
import com.veldetia.smpl.pojo.RFReport;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IntroActivity extends AppCompatActivity
{
	private RelativeLayout notificationLayout;
	private TextView notificationText;
	private Animation notificationAnimation;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration_intro);

		notificationLayout = (RelativeLayout)findViewById(R.id.relative_layout_activity_registration_intro_notification);
		notificationText = (TextView)findViewById(R.id.text_view_activity_registration_intro_notification_msg);

		TextView textView = (TextView)findViewById(R.id.text_view_activity_registration_intro_body);
		textView.setText(HtmlFormatter.format(getString(R.string.registration_intro_body)));
		textView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// clicks on the body text are ignored
			}
		});

		Button continueButton = (Button)findViewById(R.id.text_view_activity_registration_intro_button);
		continueButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent intent = new Intent(IntroActivity.this, TermsConditionsApprovalActivity.class);
				startActivity(intent);

				// Analytics 
				EventBus.getDefault().post(new RFReport(RFReport.Type.WELCOME_CHECK));
			}
		});
		// Both values are reset on every creation of this screen, before the user can reach the
		// terms screen.
		TermsAndConditionsManager.getInstance(this).saveHash(0);
		TermsAndConditionsManager.getInstance(this).saveAcceptedOnce(false);

		// The guard is needed because EventBus throws when the same subscriber is registered
		// twice.
		if (!EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().register(this);

		// Analytics
		EventBus.getDefault().post(new RFReport(RFReport.Type.WELCOME_SCREEN));
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Checked in onStart rather than onCreate, so the banner reflects notices stored while the
		// screen was stopped.
		boolean isUnregNotifyPresent = StickyEvents.contains(
				this, "com.veldetia.smpl.event.StickyEvent.KEY_NOTIFY_UNREG");
		boolean isUnregClientNotifyPresent = StickyEvents.contains(
				this, "com.veldetia.smpl.event.StickyEvent.KEY_NOTIFY_UNREG_CLIENT");

		if (isUnregNotifyPresent || isUnregClientNotifyPresent)
		{
			// If both notices are stored, the general unregistration message is shown rather than
			// the client one.
			int stringId = isUnregNotifyPresent ?
					R.string.registration_intro_notification_unreg :
					R.string.registration_intro_notification_unreg_client;
			notificationText.setText(stringId);

			// The animation is loaded once and reused. Its 400 ms start offset lets the banner
			// slide in shortly after the screen appears.
			if (notificationAnimation == null)
			{
				notificationAnimation = AnimationUtils.loadAnimation(
						this, R.anim.appear_downward);
				notificationAnimation.setStartOffset(400L);
			}

			notificationLayout.setVisibility(View.VISIBLE);
			notificationLayout.startAnimation(notificationAnimation);
		}
	}

	@Override
	protected void onDestroy()
	{
		if (EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().unregister(this);

		super.onDestroy();
	}

	/**
	 * Closes the intro when the registration flow ends either way.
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
