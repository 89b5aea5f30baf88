/*
 * Settings screen with a drawer toggle, a language row that is always hidden, and an unregister
 * action. The drawer setting is a boolean in a private preferences file named after the package.
 * Each change writes that preference, posts a DrawerEvent and an ActivityEvent, and cancels the
 * quick-buy check when enabling. Static helpers let other code read these preferences and change
 * the drawer setting without opening the screen. Unregistering is confirmed by a dialog and runs
 * as a network job. A failure arrives as UNREG_FAILED while the screen is registered and shows a
 * snackbar offering a retry.
 */
package com.veldetia.smpl.menu;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;

import bo.com.viva.comptelfwd.smpl.R;

import com.veldetia.smpl.config.PropertyManager;
import com.veldetia.smpl.dialog.DialogHelper;
import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.interaction.InteractionEvents.ActivityEvent;
import com.veldetia.smpl.interaction.InteractionEvents.DrawerEvent;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.jobs.QuickBuyCheckJob;
import com.veldetia.smpl.net.ClientNetworkJob;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsActivity extends AppCompatActivity
{
	
	final private Handler		handler	= new Handler();
	
	private RelativeLayout		rootLayout;
	private SwitchCompat		drawerSwitch;
	private TextSwitcher		languageSwitcher;
	
	AlertDialog					unregisterDialog;
	private Snackbar			errorSnackbar;
	
	private SharedPreferences	prefs;
	
	private Runnable			pendingRunnable;
	
	/**
	 * Value from PropertyManager, used when no drawer preference has been stored yet.
	 */
	private boolean				defaultDrawerEnabled;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		
		prefs = getPrefs(this);
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		
		rootLayout = (RelativeLayout) findViewById(R.id.relative_layout_activity_settings);
		
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_activity_settings_toolbar);
		
		toolbar.setTitle(R.string.action_settings);
		
		setSupportActionBar(toolbar);
		
		defaultDrawerEnabled = PropertyManager.getInstance(this).isStandalonePacketDrawerEnabled();
		
		final RelativeLayout drawerLayout = (RelativeLayout) findViewById(R.id.relative_layout_activity_settings_enable_drawer);
		drawerSwitch = (SwitchCompat) findViewById(R.id.switch_activity_settings_enable_drawer_button);
		// Provisional value; the last line of onCreate replaces it with the stored preference.
		drawerSwitch.setChecked(defaultDrawerEnabled);
		
		final RelativeLayout languageLayout = (RelativeLayout) findViewById(R.id.relative_layout_activity_settings_switch_language);
		languageSwitcher = (TextSwitcher) findViewById(R.id.text_switcher_activity_settings_switch_language_body);
		
		final RelativeLayout unregisterLayout = (RelativeLayout) findViewById(R.id.relative_layout_activity_settings_unregister);
		
		// Tapping the row flips the switch in code, so the new value is the negation of its
		// current state.
		drawerLayout.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				final boolean enabled = !drawerSwitch.isChecked();
				
				drawerSwitch.setChecked(enabled);
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("com.veldetia.smpl.menu.SettingsActivity.PREF_KEY_DRAWER", enabled);
				editor.apply();
				
				notifyDrawerChanged(enabled, getApplicationContext());
				
				EventBus.getDefault().post(
						new ActivityEvent(enabled ? ActivityEvent.ActivityEventType.SETTINGS_DRAWER_ENABLE
								: ActivityEvent.ActivityEventType.SETTINGS_DRAWER_DISABLE));
			}
		});
		
		// A SwitchCompat has already toggled itself when its click listener runs, so isChecked is
		// the new value here.
		drawerSwitch.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				final boolean enabled = drawerSwitch.isChecked();
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("com.veldetia.smpl.menu.SettingsActivity.PREF_KEY_DRAWER", enabled);
				editor.apply();
				
				notifyDrawerChanged(enabled, getApplicationContext());
				
				EventBus.getDefault().post(
						new ActivityEvent(enabled ? ActivityEvent.ActivityEventType.SETTINGS_DRAWER_ENABLE
								: ActivityEvent.ActivityEventType.SETTINGS_DRAWER_DISABLE));
			}
		});
		
		// The language row and its divider are hidden unconditionally.
		languageLayout.setVisibility(View.GONE);
		
		findViewById(R.id.view_activity_settings_divider_3).setVisibility(View.GONE);
		
		unregisterLayout.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// the confirmation dialog is built once and reused
				if (unregisterDialog == null)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this,
							R.style.AlertDialogTheme);
					
					final String title = getString(R.string.text_settings_unregister_dialog_title);
					final String body = getString(R.string.text_settings_unregister_dialog_body);
					final String okText = getString(R.string.text_settings_unregister_dialog_button_ok);
					final String cancelText = getString(R.string.text_settings_unregister_dialog_button_cancel);
					
					// Not cancelable, so the dialog closes only through its two buttons.
					builder.setTitle(title).setMessage(body).setCancelable(false);
					
					final AlertDialog dialog = builder.create();
					
					dialog.setButton(DialogInterface.BUTTON_POSITIVE, okText, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							// The dialog button closes the dialog; the job's outcome comes back
							// later as an event.
							ClientNetworkJob.schedule(SettingsActivity.this, "com.veldetia.smpl.net.ClientNetworkJob.TYPE_UNREG", null);
						}
					});
					
					dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelText, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							if (unregisterDialog != null && unregisterDialog.isShowing())
								unregisterDialog.dismiss();
						}
					});
					
					unregisterDialog = dialog;
				}
				
				if (unregisterDialog != null)
				{
					if (!unregisterDialog.isShowing())
						unregisterDialog.show();
				}
				
			}
		});
		
		// Uses the stored preference if present and falls back to defaultDrawerEnabled.
		drawerSwitch.setChecked(prefs.getBoolean("com.veldetia.smpl.menu.SettingsActivity.PREF_KEY_DRAWER", defaultDrawerEnabled));
		
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		if (!EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().register(this);
		
		EventBus.getDefault().post(new ActivityEvent(ActivityEvent.ActivityEventType.ACTIVITY_PREFERENCES_IN));
	}
	
	@Override
	protected final void onResumeFragments()
	{
		super.onResumeFragments();
		DialogHelper.getInstance(this).bind(this);
	}
	
	@Override
	protected void onPause()
	{
		DialogHelper.getInstance(this).unbind(this);
		
		super.onPause();
	}
	
	@Override
	protected void onStop()
	{
		if (EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().unregister(this);
		
		if (pendingRunnable != null)
		{
			handler.removeCallbacks(pendingRunnable);
			pendingRunnable = null;
		}
		
		EventBus.getDefault().post(new ActivityEvent(ActivityEvent.ActivityEventType.ACTIVITY_PREFERENCES_OUT));
		
		super.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
		DialogHelper.getInstance(this).unbind(this);
		
		super.onDestroy();
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(AppEvent event)
	{
		switch ((AppEvent.AppEventType) event.type)
		{
			case UNREG_FAILED:
				if (errorSnackbar == null)
				{
					errorSnackbar = buildUnregisterError();
				}
				errorSnackbar = buildUnregisterError();
				if (!errorSnackbar.isShown())
					errorSnackbar.show();
				break;
			default:
				break;
		
		}
	}
	
	/**
	 * The default depends on the key. The drawer key falls back to PropertyManager's setting, and
	 * any other key falls back to true.
	 */
	public static boolean getBooleanPref(final Context context, final String key)
	{
		final SharedPreferences prefs = getPrefs(context);
		
		return prefs.getBoolean(key, "com.veldetia.smpl.menu.SettingsActivity.PREF_KEY_DRAWER".equals(key) ? PropertyManager.getInstance(context)
				.isStandalonePacketDrawerEnabled() : true);
	}
	
	/**
	 * Same effect as the on-screen toggles, but posts the ActivityEvent before the DrawerEvent,
	 * the reverse of the click handlers' order.
	 */
	public static void setDrawerEnabled(final Context context, final boolean enabled)
	{
		
		final SharedPreferences prefs = getPrefs(context);
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("com.veldetia.smpl.menu.SettingsActivity.PREF_KEY_DRAWER", enabled);
		editor.apply();
		
		EventBus.getDefault().post(
				new ActivityEvent(enabled ? ActivityEvent.ActivityEventType.SETTINGS_DRAWER_ENABLE
						: ActivityEvent.ActivityEventType.SETTINGS_DRAWER_DISABLE));
		notifyDrawerChanged(enabled, context);
	}
	
	/**
	 * Posts the new state as a DrawerEvent. Enabling also cancels the quick-buy check, and
	 * disabling schedules nothing here.
	 */
	private static void notifyDrawerChanged(final boolean enabled, final Context context)
	{
		EventBus.getDefault().post(new DrawerEvent(enabled));
		
		if (enabled)
			QuickBuyCheckJob.cancelQuickBuyCheck(context);
	}
	
	/**
	 * Resolves through the application context, so every caller reads the same file: the package
	 * name plus ".SettingsActivity".
	 */
	private static SharedPreferences getPrefs(final Context context)
	{
		final Context appContext = context.getApplicationContext();
		return appContext.getSharedPreferences(appContext.getPackageName() + ".SettingsActivity",
				Context.MODE_PRIVATE);
	}
	
	/**
	 * The snackbar's action reuses the dialog's OK label and schedules the unregister job again,
	 * so a retry also reports back through UNREG_FAILED.
	 */
	private Snackbar buildUnregisterError()
	{
		String label = PacketManager.getInstance(this).errorMessage;
		
		Snackbar snackbar = Snackbar.make(rootLayout, label, Snackbar.LENGTH_LONG);
		
		snackbar.setAction(getString(R.string.text_settings_unregister_dialog_button_ok), new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				ClientNetworkJob.schedule(SettingsActivity.this, "com.veldetia.smpl.net.ClientNetworkJob.TYPE_UNREG", null);
			}
		});
		
		return snackbar;
		
	}
}
