/*
 * Drives the app from MainActivity in Robolectric. It checks that start-up leaves the periodic
 * sync job scheduled and sends an unregistered user to the intro screen. It walks a user whose SIM
 * operator is not in the configured valid codes through order-SIM, terms and the number screen. It
 * also checks that foreground tracking survives a second main screen and a rotation. Screens are
 * followed with next(), which builds the activity the previous one started, so each step depends
 * on the previous click having started exactly that class. Config, SIM operator and validation are
 * set before MainActivity is built, so they are in place when its setup runs.
 */
package com.veldetia.smpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import bo.com.viva.comptelfwd.smpl.R;

import com.evernote.android.job.JobManager;
import com.veldetia.smpl.config.ConfigurationManager;
import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.pojo.ClientConfig;
import com.veldetia.smpl.pojo.ConfigItem;
import com.veldetia.smpl.registration.InputNumberActivity;
import com.veldetia.smpl.registration.IntroActivity;
import com.veldetia.smpl.registration.OrderSimActivity;
import com.veldetia.smpl.registration.TermsConditionsApprovalActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AppStartTest extends AppTestBase
{
	/**
	 * Tag of the warnings bottom sheet, looked up by string on the number screen; it has to match
	 * the tag the app shows the sheet under, or findFragmentByTag returns null and the next line
	 * fails on getView.
	 */
	private static final String SHEET = "com.veldetia.smpl.registration.WarningsBottomSheet.TAG";

	@Test
	public void startSchedulesPeriodicJobsAndSendsNewUserToRegistration()
	{
		// The sync job is looked up by its tag before any activity exists, so it must already have
		// been scheduled while the application was created.
		assertFalse(JobManager.instance().getAllJobRequestsForTag("com.veldetia.smpl.net.ClientNetworkJob.TYPE_SYNC").isEmpty());
		// setup() runs create, start and resume, so by the time get() returns MainActivity has
		// already started whichever screen it routes to.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A fresh test has no registration, so the started activity must be IntroActivity; next()
		// fails if nothing or another class was started.
		next(main, IntroActivity.class);
	}

	@Test
	public void simOfAnotherOperatorIsOfferedOrderSimThenTermsThenWarnedOnNumberScreen()
	{
		// Pushes a version 2 config, above the version 1 config from startServer, with a
		// valid_operator_codes entry of 73601.
		ConfigItem codes = new ConfigItem();
		codes.setName("valid_operator_codes");
		codes.setType("string");
		codes.setValue("73601");
		codes.setEnabled(true);
		ClientConfig config = new ClientConfig();
		config.setVersion(2);
		config.setConfigs(Collections.singletonList(codes));
		ConfigurationManager.getInstance(app).updateConfig(config);
		// 71610 is not among the valid codes, so the app should treat the SIM as another
		// operator's and open OrderSimActivity.
		shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperator("71610");
		// With the network validated, the offline warning on the sheet is expected to be GONE
		// further down.
		setValidated(true);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		OrderSimActivity orderSim = next(main, OrderSimActivity.class);
		// Picking the first order-SIM card leads to the terms screen, and accepting the terms
		// opens the number input.
		orderSim.findViewById(R.id.card_view_activity_registration_order_sim_one).performClick();
		TermsConditionsApprovalActivity terms = next(orderSim, TermsConditionsApprovalActivity.class);
		terms.findViewById(R.id.button_activity_registration_terms_conditions_approval_accept).performClick();
		InputNumberActivity number = next(terms, InputNumberActivity.class);

		// The warnings sheet is expected to be showing as soon as the number screen has finished
		// setup.
		Fragment sheet = number.getSupportFragmentManager().findFragmentByTag(SHEET);
		View warning = sheet.getView().findViewById(R.id.text_view_bottom_sheet_registration_warnings_invalid_operator);
		assertEquals(View.VISIBLE, warning.getVisibility());
		assertEquals(app.getString(R.string.text_registration_warnings_invalid_operator), ((TextView) warning).getText().toString());
		assertEquals(View.GONE, sheet.getView().findViewById(R.id.text_view_bottom_sheet_registration_warnings_offline).getVisibility());
		// The keypad still reaches the number field while the sheet is shown: pressing 7 makes the
		// field read "7".
		number.findViewById(R.id.keypad_view_activity_registration_input_number_keypad).findViewById(R.id.button_keypad_7).performClick();
		assertEquals("7", ((TextView) number.findViewById(R.id.text_input_layout_activity_registration_input_number_edit)).getText().toString());

		// Switching to 73601, a listed code, and broadcasting SIM_STATE_CHANGED should remove the
		// sheet; idle() runs the main-looper work the broadcast queued before the tag is checked
		// again.
		shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperator("73601");
		app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
		idle();
		assertNull(number.getSupportFragmentManager().findFragmentByTag(SHEET));
	}

	/**
	 * EventBus subscriber that records the type of each AppEvent in arrival order, so a test can
	 * check which transitions were posted after it registered.
	 */
	public static class Transitions
	{
		final List<Object> types = new ArrayList<>();

		@Subscribe
		public void onAppEvent(AppEvent event)
		{
			types.add(event.type);
		}
	}

	/** A main screen opened over another, then rotated: the app never turns background. */
	@Test
	public void secondMainScreenAndRotationKeepTheAppInForeground()
	{
		// Two MainActivity instances are resumed; stopping the first leaves the second in front,
		// so the app must still count as foreground.
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
		first.pause().stop();
		assertTrue(MainApplication.ForegroundTracker.isForeground(app));

		// The recorder is registered only after that stop, so it sees just the rotation and the
		// final stop.
		Transitions transitions = new Transitions();
		EventBus.getDefault().register(transitions);
		// recreate() destroys and rebuilds the second activity, as a configuration change would;
		// passing through stopped this way must not post APPLICATION_BACKGROUND.
		second.recreate();
		assertFalse(transitions.types.contains(AppEvent.AppEventType.APPLICATION_BACKGROUND));
		// Stopping the last visible main screen is where the app turns background, both as a
		// posted event and in ForegroundTracker.
		second.pause().stop();
		assertTrue(transitions.types.contains(AppEvent.AppEventType.APPLICATION_BACKGROUND));
		assertFalse(MainApplication.ForegroundTracker.isForeground(app));
	}
}
