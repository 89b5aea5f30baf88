/*
 * Checks what the app posts when the SIM or connectivity changes, the device info update for a
 * registered account on a new SIM, and the job run when an active packet expires. onEvent records
 * the type of every BaseEvent in posted. idle() runs the main-looper deliveries after each
 * broadcast so the list is complete before it is compared. Whole lists are compared, so both order
 * and the absence of extra events matter.
 */
package com.veldetia.smpl.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.evernote.android.job.JobManager;
import com.veldetia.smpl.AppTestBase;
import com.veldetia.smpl.config.ConfigurationManager;
import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.event.StateEvent;
import com.veldetia.smpl.events.BaseEvent;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.interaction.SessionMonitor;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.pojo.ClientConfig;
import com.veldetia.smpl.pojo.ConfigItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;

/** SIM and network change events, and the session timeout job. */
public class DeviceStateTest extends AppTestBase
{
	private final List<Object> posted = new ArrayList<>();

	@Subscribe
	public void onEvent(BaseEvent event)
	{
		posted.add(event.type);
	}

	@Test
	public void simAndNetworkChangesPostStateEvents()
	{
		// Valid codes are 73601 and 73602, and the server entry with the base's port is repeated
		// in the same version 2 config.
		ConfigItem item = new ConfigItem();
		item.setName("valid_operator_codes");
		item.setType("string");
		item.setValue("73601,73602");
		item.setEnabled(true);
		ConfigItem server = new ConfigItem();
		server.setName("server");
		server.setType("string");
		server.setValue("http://127.0.0.1:" + this.server.getPort());
		server.setEnabled(true);
		ClientConfig config = new ClientConfig();
		config.setVersion(2);
		config.setConfigs(Arrays.asList(item, server));
		ConfigurationManager.getInstance(app).updateConfig(config);
		EventBus.getDefault().register(this);
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

		// A ready SIM with 72201, which is not listed, should post SIM_CHANGED and then
		// INVALID_OPERATOR.
		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(telephony).setSimOperator("72201");
		app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
		idle();
		assertEquals(Arrays.asList(StateEvent.Type.SIM_CHANGED, AppEvent.AppEventType.INVALID_OPERATOR), posted);

		posted.clear();
		// A listed code posts SIM_CHANGED only.
		shadowOf(telephony).setSimOperator("73602");
		app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
		idle();
		assertEquals(Arrays.asList(StateEvent.Type.SIM_CHANGED), posted);

		posted.clear();
		// An absent SIM posts SIM_CHANGED followed by UNREGISTERED_SIM.
		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
		idle();
		assertEquals(Arrays.asList(StateEvent.Type.SIM_CHANGED, AppEvent.AppEventType.UNREGISTERED_SIM), posted);

		posted.clear();
		// A connectivity broadcast on its own posts only CONNECTIVITY_CHANGED.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals(Arrays.asList(StateEvent.Type.CONNECTIVITY_CHANGED), posted);
	}

	@Test
	public void newSimOfRegisteredAccountSendsDeviceInfo()
	{
		register("71234567");
		runJobs();
		// The device info stored on the server is cleared, so the check below can only pass
		// through a new upload after the SIM broadcast.
		server.subscriber("71234567").deviceInfo = null;
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
		app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
		idle();
		runJobs(ClientNetworkJob.TYPE_DEVICE_INFO_UPDATE);
		assertNotNull(server.subscriber("71234567").deviceInfo);
	}

	@Test
	public void expiredSessionSyncsOnlyRegisteredAccount()
	{
		// Without a registration the timeout job must not leave a one-off sync: each remaining
		// TYPE_SYNC request is periodic, and allMatch is also true if none is left.
		SessionMonitor.INSTANCE.onPacketExpired();
		runJobs(SessionMonitor.TAG_SESSION_TIMED_OUT);
		assertTrue(JobManager.instance().getAllJobRequestsForTag(ClientNetworkJob.TYPE_SYNC).stream().allMatch(r -> r.isPeriodic()));

		register("71234567");
		runJobs();
		// lastSyncMs is reset to 0, so only a sync run after this expiry can make it positive
		// again.
		Account.getInstance(app).lastSyncMs = 0L;
		SessionMonitor.INSTANCE.onPacketExpired();
		// The timeout job and any sync it schedules run in the same runJobs call, which loops
		// until neither tag is pending.
		runJobs(SessionMonitor.TAG_SESSION_TIMED_OUT, ClientNetworkJob.TYPE_SYNC);
		assertTrue(Account.getInstance(app).lastSyncMs > 0L);
	}
}
