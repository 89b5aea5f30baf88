/*
 * Periodic job that, on Android O and later, starts QuickBuyService as a foreground service. It
 * does so only when the device is offline with no packet, the account is registered and not
 * blocked, no dialog is showing, the drawer preference is on and both app-op permissions are
 * granted. scheduleQuickBuyCheck registers the job every 16 minutes on a metered network, unless
 * an identical job already exists.
 */
package com.veldetia.smpl.jobs;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.veldetia.smpl.dialog.DialogHelper;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.interaction.InteractionInitializer;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.interaction.QuickBuyService;
import com.veldetia.smpl.menu.SettingsActivity;
import com.veldetia.smpl.util.NetworkUtil;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;

import java.util.concurrent.TimeUnit;

public final class QuickBuyCheckJob extends Job {
    @Override
    protected final Job.Result onRunJob(Job.Params params) {
        Job.Result returnValue = Job.Result.SUCCESS;
        Context context = getContext().getApplicationContext();


        // Older versions return SUCCESS with no checks, since startForegroundService needs API 26.
        if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
            return returnValue;
        }

        // True only when there is neither a connection nor any packet.
        final boolean noActivePacket= !NetworkUtil.isConnected(context)&&!PacketManager.getInstance(context).hasAnyPacket();
        final boolean shouldShowMenu= Account.getInstance(context).isRegistered()
                && !Account.getInstance(context).isBlocked()&& !DialogHelper.isDialogShowing(context);


        // The && operators short-circuit, so the app-op checks run only if every earlier condition
        // holds.
        boolean shouldStartService = noActivePacket&&shouldShowMenu &&
                SettingsActivity.getBooleanPref(context, "com.veldetia.smpl.menu.SettingsActivity.PREF_KEY_DRAWER")
                && InteractionInitializer.getInstance(context).checkAppOp(AppOpsManager.OPSTR_GET_USAGE_STATS, context.getPackageName())
                && InteractionInitializer.getInstance(context).checkAppOp(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, context.getPackageName())
                ;

        if (shouldStartService) {
            context.startForegroundService(new Intent(context.getApplicationContext(),
                    QuickBuyService.class));
        }

        return returnValue;

    }

    public static void scheduleQuickBuyCheck(Context context) {
        JobScheduler.getInstance(context);
        // 16 minutes is 960,000 ms. clampIntervalMs returns it unchanged unless it is below
        // JobRequest.MIN_INTERVAL.
        long intervalMs = TimeUnit.MINUTES.toMillis(16L);
        JobRequest.NetworkType networkType = JobRequest.NetworkType.METERED;
        long intervalMsClamped = JobScheduler.clampIntervalMs(intervalMs);
        // If the job is already scheduled, don't schedule it again
        if (JobScheduler.isScheduledMetered("quick_buy_check", intervalMsClamped, networkType)) {
            return;
        }

        JobRequest.Builder builder = new JobRequest.Builder("quick_buy_check");
        builder.setRequiredNetworkType(networkType);
        // Flex equals the interval, matching what isScheduledMetered compares.
        JobRequest.Builder periodicBuilder = builder.setPeriodic(intervalMsClamped, intervalMsClamped);
        periodicBuilder.setRequirementsEnforced(true);
        // Replaces any pending job with the same tag instead of adding a second one.
        periodicBuilder.setUpdateCurrent(true);

        periodicBuilder.build().schedule();
    }

    public static void cancelQuickBuyCheck(Context context) {
        JobScheduler.getInstance(context);
        JobScheduler.scheduleJob("quick_buy_check");
    }
}
