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

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRunner;
import com.veldetia.smpl.AppTestBase;
import com.veldetia.smpl.dialog.DataRequestDialog;
import com.veldetia.smpl.interaction.QuickBuyService;
import com.veldetia.smpl.menu.SettingsActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Offline without a packet: the quick-buy check starts the service, which shows the data-request overlay until connectivity returns. */
public class QuickBuyTest extends AppTestBase
{
	private void runCheck()
	{
		JobRunner.run(app, JobManager.instance().getAllJobRequestsForTag("quick_buy_check").iterator().next());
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
	public void offlineCheckStartsServiceWhoseOverlayClosesWhenOnline()
	{
		register("71234567");
		runJobs();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		SettingsActivity.setDrawerEnabled(app, false);
		runCheck();
		assertNull(shadowOf(app).getNextStartedService());

		SettingsActivity.setDrawerEnabled(app, true);
		runJobs("quick_buy_check");
		runCheck();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(QuickBuyService.class.getName(), started.getComponent().getClassName());

		ServiceController<QuickBuyService> service = Robolectric.buildService(QuickBuyService.class, started).create().startCommand(0, 1);
		idle();
		assertEquals(1, overlays().size());
		assertTrue(overlays().get(0) instanceof DataRequestDialog);

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
			ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).runOneTask();
		// Robolectric's animation runner sizes an uninitialized animation from a View parent, which
		// an overlay (parent: its view root) lacks; the draw pass would have initialized it
		overlays().get(0).getAnimation().initialize(1, 1, 1, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(overlays().isEmpty());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}
}
