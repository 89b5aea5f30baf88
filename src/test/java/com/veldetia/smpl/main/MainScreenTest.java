/*
 * Drives MainActivity through Robolectric against the server object, checking what the main screen
 * shows after sync, purchase, poke clicks and session expiry. openMain registers the subscriber,
 * grants the phone and SMS permissions, runs pending jobs and sets up the activity, keeping its
 * controller so tests can pause and resume it. Tests change state on the server side (active
 * packets, catalogue, balance), run the matching job, then read the result from the list's
 * PacketAdapter, the status panel and the snackbar text. clickItem finds a list position through
 * itemIds, and buy builds on clickItem, confirming on the purchase screen and handing its result
 * back to the main screen. Time-based cases move PacketManager.clockSkew and the server clock
 * forward together.
 */
package com.veldetia.smpl.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Menu;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import bo.com.viva.comptelfwd.smpl.R;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.veldetia.smpl.AppTestBase;
import com.veldetia.smpl.MainActivity;
import com.veldetia.smpl.b.PacketAdapter;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.interaction.SessionMonitor;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.page.PurchasePacketActivity;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import com.evernote.android.job.JobManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

public class MainScreenTest extends AppTestBase
{
	private static final String MSISDN = "70012345";

	/**
	 * Set only by openMain; tests that pause and resume the screen must call openMain first.
	 */
	private ActivityController<MainActivity> controller;

