/*
 * Runs the registration-code screen: the user types five digits on a custom keypad, or a
 * CodeEntered event fills them, and the screen then waits for a result delivered over EventBus.
 * The field authState, set by showCodeEntry, the timeout task and the error handlers, decides
 * which keystrokes and events are acted on and which views are visible. One Handler carries the
 * timeout, the staggered auto-fill tasks and the delayed return after a rejected code, and
 * onDestroy empties it. A stored registration key leads to OutroActivity, blocking errors lead to
 * a warning screen, and other errors show a retry button that returns to number entry.
 */
package com.veldetia.smpl.registration;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import android.text.Editable;
import android.text.TextWatcher;

import android.support.transition.Transition;

import bo.com.viva.comptelfwd.smpl.R;

import com.veldetia.smpl.config.ConfigurationManager;
import com.veldetia.smpl.dialog.PermissionChecker;
import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.interaction.InteractionEvents;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.keyboard.KeypadView;
import com.veldetia.smpl.pojo.RFReport;
import com.veldetia.smpl.util.ActivityUtils;
import com.veldetia.smpl.util.DeviceUtils;
import com.veldetia.smpl.util.ErrorHelper;
import com.veldetia.smpl.util.Message;
import com.veldetia.smpl.util.MessageFactory;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class InputCodeActivity extends AppCompatActivity {

    // number of digits in the registration code
    private static final int CODE_DIGITS = 5;

    /**
     * Read once in onCreate and reused by every startTimeout call, so each restart waits the full
     * period.
     */
    private long timeoutMs;
    private Handler handler;

    /**
     * Keeps OutroActivity from being started more than once by the same instance.
     */
    private boolean flowFinished;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_input_code);

        handler = new Handler();
        // The cast expects getResourceValue to return an Integer for ValueType.integer; any other
        // type would throw ClassCastException.
        timeoutMs = ((Integer) ConfigurationManager.getInstance(this).getResourceValue(R.integer.timeout_registration_ms, ConfigurationManager.ValueType.integer)).intValue();

        // Must run before showCodeEntry at the end of onCreate, which shows waitingMessage.
        buildWaitingMessage();
        timeoutMessage = MessageFactory.create(this, R.string.text_registration_number_msg_timeout);

        rootLayout = (RelativeLayout) findViewById(R.id.relative_layout_activity_registration_input_code_outer);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_activity_registration_input_code_toolbar);
        if (DeviceUtils.shouldHideToolbar(this)) {
            toolbar.setVisibility(View.GONE);
        }

        // screen title
        titleView = (TextView) findViewById(R.id.text_view_activity_registration_input_code_title);

        // message switcher
        messageSwitcher = (TextSwitcher) findViewById(R.id.text_switcher_activity_registration_input_code_msg);
        // delay the start of the in animation
        Animation anim = messageSwitcher.getInAnimation();
        if (anim != null) {
            anim.setStartOffset(getResources().getInteger(R.integer.anim_rotating_strings_ms));
        }
        messageSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                return LayoutInflater.from(messageSwitcher.getContext()).inflate(R.layout.registration_number_msg_template, messageSwitcher, false);
            }
        });

        digitIndex = 0;
        digitFields = new EditText[CODE_DIGITS];
        digitFields[0] = (EditText) findViewById(R.id.edit_text_activity_registration_input_code_digit_0);
        digitFields[1] = (EditText) findViewById(R.id.edit_text_activity_registration_input_code_digit_1);
        digitFields[2] = (EditText) findViewById(R.id.edit_text_activity_registration_input_code_digit_2);
        digitFields[3] = (EditText) findViewById(R.id.edit_text_activity_registration_input_code_digit_3);
        digitFields[4] = (EditText) findViewById(R.id.edit_text_activity_registration_input_code_digit_4);
        // Touches on the fields are swallowed, so only the keypad and the auto-fill tasks write
        // into them.
        setTouchHideKeyboard(digitFields);

        // cancel the timeout as soon as the first digit is entered
        digitFields[0].addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
                //empty
            }

            @Override
            public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
                //empty
            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // digit is being input
                if (!(editable.length() > 0)) {
                    return;
                }  // deleting digit
                // Only removes the pending timeout; the countdown starts again when the last field
                // fills and the waiting state begins.
                cancelTimeout();
            }
        });

        // submit the code for authentication once the last digit is filled
        digitFields[CODE_DIGITS - 1].addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
                //empty
            }

            @Override
            public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
                //empty
            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // Changes to the last field count only while editing or after a timeout; in other
                // states, such as WAITING_AUTHENTICATION, a late auto-fill does not restart the
                // waiting transition.
                if (!(AuthState.CODE_EDIT.equals(authState) || AuthState.AUTHENTICATION_ERROR_TIMEOUT.equals(authState))) {
                    return;
                } else if (!(editable.length() > 0)) {
                    return;
                } // deleting digit
                String code = getEnteredCode();
                // getEnteredCode concatenates all fields, so an empty result means every field was
                // cleared.
                if (code.isEmpty()) {
                    return;
                } // digits reset

                // Set before the transition starts so its end listener can check whether the
                // screen is still waiting.
                authState = AuthState.WAITING_AUTHENTICATION;
                startTimeout();

                // fade the whole screen into the auth state
                android.support.transition.TransitionManager.beginDelayedTransition(rootLayout, new android.support.transition.AutoTransition()
                        .addListener(new Transition.TransitionListener() {
                            @Override
                            public void onTransitionEnd(Transition transition) {
                                // If a response has already moved authState on by the time the
                                // fade ends, the spinner stays hidden.
                                if (AuthState.WAITING_AUTHENTICATION.equals(authState)) {
                                    spinner.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onTransitionResume(Transition transition) {
                            }

                            @Override
                            public void onTransitionStart(Transition transition) {
                            }

                            @Override
                            public void onTransitionCancel(Transition transition) {
                            }

                            @Override
                            public void onTransitionPause(Transition transition) {
                            }
                        }));
                titleView.setText(R.string.registration_input_code_title_auth);
                messageSwitcher.setVisibility(View.GONE);
                setDigitsErrorState(false);
                setDigitFocus(false);
                errorView.setVisibility(View.GONE);
                auxButton.setVisibility(View.GONE);
                // The keypad is disconnected and hidden while waiting, so no further digits can be
                // entered until a result or the timeout changes the state.
                setKeypadEnabled(false);
                keypadView.setVisibility(View.GONE);
                startTimeout();
            }
        });

        // Colour resource ids; setDigitsErrorState and setDigitHighlight resolve them to colours
        // on each call.
        errorColorRes = R.color.error_text;
        primaryColorRes = R.color.primary;
        defaultColorRes = R.color.config_text_bg_window;

        errorView = (TextView) findViewById(R.id.text_view_activity_registration_input_code_error);

        auxButton = (Button) findViewById(R.id.button_activity_registration_input_code_auxiliary);
        auxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The timeout and any queued auto-fill setters are removed first so they cannot
                // run after leaving; FLAG_ACTIVITY_CLEAR_TOP brings back an InputNumberActivity
                // already in the task and finishes the activities above it.
                cancelTimeout();
                cancelDigitTasks();
                startActivity(new Intent(InputCodeActivity.this, InputNumberActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        });

        keypadView = (KeypadView) findViewById(R.id.keypad_view_activity_registration_input_code_keypad);
        setKeypadEnabled(true);

        spinner = (ProgressBar) findViewById(R.id.progress_bar_activity_registration_input_code_spinner);
        // SRC_IN tints the spinner's indeterminate drawable with the accent colour.
        spinner.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.accent), PorterDuff.Mode.SRC_IN);

        // EventBus throws when the same subscriber registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        EventBus.getDefault().post(new RFReport(RFReport.Type.SMS_CODE_SCREEN));

        // Puts the screen into CODE_EDIT, shows the waiting message and starts the first timeout.
        showCodeEntry();

        flowFinished = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The waiting message is rebuilt because the RECEIVE_SMS permission may have changed while
        // the screen was hidden, and that permission selects the text.
        if (AuthState.WAITING_AUTHENTICATION.equals(authState)) {
            buildWaitingMessage();
            setMessageText(waitingMessage);
        }
    }

    @Override
    protected void onDestroy() {
        // also drops the pending auto-fill and error-screen tasks
        handler.removeCallbacksAndMessages(null);
        cancelTimeout();
        timeoutTask = null;
        pendingClearTask = null;
        flowFinished = false;

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // RegistrationFlow is told first; the default handling then finishes this activity.
        RegistrationFlow.getInstance(this).onBack();
        super.onBackPressed();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final InteractionEvents.CodeEntered codeEvent) {
        // auto-fill the code when it differs from the one already entered
        String enteredCode = getEnteredCode();
        // A code equal to the one already in the fields is ignored, so a repeated event does not
        // refill them.
        if (!codeEvent.code.equals(enteredCode)) {
            String code = codeEvent.code;
            // Codes shorter than five characters are dropped; longer ones are accepted and only
            // their first five characters are used, e.g. "123456" fills the fields with 1 to 5.
            if (code.isEmpty() || code.length() < digitFields.length) {
                return;
            } // illegal code

            // clearDigits also cancels the setters of an earlier auto-fill before the new run is
            // queued.
            clearDigits();

            // fill the code digits one by one
            digitTasks = new Runnable[digitFields.length];
            for (int i = 0; i < digitFields.length; i++) {
                digitTasks[i] = new DigitCharSetter(i, code.charAt(i));
            }
            for (int i = 0; i < digitFields.length; i++) {
                // Field i is written after 100 ms times i, that is at 0, 100, 200, 300 and 400 ms.
                // Keeping the tasks in digitTasks lets cancelDigitTasks remove the ones not yet
                // run, and writing the last field fires its watcher.
                handler.postDelayed(digitTasks[i], 100L * i);
            }
            EventBus.getDefault().post(new RFReport(RFReport.Type.SMS_CODE_FILLED_AUTOMATIC));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRegPhaseTwoResponseMsg(final InteractionEvents.PhaseTwoResponse response) {
        switch (response.status) {
            case FAILURE: {
                // errorCode is compared with the resource entry name of each error string, that is
                // its identifier, not its displayed text.
                String errorCode = PacketManager.getInstance(this).errorCode;
                // check invalid reg key
                if (errorCode.equals(getResources().getResourceEntryName(R.string.err_invalid_reg_key))) {
                    authState = AuthState.AUTHENTICATION_ERROR_CODE_INVALID;
                    // fade the whole screen into the auth state
                    android.support.transition.TransitionManager.beginDelayedTransition(rootLayout);
                    cancelTimeout();

                    titleView.setText(R.string.registration_input_code_title);
                    messageSwitcher.setVisibility(View.GONE);
                    setDigitsErrorState(true);
                    errorView.setText(getString(R.string.err_invalid_reg_key));
                    errorView.setVisibility(View.VISIBLE);
                    auxButton.setVisibility(View.GONE);
                    // The keypad stays disconnected while the error shows; the delayed task below
                    // clears the fields and restarts entry, including a new timeout, after 3000
                    // ms.
                    setKeypadEnabled(false);
                    keypadView.setVisibility(View.VISIBLE);
                    spinner.setVisibility(View.GONE);

                    // cleanup and start entering
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            clearDigits();
                            showCodeEntry();
                        }
                    }, 3000L);
                }
                // check expired reg key
                else if  (errorCode.equals(getResources().getResourceEntryName(R.string.err_reg_key_expired))) {
                    authState = AuthState.AUTHENTICATION_ERROR_CODE_EXPIRED;
                    // fade the whole screen into the auth state
                    android.support.transition.TransitionManager.beginDelayedTransition(rootLayout);
                    cancelTimeout();

                    titleView.setText(R.string.registration_input_code_title);
                    messageSwitcher.setVisibility(View.GONE);
                    setDigitsErrorState(true);
                    errorView.setText(getString(R.string.err_reg_key_expired));
                    errorView.setVisibility(View.VISIBLE);
                    auxButton.setVisibility(View.GONE);
                    // Same handling as an invalid key: the error shows for 3000 ms, then the
                    // fields are cleared and code entry starts again.
                    setKeypadEnabled(false);
                    keypadView.setVisibility(View.VISIBLE);
                    spinner.setVisibility(View.GONE);

                    // cleanup and start entering
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            clearDigits();
                            showCodeEntry();
                        }
                    }, 3000L);
                }
                // decide how to handle the error
                else {
                    // A fatal error leaves for a warning screen. Any other error shows the message
                    // with a retry button.
                    if (ErrorHelper.isBlockingError(this, errorCode)) {
                        showAuthError(errorCode);

                    } else {
                        showTemporaryError();
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final AppEvent appEvent) {
        // The event type is cast to AppEventType before the switch.
        switch ((AppEvent.AppEventType) appEvent.type) {
            case REG_KEY_STORED: {
                // start OutroActivity
                if (!flowFinished) {
                    authState = AuthState.AUTHENTICATION_SUCCESS;
                    cancelTimeout();
                    cancelDigitTasks();

                    startActivity(new Intent(this, OutroActivity.class));
                    flowFinished = true;
                }
                break;
            }
            case SYNC_FAILED:
            case FULL_SYNC_FAILED: {
                // Sync failures are sorted the same way as failed phase-two responses: blocking
                // errors go to a warning screen, others show the retry state.
                String errorCode = PacketManager.getInstance(this).errorCode;

                // decide how to handle the sync error
                if (ErrorHelper.isBlockingError(this, errorCode)) {
                    showAuthError(errorCode);

                } else {
                    showTemporaryError();
                }
                break;
            }
            case REGISTRATION_FLOW_INTERRUPTED:
            case REGISTRATION_FLOW_COMPLETED: {
                // Any end of the registration flow, interrupted or completed, closes this screen.
                finish();
                break;
            }
            default:
                break;
        }
    }

    private void buildWaitingMessage() {
        // The text depends on whether RECEIVE_SMS is granted, and the number passed by
        // InputNumberActivity is handed to MessageFactory as an argument.
        waitingMessage = MessageFactory.create(this,
                PermissionChecker.Permission.RECEIVE_SMS.isGranted(this)
                        ? R.string.text_registration_number_msg_waiting
                        : R.string.text_registration_number_msg_waiting_manual,
                getIntent() != null ? getIntent().getStringExtra("com.veldetia.smpl.registration.InputNumberActivity.EXTRA_MSG_NUMBER") : "");
    }

    private void setKeypadEnabled(final boolean isEnabled) {
        // Passing null to the keypad disconnects it; the listener is created once and reused on
        // each later enable.
        KeypadView.KeypadListener listener = null;
        if (isEnabled) {
            if (keypadListener == null) {
                keypadListener = new KeypadView.KeypadListener() {
                    @Override
                    public void onKeyPress(final String key) {
                        enterDigit(key);
                    }

                    @Override
                    public void onDeletePress() {
                        deleteDigit();
                    }
                };
            }
            listener = keypadListener;
        }
        keypadView.setOnKeypadListener(listener);
    }

    // puts the digit into the current field and moves on; submits the code after the last field
    private void enterDigit(final String digit) {
        // digitIndex is the next field to fill, e.g. at index 4 the digit goes into the last
        // field, the index becomes 5, focus and highlight are removed, the index is reset to 0 and
        // the five-digit code is submitted.
        digitFields[digitIndex].setText(digit);
        setDigitHighlight(digitFields[digitIndex], false);
        digitIndex++;
        if (digitIndex >= 0 && digitIndex < digitFields.length) {
            digitFields[digitIndex].requestFocus();
            setDigitHighlight(digitFields[digitIndex], true);
        } else if (digitIndex >= digitFields.length) {
            digitFields[digitIndex - 1].clearFocus();
            setDigitHighlight(digitFields[digitIndex - 1], false);
            digitIndex = 0;
            // Only the keypad path reaches here, so this report marks manual entry; auto-fill
            // posts its own report.
            EventBus.getDefault().post(new RFReport(RFReport.Type.SMS_CODE_FILLED_MANUAL));
            RegistrationFlow.getInstance(this).submitCode(getEnteredCode());
        }
    }

    // moves back to the previous field and clears it
    private void deleteDigit() {
        // Example: at index 2 the highlight leaves field 2, the index drops to 1 and field 1, the
        // last one filled, is cleared and highlighted.
        setDigitHighlight(digitFields[digitIndex], false);
        digitIndex--;
        if (digitIndex >= 0 && digitIndex < digitFields.length) {
            digitFields[digitIndex].getText().clear();
            digitFields[digitIndex].requestFocus();
            setDigitHighlight(digitFields[digitIndex], true);
        } else if (digitIndex < 0) {
            digitIndex = 0;
            setDigitHighlight(digitFields[digitIndex], true);
        }
    }

    private void setTouchHideKeyboard(final EditText[] views) {
        // consume touches on the digit fields and hide the soft keyboard
        View.OnTouchListener listener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent motionEvent) {
                // Returning true consumes the touch, so the field does not react to it; the soft
                // keyboard is hidden as well.
                ActivityUtils.hideSoftKeyboard(InputCodeActivity.this);
                return true;
            }
        };
        for (int i = 0; i < views.length; i++) {
            views[i].setOnTouchListener(listener);
        }
    }

    final void showCodeEntry() {
        authState = AuthState.CODE_EDIT;

        // clear the screen from auth state
        android.support.transition.TransitionManager.beginDelayedTransition(rootLayout);
        // Each return to code entry restarts the full timeout period.
        startTimeout();

        // waitingMessage must already be built, as done in onCreate.
        setMessageText(waitingMessage);
        titleView.setText(R.string.registration_input_code_title);
        messageSwitcher.setVisibility(View.VISIBLE);
        setDigitsErrorState(false);
        setDigitFocus(true);
        errorView.setVisibility(View.GONE);
        auxButton.setVisibility(View.GONE);
        setKeypadEnabled(true);
        keypadView.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.GONE);

        EventBus.getDefault().post(new RFReport(RFReport.Type.SMS_CODE_SCREEN));
    }

    private void showTemporaryError() {
        // Retry leads only through auxButton, which returns to InputNumberActivity.
        authState = AuthState.AUTHENTICATION_ERROR_TEMPORARY;

        // fade the whole screen into its final state
        android.support.transition.TransitionManager.beginDelayedTransition(rootLayout);
        cancelTimeout();

        titleView.setText(R.string.registration_input_code_title);
        // The error text comes from the packet manager and is shown in the message switcher.
        // Retrying goes through auxButton.
        String errorString = PacketManager.getInstance(this).errorMessage;
        // setText, unlike setCurrentText, fades the error text in.
        messageSwitcher.setText(errorString);
        messageSwitcher.setVisibility(View.VISIBLE);
        setDigitsErrorState(false);
        setDigitFocus(true);
        errorView.setVisibility(View.GONE);
        auxButton.setVisibility(View.VISIBLE);
        // The keypad stays visible but disconnected, so digits cannot be typed in this state.
        setKeypadEnabled(false);
        keypadView.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.GONE);
    }

    private void setMessageText(Message msg) {
        messageSwitcher.setText(msg.getText());
    }

    private void showAuthError(String errorCode) {
        // Timeout and auto-fill tasks are cancelled so neither can change this screen after the
        // warning activity starts.
        authState = AuthState.AUTHENTICATION_ERROR;
        cancelTimeout();
        cancelDigitTasks();

        // An outdated-client error has its own screen; any other blocking error goes to the
        // ineligible screen with the error code and packet-manager message as extras.
        if (errorCode.equals(getResources().getResourceEntryName(R.string.err_old_client))) {
            startActivity(new Intent(this, WarningOldClientActivity.class));
        } else {
            String errorString = PacketManager.getInstance(this).errorMessage;
            startActivity(new Intent(this, WarningIneligibleActivity.class)
                    .putExtra("com.veldetia.smpl.registration.WarningIneligibleActivity.EXTRA_ERROR_CODE", errorCode)
                    .putExtra("com.veldetia.smpl.registration.WarningIneligibleActivity.EXTRA_ERROR_MSG", errorString));
        }
    }

    final String getEnteredCode() {
        // Example: fields "1", "2" and three empty ones give "12"; all empty give "".
        String code = "";
        for (int i = 0; i < digitFields.length; i++) {
            code += digitFields[i].getText().toString();
        }
        return code;
    }

    final void clearDigits() {
        // Pending setters are removed first, otherwise a queued one could write a digit back after
        // the clear.
        cancelDigitTasks();
        for (int i = 0; i < digitFields.length; i++) {
            digitFields[i].getText().clear();
            digitFields[i].clearFocus();
        }
    }

    final void setDigitsErrorState(final boolean isErrorState) {
        // SRC_ATOP tints each field's background drawable with the error or the default colour.
        int colorRes = isErrorState ? errorColorRes : defaultColorRes;
        for (int i = 0; i < digitFields.length; i++) {
            digitFields[i].getBackground().setColorFilter(getResources().getColor(colorRes), PorterDuff.Mode.SRC_ATOP);
        }
    }

    final void setDigitHighlight(final EditText view, final boolean isHighlighted) {
        int colorRes = isHighlighted ? primaryColorRes : defaultColorRes;
        view.getBackground().setColorFilter(getResources().getColor(colorRes), PorterDuff.Mode.SRC_ATOP);
    }

    final void setDigitFocus(final boolean focusIn) {
        if (focusIn) {
            // Only the current field gets focus, and only while it is empty.
            if (digitIndex >= 0 && digitIndex < digitFields.length) {
                EditText view = digitFields[digitIndex];
                if (view.length() == 0) {
                    view.requestFocus();
                    setDigitHighlight(digitFields[digitIndex], true);
                }
            }
        } else {
            for (int i = 0; i < digitFields.length; i++) {
                digitFields[i].clearFocus();
            }
        }
    }

    final void cancelDigitTasks() {
        if (digitTasks != null) {
            for (int i = 0; i < digitTasks.length; i++) {
                handler.removeCallbacks(digitTasks[i]);
            }
            // Setting the array to null makes further calls do nothing until a new auto-fill run.
            digitTasks = null;
        }
    }

    final void startTimeout() {
        // The Runnable is created once and reused, so cancelTimeout can remove it by reference; a
        // later call removes the pending post and posts again, restarting the full timeoutMs.
        if (timeoutTask == null) {
            timeoutTask = new Runnable() {
                @Override
                public void run() {
                    // show the timeout screen with message and auxiliary button to try again
                    authState = AuthState.AUTHENTICATION_ERROR_TIMEOUT;

                    // fade the whole screen into the timeout state
                    android.support.transition.TransitionManager.beginDelayedTransition(rootLayout);
                    setMessageText(timeoutMessage);
                    titleView.setText(R.string.registration_input_code_title);
                    messageSwitcher.setVisibility(View.VISIBLE);
                    clearDigits();
                    setDigitsErrorState(false);
                    setDigitFocus(true);
                    errorView.setVisibility(View.GONE);
                    auxButton.setVisibility(View.VISIBLE);
                    // The keypad is reconnected and the state becomes
                    // AUTHENTICATION_ERROR_TIMEOUT, which the last-field watcher accepts, so a
                    // fresh five-digit entry starts a new wait.
                    setKeypadEnabled(true);
                    keypadView.setVisibility(View.VISIBLE);
                    spinner.setVisibility(View.GONE);

                    // report the timeout
                    EventBus.getDefault().post(new RFReport(RFReport.Type.SMS_TIMEOUT));
                }
            };
        } else {
            cancelTimeout();
        }
        handler.postDelayed(timeoutTask, timeoutMs);
    }

    final void cancelTimeout() {
        if (handler != null) {
            handler.removeCallbacks(timeoutTask);
        }
    }

    /**
     * Screen states: the last-field watcher acts only in CODE_EDIT and
     * AUTHENTICATION_ERROR_TIMEOUT, and the spinner shows only in WAITING_AUTHENTICATION.
     */
    enum AuthState {
        CODE_EDIT,
        WAITING_AUTHENTICATION,
        AUTHENTICATION_SUCCESS,
        AUTHENTICATION_ERROR,
        AUTHENTICATION_ERROR_TEMPORARY,
        AUTHENTICATION_ERROR_TIMEOUT,
        AUTHENTICATION_ERROR_CODE_INVALID,
        AUTHENTICATION_ERROR_CODE_EXPIRED
    }

    RelativeLayout rootLayout;
    TextView titleView;
    TextSwitcher messageSwitcher;
    EditText[] digitFields;
    TextView errorView;

    private int errorColorRes;
    private int primaryColorRes;
    private int defaultColorRes;
    /**
     * Between keypad calls it stays within 0 to 4, because enterDigit and deleteDigit both reset
     * it to 0 when it leaves that range.
     */
    int digitIndex;
    Button auxButton;
    ProgressBar spinner;
    KeypadView keypadView;

    private Runnable timeoutTask;
    private Runnable pendingClearTask;
    /**
     * Holds the queued auto-fill setters in field order.
     */
    private Runnable[] digitTasks;
    private KeypadView.KeypadListener keypadListener;
    private Message timeoutMessage;
    private Message waitingMessage;
    AuthState authState;

    // sets a single digit field to the given character
    private final class DigitCharSetter implements Runnable {
        private final int fieldIndex;
        private final char digitChar;

        public DigitCharSetter(final int fieldIndex, final char digitChar) {
            this.fieldIndex = fieldIndex;
            this.digitChar = digitChar;
        }

        @Override
        public void run() {
            // The char is turned into a one-character string before it is set as the field's text.
            digitFields[fieldIndex].setText("" + digitChar);
        }
    }

}
