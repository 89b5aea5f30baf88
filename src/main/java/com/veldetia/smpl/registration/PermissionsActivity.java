package com.veldetia.smpl.registration;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import bo.com.viva.comptelfwd.smpl.R;

import com.veldetia.smpl.dialog.PermissionChecker;
import com.veldetia.smpl.pojo.RFReport;
import com.veldetia.smpl.util.ActivityUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * Explains and requests the runtime permissions that PermissionChecker checks. The screen closes
 * once all of them are granted; MainActivity's permission gate opens it again otherwise.
 */
public class PermissionsActivity extends AppCompatActivity
{
	private static final int REQUEST_PERMISSIONS = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration_permissions);
		
		Button grantButton = (Button) findViewById(R.id.button_activity_registration_permissions_grant);
		grantButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Analytics
				EventBus.getDefault().post(new RFReport(RFReport.Type.PERMISSIONS_CHECK));
				
				requestMissingPermissions();
			}
		});
		
		// Analytics
		EventBus.getDefault().post(new RFReport(RFReport.Type.PERMISSIONS_SCREEN));
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Permissions may have been granted in the system settings meanwhile.
		if (PermissionChecker.getInstance(this).hasAllPermissions())
			finish();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		if (requestCode == REQUEST_PERMISSIONS && PermissionChecker.getInstance(this).hasAllPermissions())
			finish();
	}
	
	@Override
	public void onBackPressed()
	{
		// Without the permissions the app cannot be used, so back leaves the app instead of
		// returning to the gate that opened this screen.
		ActivityUtils.exitApp(this);
	}
	
	private void requestMissingPermissions()
	{
		String[] missing = PermissionChecker.getInstance(this).getMissingPermissions();
		if (missing.length == 0)
			finish();
		else
			ActivityCompat.requestPermissions(this, missing, REQUEST_PERMISSIONS);
	}
}
