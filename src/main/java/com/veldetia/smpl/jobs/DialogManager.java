/*
 * Shows data-request overlay dialogs from app events, one at a time, in a queue drawn directly
 * through the WindowManager. A single instance listens on EventBus, and its handlers run on the
 * main thread. DATA_REQ builds a dialog. Close and connectivity events dismiss the head of the
 * queue. A configuration change rebuilds the dialog from the last request. Only the head of the
 * queue is attached to the window. Dismissing it plays its exit animation, and when the animation
 * ends the listener detaches the head, pops it from the queue and attaches the next dialog. Events
 * are ignored while the account is blocked or the drawer setting is off.
 */
package com.veldetia.smpl.jobs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.view.animation.Animation;

import bo.com.viva.comptelfwd.smpl.R;

import com.veldetia.smpl.dialog.BaseDialog;
import com.veldetia.smpl.dialog.DataRequestDialog;
import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.events.BaseEvent;
import com.veldetia.smpl.event.StateEvent;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.interaction.InteractionEvents;
import com.veldetia.smpl.menu.SettingsActivity;
import com.veldetia.smpl.util.NetworkUtil;

import java.util.LinkedList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DialogManager {
    /**
     * Volatile so that the double-checked locking in getInstance never sees a half-built instance.
     */
    private static volatile DialogManager instance;

    private final Context appContext;

    private Handler mainHandler;
    private WindowManager windowManager;
    private LinkedList<BaseDialog> dialogQueue;
    private boolean drawerEnabled;
    /**
     * Holds the most recent DATA_REQ event, so that QUICK_BUY_CONFIGURATION_CHANGED can build a
     * fresh dialog from it.
     */
    private BaseEvent pendingDataRequest;

    /**
     * Only the context from the first call is kept; later calls return the same instance whatever
     * context they pass, until destroy() clears it.
     */
    public static DialogManager getInstance(Context context) {
        if (instance == null) {
            synchronized (DialogManager.class) {
                if (instance == null) {
                    instance = new DialogManager(context);
                }
            }
        }
        return instance;
    }

    private DialogManager(Context context) {
        appContext = context;
        // Dialogs are built with appContext, so the theme is set here before any of them exist.
        appContext.setTheme(R.style.AppTheme);
        // The check avoids registering twice, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(DialogManager.this)) {
            EventBus.getDefault().register(DialogManager.this);
        }
        mainHandler = new Handler(Looper.getMainLooper());
        windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        dialogQueue = new LinkedList<>();
        // This is only the starting value; onDrawerSettingChanged keeps it current afterwards.
        drawerEnabled = SettingsActivity.getBooleanPref(appContext, "com.veldetia.smpl.menu.SettingsActivity.PREF_KEY_DRAWER");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommandEvent(AppEvent event) {
        if (!Account.getInstance(appContext).isBlocked() && drawerEnabled) {
            switch ((AppEvent.AppEventType) event.type) {

                case DATA_REQ:
                    // If a data-request dialog is already at the head, the new request is dropped,
                    // so requests never stack up.
                    if (!dialogQueue.isEmpty() && dialogQueue.get(0) instanceof DataRequestDialog) {
                        return;
                    }
                    pendingDataRequest = event;
                    DataRequestDialog.prepare();
                    // Dismissal only starts the exit animation, so the old dialog is still in the
                    // queue when enqueueDialog runs. The new dialog is therefore appended rather
                    // than attached, and the animation listener attaches it once the old one is
                    // removed.
                    dismissCurrentDialog();
                    enqueueDialog(event, true);
                    break;

                case CLOSE_PURCHASE_DIALOG:
                    dismissCurrentDialog();
                    break;

                case QUICK_BUY_CONFIGURATION_CHANGED:
                    if (!dialogQueue.isEmpty()) {
                        dismissCurrentDialog();
                        // Only rebuilds when a dialog is queued. This time the entry animation is
                        // played.
                        enqueueDialog(pendingDataRequest, false);
                    }
                    break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceEvent(StateEvent event) {
        // Fires only when connectivity changes and the device is connected again.
        if (StateEvent.Type.CONNECTIVITY_CHANGED.equals(event.type) && NetworkUtil.isConnected(appContext)) {
            dismissCurrentDialog();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDrawerSettingChanged(InteractionEvents.DrawerSettingChanged event) {
        drawerEnabled = event.enabled;
    }

    /**
     * Events other than DATA_REQ are ignored. When skipEntryAnimation is true, the dialog appears
     * without its entry animation.
     */
    public final void enqueueDialog(BaseEvent event, final boolean skipEntryAnimation) {
        if (AppEvent.AppEventType.DATA_REQ.equals(event.type)) {
            final BaseDialog dialog = new DataRequestDialog(appContext);
            if (skipEntryAnimation) {
                dialog.skipAnimation();
            }
            // only the first queued dialog is added to the window manager;
            // later ones are added one after another as the previous one is dismissed
            if (dialogQueue.isEmpty()) {
                // The posted runnable runs only after this call returns, so the add below has
                // already queued the dialog, and the catch can remove it if addView fails.
                mainHandler.post(
                    new Runnable() {
                        public void run() {
                            try
                            {
                                windowManager.addView(dialog, dialog.getWindowLayoutParams());
                            } catch (Exception e) {
                                // never attached, so it leaves the queue
                                dialogQueue.remove(dialog);
                            }
                        }
                    });
            }
            dialogQueue.add(dialog);
        }
    }

    /**
     * Does nothing when the queue is empty.
     */
    public final void dismissCurrentDialog() {
        if (!dialogQueue.isEmpty()) {
            // actual removal is performed by the animation listener set in dismissFirstDialog()
            dismissFirstDialog();
        }
    }

    private void dismissFirstDialog() {
        final BaseDialog dialog = dialogQueue.getFirst();
        // destroy() may clear the field before the removal below runs
        final WindowManager manager = windowManager;
        dialog.playExitAnimation();
        dialog.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // do nothing
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // remove the view and dismiss the dialog
                mainHandler.post(
                    new Runnable() {
                        public void run() {
                            manager.removeView(dialog);
                            dialog.dismiss();
                        }
                    });
                // remove completed dialog item from queue
                dialogQueue.removeFirst();
                // check if more dialogs are queued
                if (!dialogQueue.isEmpty()) {
                    final BaseDialog nextDialog = dialogQueue.getFirst();
                    // add view
                    mainHandler.post(
                        new Runnable() {
                            public void run() {
                                try
                                {
                                    windowManager.addView(nextDialog, nextDialog.getWindowLayoutParams());
                                } catch (Exception e) {
                                    dialogQueue.remove(nextDialog);
                                }
                            }
                        });
                    // dismiss if not the only dialog in queue
                    if (dialogQueue.size() > 1) {
                        dismissFirstDialog();
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // do nothing
            }
        });
    }

    /**
     * Nulling instance lets the next getInstance build a fresh manager that registers on EventBus
     * again.
     */
    public final void destroy() {
        dismissCurrentDialog();

        if (EventBus.getDefault().isRegistered(DialogManager.this)) {
            EventBus.getDefault().unregister(DialogManager.this);
        }

        windowManager = null;
        instance = null;
    }
}
