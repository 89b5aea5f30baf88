/*
 * Runs account-related jobs against the local OperatorServer after a real registration: terms hash
 * upload and comparison, local unregistering, dropping a stored registration with an empty regid,
 * and the reset jobs. The test instance subscribes to EventBus itself through onEvent, and it
 * registers only after the setup steps so that events from registration are left out of posted.
 * Jobs run only through runJobs, which keeps executing pending one-off jobs until none with the
 * requested tags remain.
 */
package com.veldetia.smpl.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evernote.android.job.JobRequest;
import com.veldetia.smpl.AppTestBase;
import com.veldetia.smpl.config.TermsAndConditionsManager;
import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.event.StickyEvents;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.interaction.events.RegIdEmptyEvent;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.net.NetworkJobScheduler;
import com.veldetia.smpl.notification.NotificationPrefs;
import com.veldetia.smpl.pojo.RegInfo;
import com.veldetia.smpl.util.HashUtil;
import com.veldetia.smpl.util.RequestStatusUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;

/** Terms hash jobs, local unregistering and the reset jobs. */
public class AccountJobsTest extends AppTestBase
{
	private static final String MSISDN = "71234567";
	private final List<Object> posted = new ArrayList<>();

	@Subscribe
	public void onEvent(Object event)
	{
		// AppEvents are stored by type and any other event by its class, so one list can be
		// checked for both, e.g. RegIdEmptyEvent.class.
		posted.add(event instanceof AppEvent ? ((AppEvent) event).type : event.getClass());
	}

	private int termsPref()
	{
		// Reads the stored terms hash straight from the manager's preferences; 0 is returned when
		// nothing is stored.
		return TermsAndConditionsManager.getInstance(app).getPreferences()
			.getInt("com.veldetia.smpl.config.TermsAndConditionsManager.PREF_KEY_TEC_HASH", 0);
	}

	@Test
	public void termsHashIsSentAfterRegistrationAndResentWhenServerDiffers()
	{
		register(MSISDN);
		// With no tags, runJobs runs every pending one-off job, including the terms hash upload
		// that registration scheduled.
		runJobs();
		int current = TermsAndConditionsManager.getInstance(app).computeHash();
		String sent = server.subscriber(MSISDN).termsHash;
		// The server holds the hash in HashUtil's DIGITS-wide text form; parsing it back with
		// default 0 must give the same int that was computed and stored locally.
		assertEquals(HashUtil.toDigits(current, HashUtil.DIGITS), sent);
		assertEquals(current, HashUtil.parse(sent, 0));
		assertEquals(current, termsPref());

		EventBus.getDefault().register(this);
		// When the server's hash equals the local one, the check posts TEC_GET_HASH_SUCCESS and
		// leaves no TYPE_TEC_HASH_UPDATE job pending.
		ClientNetworkJob.schedule(app, ClientNetworkJob.TYPE_TEC_GET_HASH, null);
		runJobs(ClientNetworkJob.TYPE_TEC_GET_HASH);
		assertTrue(posted.contains(AppEvent.AppEventType.TEC_GET_HASH_SUCCESS));
		assertTrue(com.evernote.android.job.JobManager.instance().getAllJobRequestsForTag(ClientNetworkJob.TYPE_TEC_HASH_UPDATE).isEmpty());

		// A differing server value should lead to an update, and running all jobs sends the local
		// hash again.
		server.subscriber(MSISDN).termsHash = "123";
		ClientNetworkJob.schedule(app, ClientNetworkJob.TYPE_TEC_GET_HASH, null);
		runJobs();
		assertEquals(sent, server.subscriber(MSISDN).termsHash);
	}

	@Test
	public void unregisterClientIsLocalAndCancelsPendingNotifications()
	{
		register(MSISDN);
		// Runs only the terms jobs; the notification checked next must be scheduled before
		// unregistering so that its cancelling can be seen.
		runJobs(ClientNetworkJob.TYPE_TEC_HASH_UPDATE_CHECK, ClientNetworkJob.TYPE_TEC_HASH_UPDATE);
		assertTrue(NotificationPrefs.getInstance(app).isScheduled(12341234));
		EventBus.getDefault().register(this);
		// Unregistering is local: the account, the pending notification and the sticky notice
		// change, while the server still holds the regid.
		NetworkJobScheduler.schedule(app, ClientNetworkJob.TYPE_UNREG_CLIENT, null);
		runJobs(ClientNetworkJob.TYPE_UNREG_CLIENT);
		assertFalse(Account.getInstance(app).isRegistered());
		assertTrue(posted.contains(AppEvent.AppEventType.UNREG_CLIENT_SUCCESS));
		assertTrue(StickyEvents.contains(app, "com.veldetia.smpl.event.StickyEvent.KEY_NOTIFY_UNREG_CLIENT"));
		assertFalse(NotificationPrefs.getInstance(app).isScheduled(12341234));
		assertNotNull("the server still knows the registration", server.subscriber(MSISDN).regid);

		// unregistering again without a registration fails and changes nothing
		posted.clear();
		// Without a registration the same job posts no UNREG_CLIENT_SUCCESS; posted was cleared
		// just before, so the earlier success does not count.
		NetworkJobScheduler.schedule(app, ClientNetworkJob.TYPE_UNREG_CLIENT, null);
		runJobs(ClientNetworkJob.TYPE_UNREG_CLIENT);
		assertFalse(posted.contains(AppEvent.AppEventType.UNREG_CLIENT_SUCCESS));
	}

	@Test
	public void storedRegistrationWithoutRegIdIsDroppedByTheNextJob()
	{
		register(MSISDN);
		runJobs();
		// A nonzero stored terms hash shows registration completed, so its reset to 0 further down
		// can be observed.
		assertTrue(termsPref() != 0);
		RegInfo broken = new RegInfo();
		// Registration info with an empty regid is stored, which the next network job is expected
		// to reject.
		broken.setRegid("");
		Account.getInstance(app).setRegInfo(broken);
		EventBus.getDefault().register(this);

		// The balance job is expected to post RegIdEmptyEvent and unregister instead of reporting
		// a balance, leaving regInfo null and the stored terms hash at 0.
		ClientNetworkJob.schedule(app, ClientNetworkJob.TYPE_BALANCE, null);
		runJobs(ClientNetworkJob.TYPE_BALANCE);
		assertTrue(posted.contains(RegIdEmptyEvent.class));
		assertTrue(posted.contains(AppEvent.AppEventType.UNREG_CLIENT_SUCCESS));
		assertFalse(posted.contains(AppEvent.AppEventType.BALANCE_SUCCESS));
		assertEquals(null, Account.getInstance(app).regInfo);
		assertEquals(0, termsPref());
	}

	@Test
	public void resetJobsMarkTheirStatusDone()
	{
		// Each reset type is scheduled through NetworkJobScheduler and all are run together;
		// afterwards RequestStatusUtil must report none of them in progress.
		String[] resets = {ClientNetworkJob.TYPE_RESET_SOFT, ClientNetworkJob.TYPE_RESET_HARD, ClientNetworkJob.TYPE_RESET_PURCHASES};
		for (String type : resets)
		{
			NetworkJobScheduler.schedule(app, type, null);
		}
		runJobs(resets);
		for (String type : resets)
		{
			assertFalse(type, RequestStatusUtil.isInProgress(type));
		}
	}
}
