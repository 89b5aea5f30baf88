package com.veldetia.smpl.registration;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import bo.com.viva.comptelfwd.smpl.R;

import com.veldetia.smpl.pojo.RFReport;
import com.veldetia.smpl.util.ActivityUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * The server no longer accepts this version of the app: asks the user to update it, and the
 * button opens the app's store page.
 */
public class WarningOldClientActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration_warning_old_client);
		
		Button updateButton = (Button) findViewById(R.id.button_activity_registration_warning_old_client_button);
		updateButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Analytics
				EventBus.getDefault().post(new RFReport(RFReport.Type.REGISTRATION_FAILED_CHECK));
				ActivityUtils.openAppInStore(WarningOldClientActivity.this, getPackageName());
			}
		});
		
		// Analytics
		EventBus.getDefault().post(new RFReport(RFReport.Type.REGISTRATION_FAILED_SCREEN));
	}
}
