/*
 * Keeps one shared record of the packet catalogue, the pokes attached to it and the user's current
 * session of active and fallback packets, and persists the session, per-duration purchase counts
 * and two time skews in a private preferences file. The constructor restores that state and
 * re-arms the session alarms. load attaches pokes to packets, and getAvailablePackets filters and
 * deduplicates the catalogue while arming a refresh alarm for the next availability change.
 * updateSession replaces the session, recomputes remaining time from activation timestamps
 * corrected by the skews, and arms the expiring and expired broadcasts through AlarmManager.
 * buyPacket hands a purchase to a network job and to the event bus.
 */
package com.veldetia.smpl.interaction;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import bo.com.viva.comptelfwd.smpl.BuildConfig;
import bo.com.viva.comptelfwd.smpl.R;

import com.veldetia.smpl.config.ConfigurationManager;
import com.veldetia.smpl.event.SessionStateEvent;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.pojo.ActivePacket;
import com.veldetia.smpl.pojo.ActiveSessionInfo;
import com.veldetia.smpl.pojo.MetaInfo;
import com.veldetia.smpl.pojo.Packet;
import com.veldetia.smpl.pojo.Poke;
import com.veldetia.smpl.pojo.PokeEvent;
import com.veldetia.smpl.prefs.AppPreferences;
import com.veldetia.smpl.util.ConfigParseException;
import com.veldetia.smpl.util.DurationFormatter;
import com.veldetia.smpl.util.JsonUtil;
import com.veldetia.smpl.util.MetaInfoProvider;
import com.veldetia.smpl.util.PacketAvailability;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Period;
import org.joda.time.PeriodType;

public class PacketManager {

	/**
	 * The application context, so the singleton does not hold on to the caller's activity or
	 * service.
	 */
	public final Context context;
	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully built instance.
	 */
	private static volatile PacketManager instance;

	/**
	 * Preference key for the clock skew added to the current time.
	 */
	private static final String PREF_KEY_SKEW_CLOCK = "com.veldetia.smpl.interaction.PacketManager.PREF_KEY_SKEW_CLOCK";

	/**
	 * Preference key for the purchase skew added to the activation time of the current packet.
	 */
	private static final String PREF_KEY_SKEW_PURCHASE = "com.veldetia.smpl.interaction.PacketManager.PREF_KEY_SKEW_PURCHASE";

	/**
	 * Preference key for the remaining time (ms) of the active packets, stored when they change.
	 */
	private static final String PREF_KEY_PURCHASE_SESSION = "com.veldetia.smpl.interaction.PacketManager.PREF_KEY_PURCHASE_SESSION";


	public final AlarmManager alarmManager;
	public final SharedPreferences prefs;
	/**
	 * Delay in ms of the availability refresh alarm that is currently armed, or -1 when none is
	 * armed; getAvailablePackets re-arms only when a new delay is shorter.
	 */
	long refreshMillis;

	private final String mostBoughtKey = "mostBought";
	private final String latestStatusKey = "latestPacketStatus";

	private final String fwdType;

	/**
	 * The packet most recently passed to buyPacket.
	 */
	public Packet buyingPacket;

	/**
	 * Catalogue set by load; lookups, availability passes and the most-bought choice all iterate
	 * it.
	 */
	private List<Packet> packets;
	public List<Poke> pokes;

	/**
	 * Purchase counts keyed by packet duration in ms, saved as JSON under mostBoughtKey and kept
	 * to at most 50 entries by trimMostBought.
	 */
	public HashMap<Long, Integer> mostBought;

	public final Intent expiringIntent;
	public final Intent expiredIntent;
	private final Intent availableIntent;
	/**
	 * Action returned when the user tries to do something that is not available.
	 */
	private static final String UNAVAILABLE_ACTION = "com.veldetia.smpl.interation.PacketManager.UNAVAILABLE";

	/**
	 * The two preset packet types from resources, filled at the end of the constructor and read by
	 * hasNonPresetActive.
	 */
	private final List<String> packetTypes = new ArrayList<>();

	public String errorMessage = "";
	public String errorCode = "";

