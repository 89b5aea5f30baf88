package com.veldetia.smpl.dialog;

import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import bo.com.viva.comptelfwd.smpl.R;

/**
 * Explains why the app needs usage access, and sends the user to the system's usage access
 * settings.
 */
public class UsageAccessActivity extends AppCompatActivity
{
	/**
	 * True when usage access is missing, so the prompt is needed.
	 */
	public static boolean isPromptNeeded(Context context)
	{
		AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		return appOps == null
				|| appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName())
						!= AppOpsManager.MODE_ALLOWED;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_usage_access);
		
		Button settingsButton = (Button) findViewById(R.id.button_activity_usage_access_settings);
		settingsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				try
				{
					startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
				}
				catch (ActivityNotFoundException ignored)
				{
					// no settings page for it on this device
				}
				finish();
			}
		});
	}
}
