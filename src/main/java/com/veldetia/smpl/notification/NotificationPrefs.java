package com.veldetia.smpl.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import bo.com.viva.comptelfwd.smpl.R;

import com.veldetia.smpl.MainActivity;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.jobs.FireTimedNotificationJob;
import com.veldetia.smpl.pojo.Poke;
import com.veldetia.smpl.pojo.PokeLang;
import com.veldetia.smpl.util.ShownPokeStore;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Posts the app's notifications (timed texts and the poke notification) through the
 * NotificationManager and keeps their state in SharedPreferences: which ids were shown, the pokes
 * shown today, the poke in the posted notification and the consumed pokes. Each getInstance call
 * reads that state afresh.
 */
public class NotificationPrefs
{
	public static final String CHANNEL_ID = "com.veldetia.smpl.notification.CHANNEL";
	public static final int POKE_NOTIFICATION_ID = 66554433;
	public static final String PACKET_SELECTED = "com.veldetia.smpl.notification.NotificationTracker.PACKET_SELECTED";
	public static final String PREF_KEY_POKE_SHOWN = "com.veldetia.smpl.notification.NotificationTracker.PREF_KEY_POKE_SHOWN";
	public static final String PREF_KEY_POKE_INTERACTION = "com.veldetia.smpl.notification.NotificationTracker.PREF_KEY_POKE_INTERACTION";
	private static final String PREF_KEY_POKE_CONSUMED = "com.veldetia.smpl.notification.NotificationTracker.PREF_KEY_POKE_CONSUMED";
	private static final String PREF_KEY_POKE_LISTED = "com.veldetia.smpl.notification.NotificationTracker.PREF_KEY_POKE_LISTED";
	private static final String PREF_KEY_SHOWN_IDS = "com.veldetia.smpl.notification.NotificationTracker.PREF_KEY_SHOWN_IDS";
	/**
	 * Same tag and extra key as FireTimedNotificationJob uses for its requests.
	 */
	private static final String TIMED_JOB_TAG = "fire_timed_notification";
	private static final String TIMED_JOB_ID_KEY = "com.veldetia.smpl.jobs.FireTimedNotification.NOTIFICATION_ID";

	public final Context context;
	public final Gson jsonSerializer = new Gson();
	/**
	 * Pokes shown in a notification today; pokeShown is the same object.
	 */
	public final ShownPokeStore shownPokes;
	public final ShownPokeStore pokeShown;
	public final ShownPokeStore pokeInteraction;
	public final List<String> consumedPokes;

	private NotificationPrefs(Context context)
	{
		this.context = context.getApplicationContext();
		SharedPreferences prefs = getPreferences(this.context);
		shownPokes = readStore(prefs.getString(PREF_KEY_POKE_SHOWN, ""));
		pokeShown = shownPokes;
		pokeInteraction = readStore(prefs.getString(PREF_KEY_POKE_INTERACTION, ""));
		consumedPokes = readList(prefs.getString(PREF_KEY_POKE_CONSUMED, ""));
	}

	public static NotificationPrefs getInstance(Context context)
	{
		return new NotificationPrefs(context);
	}

	public static SharedPreferences getPreferences(Context context)
	{
		Context appContext = context.getApplicationContext();
		return appContext.getSharedPreferences(appContext.getPackageName() + ".notifications", Context.MODE_PRIVATE);
	}

