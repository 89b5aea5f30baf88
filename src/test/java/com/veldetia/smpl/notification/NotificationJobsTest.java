/*
 * Tests timed, poke and periodic notification jobs against the server and the app's preferences.
 * Helpers read posted notifications from the shadow NotificationManager by id, and collect the
 * notification id carried in each queued fire_timed_notification job. Another helper pushes a
 * client configuration whose do-not-disturb window is given in hours relative to now. Tests
 * schedule jobs through the app's schedulers and run them with runJobs or JobRunner. They then
 * check titles, shown-state in NotificationPrefs and which job requests remain queued.
 * doNotDisturbWindowRules instead calls TimeUtils directly with fixed times.
 */
package com.veldetia.smpl.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.JobRunner;
import com.veldetia.smpl.AppTestBase;
import com.veldetia.smpl.config.ConfigurationManager;
import com.veldetia.smpl.jobs.FireTimedNotificationJob;
import com.veldetia.smpl.pojo.ClientConfig;
import com.veldetia.smpl.pojo.ConfigItem;
import com.veldetia.smpl.reminder.ReminderScheduler;
import com.veldetia.smpl.util.TimeUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

/** Timed, poke and periodic notification jobs and the reminder. */
public class NotificationJobsTest extends AppTestBase
{
	private static final String MSISDN = "71234567";
	private static final String TIMED = "fire_timed_notification";
	/**
	 * Extras key the jobs carry the notification id under. timedIds reads it with default 0, so a
	 * job without the extra shows up as 0.
	 */
	private static final String ID_KEY = "com.veldetia.smpl.jobs.FireTimedNotification.NOTIFICATION_ID";

