package operator;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * What the stand-in server keeps about one subscriber (one msisdn). Fields are public so that
 * tests can read them, and give balance where a test needs it.
 */
public class Subscriber
{
	public final String msisdn;
	/** SMS code of the last phase one and when it was sent; null once used. */
	public String pendingCode;
	public Instant codeSentAt;
	/** Credentials of the current registration; null when not registered. */
	public String regid;
	public String regkey;
	public float balance = 0f;
	/** A blocked subscriber is sent to self care by the app. */
	public boolean blocked;
	/** ActivePacket objects as sent in SyncInfo.activepackets (expired ones are kept, sync filters them). */
	public final List<JsonObject> activePackets = new ArrayList<>();
	/** HistoryPacket objects {id, duration, created, cost, type}. */
	public final List<JsonObject> history = new ArrayList<>();
	public boolean trialUsed;
	public String shareCode;
	/** Share code this subscriber redeemed, and the numbers that redeemed this subscriber's code. */
	public String redeemedCode;
	public final List<String> redeemedBy = new ArrayList<>();
	public String termsHash;
	public JsonObject deviceInfo;
	/** ClientEvents bodies received by report. */
	public final List<JsonElement> reports = new ArrayList<>();
	/** Log files received by logs. */
	public final List<byte[]> logs = new ArrayList<>();

	public Subscriber(String msisdn)
	{
		this.msisdn = msisdn;
	}
}