	private MainActivity openMain()
	{
		register(MSISDN);
		// Granted before setup, since without these permissions MainActivity opens the permissions
		// screen, as GatesTest checks.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS,
			Manifest.permission.READ_SMS);
		runJobs();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return controller.get();
	}

	private void sync()
	{
		// The sync is scheduled first and then run, so it goes through the same job path the app
		// uses.
		ClientNetworkJob.scheduleWithBackoff(app, ClientNetworkJob.TYPE_SYNC);
		runJobs(ClientNetworkJob.TYPE_SYNC);
	}

	/** Gives the subscriber, on the backend side, a packet activated the given minutes ago. */
	private void activeOnBackend(String duration, int minutesAgo)
	{
		JsonObject packet = new JsonObject();
		packet.addProperty("packetid", "hour");
		// Instant.toString gives an ISO-8601 UTC time; with "1h" and 10 minutes ago about 50
		// minutes remain, which the sync test expects to see as "49 m" once seconds have passed.
		packet.addProperty("activation", Instant.now().minus(Duration.ofMinutes(minutesAgo)).toString());
		packet.addProperty("duration", duration);
		packet.addProperty("type", "fwd");
		packet.addProperty("availableByApps", false);
		packet.add("appsPackageNames", new JsonArray());
		server.subscriber(MSISDN).activePackets.add(packet);
	}

	private static List<String> itemIds(MainActivity main)
	{
		// Any item that is neither a packet nor a poke is listed as "header", so tests can compare
		// the whole list order as strings.
		PacketAdapter adapter = (PacketAdapter) ((RecyclerView) main.findViewById(R.id.recycler_view_activity_main_items)).getAdapter();
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); i++)
		{
			ids.add(adapter.isPacketAt(i) || adapter.isPokeAt(i) ? adapter.getIdAt(i) : "header");
		}
		return ids;
	}

	private static void clickItem(MainActivity main, String id)
	{
		RecyclerView list = main.findViewById(R.id.recycler_view_activity_main_items);
		int position = itemIds(main).indexOf(id);
		// Scrolling comes first because findViewHolderForAdapterPosition returns null for
		// positions that have not been laid out.
		list.scrollToPosition(position);
		idle();
		list.findViewHolderForAdapterPosition(position).itemView.performClick();
		idle();
	}

	private static String text(Activity activity, int id)
	{
		TextView view = activity.findViewById(id);
		// Null when the view is absent, for example when no snackbar is showing.
		return view == null ? null : view.getText().toString();
	}

	private static boolean active(MainActivity main)
	{
		return ((com.veldetia.smpl.layout.StatusPanel) main.findViewById(R.id.relative_layout_activity_main_status_panel)).isConnected();
	}

	/** Taps the packet, confirms it on the purchase screen, runs the purchase and hands the result back. */
	private PurchasePacketActivity buy(MainActivity main, String id)
	{
		clickItem(main, id);
		PurchasePacketActivity purchase = next(main, PurchasePacketActivity.class);
		purchase.findViewById(R.id.button_activity_purchase_packet_button).performClick();
		runJobs(ClientNetworkJob.TYPE_PURCHASE);
		idle();
		// Delivers the purchase screen's result code and intent to the main screen's
		// onActivityResult, since both activities are driven separately here.
		shadowOf(main).receiveResult(purchase.getIntent(), shadowOf(purchase).getResultCode(), shadowOf(purchase).getResultIntent());
		idle();
		return purchase;
	}

	@Test
	public void syncShowsBackendStateOnMainScreen()
	{
		MainActivity main = openMain();
		assertFalse(active(main));
		assertEquals("Choose a packet below to connect.", text(main, R.id.text_view_panel_connection_inactive_details));
		assertEquals("7001 2345", text(main, R.id.text_view_nav_drawer_header_phone_number));
		assertEquals(List.of("poke-week", "poke-topup", "header", "trial", "hour", "day", "week"), itemIds(main));

		// the backend now holds an active packet and the week offer no longer targets the app
		activeOnBackend("1h", 10);
		// Emptying the targets of the first poke should drop "poke-week" from the list after the
		// sync.
		server.catalogue.getAsJsonArray("pokes").get(0).getAsJsonObject().add("targets", new JsonArray());
		// A last-sync time of 1 ms makes the last sync look long past, so the resume below leads
		// to a sync job.
		Account.getInstance(app).lastSyncMs = 1;
		controller.pause().resume();
		runJobs(ClientNetworkJob.TYPE_SYNC);
		idle();
		assertTrue(active(main));
		assertEquals("Packet: 1 hour", text(main, R.id.text_view_panel_connection_active_details));
		assertEquals("49 m", text(main, R.id.text_view_panel_connection_compact_remaining));
		assertEquals(List.of("poke-topup", "header", "trial", "hour", "day", "week"), itemIds(main));
	}

	@Test
	public void buyTrialOnceThenExtendWithBalance()
	{
		MainActivity main = openMain();
		PurchasePacketActivity purchase = buy(main, "trial");
		assertEquals(Activity.RESULT_OK, shadowOf(purchase).getResultCode());
		assertTrue(text(main, R.id.snackbar_text).startsWith("Packet activated"));
		assertTrue(active(main));
		assertFalse(itemIds(main).contains("trial"));

		// The balance drops from 5 to 3 after the purchase, so the hour packet is expected to cost
		// 2.
		server.subscriber(MSISDN).balance = 5f;
		sync();
		buy(main, "hour");
		assertEquals("Packet extended 1 hour", text(main, R.id.snackbar_text));
		// The trial is still running, so the bought hour is queued behind it rather than started.
		assertEquals("Packet: 30 minutes (+1 queued)", text(main, R.id.text_view_panel_connection_active_details));
		assertEquals(3f, server.subscriber(MSISDN).balance, 0.001f);
	}

	@Test
	public void unaffordablePacketShowsNotEnoughBalance()
	{
		MainActivity main = openMain();
		// With the starting balance the hour packet is not affordable, so no purchase screen may
		// open.
		clickItem(main, "hour");
		assertEquals("Not enough balance", text(main, R.id.snackbar_text));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void purchaseRefusedByBackendIsShown()
	{
		MainActivity main = openMain();
		server.subscriber(MSISDN).balance = 20f;
		// Syncing at a balance of 20 lets the app believe it can afford the packet; lowering the
		// server balance afterwards makes the backend refuse the purchase.
		sync();
		server.subscriber(MSISDN).balance = 1f;
		PurchasePacketActivity purchase = buy(main, "hour");
		// Idling one second lets delayed work on the main looper run, such as closing the purchase
		// screen or showing the snackbar.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(purchase.isFinishing());
		assertEquals("Not enough balance", text(purchase, R.id.snackbar_text));

		// a packet the backend withdrew closes the purchase screen with the backend's message
		server.catalogue.getAsJsonArray("packets").remove(2);
		purchase = buy(main, "day");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(purchase.isFinishing());
		assertEquals("The packet is not available", text(main, R.id.snackbar_text));
		assertFalse(active(main));
	}

	@Test
	public void pokeClicksOpenTheirLinkOrBuyTheirPacket()
	{
		MainActivity main = openMain();
		clickItem(main, "poke-topup");
		Intent link = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://www.example.com/recharge", link.getDataString());
		// Running the client-events job sends the recorded click, which the server keeps in the
		// subscriber's reports.
		runJobs(ClientNetworkJob.TYPE_SEND_CLIENT_EVENTS);
		String reports = server.subscriber(MSISDN).reports.toString();
		assertTrue(reports, reports.contains("poke-topup") && reports.contains("CLICKED"));
		// After the resume the clicked top-up poke is expected to be gone from the list.
		controller.pause().resume();
		assertFalse(itemIds(main).contains("poke-topup"));

		clickItem(main, "poke-week");
		assertEquals("Not enough balance", text(main, R.id.snackbar_text));
		// A balance of 60 synced to the app lets the week poke open the purchase screen with its
		// packet and asset extras.
		server.subscriber(MSISDN).balance = 60f;
		sync();
		clickItem(main, "poke-week");
		Intent buy = shadowOf(main).getNextStartedActivity();
		assertEquals("week", buy.getStringExtra(MainActivity.PACKET_PURCHASE_METADATA));
		assertEquals("APP", buy.getStringExtra(MainActivity.POKE_PURCHASE_METADATA_ASSET));
	}

	@Test
	public void expiryAlarmEndsTheSessionOnScreen()
	{
		MainActivity main = openMain();
		// A 30-minute packet activated 20 minutes ago leaves 10 minutes; the 11-minute skew below
		// puts it 1 minute past its end.
		activeOnBackend("30m", 20);
		sync();
		idle();
		assertTrue(active(main));

		// ten minutes later the expired alarm goes off
		PacketManager.getInstance(app).clockSkew = Duration.ofMinutes(11).toMillis();
		server.clock = Clock.offset(Clock.systemUTC(), Duration.ofMinutes(11));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The alarm intents with the expiry action are broadcast directly instead of waiting for
		// the alarm to fire.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
		{
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if ("expiredIntentAction".equals(intent.getAction()))
			{
				app.sendBroadcast(intent);
			}
		}
		idle();
		assertFalse(active(main));
		assertEquals("Choose a packet below to connect.", text(main, R.id.text_view_panel_connection_inactive_details));
		// After expiry a sync job is expected to be scheduled.
		assertFalse(JobManager.instance().getAllJobRequestsForTag(ClientNetworkJob.TYPE_SYNC).isEmpty());
	}

	@Test
	public void syncOfAnOverrunPacketTimesTheSessionOut()
	{
		openMain();
		// 29 minutes since activation plus a 2-minute skew makes 31 minutes, so the 30-minute
		// packet has already overrun when the sync arrives.
		activeOnBackend("30m", 29);
		PacketManager.getInstance(app).clockSkew = Duration.ofMinutes(2).toMillis();
		sync();
		assertFalse(JobManager.instance().getAllJobRequestsForTag(SessionMonitor.TAG_SESSION_TIMED_OUT).isEmpty());
		// Running the timed-out job is expected to schedule a sync.
		runJobs(SessionMonitor.TAG_SESSION_TIMED_OUT);
		assertFalse(JobManager.instance().getAllJobRequestsForTag(ClientNetworkJob.TYPE_SYNC).isEmpty());
	}

	@Test
	public void fabScrollsToPacketsAndDrawerOpensEntries()
	{
		MainActivity main = openMain();
		LinearLayoutManager layout = (LinearLayoutManager) ((RecyclerView) main.findViewById(R.id.recycler_view_activity_main_items)).getLayoutManager();
		assertEquals(0, layout.findFirstVisibleItemPosition());
		main.findViewById(R.id.fab_activity_main_primary).performClick();
		// Two seconds let the scroll started by the button finish before the first visible
		// position is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(itemIds(main).indexOf("header"), layout.findFirstVisibleItemPosition());

		Menu menu = ((NavigationView) main.findViewById(R.id.navigation_view_activity_main_menu)).getMenu();
		List<String> opened = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++)
		{
			// Hidden items are skipped, so the expected list holds only the visible entries in
			// menu order.
			if (menu.getItem(i).isVisible())
			{
				menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
				opened.add(shadowOf(main).getNextStartedActivity().getComponent().getShortClassName());
			}
		}
		assertEquals(List.of("com.veldetia.smpl.menu.HistoryActivity", "com.veldetia.smpl.menu.SettingsActivity",
			"com.veldetia.smpl.menu.ContactsActivity", "com.veldetia.smpl.menu.TermsConditionsActivity"), opened);
	}
}