	private ShadowNotificationManager notifications()
	{
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private String title(int id)
	{
		Notification n = notifications().getNotification(id);
		// Returns null when no notification with that id is posted, so assertEquals(null,
		// title(...)) means nothing was posted. A posted notification with no title gives the text
		// "null" through String.valueOf.
		return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	private List<Integer> timedIds()
	{
		List<Integer> ids = new ArrayList<>();
		for (JobRequest r : JobManager.instance().getAllJobRequestsForTag(TIMED))
		{
			ids.add(r.getExtras().getInt(ID_KEY, 0));
		}
		return ids;
	}

	/** Do-not-disturb from now + startHours to now + endHours (local time). */
	private void setDnd(int startHours, int endHours)
	{
		ClientConfig config = new ClientConfig();
		config.setVersion(2);
		// Times are formatted HH:mm with Locale.ROOT so the digits are ASCII whatever the default
		// locale. For example, startHours 2 at 10:15 gives 12:15. Seconds are dropped.
		config.setConfigs(Arrays.asList(item("server", "http://127.0.0.1:" + server.getPort()),
			item("dnd_mode_start_time", DateTime.now().plusHours(startHours).toString("HH:mm", Locale.ROOT)),
			item("dnd_mode_end_time", DateTime.now().plusHours(endHours).toString("HH:mm", Locale.ROOT))));
		ConfigurationManager.getInstance(app).updateConfig(config);
	}

	private static ConfigItem item(String name, String value)
	{
		ConfigItem item = new ConfigItem();
		item.setName(name);
		item.setType("string");
		item.setValue(value);
		item.setEnabled(true);
		return item;
	}

	@Test
	public void reminderAndTimedNotificationsShowOnlyForRegisteredUser()
	{
		// the start queued the intro (in a day) and the daily summary
		assertTrue(timedIds().containsAll(Arrays.asList(12341234, 45674567)));
		for (JobRequest r : JobManager.instance().getAllJobRequestsForTag(TIMED))
		{
			if (r.getExtras().getInt(ID_KEY, 0) == 12341234)
			{
				// 24 * 3600000 ms is one day, so this job must start 86,400,000 ms after
				// scheduling.
				assertEquals(24 * 3600000L, r.getStartMs());
			}
		}
		runJobs(TIMED);
		// Before registration, running the queued timed jobs must post nothing.
		assertTrue(notifications().getAllNotifications().isEmpty());

		register(MSISDN);
		// A window from two to three hours ahead keeps now outside do-not-disturb, so the jobs run
		// below may post at once.
		setDnd(2, 3);
		runJobs(TIMED);
		// Each id is scheduled directly. Each must then post a notification with a non-empty title
		// and be recorded as shown.
		int[] ids = {12341234, 45674567, 22223333, 22223344, 11223344};
		for (int id : ids)
		{
			FireTimedNotificationJob.scheduleTimedNotification(app, id);
		}
		runJobs(TIMED);
		assertEquals("Welcome", title(12341234));
		for (int id : ids)
		{
			assertTrue(id + " shown", NotificationPrefs.getInstance(app).isShown(id));
			assertTrue(title(id) != null && !title(id).isEmpty());
		}

		// the intro is not queued again once shown, the daily summary is
		ReminderScheduler.schedule(app);
		// Once all have been shown, rescheduling leaves exactly one timed job queued, and it holds
		// 45674567.
		assertEquals(Arrays.asList(45674567), timedIds());
	}

	private static JsonObject poke(String id, int priority, String target)
	{
		// Builds a minimal poke whose title equals its id, so a posted title tells which poke was
		// chosen. Values are inserted without escaping, so they must not contain quotes.
		return JsonParser.parseString("{\"id\":\"" + id + "\",\"title\":\"" + id + "\",\"type\":\"poke\",\"packetids\":[],"
			+ "\"targets\":[\"" + target + "\"],\"priority\":" + priority + ",\"langs\":[]}").getAsJsonObject();
	}

	@Test
	public void pokeNotificationShowsBestNewPokeOncePerDayOutsideDoNotDisturb()
	{
		JsonArray pokes = server.catalogue.getAsJsonArray("pokes");
		// Highest priority, but its target is client rather than notification, and no round below
		// expects it.
		pokes.add(poke("poke-client", 9, "client"));
		pokes.add(poke("poke-a", 3, "notification"));
		pokes.add(poke("poke-b", 3, "notification"));
		register(MSISDN);
		// A window from an hour ago to an hour ahead puts now inside do-not-disturb.
		setDnd(-1, 1);
		runJobs(TIMED);
		assertEquals(null, title(NotificationPrefs.POKE_NOTIFICATION_ID));
		// postponed to the end of the window, with the same id
		JobRequest later = JobManager.instance().getAllJobRequestsForTag(TIMED).iterator().next();
		assertEquals(NotificationPrefs.POKE_NOTIFICATION_ID, later.getExtras().getInt(ID_KEY, 0));
		// Expected delay is the window end minus now. The end is now plus one hour, truncated to
		// the minute because the window is stored as HH:mm. A 2,000 ms tolerance covers time
		// passing between the calls.
		assertEquals(DateTime.now().plusHours(1).withSecondOfMinute(0).withMillisOfSecond(0).getMillis() - System.currentTimeMillis(),
			later.getStartMs(), 2000);
		// Clears the postponed request so that the following rounds see only the jobs they
		// schedule.
		JobManager.instance().cancelAll();

		// highest priority among new notification pokes, the first one on a tie; each shown once a day
		setDnd(2, 3);
		// Expected title per round: the two priority-3 notification pokes in the order they were
		// added, then Discounted week, then null once every candidate has been shown that day.
		for (String expected : new String[] {"poke-a", "poke-b", "Discounted week", null})
		{
			FireTimedNotificationJob.scheduleTimedNotification(app, NotificationPrefs.POKE_NOTIFICATION_ID);
			runJobs(TIMED);
			assertEquals(expected, title(NotificationPrefs.POKE_NOTIFICATION_ID));
			if ("Discounted week".equals(expected))
			{
				Notification shown = notifications().getNotification(NotificationPrefs.POKE_NOTIFICATION_ID);
				// The content intent of that notification must carry the packet "week" under
				// PACKET_SELECTED.
				assertEquals("week", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra(NotificationPrefs.PACKET_SELECTED));
			}
			((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		}
	}

	/** Do-not-disturb window rule: [start, end), wrapping midnight when end is before start. */
	@Test
	public void doNotDisturbWindowRules()
	{
		DateTime day = new DateTime(2026, 3, 10, 0, 0);
		// Window 22 to 8 wraps midnight. 23:00 and 07:59 fall inside; 08:00 and 21:59 fall
		// outside, so the end itself is excluded.
		assertTrue(TimeUtils.isWithinRange(day.withTime(23, 0, 0, 0), 22, 8, 0, 0));
		assertTrue(TimeUtils.isWithinRange(day.withTime(7, 59, 0, 0), 22, 8, 0, 0));
		assertFalse(TimeUtils.isWithinRange(day.withTime(8, 0, 0, 0), 22, 8, 0, 0));
		assertFalse(TimeUtils.isWithinRange(day.withTime(21, 59, 0, 0), 22, 8, 0, 0));
		// Arguments are start hour, end hour, start minute, end minute. So 12,13,30,0 is 12:30 to
		// 13:00, and 12:29 falls outside. Equal start and end give an empty window.
		assertTrue(TimeUtils.isWithinRange(day.withTime(12, 30, 0, 0), 12, 13, 30, 0));
		assertFalse(TimeUtils.isWithinRange(day.withTime(12, 29, 0, 0), 12, 13, 30, 0));
		assertFalse(TimeUtils.isWithinRange(day.withTime(12, 0, 0, 0), 12, 12, 0, 0));
		DateTime ten = day.withTime(10, 0, 0, 0);
		// From 10:00, the next 8:00 is on the following day, 22 hours away. Asking for 10:00
		// itself yields a full day, not zero.
		assertEquals(22 * 3600000L, TimeUtils.millisUntil(ten, 8, 0, ten.getMillis()));
		assertEquals(24 * 3600000L, TimeUtils.millisUntil(ten, 10, 0, ten.getMillis()));
		assertEquals(7, TimeUtils.parseHour("7:30"));
		assertEquals(30, TimeUtils.parseMinute("7:30"));
		// An out-of-range hour such as 25 is parsed as 0.
		assertEquals(0, TimeUtils.parseHour("25:00"));
	}

	@Test
	public void periodicJobDropsStaleEntriesAndQueuesPokeCheck()
	{
		register(MSISDN);
		// Drops the timed jobs queued so far, so the final check sees only what the periodic job
		// queues.
		JobManager.instance().cancelAllForTag(TIMED);
		NotificationPrefs prefs = NotificationPrefs.getInstance(app);
		prefs.saveConsumedPokes(Arrays.asList("poke-gone", "poke-week"));
		NotificationPrefs.getPreferences(app).edit()
			.putString(NotificationPrefs.PREF_KEY_POKE_SHOWN, "{\"day\":\"2000-01-01\",\"ids\":[\"poke-week\"]}").apply();

		// Runs the first queued periodic request directly. One must already be queued, or next()
		// throws NoSuchElementException.
		JobRunner.run(app, JobManager.instance().getAllJobRequestsForTag("fire_periodic_notification").iterator().next());
		prefs = NotificationPrefs.getInstance(app);
		// "poke-gone" must be dropped while "poke-week" is kept.
		assertEquals(Arrays.asList("poke-week"), prefs.consumedPokes);
		assertFalse(prefs.shownPokes.hasEntries());
		assertEquals(Arrays.asList(NotificationPrefs.POKE_NOTIFICATION_ID), timedIds());
	}
}
