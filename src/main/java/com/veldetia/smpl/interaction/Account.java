package com.veldetia.smpl.interaction;

import android.content.Context;
import android.content.SharedPreferences;

import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.pojo.Balance;
import com.veldetia.smpl.pojo.HistoryPackets;
import com.veldetia.smpl.pojo.RegInfo;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.security.SecureRandom;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The subscriber's account as the app knows it: the stored (encrypted) registration, the phone
 * number, balance, postpaid flag, last sync and the purchase history. Everything is persisted in
 * SharedPreferences. It listens for the Balance and HistoryPackets results and announces them
 * with BALANCE_SUCCESS / HISTORY_SUCCESS once stored.
 */
public final class Account
{
	public static final String PHONE_NUMBER_KEY = "com.veldetia.smpl.interaction.Account.PHONE_NUMBER_KEY";
	private static final String REG_INFO_KEY = "com.veldetia.smpl.interaction.Account.REG_INFO_KEY";
	private static final String SECRET_KEY = "com.veldetia.smpl.interaction.Account.SECRET_KEY";
	private static final String BALANCE_KEY = "com.veldetia.smpl.interaction.Account.BALANCE_KEY";
	private static final String BALANCE_UPDATE_KEY = "com.veldetia.smpl.interaction.Account.BALANCE_UPDATE_KEY";
	private static final String LAST_SYNC_KEY = "com.veldetia.smpl.interaction.Account.LAST_SYNC_KEY";
	private static final String POSTPAID_KEY = "com.veldetia.smpl.interaction.Account.POSTPAID_KEY";
	private static final String BLOCKED_KEY = "com.veldetia.smpl.interaction.Account.BLOCKED_KEY";
	private static final String HISTORY_KEY = "com.veldetia.smpl.interaction.Account.HISTORY_KEY";

	private static volatile Account instance;

	private final SharedPreferences prefs;
	private final Gson gson = new Gson();

	/**
	 * The registration as stored: reg id and key are encrypted with encryptionSecret when their
	 * flags say so. Null when not registered.
	 */
	public RegInfo regInfo;
	/**
	 * Random per install, created on first use and kept across unregistering.
	 */
	public String encryptionSecret;
	public float balance;
	public long lastBalanceUpdate;
	public long lastSyncMs;
	public String phoneNumber;
	public HistoryPackets historyPackets;
	private boolean postpaid;
	private boolean blocked;

	private Account(final Context context)
	{
		final Context appContext = context.getApplicationContext();
		prefs = appContext.getSharedPreferences(appContext.getPackageName() + ".account", Context.MODE_PRIVATE);
		encryptionSecret = prefs.getString(SECRET_KEY, null);
		if (encryptionSecret == null)
		{
			final byte[] bytes = new byte[24];
			new SecureRandom().nextBytes(bytes);
			final StringBuilder secret = new StringBuilder();
			for (byte b : bytes)
			{
				secret.append(String.format("%02x", b));
			}
			encryptionSecret = secret.toString();
			prefs.edit().putString(SECRET_KEY, encryptionSecret).apply();
		}
		load();
		if (!EventBus.getDefault().isRegistered(this))
		{
			EventBus.getDefault().register(this);
		}
	}

	public static Account getInstance(final Context context)
	{
		if (instance == null)
		{
			synchronized (Account.class)
			{
				if (instance == null)
				{
					instance = new Account(context);
				}
			}
		}
		return instance;
	}

	private void load()
	{
		regInfo = fromJson(prefs.getString(REG_INFO_KEY, null), RegInfo.class);
		phoneNumber = prefs.getString(PHONE_NUMBER_KEY, null);
		balance = prefs.getFloat(BALANCE_KEY, 0f);
		lastBalanceUpdate = prefs.getLong(BALANCE_UPDATE_KEY, 0L);
		lastSyncMs = prefs.getLong(LAST_SYNC_KEY, 0L);
		postpaid = prefs.getBoolean(POSTPAID_KEY, false);
		blocked = prefs.getBoolean(BLOCKED_KEY, false);
		historyPackets = nonNull(fromJson(prefs.getString(HISTORY_KEY, null), HistoryPackets.class));
	}