	/**
	 * The notification channel, needed from Android O on; creating it again changes nothing.
	 */
	public static void createChannel(Context context)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (manager != null)
			{
				manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
						context.getString(R.string.util_notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
			}
		}
	}

	public void showIntro()
	{
		post(12341234, R.string.util_notification_intro_title, R.string.util_notification_intro_text, null);
	}

	public void showDailySummary()
	{
		post(45674567, R.string.util_notification_daily_title, R.string.util_notification_daily_text, null);
	}

	/**
	 * Posted when a bought packet gained rewards.
	 */
	public void showReward()
	{
		post(22223333, R.string.util_notification_reward_title, R.string.util_notification_reward_text, null);
	}

	/**
	 * Posted when a bought packet gained refunds.
	 */
	public void showRefund()
	{
		post(22223344, R.string.util_notification_refund_title, R.string.util_notification_refund_text, null);
	}

	public void showRating()
	{
		post(11223344, R.string.util_notification_rating_title, R.string.util_notification_rating_text, null);
	}

	/**
	 * Posts the poke notification; tapping it opens the main screen with the poke's preferred
	 * packet selected.
	 */
	public void showNotification(Poke poke)
	{
		PokeLang lang = poke.getLocalizedLang();
		String title = lang.getTitle() != null && !lang.getTitle().isEmpty() ? lang.getTitle() : poke.getTitle();
		String text = lang.getSubtitle() != null ? lang.getSubtitle() : "";
		getPreferences(context).edit().putString(PREF_KEY_POKE_LISTED, poke.getId()).apply();
		notify(POKE_NOTIFICATION_ID, title, text, poke.getPreferredPacketId());
	}

	/**
	 * The pokes in the posted poke notification that are not consumed; empty once that
	 * notification is gone.
	 */
	public List<Poke> getPokes()
	{
		List<Poke> listed = new ArrayList<>();
		String listedId = getPreferences(context).getString(PREF_KEY_POKE_LISTED, null);
		if (listedId == null || consumedPokes.contains(listedId) || !isPosted(POKE_NOTIFICATION_ID))
		{
			return listed;
		}
		List<Poke> pokes = PacketManager.getInstance(context).pokes;
		if (pokes != null)
		{
			for (Poke poke : pokes)
			{
				if (listedId.equals(poke.getId()))
				{
					listed.add(poke);
				}
			}
		}
		return listed;
	}

	public void saveConsumedPokes(List<String> consumed)
	{
		getPreferences(context).edit().putString(PREF_KEY_POKE_CONSUMED, jsonSerializer.toJson(consumed)).apply();
	}

	/**
	 * Drops poke ids of earlier days and consumed ids of pokes no longer offered.
	 */
	public void clearStale()
	{
		if (shownPokes.clearStale())
		{
			getPreferences(context).edit().putString(PREF_KEY_POKE_SHOWN, jsonSerializer.toJson(shownPokes)).apply();
		}
		List<Poke> pokes = PacketManager.getInstance(context).pokes;
		Set<String> offered = new HashSet<>();
		if (pokes != null)
		{
			for (Poke poke : pokes)
			{
				offered.add(poke.getId());
			}
		}
		boolean changed = false;
		for (Iterator<String> it = consumedPokes.iterator(); it.hasNext(); )
		{
			if (!offered.contains(it.next()))
			{
				it.remove();
				changed = true;
			}
		}
		if (changed)
		{
			saveConsumedPokes(consumedPokes);
		}
	}

	/**
	 * Queues the poke notification check unless one is already queued.
	 */
	public void reschedule()
	{
		if (!isScheduled(POKE_NOTIFICATION_ID))
		{
			FireTimedNotificationJob.scheduleTimedNotification(context, POKE_NOTIFICATION_ID);
		}
	}

	/**
	 * True if a timed notification job for this id is pending.
	 */
	public boolean isScheduled(int id)
	{
		return !timedJobs(id).isEmpty();
	}

	/**
	 * True if the notification with this id has been posted at least once.
	 */
	public boolean isShown(int id)
	{
		return getPreferences(context).getStringSet(PREF_KEY_SHOWN_IDS, new HashSet<String>()).contains(Integer.toString(id));
	}

	/**
	 * Cancels the pending jobs for this id and removes its notification.
	 */
	public void cancel(int id)
	{
		for (JobRequest request : timedJobs(id))
		{
			JobManager.instance().cancel(request.getJobId());
		}
		NotificationManagerCompat.from(context).cancel(id);
	}

	private List<JobRequest> timedJobs(int id)
	{
		List<JobRequest> requests = new ArrayList<>();
		JobManager jobManager;
		try
		{
			jobManager = JobManager.instance();
		}
		catch (IllegalStateException e)
		{
			// no job manager in this process yet, so nothing is scheduled
			return requests;
		}
		for (JobRequest request : jobManager.getAllJobRequestsForTag(TIMED_JOB_TAG))
		{
			if (request.getExtras().getInt(TIMED_JOB_ID_KEY, 0) == id)
			{
				requests.add(request);
			}
		}
		return requests;
	}

	private void post(int id, int titleRes, int textRes, String packetId)
	{
		notify(id, context.getString(titleRes), context.getString(textRes), packetId);
	}

	private void notify(int id, String title, String text, String packetId)
	{
		createChannel(context);
		Intent intent = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (packetId != null)
		{
			intent.putExtra(PACKET_SELECTED, packetId);
		}
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent, flags);
		int icon = context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.ic_dialog_info;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(icon)
				.setContentTitle(title)
				.setContentText(text)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager == null)
		{
			return;
		}
		manager.notify(id, builder.build());
		Set<String> shown = new HashSet<>(getPreferences(context).getStringSet(PREF_KEY_SHOWN_IDS, new HashSet<String>()));
		shown.add(Integer.toString(id));
		getPreferences(context).edit().putStringSet(PREF_KEY_SHOWN_IDS, shown).apply();
	}

	/**
	 * Whether the notification is still posted; before Android M this can't be asked, so it
	 * counts as posted.
	 */
	private boolean isPosted(int id)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			return true;
		}
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager == null)
		{
			return false;
		}
		for (android.service.notification.StatusBarNotification notification : manager.getActiveNotifications())
		{
			if (notification.getId() == id)
			{
				return true;
			}
		}
		return false;
	}

	private ShownPokeStore readStore(String json)
	{
		if (json == null || json.isEmpty())
		{
			return new ShownPokeStore();
		}
		try
		{
			ShownPokeStore store = jsonSerializer.fromJson(json, ShownPokeStore.class);
			return store != null ? store : new ShownPokeStore();
		}
		catch (RuntimeException e)
		{
			return new ShownPokeStore();
		}
	}

	private List<String> readList(String json)
	{
		if (json == null || json.isEmpty())
		{
			return new ArrayList<>();
		}
		try
		{
			List<String> list = jsonSerializer.fromJson(json, new TypeToken<List<String>>() {}.getType());
			return list != null ? new ArrayList<>(list) : new ArrayList<String>();
		}
		catch (RuntimeException e)
		{
			return new ArrayList<>();
		}
	}
}
