/*
 * Checks the screens MainActivity opens on start or resume before the main screen can be used. The
 * first test clears the gates one at a time, permissions, then terms approval when the stored
 * terms hash differs from the computed one, then the upgrade info flagged by a preference,
 * resuming after each, until no screen opens. The second test keeps those gates closed and counts
 * starts: usage access is asked for only after a minimum number of starts, and
 * draw-over-other-apps comes after usage access is allowed. startMain creates and destroys a fresh
 * activity for each counted start.
 */
package com.veldetia.smpl.menu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import bo.com.viva.comptelfwd.smpl.R;

import com.veldetia.smpl.AppTestBase;
import com.veldetia.smpl.MainActivity;
import com.veldetia.smpl.config.TermsAndConditionsManager;
import com.veldetia.smpl.dialog.DrawOverOtherAppsActivity;
import com.veldetia.smpl.dialog.UsageAccessActivity;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.page.UpgradeInfoActivity;
import com.veldetia.smpl.registration.PermissionsActivity;
import com.veldetia.smpl.registration.TermsConditionsApprovalActivity;
import com.veldetia.smpl.storage.PreferenceStore;
import com.veldetia.smpl.util.HashUtil;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class GatesTest extends AppTestBase
{
	/**
	 * Preference key of the upgrade gate; true opens UpgradeInfoActivity on resume, and clicking
	 * its button sets it back to false.
	 */
	private static final String UPGRADE = "com.veldetia.smpl.interaction.UpgradeManager.PREF_KEY_SHOW_UI_2_UPGRADE";

	@Test
	public void resumeOpensPermissionsTermsAndUpgradeGates()
	{
		register("70011007");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		assertStarted(main.get(), PermissionsActivity.class);

		grantPermissions(app);
		TermsAndConditionsManager terms = TermsAndConditionsManager.getInstance(app);
		// Storing the computed hash plus one makes the stored and current hashes differ, which
		// opens the terms approval screen on resume.
		terms.saveHash(terms.computeHash() + 1);
		main.pause().resume();
		assertStarted(main.get(), TermsConditionsApprovalActivity.class);
		// accepting stores the hash and sends it to the operator, whose hash differs
		TermsConditionsApprovalActivity approval = Robolectric.buildActivity(TermsConditionsApprovalActivity.class).setup().get();
		approval.findViewById(R.id.button_activity_registration_terms_conditions_approval_accept).performClick();
		assertTrue(approval.isFinishing());
		server.subscriber("70011007").termsHash = "1";
		runJobs(ClientNetworkJob.TYPE_TEC_GET_HASH, ClientNetworkJob.TYPE_TEC_HASH_UPDATE);
		// HashUtil.parse falls back to 0 here; the assertion expects the server's hash to equal
		// the app's computed hash after both jobs.
		assertEquals(terms.computeHash(), HashUtil.parse(server.subscriber("70011007").termsHash, 0));
		PreferenceStore.getInstance(app).put(PreferenceStore.PreferenceType.BOOLEAN, UPGRADE, true);
		main.pause().resume();
		assertStarted(main.get(), UpgradeInfoActivity.class);
		UpgradeInfoActivity upgrade = Robolectric.buildActivity(UpgradeInfoActivity.class).setup().get();
		upgrade.findViewById(R.id.text_view_activity_upgrade_info_button).performClick();
		assertTrue(upgrade.isFinishing());
		assertEquals(false, PreferenceStore.getInstance(app).get(PreferenceStore.PreferenceType.BOOLEAN, UPGRADE));

		main.pause().resume();
		// With all three gates cleared, resuming opens nothing.
		assertNull(shadowOf(main.get()).getNextStartedActivity());
	}

	@Test
	public void usageAccessThenDrawOverPromptsAfterMinimumStarts()
	{
		register("70011008");
		server.subscriber("70011008").trialUsed = true;
		// The sync makes the app pick up trialUsed from the server before the starts are counted.
		ClientNetworkJob.runNow(app, ClientNetworkJob.TYPE_SYNC);
		runJobs(ClientNetworkJob.TYPE_SYNC);
		grantPermissions(app);
		// Saving the current hash keeps the terms gate closed during the counted starts.
		TermsAndConditionsManager.getInstance(app).saveHash(TermsAndConditionsManager.getInstance(app).computeHash());
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
		int min = app.getResources().getInteger(R.integer.special_permissions_min_cnt);
		// For example, with a minimum of 3, starts 1 to 3 open nothing and the fourth opens the
		// usage access screen.
		for (int start = 1; start <= min; start++)
		{
			assertNull(startMain());
		}
		assertEquals(UsageAccessActivity.class.getName(), startMain());
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		assertEquals(DrawOverOtherAppsActivity.class.getName(), startMain());
	}

	/** Starts and ends one MainActivity; the name of the screen it opened, or null. */
	private String startMain()
	{
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Idling one second lets a delayed screen start happen before the started intent is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent started = shadowOf(main.get()).getNextStartedActivity();
		// Destroying each activity makes the next call a new start rather than a resume.
		main.pause().stop().destroy();
		return started == null ? null : started.getComponent().getClassName();
	}

	static void grantPermissions(android.app.Application app)
	{
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS);
	}

	private static void assertStarted(Activity from, Class<?> expected)
	{
		// Consumes the next started intent, so each call checks a screen opened after the previous
		// check.
		Intent started = shadowOf(from).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(expected.getName(), started.getComponent().getClassName());
	}
}
