/*
 * Runs the blocking failure screen. onCreate picks the text to show, wires the close button and
 * posts two analytics reports; the screen keeps no state of its own.
 */
package com.veldetia.smpl.registration;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import bo.com.viva.comptelfwd.smpl.R;

import com.veldetia.smpl.pojo.RFReport;

import org.greenrobot.eventbus.EventBus;

/**
 * Blocking registration failure: shows the server's message (extra EXTRA_ERROR_MSG), or a
 * general text when it has none. Closing returns to the step that failed.
 */
public class WarningIneligibleActivity extends AppCompatActivity
{
	public static final String EXTRA_ERROR_CODE = "com.veldetia.smpl.registration.WarningIneligibleActivity.EXTRA_ERROR_CODE";
	public static final String EXTRA_ERROR_MSG = "com.veldetia.smpl.registration.WarningIneligibleActivity.EXTRA_ERROR_MSG";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration_warning_ineligible);
		
		final String message = getIntent().getStringExtra(EXTRA_ERROR_MSG);
		
		TextView messageView = (TextView) findViewById(R.id.text_view_activity_registration_warning_ineligible_msg);
		// A missing extra gives null and an empty one gives ""; in both cases the general resource
		// text is shown in place of a blank message.
		if (message != null && !message.isEmpty())
			messageView.setText(message);
		else
			messageView.setText(R.string.text_registration_warning_ineligible_msg);
		
		Button closeButton = (Button) findViewById(R.id.button_activity_registration_warning_ineligible_button);
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Analytics
				EventBus.getDefault().post(new RFReport(RFReport.Type.REGISTRATION_FAILED_CHECK));
				// This only removes this screen; no registration state is cleared here, so the
				// earlier step finds its data as it was.
				finish();
			}
		});
		
		// Analytics
		EventBus.getDefault().post(new RFReport(RFReport.Type.REG_BLOCKED));
		// Both reports are posted from onCreate, so they are sent again whenever the activity is
		// recreated, such as after a rotation.
		EventBus.getDefault().post(new RFReport(RFReport.Type.REGISTRATION_FAILED_SCREEN));
	}
}
