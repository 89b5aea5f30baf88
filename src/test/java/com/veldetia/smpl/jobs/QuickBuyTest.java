package com.veldetia.smpl.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewRootImpl;
import android.view.WindowManager;
import android.widget.Button;

import bo.com.viva.comptelfwd.smpl.R;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.JobRunner;
import com.veldetia.smpl.AppTestBase;
import com.veldetia.smpl.dialog.DataRequestDialog;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.interaction.QuickBuyService;
import com.veldetia.smpl.menu.SettingsActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * A mobile network without internet and no packet: the periodic quick-buy check that the app
 * schedules starts the service, whose data-request overlay closes once the network is validated
 * and buys the offered packet through the stand-in.
 */
public class QuickBuyTest extends AppTestBase
{
	/** Runs the periodic check that MainApplication scheduled, as the platform would. */
	private void runPeriodicCheck()
	{
		for (JobRequest request : JobManager.instance().getAllJobRequestsForTag("quick_buy_check"))
		{
			if (request.isPeriodic())
			{
				JobRunner.run(app, request);
			}
		}
	}

	/** Runs the check; the service it starts shows its overlay. */
	private ServiceController<QuickBuyService> startServiceFromCheck()
	{
		runPeriodicCheck();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(QuickBuyService.class.getName(), started.getComponent().getClassName());
		ServiceController<QuickBuyService> service = Robolectric.buildService(QuickBuyService.class, started).create().startCommand(0, 1);
		idle();
		assertEquals(1, overlays().size());
		assertTrue(overlays().get(0) instanceof DataRequestDialog);
		return service;
	}

	/** Runs the main looper until the overlay's exit animation starts, then to its end. */
	private void finishExitAnimation()
	{
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		while (overlays().get(0).getAnimation() == null && !looper.isIdle())
		{
			looper.runOneTask();
		}
		// Robolectric's animation runner sizes an uninitialized animation from a View parent, which
		// an overlay (parent: its view root) lacks; the draw pass would have initialized it
		overlays().get(0).getAnimation().initialize(1, 1, 1, 1);
		looper.idleFor(Duration.ofSeconds(2));
	}

	/** The views attached to the window manager (Robolectric lists their view roots). */
	private List<View> overlays()
	{
		List<View> views = new ArrayList<>();
		for (Object root : (List<?>) ((ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE))).getViews())
		{
			views.add(root instanceof View ? (View) root : ((ViewRootImpl) root).getView());
		}
		return views;
	}

	@Test
	public void periodicCheckOnMobileWithoutInternetOffersPacketUntilOnline()
	{
		register("71234567");
		runJobs();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
			ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		SettingsActivity.setDrawerEnabled(app, false);
		runPeriodicCheck();
		assertNull(shadowOf(app).getNextStartedService());
		SettingsActivity.setDrawerEnabled(app, true);

		ServiceController<QuickBuyService> service = startServiceFromCheck();
		setValidated(false);
		idle();
		assertEquals(1, overlays().size());
		setValidated(true);
		finishExitAnimation();
		assertTrue(overlays().isEmpty());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());

		setValidated(false);
		service = startServiceFromCheck();
		ArrayList<View> buy = new ArrayList<>();
		overlays().get(0).findViewsWithText(buy, app.getString(R.string.data_request_dialog_button_buy), View.FIND_VIEWS_WITH_TEXT);
		for (View view : buy)
		{
			if (view instanceof Button)
			{
				view.performClick();
			}
		}
		JobRunner.run(app, JobManager.instance().getAllJobRequestsForTag("com.veldetia.smpl.net.ClientNetworkJob.TYPE_PURCHASE").iterator().next());
		finishExitAnimation();
		assertTrue(server.subscriber("71234567").trialUsed);
		assertTrue(PacketManager.getInstance(app).hasAnyPacket());
		assertTrue(overlays().isEmpty());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}
}
