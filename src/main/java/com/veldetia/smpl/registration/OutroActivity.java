package com.veldetia.smpl.registration;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import bo.com.viva.comptelfwd.smpl.R;

import com.veldetia.smpl.pojo.RFReport;

import org.greenrobot.eventbus.EventBus;

/**
 * Registration screen telling that the registration is done. Its button opens the extra-info
 * screen, whose confirm completes the registration flow. Back is disabled.
 */
public class OutroActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration_outro);
		
		Button continueButton = (Button) findViewById(R.id.button_activity_registration_outro_button);
		continueButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Analytics
				EventBus.getDefault().post(new RFReport(RFReport.Type.REGISTRATION_DONE_CHECK));
				
				startActivity(new Intent(OutroActivity.this, ExtraInfoActivity.class));
				finish();
			}
		});
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Analytics
		EventBus.getDefault().post(new RFReport(RFReport.Type.REGISTRATION_DONE_SCREEN));
	}
	
	@Override
	public void onBackPressed()
	{
		// the registration is stored already: the button is the only way forward
	}
}
