package com.veldetia.smpl.dialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import bo.com.viva.comptelfwd.smpl.R;

/**
 * Explains why the app needs to draw over other apps (the quick-buy overlay), and sends the user
 * to the system's setting for this app.
 */
public class DrawOverOtherAppsActivity extends AppCompatActivity
{
	/**
	 * True when drawing over other apps is not allowed, so the prompt is needed. Before Android 6
	 * the permission is granted at install.
	 */
	public static boolean isPromptNeeded(Context context)
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_draw_over_other_apps);
		
		Button settingsButton = (Button) findViewById(R.id.button_activity_draw_over_other_apps_settings);
		settingsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				try
				{
					startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
							Uri.parse("package:" + getPackageName())));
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