	/**
	 * Added to the wall clock before remaining time is computed.
	 */
	public long clockSkew;
	/**
	 * Added to the current packet's activation timestamp when remaining time is computed.
	 */
	public long purchaseSkew;
	/**
	 * Remaining ms of all active packets, captured when the active set last changed and cleared by
	 * resetPurchaseSession.
	 */
	public long purchaseSession;

	public ActiveSessionInfo activeSession;

	private PacketManager(Context context) {
		this.context = context.getApplicationContext();
		fwdType = this.context.getResources().getString(R.string.packet_type_fwd);
		alarmManager = (AlarmManager)this.context.getSystemService(Context.ALARM_SERVICE);
		expiringIntent = new Intent(this.context, EventReceiver.class).setAction("expiringIntentAction");
		expiredIntent = new Intent(this.context, EventReceiver.class).setAction("expiredIntentAction");
		availableIntent = new Intent(this.context, EventReceiver.class).setAction("availableIntentAction");
		refreshMillis = -1;

		// All state of this class lives in a file named after the package plus ".p".
		prefs = this.context.getSharedPreferences(this.context.getPackageName() + ".p", Context.MODE_PRIVATE);
		clockSkew = getLongPref(PREF_KEY_SKEW_CLOCK);
		purchaseSkew = getLongPref(PREF_KEY_SKEW_PURCHASE);
		purchaseSession = prefs.getLong(PREF_KEY_PURCHASE_SESSION, 0);

		// With both arguments null, load takes the packets and pokes from AppPreferences.
		load(null, null);

		String statusJson = prefs.getString(latestStatusKey, null);
		if(statusJson == null) {
			activeSession = new ActiveSessionInfo();
		} else {
			try {
				activeSession = JsonUtil.fromJson(new Gson(), statusJson, ActiveSessionInfo.class);
			} catch(ConfigParseException e) {
				activeSession = new ActiveSessionInfo();
			}
			// A restored session with active packets gets its warning and session-end alarms armed
			// again.
			if(!activeSession.getActivePackets().isEmpty()) {
				scheduleExpirationWarning();
				scheduleSessionEnd();
			}
		}

		// A TypeToken is needed so Gson builds a map with Long keys and Integer values rather than
		// a raw map.
		Type type = new TypeToken<HashMap<Long, Integer>>() {
		}.getType();
		String mostBoughtJson = prefs.getString(mostBoughtKey, null);
		if(mostBoughtJson != null) {
			try {
				mostBought = (HashMap<Long, Integer>) JsonUtil.fromJson(new Gson(), mostBoughtJson, type);
			} catch(ConfigParseException e) {
				// Unreadable counts are replaced by an empty map, and the stored JSON is
				// overwritten so the next start parses cleanly.
				mostBought = new HashMap<>();
				storeMostBought();
			}
		} else {
			mostBought = new HashMap<>();
		}
		if(BuildConfig.DEBUG) {
			Log.d("PacketManager", "retrieveMostBought(), retrieved: " + mostBought);
		}
		packetTypes.add(fwdType);
		packetTypes.add(this.context.getResources().getString(R.string.packet_type_time));
	}

	/**
	 * Double-checked locking: only the first caller's context is used, and later contexts are
	 * ignored.
	 */
	public static PacketManager getInstance(Context context) {
		PacketManager tmp = instance;
		if(tmp == null) {
			synchronized(PacketManager.class) {
				tmp = instance;
				if(tmp == null) {
					tmp = new PacketManager(context);
					instance = tmp;
				}
			}
		}
		return tmp;
	}

	public final int getActiveCount() {
		return activeSession.getActivePackets().size();
	}

	/**
	 * False with no current packet, true when that packet is not restricted to apps, otherwise
	 * whether the package is in its allowed list.
	 */
	public final boolean isAvailableForApp(String packageName) {
		ActivePacket packet = getCurrentPacket();
		if(packet == null) {
			return false;
		}
		if(!packet.isAvailableByApps()) {
			return true;
		}
		return packet.getAppsPackageNames().contains(packageName);
	}

