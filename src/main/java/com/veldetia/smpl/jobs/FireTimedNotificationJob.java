/*
 * Runs the job tagged fire_timed_notification. It reads a notification id from the job extras and,
 * if the account is registered and not blocked, shows the matching NotificationPrefs notification.
 * For the poke id, it reschedules itself to just after a do-not-disturb window if now falls inside
 * it. Otherwise, when no poke is posted, it picks the highest-priority eligible poke, records it
 * as shown today in SharedPreferences as JSON and shows it. When pokes are already posted, it
 * cancels the poke notification if one of them has no available packet. Every path returns
 * SUCCESS.
 */
package com.veldetia.smpl.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationManagerCompat;

import bo.com.viva.comptelfwd.smpl.R;

import com.veldetia.smpl.config.ConfigurationManager;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.interaction.PokeTracker;
import com.veldetia.smpl.logging.LogFiles;
import com.veldetia.smpl.notification.NotificationPrefs;
import com.veldetia.smpl.pojo.Poke;
import com.veldetia.smpl.util.ArrayUtil;
import com.veldetia.smpl.util.ConfigParseException;
import com.veldetia.smpl.util.JsonUtil;
import com.veldetia.smpl.util.ShownPokeStore;
import com.veldetia.smpl.util.TimeUtils;
import com.evernote.android.job.Job;
import com.evernote.android.job.util.support.PersistableBundleCompat;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public final class FireTimedNotificationJob extends Job
{
    /**
     * Extras key shared by scheduleTimedNotification and the do-not-disturb reschedule below.
     */
    private static final String NOTIFICATION_ID = "com.veldetia.smpl.jobs.FireTimedNotification.NOTIFICATION_ID";
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, the length of the window after the do-not-disturb period
     * ends.
     */
    private static long REMINDER_DELAY_MS = 30 * 60 * 1000;
    /**
     * Used when the extras hold no Integer under NOTIFICATION_ID. None of the literal case ids is
     * 0.
     */
    private static int DEFAULT = 0;
    
    @Override
    protected final Job.Result onRunJob(Job.Params params)
    {
        Job.Result returnValue = Job.Result.SUCCESS;
        
        int notificationId = DEFAULT;
        PersistableBundleCompat extras = params.getExtras();
        Object obj = extras.get(NOTIFICATION_ID);
        // The instanceof check covers both a missing key (null) and a value of another type.
        if (obj instanceof Integer) {
            notificationId = (Integer) obj;
            }

        Context appContext = getContext().getApplicationContext();
        LogFiles.getInstance(appContext);
        
        // Returns SUCCESS, so the library does not retry a skipped run.
        if(Account.getInstance(appContext).isBlocked() || !Account.getInstance(appContext).isRegistered())
        {
        	return returnValue;
        }
        
        // Each literal id selects one NotificationPrefs show method. Ids that match no case do
        // nothing.
        switch (notificationId)
        {
        case 12341234:

            NotificationPrefs.getInstance(appContext).showIntro();
            break;
            
        case 45674567:

            NotificationPrefs.getInstance(appContext).showDailySummary();
            break;
            
        case 22223333:

            NotificationPrefs.getInstance(appContext).showReward();
            break;
            
        case 22223344:

            NotificationPrefs.getInstance(appContext).showRefund();
            break;
            
        case 11223344:
            
            NotificationPrefs.getInstance(appContext).showRating();
            break;
            
        case NotificationPrefs.POKE_NOTIFICATION_ID:
        	
        	NotificationPrefs notificationPrefs = NotificationPrefs.getInstance(appContext);
        	Context prefsContext = notificationPrefs.context;
        	String dndStart = (String) ConfigurationManager.getInstance(prefsContext)
        	                                   .getResourceValue(R.string.dnd_mode_start_time, ConfigurationManager.ValueType.string);
        	String dndEnd = (String) ConfigurationManager.getInstance(prefsContext)
        	                                   .getResourceValue(R.string.dnd_mode_end_time, ConfigurationManager.ValueType.string);

        	int startHour = TimeUtils.parseHour(dndStart);
            int startMin = TimeUtils.parseMinute(dndStart);
            
            int endHour = TimeUtils.parseHour(dndEnd);
            int endMin = TimeUtils.parseMinute(dndEnd);
            
            if(TimeUtils.isWithinRange(DateTime.now(), startHour, endHour, startMin, endMin))
            {
            	//Reschedule considering the delay + time required until dnd period ends
            	Context schedulerContext = notificationPrefs.context;
            	String rescheduleEnd = (String) ConfigurationManager.getInstance(notificationPrefs.context)
            	                                   .getResourceValue(R.string.dnd_mode_end_time, ConfigurationManager.ValueType.string);
	            int hourOfday = TimeUtils.parseHour(rescheduleEnd);
	            
	            int min = TimeUtils.parseMinute(rescheduleEnd);
	            
	            // Example: if the do-not-disturb period ends one hour from now, the window is
	            // 3,600,000 to 5,400,000 ms.
	            long startTime = TimeUtils.millisUntil(DateTime.now(), hourOfday, min, System.currentTimeMillis());
	            long endTime = startTime + (REMINDER_DELAY_MS); // plus delay
            
            	PersistableBundleCompat extrasReschedule = new PersistableBundleCompat();
            	extrasReschedule.putInt(NOTIFICATION_ID, NotificationPrefs.POKE_NOTIFICATION_ID);
            	JobScheduler.getInstance(schedulerContext);
            	
            	// A new job with the same tag and id. The break skips showing anything during the
            	// do-not-disturb period.
            	JobScheduler.scheduleJobInWindow("fire_timed_notification", startTime, endTime, extrasReschedule);
            	
            	break;
            }
            
        	final List<Poke> postedPokes = notificationPrefs.getPokes();
        	
        	if(postedPokes.isEmpty())
        	{
        		PacketManager packetManager = PacketManager.getInstance(notificationPrefs.context);
        		
                String[] pokeIdsShownToday = notificationPrefs.shownPokes.getPokeIdsShownToday();
        	
                // An empty Poke is the baseline. A candidate replaces it only if its priority is
                // higher, and if none qualifies, nothing is shown.
                Poke chosenPoke = new Poke();
        		
        		List<Poke> filteredPokes = new ArrayList<Poke>();
        		
        		// A poke is kept only if it was not shown today, has an available packet (unless
        		// it is a poke-type entry), is usable and is still new according to PokeTracker.
        		for (Poke p : packetManager.pokes)
                {
        			if (ArrayUtil.contains(pokeIdsShownToday, p.getId()))
        	        {
        				continue;
        	        }
        			
        			if(!PacketManager.isPokeType(p) && !packetManager.hasAvailablePacketFor(p))
        			{
        				continue;
        			}
        			
        			if (!packetManager.isPokeUsable(p))
        	        {
        				continue;
        	        }
        			
        			if(!PokeTracker.getInstance(packetManager.context).isPokeNew(p.getId()))
        			{
        	        	continue;
        		    }
        			
        			filteredPokes.add(p);
                }
        		
        		for(Poke poke : filteredPokes)
        		{
        			// Strictly greater, so among equal priorities the earliest in the filtered
        			// list wins.
        			if(poke.showInNotification() && poke.getPriority() > chosenPoke.getPriority())
        			{
        				chosenPoke = poke;
        			}
        		}
        		
        		if(!chosenPoke.isEmpty())
        		{
        			// Added in memory before serializing, so the stored JSON already includes the
        			// chosen poke.
        			notificationPrefs.shownPokes.addPokeToList(chosenPoke.getId());
        			ShownPokeStore shownPokes = notificationPrefs.shownPokes;
        			String shownPokesJson = "";
        			try
        			{
        				shownPokesJson = JsonUtil.toJson(notificationPrefs.jsonSerializer, shownPokes, shownPokes.getClass());
        			}
        			catch (ConfigParseException e)
        			{
        				// an empty value is stored
        			}
        			SharedPreferences.Editor editor = NotificationPrefs.getPreferences(notificationPrefs.context).edit();
        			editor.putString("com.veldetia.smpl.notification.NotificationTracker.PREF_KEY_POKE_SHOWN", shownPokesJson);
        			editor.apply();
        			notificationPrefs.showNotification(chosenPoke);
        		}
        		
        	}
        	else
        	{
        		for(Poke p : postedPokes)
        		{
        			if(!PacketManager.isPokeType(p) && !PacketManager.getInstance(notificationPrefs.context).hasAvailablePacketFor(p))
        			{
        				// Cancels the notification posted under POKE_NOTIFICATION_ID for a poke
        				// whose packet is no longer available.
        				NotificationManagerCompat.from(notificationPrefs.context).cancel(NotificationPrefs.POKE_NOTIFICATION_ID);
        				
        		        // The poke id is added and saved only the first time, so consumedPokes
        		        // never holds duplicates.
        		        if(!notificationPrefs.consumedPokes.contains(p.getId()))
        		        {
            		    	notificationPrefs.consumedPokes.add(p.getId());
            		       	notificationPrefs.saveConsumedPokes(notificationPrefs.consumedPokes);
        		        }
        			}
        		}
        	}
        	break;
            
        default:
        	break;	
        }
        
        return returnValue;
    }
    
    /**
     * Queues an immediate one-off run of this job carrying the given id.
     */
    public static void scheduleTimedNotification(Context context, int id) {
        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putInt(NOTIFICATION_ID, id);
        JobScheduler.getInstance(context);
        JobScheduler.scheduleJobWithExtras("fire_timed_notification", extras);
    }
}
