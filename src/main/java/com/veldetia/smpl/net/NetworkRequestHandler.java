/*
 * Runs the app's network jobs against a RequestAPI, turns each outcome into an event, a job result
 * or a scheduled notification, and reports completion of the job types through
 * ClientNetworkJob.markDone. One shared instance holds the application context plus a
 * DataSyncManager, RegInfoStore and InteractionManager. Sync results and registration phase-two
 * results are handed to dataSyncManager.execute with the static instance as handler, so
 * getInstance must have run before sync or onRegistrationEvent. Results come back through
 * onSyncEvent, which checks a PurchaseTally taken before the sync against the current packets to
 * decide on reward and refund notifications.
 */
package com.veldetia.smpl.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationManagerCompat;

import bo.com.viva.comptelfwd.smpl.R;

import com.veldetia.smpl.MainApplication;
import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.event.StickyEvents;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.interaction.InteractionManager;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.interaction.PokeTracker;
import com.veldetia.smpl.interaction.DeviceInfoRequest;
import com.veldetia.smpl.interaction.PhaseEvent;
import com.veldetia.smpl.interaction.PhaseOneRequest;
import com.veldetia.smpl.interaction.TecHashRequest;
import com.veldetia.smpl.interaction.TopUpRequest;
import com.veldetia.smpl.jobs.FireTimedNotificationJob;
import com.veldetia.smpl.logging.LogFiles;
import com.veldetia.smpl.manager.DataSyncManager;
import com.veldetia.smpl.manager.DataSyncManager.SyncEvent;
import com.veldetia.smpl.manager.DataSyncManager.SyncRequest;
import com.veldetia.smpl.data.RegInfoStore;
import com.veldetia.smpl.data.RegInfoStore.RegistrationEvent;
import com.veldetia.smpl.net.restapi.RequestAPI;
import com.veldetia.smpl.notification.NotificationPrefs;
import com.veldetia.smpl.pojo.ActiveSessionInfo;
import com.veldetia.smpl.pojo.Balance;
import com.veldetia.smpl.pojo.HistoryPackets;
import com.veldetia.smpl.pojo.Packet;
import com.veldetia.smpl.pojo.RegInfo;
import com.veldetia.smpl.pojo.ShareCode;
import com.veldetia.smpl.pojo.SyncInfo;
import com.veldetia.smpl.pojo.UselessEmptyPojo;
import com.veldetia.smpl.prefs.AppPreferences;
import com.veldetia.smpl.registration.RegistrationFlow;
import com.veldetia.smpl.registration.RegistrationStorage;
import com.veldetia.smpl.util.ActivityUtils;
import com.veldetia.smpl.util.LogFileUtils;
import com.evernote.android.job.Job;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

/**
 * Helper class responsible for network calls as well as Job handling.
 */

public class NetworkRequestHandler {
    /**
     * Volatile so double-checked locking in getInstance publishes a fully built object; sync and
     * onRegistrationEvent also read this field directly as the handler passed to dataSyncManager.
     */
    static volatile NetworkRequestHandler instance;
    /**
     * Holds the application context, so the singleton never keeps an Activity alive.
     */
    final Context context;
    DataSyncManager dataSyncManager;
    RegInfoStore regInfoStore;
    InteractionManager interactionManager;

    /**
     * Private, so getInstance is the only way to build one; the three collaborators are created
     * once here and shared by every later call.
     */
    private NetworkRequestHandler(Context context) {
        this.context = context.getApplicationContext();
        dataSyncManager = new DataSyncManager(this.context);
        regInfoStore = new RegInfoStore(this.context);
        interactionManager = new InteractionManager(this.context);
    }

    /**
     * Double-checked locking: only the first call's context is used, and later callers get the
     * same object whatever context they pass.
     */
    public static NetworkRequestHandler getInstance(Context context) {
        if (instance == null) {
            synchronized (NetworkRequestHandler.class) {
                if (instance == null) {
                    instance = new NetworkRequestHandler(context);
                }
            }
        }
        return instance;
    }