	public final void load(List<Packet> packets, List<Poke> pokes) {
		// A null or empty packet list falls back to stored packets, but only a null poke list
		// falls back, so an empty one is kept.
		this.packets = packets == null || packets.isEmpty() ? AppPreferences.getInstance(context).getPackets() : packets;
		this.pokes = pokes == null ? AppPreferences.getInstance(context).getPokes() : pokes;

		final Map<String, Poke> pokeByPacketId = new HashMap<>();
		for(final Poke p : this.pokes) {
			for(final String packetId : p.getPacketids()) {
				// When two pokes list the same packet id, the later poke in the list wins because
				// put overwrites.
				pokeByPacketId.put(packetId, p);
			}
		}

		for(final Packet p : this.packets) {
			// Packets that no poke lists keep whatever poke they already had.
			if(pokeByPacketId.containsKey(p.getId())) {
				p.setPoke(pokeByPacketId.get(p.getId()));
			}
		}
	}

	/**
	 * Returns one packet per duration and type among those available now, with a trial first if
	 * one exists. It also sets the hidden and affordable flags on every catalogue packet and arms
	 * a refresh alarm for the earliest future availability change.
	 */
	public final List<Packet> getAvailablePackets() {
		List<Packet> rawList = packets;
		LinkedHashMap<String, Packet> resultMap = new LinkedHashMap<>();

		final DateTime now = PacketAvailability.now(context);
		DateTime nextRefresh = null;

		for(Packet packet : rawList) {
			final PacketAvailability.Result availability = PacketAvailability.check(packet, now);
			// The flag is written on every catalogue packet, available or not, so callers see the
			// result of the latest pass.
			packet.setHidden(!availability.available);

			packet.setAffordable(isAffordable(packet.getId()));

			if(availability.available) {
				// Available packets that share duration and type compete for one slot; a packet
				// without a type competes on duration alone.
				final String key = packet.getType() != null ? packet.getDuration().concat(packet.getType()) : packet.getDuration();
				if(resultMap.containsKey(key)) {
					Packet existing = resultMap.get(key);
					//put trial packet if exist
					//put cheaper option if trial not exist
					//on equal cost put the packet that has a poke
					final boolean override = packet.isTrial() || packet.getCost() < existing.getCost() ||
						packet.getCost() == existing.getCost() && (packet.getPoke() != null && !packet.getPoke().isEmpty() && (existing.getPoke() == null || existing.getPoke().isEmpty()));

					if(override) {
						resultMap.put(key, packet);
					}
				} else {
					resultMap.put(key, packet);
				}
			}

			// Keeps the earliest next change over all packets, including unavailable ones, since
			// one may become available later.
			nextRefresh = availability.nextChange != null && (nextRefresh == null || availability.nextChange.isBefore(nextRefresh)) ? availability.nextChange : nextRefresh;
		}

		if(BuildConfig.DEBUG) {
			Log.d("PacketManager", "Setting refresh time, actual: " + refreshMillis + ", new: " + nextRefresh);
		}
		if(nextRefresh != null) {
			// The dayTime period converted to a standard duration gives the ms from now to the
			// change; a change 90 minutes ahead gives 5,400,000.
			long nextRefreshMillis = new Period(now, nextRefresh, PeriodType.dayTime()).toStandardDuration().getMillis();
			// A delay that is not positive leaves the armed alarm as it is, and a later change
			// never replaces an earlier armed one.
			if(nextRefreshMillis > 0 && (refreshMillis == -1 || nextRefreshMillis < refreshMillis)) {
				cancelAlarm(availableIntent, 1024);
				// Request code 1024 keeps this alarm apart from the session alarms on 0 and the
				// immediate expiry on 123.
				final PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 1024, availableIntent, 0);
				scheduleAlarm(SystemClock.elapsedRealtime() + nextRefreshMillis, alarmIntent);
				refreshMillis = nextRefreshMillis;
			}
		} else {
			// With no future change known, any armed refresh is cancelled and the marker is reset.
			cancelAlarm(availableIntent, 1024);
			refreshMillis = -1;
		}
		if(BuildConfig.DEBUG) {
			Log.d("PacketManager", "Set refresh time, actual: " + refreshMillis);
		}