	private <T> T fromJson(final String json, final Class<T> type)
	{
		if (json == null || json.isEmpty())
		{
			return null;
		}
		try
		{
			return gson.fromJson(json, type);
		}
		catch (JsonParseException e)
		{
			return null;
		}
	}

	/**
	 * An absent history, or one without a list, becomes an empty history.
	 */
	private HistoryPackets nonNull(final HistoryPackets packets)
	{
		if (packets != null && packets.getList() != null)
		{
			return packets;
		}
		return gson.fromJson("{\"list\":[]}", HistoryPackets.class);
	}

	/**
	 * Registered means a stored registration; one stored without a reg id still counts, so the
	 * next client network job finds it and unregisters it (RegIdEmptyEvent).
	 */
	public boolean isRegistered()
	{
		return regInfo != null;
	}

	public RegInfo getRegInfo()
	{
		return regInfo;
	}

	/**
	 * Stores the registration at once, so the account counts as registered from now on.
	 */
	public synchronized void setRegInfo(final RegInfo info)
	{
		regInfo = info;
		prefs.edit().putString(REG_INFO_KEY, info == null ? null : gson.toJson(info)).apply();
	}

	public boolean isPostpaid()
	{
		return postpaid;
	}

	public void setPostpaid(final boolean postpaid)
	{
		this.postpaid = postpaid;
	}

	/**
	 * Postpaid accounts are billed later, so they buy without a balance check and have no balance
	 * to ask for.
	 */
	public boolean isUnlimited()
	{
		return postpaid;
	}

	public boolean isBalanceDisabled()
	{
		return postpaid;
	}

	public void setBalance(final float balance)
	{
		this.balance = balance;
		this.lastBalanceUpdate = System.currentTimeMillis();
	}

	public boolean isBlocked()
	{
		return blocked;
	}

	public void setBlocked(final boolean blocked)
	{
		this.blocked = blocked;
		prefs.edit().putBoolean(BLOCKED_KEY, blocked).apply();
	}

	/**
	 * A blocked registered account can only use the self care page.
	 */
	public boolean requiresSelfCare()
	{
		return isRegistered() && blocked;
	}

	/**
	 * The self care page runs on its own (no toolbar, back leaves the app) when it is required.
	 */
	public boolean isStandalone()
	{
		return requiresSelfCare();
	}

	public void save(final String key, final String value)
	{
		prefs.edit().putString(key, value).apply();
	}

	/**
	 * Persists balance, sync time, postpaid flag, phone number and history.
	 */
	public synchronized void saveState()
	{
		prefs.edit()
			.putFloat(BALANCE_KEY, balance)
			.putLong(BALANCE_UPDATE_KEY, lastBalanceUpdate)
			.putLong(LAST_SYNC_KEY, lastSyncMs)
			.putBoolean(POSTPAID_KEY, postpaid)
			.putString(PHONE_NUMBER_KEY, phoneNumber)
			.putString(HISTORY_KEY, gson.toJson(historyPackets))
			.apply();
	}

	/**
	 * Forgets the registration and everything learned with it. The encryption secret stays.
	 */
	public synchronized void clear()
	{
		regInfo = null;
		phoneNumber = null;
		balance = 0f;
		lastBalanceUpdate = 0L;
		lastSyncMs = 0L;
		postpaid = false;
		blocked = false;
		historyPackets = nonNull(null);
		prefs.edit().clear().putString(SECRET_KEY, encryptionSecret).apply();
	}

	@Subscribe(threadMode = ThreadMode.POSTING)
	public void onBalance(final Balance result)
	{
		setBalance(result.getBalance());
		saveState();
		EventBus.getDefault().post(new AppEvent(AppEvent.AppEventType.BALANCE_SUCCESS));
	}

	@Subscribe(threadMode = ThreadMode.POSTING)
	public void onHistory(final HistoryPackets result)
	{
		historyPackets = nonNull(result);
		saveState();
		EventBus.getDefault().post(new AppEvent(AppEvent.AppEventType.HISTORY_SUCCESS));
	}
}
