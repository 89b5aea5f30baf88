/*
 * Checks that screen reports, screen transitions and poke events reach the local OperatorServer as
 * ClientEvents uploads: before registration as pre-registration reports, afterwards as the
 * subscriber's reports. Uploaded batches are flattened into event JSON texts by events() and
 * counted by substring with count(). A failed upload is expected to be held in PendingInteractions
 * and sent again after MainApplication.onCreate runs.
 */
package com.veldetia.smpl.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.gson.JsonElement;
import com.veldetia.smpl.AppTestBase;
import com.veldetia.smpl.MainActivity;
import com.veldetia.smpl.MainApplication;
import com.veldetia.smpl.config.ConfigurationManager;
import com.veldetia.smpl.dialog.PermissionChecker;
import com.veldetia.smpl.interaction.PendingInteractions;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.pojo.ClientConfig;
import com.veldetia.smpl.pojo.ConfigItem;
import com.veldetia.smpl.pojo.PokeEvent;
import com.veldetia.smpl.registration.IntroActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Analytics events (screen reports, screen transitions, poke events) become ClientEvents uploads. */
public class ClientEventsTest extends AppTestBase
{
	private static final String MSISDN = "71234567";

	/** Event JSON texts of all uploaded batches. */
	private static List<String> events(List<JsonElement> reports)
	{
		List<String> all = new ArrayList<>();
		for (JsonElement report : reports)
		{
			// Each batch is a JSON object whose events array holds the single events; their
			// compact toString form is what count() matches against.
			for (JsonElement event : report.getAsJsonObject().getAsJsonArray("events"))
			{
				all.add(event.toString());
			}
		}
		return all;
	}

	private static long count(List<String> events, String text)
	{
		// Plain substring count, so patterns carry quotes or keys, e.g. "\"WELCOME_SCREEN\"" with
		// its quotes, to avoid matching longer names.
		return events.stream().filter(e -> e.contains(text)).count();
	}

	private void pointServerAt(String url)
	{
		// Pushes a version 2 config, above the version 1 config saved by startServer, so the app's
		// server setting changes to url.
		ConfigItem item = new ConfigItem();
		item.setName("server");
		item.setType("string");
		item.setValue(url);
		item.setEnabled(true);
		ClientConfig config = new ClientConfig();
		config.setVersion(2);
		config.setConfigs(Collections.singletonList(item));
		ConfigurationManager.getInstance(app).updateConfig(config);
	}

	@Test
	public void screenAndPokeEventsGoToPreRegistrationThenRegisteredReport()
	{
		// Building IntroActivity logs the welcome screen; running only the upload job sends it
		// while no account exists.
		Robolectric.buildActivity(IntroActivity.class).setup();
		runJobs(ClientNetworkJob.TYPE_SEND_CLIENT_EVENTS);
		assertEquals(1, count(events(server.preRegReports), "\"WELCOME_SCREEN\""));

		register(MSISDN);
		runJobs();
		// All permissions the checker reports missing are granted, and MainActivity is then
		// expected to log MAIN_APP_SCREEN and ACTIVITY_MAIN_IN once each.
		shadowOf(app).grantPermissions(PermissionChecker.getInstance(app).getMissingPermissions());
		Robolectric.buildActivity(MainActivity.class).setup();
		// a poke shown twice within the poke event interval is reported once, clicks each time
		PokeEvent.logPokeEvent(app, "poke-x", PokeEvent.SHOWN, PokeEvent.NOTIFICATION);
		PokeEvent.logPokeEvent(app, "poke-x", PokeEvent.SHOWN, PokeEvent.NOTIFICATION);
		PokeEvent.logPokeEvent(app, "poke-x", PokeEvent.CLICKED, PokeEvent.NOTIFICATION);
		PokeEvent.logPokeEvent(app, "poke-x", PokeEvent.CLICKED, PokeEvent.NOTIFICATION);
		runJobs(ClientNetworkJob.TYPE_SEND_CLIENT_EVENTS);
		// Expected: one SHOWN entry for the two shows, two CLICKED entries, and nothing from the
		// main screen in the pre-registration reports.
		List<String> registered = events(server.subscriber(MSISDN).reports);
		assertEquals(1, count(registered, "\"MAIN_APP_SCREEN\""));
		assertEquals(1, count(registered, "\"ACTIVITY_MAIN_IN\""));
		assertEquals(1, count(registered, "\"pokeid\":\"poke-x\",\"action\":\"SHOWN\""));
		assertEquals(2, count(registered, "\"pokeid\":\"poke-x\",\"action\":\"CLICKED\""));
		assertEquals(0, count(events(server.preRegReports), "MAIN_APP_SCREEN"));
	}

	@Test
	public void failedUploadIsKeptAndFlushedAtNextStart()
	{
		register(MSISDN);
		runJobs();
		// The real server URL is kept before the app is pointed at port 1 on loopback, where the
		// upload below is expected to fail.
		String server = "http://127.0.0.1:" + this.server.getPort();
		pointServerAt("http://127.0.0.1:1");
		PokeEvent.logPokeEvent(app, "poke-y", PokeEvent.CLICKED, PokeEvent.APP);
		runJobs(ClientNetworkJob.TYPE_SEND_CLIENT_EVENTS);
		PendingInteractions pending = PendingInteractions.getInstance(app);
		// The failed batch stays as one pending item, and nothing reaches the subscriber's
		// reports.
		assertEquals(1, pending.items.size());
		assertEquals(0, count(events(this.server.subscriber(MSISDN).reports), "poke-y"));

		pointServerAt(server);
		((MainApplication) app).onCreate();
		// The onCreate call above, acting as the next start, must have taken the pending item out,
		// and the upload job then delivers poke-y once.
		assertTrue(pending.items.isEmpty());
		runJobs(ClientNetworkJob.TYPE_SEND_CLIENT_EVENTS);
		assertEquals(1, count(events(this.server.subscriber(MSISDN).reports), "poke-y"));

		// the next start finds nothing left to send
		((MainApplication) app).onCreate();
		// A start after the successful upload must not send it again, so the count stays at 1.
		runJobs(ClientNetworkJob.TYPE_SEND_CLIENT_EVENTS);
		assertEquals(1, count(events(this.server.subscriber(MSISDN).reports), "poke-y"));
	}
}