		List<Packet> result = new ArrayList<>(resultMap.values());

		// A trial is moved to the front.
		return containsTrial(result) ? orderTrialFirst(result) : result;
	}

	public final PacketStatus getStatus() {
		return new PacketStatus(hasAnyPacket(), activeSession != null && !activeSession.getActivePackets().isEmpty(), hasFallbackPackets());
	}

	public final boolean hasPurchasablePacket() {
		for(Packet packet : getAvailablePackets()) {
			if(!packet.isTrial() && isAffordable(packet.getId())) {
				return true;
			}
		}
		return false;
	}

	public final boolean hasFallbackPackets() {
		return activeSession != null && !activeSession.getFallbackPackets().isEmpty();
	}

	/**
	 * Unlimited accounts skip the balance check unless the credit limit is enabled. Otherwise an
	 * unknown id is unaffordable, and a cost equal to the balance is affordable.
	 */
	public final boolean isAffordable(final String packetId) {
		final boolean unlimited = Account.getInstance(context).isUnlimited();
		final boolean creditLimitEnabled = (Boolean)ConfigurationManager.getInstance(context).getResourceValue(R.bool.enable_credit_limit, ConfigurationManager.ValueType.bool);
		if(unlimited && !creditLimitEnabled) {
			return true;
		} else {
			final Packet p = findPacket(packetId);
			return p != null && p.getCost() <= Account.getInstance(context).balance;
		}
	}

	public final Packet findPacket(String id) {
		for(Packet p : packets) {
			if(p.getId().equals(id)) {
				return p;
			}
		}
		return null;
	}

	public final Poke findPoke(String id) {
		for(Poke poke : pokes) {
			if(poke.getId().equals(id)) {
				return poke;
			}
		}
		// An unknown id gives an empty Poke rather than null.
		return new Poke();
	}

	/**
	 * Chooses the packet to highlight. The first trial in the whole catalogue wins, whether
	 * available or not. Otherwise the highest-priority poke that is a poke type or has an
	 * available packet gives its preferred id. Otherwise the packet whose duration is nearest the
	 * most-bought duration is used.
	 */
	public final String getMostBoughtPacketId() {
		String packetId = null;
		Packet packet = null;
		int mostBoughtCount = 0;

		for(Packet candidate : packets) {
			if(candidate.isTrial()) {
				packet = candidate;
				break;
			}
		}
		if(packet != null) {
			packetId = packet.getId();
		} else {
			Poke poke = new Poke();
			for(Poke candidate : pokes) {
				// Strict comparison, so among pokes with equal top priority the first one in the
				// list wins, and a poke must beat the empty Poke's priority.
				if(candidate.getPriority() > poke.getPriority() && (isPokeType(candidate) || hasAvailablePacketFor(candidate))) {
					poke = candidate;
				}
			}
			if(poke.isEmpty() || poke.getPacketids().isEmpty()) {
				long mostBoughtDuration = 0;
				for(Map.Entry<Long, Integer> entry : mostBought.entrySet()) {
					Integer times = entry.getValue();
					if(times != null) {
						if(times > mostBoughtCount) {
							mostBoughtCount = times;
							mostBoughtDuration = entry.getKey();
						} else if(times == mostBoughtCount) {
							// Equal counts go to the longer duration; {3600000: 2, 86400000: 2}
							// picks 86400000. With no counts the duration stays 0, so the shortest
							// packet is picked.
							if(entry.getKey() > mostBoughtDuration) {
								mostBoughtDuration = entry.getKey();
							}
						}
					}
				}
				packetId = "";
				long smallestDifference = Long.MAX_VALUE;

				for(Packet candidate : packets) {
					// With a most-bought duration of 3,600,000, candidates of 1,800,000 and
					// 7,200,000 differ by 1,800,000 and 3,600,000, so the first wins; ties keep
					// the earlier packet, and an empty catalogue returns "".
					long differenceFromBought = Math.abs(DurationFormatter.parseDuration(candidate.getDuration()) - mostBoughtDuration);
					if(differenceFromBought < smallestDifference) {
						smallestDifference = differenceFromBought;
						packetId = candidate.getId();
					}
				}
				if(BuildConfig.DEBUG) {
					Log.d("PacketManager", "getMostBoughtPacket(), bought: " + mostBoughtCount + ", packet id: " + packetId);
				}
			} else {
				packetId = poke.getPreferredPacketId();
			}
		}
		return packetId;
	}

	public final boolean hasAnyPacket() {
		return !activeSession.getActivePackets().isEmpty() || !activeSession.getFallbackPackets().isEmpty();
	}

	/**
	 * The first active packet, else the first fallback packet, else null.
	 */
	public final ActivePacket getCurrentPacket() {
		List<ActivePacket> list = activeSession.getActivePackets();
		if(!list.isEmpty()) {
			return list.get(0);
		} else {
			list = activeSession.getFallbackPackets();
			return !list.isEmpty() ? list.get(0) : null;
		}
	}

	/**
	 * Synchronized so that concurrent updates cannot interleave the swap of activeSession with
	 * alarm scheduling and the writes to preferences.
	 */
	public final synchronized void updateSession(final ActiveSessionInfo newInfo, boolean addToMostBought) {
		// An invalid session wipes the stored state; cancelAlarms runs before cancelIntents
		// because it checks whether the pending intents still exist.
		if(!newInfo.isValid()) {
			clearSession();
			cancelAlarms();
			cancelIntents();
		} else {
			// Fewer active packets while the current one still has time left ends the current
			// alarms and sends an immediate expired broadcast through cancelAlarms.
			if(activeSession.getActivePackets().size() > newInfo.getActivePackets().size() && getRemainingActiveMillis() > 0) {
				cancelAlarms();
				cancelIntents();
			}
			// detect whether the active packets changed
			final List<ActivePacket> oldPackets = activeSession.getActivePackets();
			final List<ActivePacket> newPackets = newInfo.getActivePackets();
			// The signature joins the packet id and activation of each packet in order, so an
			// added, removed, reordered or reactivated packet counts as a change; [A@t1] against
			// [A@t1, B@t2] differs.
			String oldSignature = "";
			for(int i = 0; i < oldPackets.size(); i++) {
				oldSignature = oldSignature + oldPackets.get(i).getPacketid() + oldPackets.get(i).getActivation();
			}
			String newSignature = "";
			for(int i = 0; i < newPackets.size(); i++) {
				newSignature = newSignature + newPackets.get(i).getPacketid() + newPackets.get(i).getActivation();
			}
			boolean packetsChanged = !newSignature.equals(oldSignature);

			activeSession = newInfo;

			if(packetsChanged) {
				// Computed after the swap, so it measures the new session; a negative total is
				// stored as 0.
				final long remaining = getRemainingDuration().toStandardDuration().getMillis();
				purchaseSession = remaining > 0 ? remaining : 0;
				saveLongIfChanged(PREF_KEY_PURCHASE_SESSION, purchaseSession);
			}

			// Each schedule reuses request code 0 with the same intent, so arming again replaces
			// the earlier alarm rather than adding one.
			scheduleSessionEnd();
			storeActiveSession();
			scheduleExpirationWarning();

			if(addToMostBought) {
				final List<ActivePacket> activePackets = activeSession.getActivePackets();
				// The last active packet is taken as the one just bought, and its duration in ms
				// is the key counted.
				final ActivePacket activePacket = activePackets.isEmpty() ? null : activePackets.get(activePackets.size() - 1);
				final long durationOfPurchase = activePacket == null ? -1 : DurationFormatter.parseDuration(activePacket.getDuration());
				// An empty session or a duration that is not positive is not counted.
				if(durationOfPurchase > 0) {
					int times;
					// An existing count of 2 becomes 3, and a new duration starts at 1.
					times = mostBought.get(durationOfPurchase) != null ? mostBought.get(durationOfPurchase) : 0;
					mostBought.put(durationOfPurchase, times + 1);
					trimMostBought();
				}
			}
		}
	}

	/**
	 * The first packet adds only its remaining time, and queued packets add their full duration.
	 * With 10 minutes left and a queued 1-hour packet, the sum is 4,200,000 ms, normalized to 1
	 * hour 10 minutes; an overrun first packet lowers the sum.
	 */
	public final Period getRemainingDuration() {
		long sumDuration = 0;
		for(int i = 0; i < activeSession.getActivePackets().size(); i++) {
			ActivePacket p = activeSession.getActivePackets().get(i);
			if(i == 0) {
				sumDuration += getRemainingActiveMillis();
			} else {
				sumDuration += DurationFormatter.parseDuration(p.getDuration());
			}
		}
		if(BuildConfig.DEBUG) {
			Log.d("PacketManager", "getRemainingDuration(), total (s): " + (sumDuration / 1000));
		}
		return new Duration(sumDuration).toPeriod().normalizedStandard();
	}

	/**
	 * A null packet is ignored.
	 */
	public final void buyPacket(Packet packet, String packetChosenOnMapPoi) {
		if(packet != null) {
			buyingPacket = packet;
			boolean extendable = hasAnyPacket() && packet.isExtensible();
			ActivePacket currentPacket = getCurrentPacket();
			if(currentPacket != null) {
				extendable = extendable && currentPacket.getType().equals(packet.getType());
			}
			if(BuildConfig.DEBUG) {
				Log.d("PacketManager", "setBuyingPacket(), extend: " + extendable + ", type: " + packet.getType());
			}
			MetaInfo metaInfo = MetaInfoProvider.getInstance(context).getMetaInfo();
			// The poke id goes into the metadata, and a REDEEMED event is logged only when a map
			// POI value was given and the packet carries a non-empty poke.
			if(packetChosenOnMapPoi != null && !packetChosenOnMapPoi.isEmpty() && packet.getPoke() != null && !packet.getPoke().isEmpty()) {
				String pokeId = packet.getPoke().getId();
				metaInfo.setPokeid(pokeId);
				PokeEvent.logPokeEvent(context, pokeId, "REDEEMED", packetChosenOnMapPoi);
			}

			// Two Purchase objects are built with the same metadata: one is queued for the network
			// job and one is posted on the event bus.
			ClientNetworkJob.schedule(context, "com.veldetia.smpl.net.ClientNetworkJob.TYPE_PURCHASE", new Events.Purchase(packet, metaInfo));
			EventBus.getDefault().post(new Events.Purchase(packet, metaInfo));
		}
	}

	public final boolean hasNonPresetActive() {
		ActivePacket packet = getCurrentPacket();
		// True only for a current packet whose type is neither of the two preset types.
		return packet != null && !packetTypes.contains(packet.getType());
	}

	public static boolean isPokeType(Poke poke) {
		// The literal comes first, so a poke with a null type gives false.
		return "poke".equals(poke.getType()) || "housepokes".equals(poke.getType());
	}

	public final boolean hasAvailablePacketFor(Poke poke) {
		DateTime now = PacketAvailability.now(context);
		// Ids with no catalogue packet are skipped.
		for(String packetId : poke.getPacketids()) {
			Packet packet = findPacket(packetId);
			if(packet != null && PacketAvailability.check(packet, now).available) {
				return true;
			}
		}
		return false;
	}

	public final String getUnavailableAction() {
		AppPreferences.getInstance(context);
		return UNAVAILABLE_ACTION;
	}

	public static boolean containsTrial(List<Packet> list) {
		for(Packet packet : list) {
			if(packet.isTrial()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes the stored status and empties the in-memory session; alarms are left to the caller.
	 */
	final void clearSession() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(latestStatusKey);
		editor.apply();
		activeSession.clear();
	}

	/**
	 * The first trial goes to index 0 and non-trials keep their order. A later trial with a
	 * non-empty poke replaces index 0, and any other later trial is dropped. [P1, T1, P2, T2 with
	 * poke] gives [T2, P1, P2].
	 */
	private static List<Packet> orderTrialFirst(List<Packet> list) {
		List<Packet> result = new ArrayList<>();
		boolean trialAdded = false;
		for(Packet packet : list) {
			boolean isTrial = packet.isTrial();
			if(isTrial && !trialAdded) {
				result.add(0, packet);
				trialAdded = true;
			} else if(isTrial) {
				if(packet.getPoke() != null && !packet.getPoke().isEmpty()) {
					result.set(0, packet);
				}
			} else {
				result.add(packet);
			}
		}
		return result;
	}

	public final void storeActiveSession() {
		try {
			SharedPreferences.Editor editor = prefs.edit();
			// If serialization fails, the previously stored status stays in preferences.
			editor.putString(latestStatusKey, JsonUtil.toJson(new Gson(), activeSession));
			editor.apply();
		} catch(ConfigParseException e) {
			// the previously stored status is kept
		}

		if(BuildConfig.DEBUG) {
			Log.d("PacketManager", "storeActiveInfo(), active packets: " + activeSession.getActivePackets().size() + ", fallback packets: " + activeSession.getFallbackPackets().size());
		}
	}

	/**
	 * Over 50 entries, one entry with the lowest count is removed; on ties the first one met in
	 * map order goes. One removal is enough because updateSession adds at most one key before each
	 * call, and the map is always saved.
	 */
	private void trimMostBought() {
		final int maxSize = 50;
		if(mostBought.size() > maxSize) {
			long minKey = 0;
			int min = Integer.MAX_VALUE;
			for(Map.Entry<Long, Integer> entry : mostBought.entrySet()) {
				Integer count = entry.getValue();
				if(count != null && count < min) {
					min = count;
					minKey = entry.getKey();
				}
			}
			mostBought.remove(minKey);
		}
		storeMostBought();
	}

	private long getLongPref(String key) {
		return prefs.getLong(key, 0);
	}

	/**
	 * Missing keys read as 0, so writing 0 to a missing key is skipped.
	 */
	public final void saveLong(String key, long value) {
		final long previous = prefs.getLong(key, 0);
		if(previous != value) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong(key, value);
			editor.apply();
		}
	}

	private void storeMostBought() {
		String json = "";
		try {
			json = JsonUtil.toJson(new Gson(), mostBought, mostBought.getClass());
		} catch(ConfigParseException e) {
			// Serialization failure stores an empty map so that the saved value stays parseable at
			// the next start.
			json = new Gson().toJson(new HashMap<Long, Integer>(), mostBought.getClass());
		}

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(mostBoughtKey, json);
		editor.apply();
	}

	/**
	 * Poke-type pokes are always usable; other pokes need a listed packet that survives
	 * getAvailablePackets, which runs again for each id and may re-arm the refresh alarm.
	 */
	public final boolean isPokeUsable(final Poke toCheck) {
		if(isPokeType(toCheck)) {
			return true;
		}
		for(String packetId : toCheck.getPacketids()) {
			final Packet p = findPacket(packetId);
			if(getAvailablePackets().contains(p)) {
				return true;
			}
		}
		return false;
	}

	private void scheduleExpirationWarning() {
		// The warning fires the given number of seconds before the whole session ends: 70 minutes
		// left with a 300-second warning gives a delay of 65 minutes.
		final long warningDelayMillis = getRemainingDuration().toStandardDuration().getMillis() - activeSession.getExpirationWarning() * 1000L;
		// No warning is armed when the session ends within the warning window.
		if(warningDelayMillis > 0) {
			final PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, expiringIntent, 0);
			scheduleAlarm(SystemClock.elapsedRealtime() + warningDelayMillis, alarmIntent);
			if(BuildConfig.DEBUG) {
				Log.d("PacketManager", "setExpirationWarningAlarm(), time (s): " + (warningDelayMillis / 1000));
			}
		}
	}

	/**
	 * Posts the active state and copies the current packet's allowed apps into SessionMonitor
	 * while time remains; it reports expiry at once otherwise. It arms the expired alarm at the
	 * end of the first packet only, not the whole session.
	 */
	final void scheduleSessionEnd() {
		if(!activeSession.getActivePackets().isEmpty()) {
			final long remaining = getRemainingActiveMillis();
			if(remaining <= 0) {
				// the current packet has run out
				SessionMonitor.INSTANCE.onPacketExpired();
			} else {
				EventBus.getDefault().post(new SessionStateEvent(SessionStateEvent.State.ACTIVE));
				ActivePacket packet = getCurrentPacket();
				if(packet != null && packet.isAvailableByApps()) {
					SessionMonitor monitor = SessionMonitor.INSTANCE;
					Collection<String> packages = getCurrentPacket().getAppsPackageNames();
					monitor.allowedApps.clear();
					monitor.allowedApps.addAll(packages);
				}
			}
			final PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, expiredIntent, 0);
			// Armed even when remaining is not positive, in which case it fires at once.
			scheduleAlarm(remaining + SystemClock.elapsedRealtime(), alarmIntent);
		}
	}

	/**
	 * ELAPSED_REALTIME does not wake the device; from KitKat on, set may be deferred, so setExact
	 * is used there.
	 */
	private void scheduleAlarm(final long triggerAtMillis, final PendingIntent intent) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, triggerAtMillis, intent);
		} else {
			alarmManager.set(AlarmManager.ELAPSED_REALTIME, triggerAtMillis, intent);
		}
	}

	private long getRemainingActiveMillis() {
		long now = System.currentTimeMillis();
		now += clockSkew;
		// Remaining is the duration minus the time since activation, with both clocks corrected by
		// the skews. With a duration of 3,600,000, activation 1,000,000 and a corrected now of
		// 2,800,000, 1,800,000 have run and 1,800,000 remain; the result is negative after expiry.
		long packetDuration = DurationFormatter.parseDuration(getCurrentPacket().getDuration());
		long runningSessionLength = 0;
		if(getCurrentPacket() != null) {
			runningSessionLength = now - (DurationFormatter.parseTimestamp(getCurrentPacket().getActivation()) + purchaseSkew);
		}
		long remaining = packetDuration - runningSessionLength;
		if(BuildConfig.DEBUG) {
			Log.d("PacketManager", "getRemainingActivePacket(), duration (s): " + (packetDuration / 1000) + ", run (s): " + (runningSessionLength / 1000) + ", remaining (s) : " + (remaining / 1000));
		}
		return remaining;
	}

	private void cancelAlarms() {
		// FLAG_NO_CREATE returns null when no matching pending intent exists, so this only detects
		// armed alarms and creates none.
		PendingIntent pendingExpiring = PendingIntent.getBroadcast(context, 0, this.expiringIntent, PendingIntent.FLAG_NO_CREATE);
		PendingIntent pendingExpired = PendingIntent.getBroadcast(context, 0, this.expiredIntent, PendingIntent.FLAG_NO_CREATE);
		if(pendingExpiring != null || pendingExpired != null) {
			// an alarm was set, so send the expired event right away
			PendingIntent pendingAlarm = PendingIntent.getBroadcast(context, 123, this.expiredIntent, 0);
			scheduleAlarm(SystemClock.elapsedRealtime(), pendingAlarm);
		}
	}

	final void cancelIntents() {
		cancelAlarm(expiringIntent, 0);
		cancelAlarm(expiredIntent, 0);
	}

	/**
	 * Cancels only when a matching pending intent exists, and creates none when it does not.
	 */
	private void cancelAlarm(Intent intent, int requestCode) {
		PendingIntent existing = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_NO_CREATE);
		if(existing != null) {
			alarmManager.cancel(PendingIntent.getBroadcast(context, requestCode, intent, 0));
		}
	}

	public final void resetPurchaseSession() {
		purchaseSession = 0;
		saveLongIfChanged(PREF_KEY_PURCHASE_SESSION, purchaseSession);
	}

	/**
	 * Missing keys read as 0, so a value of 0 for a missing key is not written.
	 */
	private void saveLongIfChanged(final String key, final long value) {
		final long current = getLongPref(key);
		if(current != value) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong(key, value);
			editor.apply();
		}
	}
}
