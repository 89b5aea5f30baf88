/*
 * Starts the app's background machinery once per process in onCreate: it registers an EventBus
 * subscriber, runs a bootstrap, installs two activity lifecycle callbacks, registers the job
 * creator and schedules periodic and one-off jobs, uploads logs after a recorded crash, checks SIM
 * state, flushes pending interactions and runs a pending sync. JobManager must be created and its
 * creator added before any JobRequest below is scheduled. Of the two callbacks, one forwards
 * resume and pause to the Adjust SDK. The other turns activity entries and exits into foreground
 * and background sticky events and AppEvents on the default EventBus.
 */
package com.veldetia.smpl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import bo.com.viva.comptelfwd.smpl.R;

import com.adjust.sdk.Adjust;
import com.veldetia.smpl.config.ConfigurationManager;
import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.event.StickyEvents;
import com.veldetia.smpl.interaction.InteractionInitializer;
import com.veldetia.smpl.interaction.PendingInteractions;
import com.veldetia.smpl.interaction.SimStateMonitor;
import com.veldetia.smpl.jobs.JobScheduler;
import com.veldetia.smpl.jobs.QuickBuyCheckJob;
import com.veldetia.smpl.jobs.SmplJobCreator;
import com.veldetia.smpl.logging.LogFiles;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.prefs.AppPreferences;
import com.veldetia.smpl.registration.RegistrationCleaner;
import com.veldetia.smpl.reminder.ReminderScheduler;
import com.veldetia.smpl.storage.PreferenceStore;
import com.veldetia.smpl.util.ApplicationBootstrap;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.vendor.core.CoreSingleton;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class MainApplication extends Application {

  private ForegroundTracker foregroundTracker;

  @Override
  public void onCreate() {
    // Load AsyncTask early on old Android versions.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      try {
        // On versions before Jelly Bean, AsyncTask's internal handler binds to the looper of the
        // thread that first initializes the class, so loading it here ties it to the main thread.
        // The preload runs before super.onCreate.
        Class.forName("android.os.AsyncTask");
      } catch (ClassNotFoundException ex) {
        ex.printStackTrace();
      }
    }
    super.onCreate();
    final Context context = getApplicationContext();

    // reading the instance forces its class initialization
    CoreSingleton coreSingleton = CoreSingleton.INSTANCE;

    RegistrationCleaner registrationCleaner = RegistrationCleaner.getInstance(this);
    // EventBus throws when one subscriber is registered twice, so the check keeps a repeated
    // onCreate in the same process from failing.
    if (!EventBus.getDefault().isRegistered(registrationCleaner)) {
      EventBus.getDefault().register(registrationCleaner);
    }

    // Built only for its constructor's side effects; the object is discarded.
    new ApplicationBootstrap(this);

    registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());

    // register the app's job creator with the job manager
    JobManager jobManager = JobManager.create(this);
    // The job library's JobManager must exist before build().schedule() is called below.
    jobManager.addJobCreator(new SmplJobCreator());

    // periodic traffic log upload with a one hour flex window
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // getResourceValue returns Object, so the result is cast. A server config entry named like
        // the resource overrides the bundled integer.
        int intervalMs = (Integer) ConfigurationManager.getInstance(context).getResourceValue(R.integer.traffic_log_upload_interval_ms, ConfigurationManager.ValueType.integer);
        // The instance is obtained and discarded before the static JobScheduler helpers below are
        // used.
        JobScheduler.getInstance(this);
        long flexMs = TimeUnit.HOURS.toMillis(1L);
        long interval = JobScheduler.clampIntervalMs(intervalMs);
        // Rescheduling happens only when no job with this tag, interval and flex is already
        // registered. setUpdateCurrent(true) then replaces any existing request with the same tag
        // instead of adding a second one.
        if (!JobScheduler.isScheduledWithFlex("upload_traffic_logs", interval, flexMs)) {
          JobRequest.Builder builder = new JobRequest.Builder("upload_traffic_logs").setPeriodic(interval, flexMs);
          builder.setUpdateCurrent(true);
          builder.build().schedule();
        }
    }

    // upload logs right away if a crash was recorded
    LogFiles logFiles = LogFiles.getInstance(context);
    // The crash marker is stored as the int 1. It is cleared before the immediate upload is
    // queued, so the next start does not upload again for the same crash.
    if (AppPreferences.getInstance(logFiles.context).getInt("com.veldetia.smpl.Logging.CRASH_KEY", 0) == 1) {
      logFiles.setCrashFlag(false);
      ClientNetworkJob.runNow(logFiles.context, "com.veldetia.smpl.net.ClientNetworkJob.TYPE_UPLOAD_LOGS_NOW");
    }

    SimStateMonitor simStateMonitor = SimStateMonitor.getInstance(this);
    // The flag is set before initialize(), so a second onCreate on the same monitor skips the
    // whole block. Both events below can be posted on one start.
    if (!simStateMonitor.initialized) {
      simStateMonitor.initialized = true;
      simStateMonitor.initialize();
      if (!simStateMonitor.registered.get()) {
        EventBus.getDefault().post(new AppEvent(AppEvent.AppEventType.UNREGISTERED_SIM));
      }
      if (!simStateMonitor.isOperatorValid()) {
        EventBus.getDefault().post(new AppEvent(AppEvent.AppEventType.INVALID_OPERATOR));
      }
    }

    //start background sync at app startup
    int syncIntervalMs = ((Integer) ConfigurationManager.getInstance(this).getResourceValue(R.integer.background_sync_interval_ms, ConfigurationManager.ValueType.integer)).intValue();
    // The interval comes from config and can be overridden by a server entry named
    // background_sync_interval_ms.
    ClientNetworkJob.scheduleAt(this, syncIntervalMs, "com.veldetia.smpl.net.ClientNetworkJob.TYPE_SYNC");

    // Log upload runs every 43200000 ms, which is twelve hours.
    ClientNetworkJob.scheduleAt(this, 43200000L, "com.veldetia.smpl.net.ClientNetworkJob.TYPE_UPLOAD_LOGS");

    //start the logger
    LogFiles.getInstance(this);

    // The tracker is kept in a field and registered after the jobs are set up, so activity events
    // only start updating foreground state from this point on.
    foregroundTracker = new ForegroundTracker();
    registerActivityLifecycleCallbacks(foregroundTracker);

    // initialize interactions
    InteractionInitializer.initialize(context);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      QuickBuyCheckJob.scheduleQuickBuyCheck(this);
      JobScheduler.getInstance(this);
      long notificationInterval = JobScheduler.clampIntervalMs(960000L);
      if (!JobScheduler.isScheduledAt("fire_periodic_notification", notificationInterval)) {
        // The clamped value is used as both the period and the flex window.
        JobRequest.Builder builder = new JobRequest.Builder("fire_periodic_notification").setPeriodic(notificationInterval, notificationInterval);
        builder.setUpdateCurrent(true);
        builder.build().schedule();
      }
      ReminderScheduler.schedule(context);
    }

    PendingInteractions pendingInteractions = PendingInteractions.getInstance(this);
    // Pending work is flushed only when items is non-empty. pending is nulled after applyPending,
    // so the same batch is not applied again by this instance.
    if (!pendingInteractions.items.isEmpty()) {
      // flush pending interactions asap
      pendingInteractions.dispatch(true);

      pendingInteractions.applyPending(pendingInteractions.pending);
      pendingInteractions.pending = null;
    }

    // run a pending sync once
    if (AppPreferences.getInstance(context).syncPending) {
      // The flag is cleared before the sync is queued, so each time it is set yields one sync.
      AppPreferences.getInstance(context).syncPending = false;
      ClientNetworkJob.schedule(context, "com.veldetia.smpl.net.ClientNetworkJob.TYPE_SYNC", null);
    }
  }


  /**
   * Forwards activity resume and pause to the Adjust SDK. All other callbacks do nothing.
   */
  private static final class AdjustLifecycleCallbacks implements ActivityLifecycleCallbacks {
    @Override
    public final void onActivityCreated(final Activity activity, final Bundle bundle) {
    }

    @Override
    public final void onActivityDestroyed(final Activity activity) {
    }

    @Override
    public final void onActivityResumed(final Activity activity) {
      Adjust.onResume();
    }

    @Override
    public final void onActivityPaused(final Activity activity) {
      Adjust.onPause();
    }

    @Override
    public final void onActivitySaveInstanceState(final Activity activity, final Bundle bundle) {
    }

    @Override
    public final void onActivityStarted(final Activity activity) {
    }

    @Override
    public final void onActivityStopped(final Activity activity) {
    }
  }

  /**
   * Derives foreground state from a set of activity names. The app turns foreground when the
   * first name enters and background when the set empties. Entries are keyed by class name and
   * instance, so each live instance of one activity class counts on its own.
   */
  public static final class ForegroundTracker implements ActivityLifecycleCallbacks {

    /**
     * Set on the first entry and cleared only when the set empties outside a configuration change.
     * This lets it stay true while an activity is being recreated.
     */
    private boolean foreground = false;
    /**
     * Keys look like "com.example.MainActivity@12345", which is the class name plus the identity
     * hash of the instance.
     */
    private Set<String> activityNames = new HashSet<>();

    private ForegroundTracker() {
    }

    /**
     * Reads the persisted value under the foreground sticky key rather than the tracker's field,
     * so callers need only a Context.
     */
    public static boolean isForeground(final Context context) {
      return (Boolean) PreferenceStore.getInstance(context).get(PreferenceStore.PreferenceType.BOOLEAN,
          "com.veldetia.smpl.event.StickyEvent.KEY_APPLICATION_FOREGROUND");
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
      // Created and started both call onActivityEntered. The contains check makes the second call
      // a no-op, so a create followed by a start counts once.
      onActivityEntered(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
      // Stopped and destroyed both call onActivityExited. Whichever runs second finds no entry and
      // does nothing.
      onActivityExited(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
      onActivityEntered(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
      onActivityExited(activity);
    }

    private void onActivityEntered(Activity activity) {
      String activityName = activity.getClass().getName() + "@" + System.identityHashCode(activity);
      if (!activityNames.contains(activityName)) {
        activityNames.add(activityName);
        if (!foreground) {
          foreground = true;
          // The new state is posted as sticky, the opposite sticky is removed, and only then is
          // the AppEvent posted.
          StickyEvents.postSticky(activity, "com.veldetia.smpl.event.StickyEvent.KEY_APPLICATION_FOREGROUND");
          // also remove the "other" if set
          StickyEvents.removeSticky(activity, "com.veldetia.smpl.event.StickyEvent.KEY_APPLICATION_BACKGROUND");
          EventBus.getDefault().post(new AppEvent(AppEvent.AppEventType.APPLICATION_FOREGROUND));
        }
      }
    }

    private void onActivityExited(Activity activity) {
      String activityName = activity.getClass().getName() + "@" + System.identityHashCode(activity);
      if (activityNames.contains(activityName)) {
        activityNames.remove(activityName);
        // The foreground check keeps the background event from firing twice in a row. An instance
        // stopped for a configuration change is followed by its new instance.
        if (activityNames.isEmpty() && foreground && !activity.isChangingConfigurations()) {
          foreground = false;
          StickyEvents.postSticky(activity, "com.veldetia.smpl.event.StickyEvent.KEY_APPLICATION_BACKGROUND");
          // also remove the "other" if set
          StickyEvents.removeSticky(activity, "com.veldetia.smpl.event.StickyEvent.KEY_APPLICATION_FOREGROUND");
          EventBus.getDefault().post(new AppEvent(AppEvent.AppEventType.APPLICATION_BACKGROUND));
        }
      }
    }

  }

}
