/*
 * Checks PacketManager rules on packets parsed by Gson: which packets are offered and in what
 * order, when a packet counts as affordable, and how remaining time is summed from active packets.
 * Packets are written as lenient JSON strings by packet() and loaded together with one poke that
 * lists packets c and u, so those two carry a poke in every test that uses load().
 */
package com.veldetia.smpl.interaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veldetia.smpl.AppTestBase;
import com.veldetia.smpl.pojo.ActiveSessionInfo;
import com.veldetia.smpl.pojo.Packet;
import com.veldetia.smpl.pojo.Poke;
import com.veldetia.smpl.pojo.SyncInfo;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PacketManagerRulesTest extends AppTestBase
{
	private final Gson gson = new Gson();

	private static String packet(String id, String duration, String type, float cost, boolean trial, String created)
	{
		// Locale.ROOT keeps the float cost printed with a dot, e.g. 2.0, so Gson reads it as a
		// number whatever the default locale is.
		return String.format(java.util.Locale.ROOT, "{id:'%s',duration:'%s',type:'%s',cost:%s,trial:%s,created:'%s'}",
			id, duration, type, cost, trial, created);
	}

	private PacketManager load(String... packets)
	{
		PacketManager manager = PacketManager.getInstance(app);
		List<Packet> list = gson.fromJson("[" + String.join(",", packets) + "]", new TypeToken<List<Packet>>(){}.getType());
		List<Poke> pokes = gson.fromJson("[{id:'offer',type:'packets',packetids:['c','u'],targets:['client']}]",
			new TypeToken<List<Poke>>(){}.getType());
		manager.load(list, pokes);
		return manager;
	}

	private static List<String> ids(List<Packet> packets)
	{
		List<String> ids = new ArrayList<>();
		for (Packet p : packets)
		{
			ids.add(p.getId());
		}
		return ids;
	}

	@Test
	public void availablePacketsAreDeduplicatedTrialFirstAndNotYetCreatedHidden()
	{
		String past = "2025-01-01T00:00:00.000Z";
		// Expected result is u, c, d. Among fwd packets c wins, being as cheap as b and having a
		// poke, and a costs more. d stays as the only time packet. e is hidden because it is
		// created a day ahead. The trial u, having a poke, takes the trial place over t and comes
		// first.
		PacketManager manager = load(
			packet("a", "1h", "fwd", 3, false, past),
			packet("b", "1h", "fwd", 2, false, past),   // cheaper than a
			packet("c", "1h", "fwd", 2, false, past),   // same cost as b, but has a poke
			packet("d", "1h", "time", 1, false, past),  // other type, own entry
			packet("e", "1d", "fwd", 5, false, Instant.now().plus(Duration.ofDays(1)).toString()),
			packet("t", "30m", "fwd", 0, true, past),
			packet("u", "2h", "fwd", 0, true, past));   // a later trial with a poke takes the trial place
		assertEquals(List.of("u", "c", "d"), ids(manager.getAvailablePackets()));
		assertTrue(manager.findPacket("e").getHidden());
		assertFalse(manager.findPacket("c").getHidden());
	}

	@Test
	public void affordabilityFollowsBalanceUnlessPostpaid()
	{
		// Created dates are empty here. With a balance of 2, c at cost 2 is affordable, since
		// equal is enough; a at 3 is not, and an unknown id is not either.
		PacketManager manager = load(packet("a", "1h", "fwd", 3, false, ""), packet("c", "1h", "fwd", 2, false, ""));
		Account.getInstance(app).balance = 2f;
		assertTrue(manager.isAffordable("c"));
		assertFalse(manager.isAffordable("a"));
		assertFalse(manager.isAffordable("unknown"));
		// getAvailablePackets is called before reading getAffordable, and the flags are expected
		// to match the balance afterwards.
		manager.getAvailablePackets();
		assertFalse(manager.findPacket("a").getAffordable());
		assertTrue(manager.findPacket("c").getAffordable());
		// A postpaid account ignores the balance: a at 3 becomes affordable while the balance is
		// still 2.
		Account.getInstance(app).setPostpaid(true);
		assertTrue(manager.isAffordable("a"));
	}

	@Test
	public void remainingTimeIsTheCurrentPacketsRestPlusQueuedPackets()
	{
		PacketManager manager = PacketManager.getInstance(app);
		// Two active entries of the same one-hour packet, both activated 20 minutes ago. The first
		// has 40 minutes left and the second queues a full 60, so 100 minutes minus the seconds
		// spent since then truncates to 99.
		String activation = Instant.now().minus(Duration.ofMinutes(20)).toString();
		SyncInfo sync = gson.fromJson("{activepackets:[{packetid:'h',duration:'1h',type:'fwd',activation:'" + activation
			+ "'},{packetid:'h',duration:'1h',type:'fwd',activation:'" + activation + "'}]}", SyncInfo.class);
		manager.updateSession(ActiveSessionInfo.extract(sync), false);
		assertTrue(manager.getStatus().active);
		assertEquals(99, manager.getRemainingDuration().toStandardDuration().getStandardMinutes());
		// A 30 minute clockSkew takes 30 minutes off what remains: 10 minutes left on the first
		// packet plus 60 queued, i.e. 69 after truncation.
		manager.clockSkew = Duration.ofMinutes(30).toMillis();
		assertEquals(69, manager.getRemainingDuration().toStandardDuration().getStandardMinutes());
	}
}
