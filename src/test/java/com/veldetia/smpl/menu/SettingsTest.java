/*
 * Exercises the settings screen's drawer switch and unregister flow. Each test registers a number,
 * builds SettingsActivity and clicks its rows. It then runs the queued network jobs and idles the
 * main looper, so asynchronous results reach the views before asserting. The drawer test counts
 * windows held by the window manager to see whether a data-request event adds an overlay. The
 * unregister tests confirm the dialog through confirmUnregister, then check both the local account
 * and the server's subscriber record.
 */
package com.veldetia.smpl.menu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.WindowManager;

import bo.com.viva.comptelfwd.smpl.R;

import com.veldetia.smpl.AppTestBase;
import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.jobs.DialogManager;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.registration.IntroActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class SettingsTest extends AppTestBase
{
	private static final String MSISDN = "70011002";
	/**
	 * Key read back through SettingsActivity.getBooleanPref. It has to match the key the activity
	 * writes, or the stored-value assertion fails.
	 */
	private static final String KEY = "com.veldetia.smpl.menu.SettingsActivity.PREF_KEY_DRAWER";

	@Test
	public void drawerSwitchIsStoredAndFollowedByOverlay()
	{
		register(MSISDN);
		DialogManager.getInstance(app);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		SwitchCompat drawer = settings.findViewById(R.id.switch_activity_settings_enable_drawer_button);
		boolean before = drawer.isChecked();
		// Toggles twice, to the opposite of the starting state and back, so each state is checked
		// once whatever the stored default was. For example, starting false gives true, then
		// false.
		for (boolean enabled : new boolean[] {!before, before})
		{
			settings.findViewById(R.id.relative_layout_activity_settings_enable_drawer).performClick();
			assertEquals(enabled, drawer.isChecked());
			assertEquals(enabled, SettingsActivity.getBooleanPref(app, KEY));
			int shown = overlays();
			EventBus.getDefault().post(new AppEvent(AppEvent.AppEventType.DATA_REQ));
			idle();
			// When enabled, posting DATA_REQ must add exactly one window. When disabled, the count
			// must stay as measured just before the post.
			assertEquals(enabled ? shown + 1 : shown, overlays());
		}
	}

	@Test
	public void unregisterAsksThenReturnsToRegistrationWithNotice()
	{
		register(MSISDN);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		confirmUnregister(settings);
		runJobs(ClientNetworkJob.TYPE_UNREG);
		assertFalse(Account.getInstance(app).isRegistered());
		assertNull(server.subscriber(MSISDN).regid);
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertTrue(Screens.shows(intro, app.getString(R.string.registration_intro_notification_unreg)));
	}

	@Test
	public void unregisterFailureShowsServerMessageAndKeepsAccount()
	{
		register(MSISDN);
		// With the server's regid cleared, the unregister job is expected to fail. The server's
		// text "Not registered" must then appear on the settings screen while the account stays
		// registered.
		server.subscriber(MSISDN).regid = null;
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		confirmUnregister(settings);
		runJobs(ClientNetworkJob.TYPE_UNREG);
		idle();
		assertTrue(Account.getInstance(app).isRegistered());
		assertTrue(Screens.shows(settings, "Not registered"));
	}

	private static void confirmUnregister(SettingsActivity settings)
	{
		settings.findViewById(R.id.relative_layout_activity_settings_unregister).performClick();
		// The click must have shown the AlertDialog synchronously, since getLatestDialog returns
		// the most recent dialog from any source.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private int overlays()
	{
		// Number of views the shadow window manager holds for the application context. It is used
		// only as a before/after count, not as an absolute value.
		return ((ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE))).getViews().size();
	}
}