    /**
     * Blocks on execute(); SUCCESS is published whenever the call returns without throwing,
     * because the response itself is not inspected. Only a thrown exception leads to FAILURE.
     */
    public static void registerPhaseOne(RequestAPI requestAPI, String product, PhaseOneRequest phaseOneRequest) {
        try {
            String logText = "phase1, MSISDN: " + phaseOneRequest.msisdn;
            requestAPI.registerPhaseOne(product, phaseOneRequest.key, phaseOneRequest.msisdn).execute();
            com.veldetia.smpl.interaction.InteractionEvents.publish(
                    new PhaseEvent(PhaseEvent.PhaseState.SUCCESS, phaseOneRequest.msisdn));
        } catch (Exception e) {
            String errLogText = "phase1, conn error: " + e.getMessage();
            com.veldetia.smpl.interaction.InteractionEvents.publish(
                    new PhaseEvent(PhaseEvent.PhaseState.FAILURE, phaseOneRequest.msisdn));
        }
        // Reached after either outcome, so the phase-one job type is marked done on success and on
        // failure alike.
        ClientNetworkJob.markDone("com.veldetia.smpl.net.ClientNetworkJob.TYPE_REG_PHASE_ONE");
    }

    /**
     * Acts only on the phase-two code; any other code, a non-COMPLETE status or null data does
     * nothing.
     */
    public final void onRegistrationEvent(RegistrationEvent registrationEvent) {
        switch (registrationEvent.code) {
            case "com.veldetia.smpl.net.NetworkRequestHandler.REGISTER_PHASE_TWO_CODE":
                if (RegistrationEvent.RegistrationEventStatus.COMPLETE.equals(registrationEvent.status) && registrationEvent.data != null) {
                    // The cast relies on data being the RegisterSyncResult that
                    // PhaseTwoCallback.getData builds.
                    RegisterSyncResult registerSyncResult = (RegisterSyncResult) registrationEvent.data;
                    // The sync info from registration goes through the same SYNC_CODE path as a
                    // regular sync, but with a null tally.
                    SyncRequest syncRequest = new SyncRequest(registerSyncResult.syncInfo,
                            "com.veldetia.smpl.net.NetworkRequestHandler.SYNC_CODE", null);
                    dataSyncManager.execute(syncRequest, instance, interactionManager);

                    EventBus.getDefault().post(new AppEvent(AppEvent.AppEventType.REG_KEY_STORED));
                    // Schedule techash update:
                    String techash = registerSyncResult.regInfo.getTchash();
                    // The tec hash taken from the stored registration info becomes the payload of
                    // a scheduled update-check job.
                    ClientNetworkJob.schedule(context, "com.veldetia.smpl.net.ClientNetworkJob.TYPE_TEC_HASH_UPDATE_CHECK",
                            new TecHashRequest(techash));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns false for null without touching ActiveSessionInfo; otherwise the answer is whatever
     * the extracted session's isValid() reports.
     */
    static boolean hasActiveSession(SyncInfo syncInfo) {
        if (syncInfo != null) {
            return ActiveSessionInfo.extract(syncInfo).isValid();
        }
        return false;
    }

    /**
     * A usable sync or purchase result has a non-empty packet catalogue; null is not usable.
     */
    static boolean isValidSyncInfo(SyncInfo syncInfo) {
        // An empty packet list counts as invalid, the same as a null list or null sync info.
        return syncInfo != null && syncInfo.getPackets() != null && !syncInfo.getPackets().isEmpty();
    }

    /**
     * Returns FAILURE without any network call when the account is not registered. forceRequest
     * both goes to the server and picks which job type (full sync or sync) is marked done on every
     * path.
     */
    public final Job.Result sync(final RequestAPI requestAPI, final String product, final boolean forceRequest) {
        if (!Account.getInstance(context).isRegistered()) {
            ClientNetworkJob.markDone(forceRequest ? "com.veldetia.smpl.net.ClientNetworkJob.TYPE_FULL_SYNC"
                    : "com.veldetia.smpl.net.ClientNetworkJob.TYPE_SYNC");
            return Job.Result.FAILURE;
        }

        SyncInfo syncInfo = null;
        // Starts empty, so a call that returns without throwing but brings no packets falls
        // through to plain FAILURE rather than the resource lookup.
        String errorMessage = "";

        try {
            int timeZoneOffset = AppPreferences.getInstance(context).getTimeZoneOffset();
            String packetViewPref = AppPreferences.getInstance(context).getPacketViewPref();
            // With NullOnEmptyBodyConverterFactory in the converter chain an empty body converts
            // to null, and Retrofit also gives a null body for non-2xx responses, so syncInfo can
            // be null without an exception.
            syncInfo = requestAPI.sync(product, forceRequest, timeZoneOffset, packetViewPref).execute().body();
        } catch (Exception e) {
            String syncConnError = "Sync conn error: " + e.getMessage();
            // The message is kept because it is matched against string resource names below.
            errorMessage = e.getMessage();
        }

        // Same test as isValidSyncInfo: packets must be present and non-empty.
        boolean hasPackets = syncInfo != null && syncInfo.getPackets() != null && !syncInfo.getPackets().isEmpty();
        if (!hasPackets) {
            ClientNetworkJob.markDone(forceRequest ? "com.veldetia.smpl.net.ClientNetworkJob.TYPE_FULL_SYNC"
                    : "com.veldetia.smpl.net.ClientNetworkJob.TYPE_SYNC");
            if (errorMessage != null && !errorMessage.isEmpty()) {
                // Looks up a string resource whose name equals the exception message; the lookup
                // yields 0 when none exists, which lands in default. For example, a message of
                // "err_refused" matches R.string.err_refused and gives RESCHEDULE, while "timeout"
                // with no such resource gives FAILURE.
                int errorStringResID = context.getResources().getIdentifier(errorMessage, "string", context.getPackageName());
                switch (errorStringResID) {
                    case R.string.err_internal_server:
                    case R.string.err_service_unavailable:
                    case R.string.err_unknown:
                    case R.string.err_refused:
                        return Job.Result.RESCHEDULE;
                    default:
                        return Job.Result.FAILURE;
                }
            }
            return Job.Result.FAILURE;
        }

        // Snapshots reward and refund counts from the catalogue as it stands before the new sync
        // info is applied; a null duration becomes "", so onSyncEvent makes no purchase adjustment
        // for a plain sync.
        PurchaseTally purchaseTally = new PurchaseTally(null, PacketManager.getInstance(context).getAvailablePackets());
        SyncRequest syncRequest = new SyncRequest(syncInfo, "com.veldetia.smpl.net.NetworkRequestHandler.SYNC_CODE",
                purchaseTally);
        dataSyncManager.execute(syncRequest, instance, interactionManager);

        // Marked done before returning SUCCESS, matching the two failure exits above.
        ClientNetworkJob.markDone(forceRequest ? "com.veldetia.smpl.net.ClientNetworkJob.TYPE_FULL_SYNC"
                : "com.veldetia.smpl.net.ClientNetworkJob.TYPE_SYNC");
        return Job.Result.SUCCESS;
    }

    /**
     * Schedules timed app notifications based on reward or refund packet availability.
     * Also, analyzes purchase package (if available) to correctly form the status tally.
     *
     * @param syncEvent Sync manager result. Not null.
     */

    public final void onSyncEvent(SyncEvent syncEvent) {
        // The tally analysis runs only when the event carries data; the poke handling below runs
        // in every case.
        if (syncEvent.data != null) {
            // The current packet list is used twice: for the trial check and as the side compared
            // against the tally.
            List<Packet> activePackets = PacketManager.getInstance(context).getAvailablePackets();
            boolean hasTrialPacket = false;
            for (Packet availablePacket : activePackets) {
                if (availablePacket.isTrial()) {
                    hasTrialPacket = true;
                    break;
                }
            }

            // Reward and refund notifications are only handled while no trial packet is available
            if (!hasTrialPacket) {
                // The cast assumes the data is a PurchaseTally, as built in sync or by
                // PurchaseCallback.
                PurchaseTally purchaseTally = (PurchaseTally) syncEvent.data;
                if ("com.veldetia.smpl.net.NetworkRequestHandler.PURCHASE_CODE".equals(syncEvent.code)
                        && SyncEvent.SyncEventStatus.COMPLETE.equals(syncEvent.status)) {
                    // Only purchase tallies carry a non-empty duration, so this adjustment applies
                    // to a completed purchase alone.
                    String purchasedDuration = purchaseTally.duration;
                    Map<String, Integer> postPurchaseRewardTally = purchaseTally.rewards;
                    Map<String, Integer> postPurchaseRefundTally = purchaseTally.refunds;
                    if (!purchasedDuration.isEmpty()) {
                        Integer postPurchaseRewards = postPurchaseRewardTally.get(purchasedDuration);
                        Integer postPurchaseRefunds = postPurchaseRefundTally.get(purchasedDuration);
                        // Takes out the purchase's own effect so it is not mistaken for a new
                        // reward or refund. Example: tally rewards {"30d": 2}, purchase of "30d"
                        // gives {"30d": 1}; with no reward but refunds {"30d": 1}, refunds become
                        // {"30d": 0}.
                        if (postPurchaseRewards != null && postPurchaseRewards > 0) {
                            postPurchaseRewardTally.put(purchasedDuration, postPurchaseRewards - 1);
                        } else if (postPurchaseRefunds != null && postPurchaseRefunds > 0) {
                            // No reward left for this duration -> count the purchase against refunds
                            postPurchaseRefundTally.put(purchasedDuration, postPurchaseRefunds - 1);
                        }
                    }
                }

                boolean rewardNotificationsNeeded = false;
                boolean refundNotificationsNeeded = false;
                // A packet whose reward or refund count now exceeds the tallied count has gained
                // one. Example: tally rewards {"7d": 1}, packet "7d" now reports 2, so reward
                // notifications are needed. A duration missing from the tally yields null and is
                // skipped.
                for (Packet packet : activePackets) {
                    Integer postPurchaseRewards = purchaseTally.rewards.get(packet.getDuration());
                    if (postPurchaseRewards != null && packet.getRewards() > postPurchaseRewards) {
                        rewardNotificationsNeeded = true;
                    }
                    Integer postPurchaseRefunds = purchaseTally.refunds.get(packet.getDuration());
                    if (postPurchaseRefunds != null && packet.getRefunds() > postPurchaseRefunds) {
                        refundNotificationsNeeded = true;
                    }
                }
                // Each kind is scheduled at most once per event, however many packets qualify.
                if (rewardNotificationsNeeded) {
                    FireTimedNotificationJob.scheduleTimedNotification(context, 22223333);
                }
                if (refundNotificationsNeeded) {
                    FireTimedNotificationJob.scheduleTimedNotification(context, 22223344);
                }
            }
        }

        // Starts true so a completed sync schedules the poke notification; the failure and
        // unknown-code branches turn it off.
        boolean showNotification = true;
        switch (syncEvent.code) {
            case "com.veldetia.smpl.net.NetworkRequestHandler.SYNC_CODE":
                if (SyncEvent.SyncEventStatus.COMPLETE.equals(syncEvent.status)) {
                    EventBus.getDefault().post(new AppEvent(AppEvent.AppEventType.SYNC_SUCCESS));
                    // A completed sync empties the set of consumed pokes.
                    PokeTracker.getInstance(context).consumedPokes.clear();
                }
                break;
            // A completed purchase posts SYNC_SUCCESS as well as BUY_SUCCESS and cancels one
            // pending notification; a failed purchase schedules no poke notification.
            case "com.veldetia.smpl.net.NetworkRequestHandler.PURCHASE_CODE":
                if (SyncEvent.SyncEventStatus.COMPLETE.equals(syncEvent.status)) {
                    EventBus.getDefault().post(new AppEvent(AppEvent.AppEventType.SYNC_SUCCESS));
                    PokeTracker.getInstance(context).consumedPokes.clear();
                    EventBus.getDefault().post(new AppEvent(AppEvent.AppEventType.BUY_SUCCESS));
                    NotificationPrefs.getInstance(context).cancel(11223344);
                } else {
                    showNotification = false;
                }
                break;
            default:
                // Unknown codes get no poke notification; an incomplete SYNC_CODE event still
                // leaves it true.
                showNotification = false;
        }
        if (showNotification) {
            FireTimedNotificationJob.scheduleTimedNotification(context, NotificationPrefs.POKE_NOTIFICATION_ID);
        }
    }

    /**
     * Uploads the files LogFiles returns, in order, and deletes each one only after its upload
     * returns. The first failure stops the loop with RESCHEDULE, so files already sent stay
     * deleted and the rest wait. Example: three files, the second fails, so the first is deleted
     * and the second and third remain. An empty list returns SUCCESS.
     */
    public static Job.Result uploadLogs(Context context, RequestAPI requestAPI, String product, boolean forceRequest) {
        Context applicationContext = context.getApplicationContext();
        // Registration state decides both which files are fetched and which endpoint receives
        // them.
        boolean registered = Account.getInstance(context).isRegistered();
        List<File> logFiles;
        LogFiles filesHelper = LogFiles.getInstance(applicationContext);
        logFiles = filesHelper.getLogFiles(registered, forceRequest);
        for (File logFile : logFiles) {
            // A null entry ends the run at once with RESCHEDULE, before any later file is tried.
            if (logFile == null) {
                ClientNetworkJob.markDone(forceRequest ? "com.veldetia.smpl.net.ClientNetworkJob.TYPE_UPLOAD_LOGS_NOW"
                        : "com.veldetia.smpl.net.ClientNetworkJob.TYPE_UPLOAD_LOGS");
                return Job.Result.RESCHEDULE;
            }
            try {
                String logText = "Upload log: " + logFile.toString() + ", length (bytes): " + logFile.length();
                // Unregistered clients go to the pre-registration upload endpoint; registered ones
                // go to the regular endpoint. Both send the same upload body built from the file.
                if (!registered) {
                    RequestBody preregLogfile = LogFileUtils.toUploadBody(logFile);
                    try {
                        // A failed upload is passed on, so the file is kept for the rescheduled
                        // run.
                        requestAPI.preRegUpload(product, preregLogfile).execute();
                    } catch (Exception e) {
                        String logError = "Log upload, conn error: " + e.getMessage();
                        throw e;
                    }
                } else {
                    RequestBody regLogfile = LogFileUtils.toUploadBody(logFile);
                    try {
                        requestAPI.upload(product, regLogfile).execute();
                    } catch (Exception e) {
                        String logUploadError = "Upload conn error: " + e.getMessage();
                        throw e;
                    }
                }
            } catch (Exception e) {
                // A failed upload, or a failure while preparing it, reaches this point. Files
                // already uploaded stay deleted, and the rest remain for the rescheduled run.
                String errorText = "Failed to upload log, trace: " + e.getStackTrace();
                ClientNetworkJob.markDone(forceRequest ? "com.veldetia.smpl.net.ClientNetworkJob.TYPE_UPLOAD_LOGS_NOW"
                        : "com.veldetia.smpl.net.ClientNetworkJob.TYPE_UPLOAD_LOGS");
                return Job.Result.RESCHEDULE;
            }
            String deleteText = "Deleting log: " + logFile.toString();
            // Reached only when the upload call returned without throwing.
            LogFileUtils.delete(logFile);
        }
        // Reached after every file was uploaded and deleted, or when there were no files.
        ClientNetworkJob.markDone(forceRequest ? "com.veldetia.smpl.net.ClientNetworkJob.TYPE_UPLOAD_LOGS_NOW"
                : "com.veldetia.smpl.net.ClientNetworkJob.TYPE_UPLOAD_LOGS");
        return Job.Result.SUCCESS;
    }

    /**
     * Does no reset work here; it only marks the matching job type done, purchases or soft.
     */
    public static void reset(boolean purchases) {
        if (purchases) {
            ClientNetworkJob.markDone("com.veldetia.smpl.net.ClientNetworkJob.TYPE_RESET_PURCHASES");
        } else {
            ClientNetworkJob.markDone("com.veldetia.smpl.net.ClientNetworkJob.TYPE_RESET_SOFT");
        }
    }

    /**
     * Likewise only marks the hard-reset job type done.
     */
    public static void resetHard() {
        ClientNetworkJob.markDone("com.veldetia.smpl.net.ClientNetworkJob.TYPE_RESET_HARD");
    }

    /**
     * Clears the account and registration storage, posts sticky and bus events about the
     * unregistration, cancels pending notifications, wipes poke tracking, and resets the network
     * client before marking the job done.
     */
    public final void unregisterClient() {
        RegistrationFlow registrationFlow = RegistrationFlow.getInstance(context);
        Account.getInstance(registrationFlow.context).clear();
        StickyEvents.postSticky(registrationFlow.context, "com.veldetia.smpl.event.StickyEvent.KEY_NOTIFY_UNREG_CLIENT");
        EventBus.getDefault().post(new AppEvent(AppEvent.AppEventType.UNREG_CLIENT_SUCCESS));
        RegistrationStorage.getInstance(registrationFlow.context).clear();

        // Cancel every scheduled notification that has not been shown yet
        NotificationPrefs notificationPrefs = NotificationPrefs.getInstance(registrationFlow.context);
        // Each listed notification is cancelled only if it was scheduled and not yet shown; ones
        // already shown are left as they are.
        if (notificationPrefs.isScheduled(33221100) && !notificationPrefs.isShown(33221100)) {
            notificationPrefs.cancel(33221100);
        }
        if (notificationPrefs.isScheduled(11223344) && !notificationPrefs.isShown(11223344)) {
            notificationPrefs.cancel(11223344);
        }
        if (notificationPrefs.isScheduled(99775533) && !notificationPrefs.isShown(99775533)) {
            notificationPrefs.cancel(99775533);
        }
        if (notificationPrefs.isScheduled(99887766) && !notificationPrefs.isShown(99887766)) {
            notificationPrefs.cancel(99887766);
        }
        if (notificationPrefs.isScheduled(12341234) && !notificationPrefs.isShown(12341234)) {
            notificationPrefs.cancel(12341234);
        }
        if (notificationPrefs.isScheduled(45674567) && !notificationPrefs.isShown(45674567)) {
            notificationPrefs.cancel(45674567);
        }
        if (notificationPrefs.isScheduled(22223333) && !notificationPrefs.isShown(22223333)) {
            notificationPrefs.cancel(22223333);
        }
        if (notificationPrefs.isScheduled(22223344) && !notificationPrefs.isShown(22223344)) {
            notificationPrefs.cancel(22223344);
        }

        // Reset poke tracking and remove the poke notification
        if (notificationPrefs.pokeShown.hasEntries() || notificationPrefs.pokeInteraction.hasEntries()) {
            if (notificationPrefs.pokeShown.hasEntries()) {
                SharedPreferences.Editor editor = NotificationPrefs.getPreferences(notificationPrefs.context).edit();
                editor.putString("com.veldetia.smpl.notification.NotificationTracker.PREF_KEY_POKE_SHOWN", "");
                editor.apply();
            }
            if (notificationPrefs.pokeInteraction.hasEntries()) {
                SharedPreferences.Editor editor = NotificationPrefs.getPreferences(notificationPrefs.context).edit();
                editor.putString("com.veldetia.smpl.notification.NotificationTracker.PREF_KEY_POKE_INTERACTION", "");
                editor.apply();
            }
            NotificationManagerCompat.from(notificationPrefs.context).cancel(NotificationPrefs.POKE_NOTIFICATION_ID);
        }
        // UI handling for the unregistered state runs only while the app is in the foreground.
        if (MainApplication.ForegroundTracker.isForeground(registrationFlow.context)) {
            ActivityUtils.handleUnregistered(registrationFlow.context);
        }
        // Reset after the state clearing above, just before the job is marked done.
        NetworkClient.reset();
        ClientNetworkJob.markDone("com.veldetia.smpl.net.ClientNetworkJob.TYPE_UNREG_CLIENT");
    }

    /**
     * Failures are only caught; unlike most calls here no event is published, and the job is
     * marked done either way.
     */
    public static void updateDeviceInfo(RequestAPI requestAPI, String product,
                                        DeviceInfoRequest deviceInfoRequest) {
        try {
            requestAPI.deviceInfoUpdate(product, deviceInfoRequest.info).execute();
        } catch (Exception e) {
            String errorText = "Device info update conn error: " + e.getMessage();
        }
        ClientNetworkJob.markDone("com.veldetia.smpl.net.ClientNetworkJob.TYPE_DEVICE_INFO_UPDATE");
    }

    /**
     * A thrown exception and a null body both end in HISTORY_FAILED; otherwise the history object
     * itself is published.
     */
    public static void fetchHistory(RequestAPI requestAPI, String product) {
        HistoryPackets historyPackets = null;
        try {
            historyPackets = requestAPI.history(product).execute().body();
        } catch (Exception e) {
            String errorText = "History conn error: " + e.getMessage();
        }
        if (historyPackets != null) {
            com.veldetia.smpl.interaction.InteractionEvents.publish(historyPackets);
        } else {
            com.veldetia.smpl.interaction.InteractionEvents.publish(new AppEvent(AppEvent.AppEventType.HISTORY_FAILED));
        }
        ClientNetworkJob.markDone("com.veldetia.smpl.net.ClientNetworkJob.TYPE_HISTORY");
    }

    /**
     * Same pattern as fetchHistory: publishes the share code, or SHARE_CODE_FAILED for an
     * exception or null body.
     */
    public static void fetchShareCode(RequestAPI requestAPI, String product) {
        ShareCode shareCode = null;
        try {
            shareCode = requestAPI.share(product).execute().body();
        } catch (Exception e) {
            String errorText = "Share code conn error: " + e.getMessage();
        }
        if (shareCode != null) {
            com.veldetia.smpl.interaction.InteractionEvents.publish(shareCode);
        } else {
            com.veldetia.smpl.interaction.InteractionEvents.publish(new AppEvent(AppEvent.AppEventType.SHARE_CODE_FAILED));
        }
        ClientNetworkJob.markDone("com.veldetia.smpl.net.ClientNetworkJob.TYPE_GET_SHARE_CODE");
    }

    /**
     * Sends the hash with an empty object as body. TEC_SET_HASH_FAILED is published only when
     * execute throws; nothing is published on success.
     */
    public static void updateTecHash(RequestAPI requestAPI, String product, TecHashRequest techashRequest) {
        try {
            requestAPI.tecHashUpdate(product, techashRequest.hash, new UselessEmptyPojo()).execute();
        } catch (Exception e) {
            String errorText = "Set tec hash conn error: " + e.getMessage();
            com.veldetia.smpl.interaction.InteractionEvents.publish(new AppEvent(AppEvent.AppEventType.TEC_SET_HASH_FAILED));
        }
        ClientNetworkJob.markDone("com.veldetia.smpl.net.ClientNetworkJob.TYPE_TEC_HASH_UPDATE");
    }

    /**
     * On success two events go out in order: the balance, then TOP_UP_SUCCESS. A null body or an
     * exception publishes TOP_UP_FAILED.
     */
    public static void topUp(RequestAPI requestAPI, String product, TopUpRequest topUpRequest) {
        Balance balance = null;
        try {
            balance = requestAPI.topUp(product, topUpRequest.msisdn, topUpRequest.amount, topUpRequest.voucher).execute().body();
        } catch (Exception e) {
            String errorText = "Top up conn error: " + e.getMessage();
        }
        if (balance != null) {
            com.veldetia.smpl.interaction.InteractionEvents.publish(balance);
            com.veldetia.smpl.interaction.InteractionEvents.publish(new AppEvent(AppEvent.AppEventType.TOP_UP_SUCCESS));
        } else {
            com.veldetia.smpl.interaction.InteractionEvents.publish(new AppEvent(AppEvent.AppEventType.TOP_UP_FAILED));
        }
        ClientNetworkJob.markDone("com.veldetia.smpl.net.ClientNetworkJob.TYPE_TOP_UP");
    }

    /**
     * Hands the stored registration's RegisterSyncResult to onRegistrationEvent.
     */
    public final class PhaseTwoCallback implements RegInfoStore.SaveCallback {
        /**
         * Kept as given and paired with syncInfo only when getData is called.
         */
        private final RegInfo regInfo;
        private final SyncInfo syncInfo;

        PhaseTwoCallback(RegInfo regInfo, SyncInfo syncInfo) {
            this.regInfo = regInfo;
            this.syncInfo = syncInfo;
        }

        @Override
        public Object getData() {
            // Each call builds a fresh RegisterSyncResult from the two stored values.
            return new RegisterSyncResult(regInfo, syncInfo);
        }
    }

    /**
     * Takes the purchase tally when the purchase succeeds, before its sync info replaces the
     * catalogue, and hands it to onSyncEvent. The purchase option is the one in force then.
     */
    public final class PurchaseCallback implements DataSyncManager.SaveCallback {
        /**
         * Built in the constructor, so the counts are those of the catalogue when the callback is
         * created.
         */
        private final PurchaseTally purchaseTally;
        final String purchaseOption;

        PurchaseCallback(String duration, String purchaseOption) {
            // The purchased duration is stored in the tally; onSyncEvent uses it to undo the
            // purchase's own effect.
            this.purchaseTally = new PurchaseTally(duration, PacketManager.getInstance(context).getAvailablePackets());
            this.purchaseOption = purchaseOption;
        }

        @Override
        public Object getData() {
            // Returns the same tally on every call, so the decrement in onSyncEvent changes this
            // object.
            return purchaseTally;
        }
    }

    /**
     * Holder for a registration result: the registration info and the sync info that came with it.
     */

    final class RegisterSyncResult {
        final RegInfo regInfo;
        final SyncInfo syncInfo;

        /**
         * Private; built only by PhaseTwoCallback.getData, and onRegistrationEvent reads both
         * fields.
         */
        private RegisterSyncResult(RegInfo regInfo, SyncInfo syncInfo) {
            this.regInfo = regInfo;
            this.syncInfo = syncInfo;
        }
    }

    /**
     * Holder for the reward and refund counts per packet duration, plus the purchased duration, if any.
     */

    final class PurchaseTally {
        /**
         * Never null: "" means no purchase and turns off the adjustment in onSyncEvent.
         */
        final String duration;
        final Map<String, Integer> rewards;
        final Map<String, Integer> refunds;

        private PurchaseTally(String duration, List<Packet> packets) {
            // Packet count is only the initial map capacity; a null list gives 0 and empty maps.
            int packetCount = packets == null ? 0 : packets.size();
            this.duration = duration == null ? "" : duration;
            rewards = new HashMap<>(packetCount);
            refunds = new HashMap<>(packetCount);
            if (packets != null) {
                // Keyed by duration, so with two packets of the same duration the later one's
                // counts replace the earlier. Example: "30d" with rewards 1 then 3 leaves 3.
                for (Packet packet : packets) {
                    rewards.put(packet.getDuration(), packet.getRewards());
                    refunds.put(packet.getDuration(), packet.getRefunds());
                }
            }
        }
    }
}
