/*
 * Collects the user's phone number on a custom keypad, submits it for the first registration phase
 * and reacts to the outcome delivered over EventBus. The authState field tracks where the screen
 * is in that exchange. The touch and text listeners return it to number editing, and the keypad's
 * continue key moves it to waiting. The timeout runnable or a PhaseEvent then moves it to success
 * or to one of the error states. A success opens InputCodeActivity with the number and a blocking
 * failure opens a warning screen. On creation the field is prefilled with the SIM's line number
 * when phone-state or SMS permission allows it.
 */
package com.veldetia.smpl.registration;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.transition.TransitionManager;
import android.support.transition.AutoTransition;
import android.support.transition.Transition;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bo.com.viva.comptelfwd.smpl.R;

import com.veldetia.smpl.MainApplication;
import com.veldetia.smpl.config.ConfigurationManager;
import com.veldetia.smpl.dialog.PermissionChecker;
import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.event.StateEvent;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.interaction.InteractionEvents;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.keyboard.KeypadView;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.pojo.DeviceInfo;
import com.veldetia.smpl.pojo.RFReport;
import com.veldetia.smpl.util.ActivityUtils;
import com.veldetia.smpl.util.DeviceInfoHelper;
import com.veldetia.smpl.util.DeviceUtils;
import com.veldetia.smpl.util.ErrorHelper;
import com.veldetia.smpl.util.NumberFormatter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class InputNumberActivity extends AppCompatActivity
{
	/**
	 * Intent extra key under which the number from the success event is passed to
	 * InputCodeActivity, prefixed with this class's name.
	 */
	private static final String EXTRA_MSG_NUMBER = InputNumberActivity.class.getName() + ".EXTRA_MSG_NUMBER";

	/**
	 * Screen states. Only WAITING_AUTHENTICATION lets the timeout runnable and the transition
	 * listener act. The touch listener reopens editing from each error state, or from NUMBER_EDIT
	 * when the field is empty.
	 */
	enum AuthState
	{
		NUMBER_EDIT,
		WAITING_AUTHENTICATION,
		AUTHENTICATION_SUCCESS,
		AUTHENTICATION_ERROR,
		AUTHENTICATION_ERROR_TEMPORARY,
		AUTHENTICATION_ERROR_TIMEOUT,
		AUTHENTICATION_ERROR_NUMBER_INVALID
	}

	RelativeLayout outerLayout;
	TextView titleView;
	TextInputLayout inputLayout;
	private EditText numberEditText;
	KeypadView keypadView;
	ProgressBar progressBar;

	private WarningsBottomSheet warningsSheet;
	private Runnable timeoutRunnable;
	/**
	 * Delay in milliseconds before a pending request is treated as timed out, read once in
	 * onCreate from a configured integer resource.
	 */
	private long timeoutMs;
	/**
	 * Handler created in onCreate on the main thread; it runs the timeout runnable there, so the
	 * runnable can update views directly.
	 */
	private Handler handler;
	/**
	 * Null until showNumberEdit first runs near the end of onCreate. Every check compares a
	 * constant with equals against this field, so a null value matches no state.
	 */
	AuthState authState;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_registration_input_number);

		handler = new Handler();

		// The configuration value comes back as an Object and is cast to Integer before widening
		// to the long field, so a non-Integer value would throw ClassCastException here.
		timeoutMs = (Integer)ConfigurationManager.getInstance(this).getResourceValue(
				R.integer.timeout_registration_ms, ConfigurationManager.ValueType.integer);

		outerLayout = (RelativeLayout)findViewById(R.id.relative_layout_activity_registration_input_number_outer);

		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar_activity_registration_input_number_toolbar);
		if (DeviceUtils.shouldHideToolbar(this))
		{
			toolbar.setVisibility(View.GONE);
		}

		titleView = (TextView)findViewById(R.id.text_view_activity_registration_input_number_title);
		inputLayout = (TextInputLayout)findViewById(R.id.text_input_layout_activity_registration_input_number_edit_frame);
		numberEditText = (EditText)findViewById(R.id.text_input_layout_activity_registration_input_number_edit);
		// Digits come from the KeypadView, so the system keyboard is hidden after every touch on
		// the field.
		numberEditText.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				view.onTouchEvent(event); // handle event normally
				ActivityUtils.hideSoftKeyboard(InputNumberActivity.this);
				if ((AuthState.NUMBER_EDIT.equals(authState) && numberEditText.length() == 0)
					|| AuthState.AUTHENTICATION_ERROR.equals(authState)
					|| AuthState.AUTHENTICATION_ERROR_NUMBER_INVALID.equals(authState)
					|| AuthState.AUTHENTICATION_ERROR_TEMPORARY.equals(authState)
					|| AuthState.AUTHENTICATION_ERROR_TIMEOUT.equals(authState))
				{
					showNumberEdit(true);
				}

				// The event was already given to the view above, so returning true only stops it
				// being handled a second time.
				return true;
			}
		});
		numberEditText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable editable)
			{
				// Any edit, including the SIM prefill at the end of onCreate, resets authState to
				// NUMBER_EDIT. Continue is enabled only while the field holds at least one
				// character.
				showNumberEdit(editable.length() > 0);
			}
		});

		keypadView = (KeypadView)findViewById(R.id.keypad_view_activity_registration_input_number_keypad);
		keypadView.setOnKeypadListener(new KeypadView.OnKeypadListener()
		{
			@Override
			public void onKeyPressed(int code)
			{
				if (code >= 0 && code <= 9) // number
				{
					// Digits are inserted at the caret rather than appended, so the user can
					// correct the middle of a number.
					int caretPosition = numberEditText.getSelectionEnd();
					numberEditText.getEditableText().insert(caretPosition, Integer.toString(code));
				} else if (KeypadView.CODE_ERASE == code) // erase
				{
					int caretPosition = numberEditText.getSelectionEnd();
					// Removes the character before the caret, like backspace; with the caret at
					// position 0 nothing is deleted.
					if (caretPosition > 0 && numberEditText.getText().length() > 0)
						numberEditText.getEditableText().delete(caretPosition - 1, caretPosition);
				} else if (KeypadView.CODE_CONTINUE == code) // continue
				{
					final String msisdn = numberEditText.getText().toString();
					final String normalisedMsisdn = NumberFormatter.normalize(InputNumberActivity.this, msisdn);
					// NumberFormatter signals an unusable number with this marker string; any
					// other result goes on to be submitted.
					if (!"com.veldetia.smpl.util.PhoneNumberHelper.INVALID".equals(normalisedMsisdn))
					{
						authState = AuthState.WAITING_AUTHENTICATION;

						// The timeout runnable is created on the first submission and reused
						// afterwards. On later submissions any still-queued copy is removed first,
						// so only one timeout is pending at a time.
						if (timeoutRunnable == null)
							timeoutRunnable = new Runnable()
							{
								@Override
								public void run()
								{
									// If a response, an error or an edit changed authState before
									// the delay ran out, this check fails and a late timeout does
									// nothing.
									if (AuthState.WAITING_AUTHENTICATION.equals(authState))
									{
										authState = AuthState.AUTHENTICATION_ERROR_TIMEOUT;
										TransitionManager.beginDelayedTransition(outerLayout);

										titleView.setText(R.string.registration_input_number_title);
										inputLayout.setError(
												getString(R.string.text_registration_number_msg_timeout));
										keypadView.setVisibility(View.VISIBLE);
										progressBar.setVisibility(View.GONE);
									}
								}
							};
						else
						{
							cancelTimeout();
						}

						// For example, if timeoutMs were 30000, the screen would fall back to the
						// timeout error 30 seconds after continue, unless a PhaseEvent or an edit
						// changed authState first.
						handler.postDelayed(timeoutRunnable, timeoutMs);

						// The spinner appears only once the layout transition has finished, and
						// only if the screen is still waiting, so a quick reply does not flash it.
						TransitionManager.beginDelayedTransition(
								outerLayout,
								new AutoTransition().addListener(
										new Transition.TransitionListener()
										{
											@Override
											public void onTransitionResume(Transition transition)
											{
											}

											@Override
											public void onTransitionEnd(Transition transition)
											{
												if (AuthState.WAITING_AUTHENTICATION.equals(authState))
												{
													progressBar.setVisibility(View.VISIBLE);
												}
											}

											@Override
											public void onTransitionStart(Transition transition)
											{
											}

											@Override
											public void onTransitionCancel(Transition transition)
											{
											}

											@Override
											public void onTransitionPause(Transition transition)
											{
											}
										}));
						titleView.setText(R.string.registration_input_number_title_auth);
						inputLayout.setError(null);
						setEditFocus(false);
						// With continue disabled and the keypad gone, no second request can be
						// sent while this one is pending.
						setContinueEnabled(false);
						keypadView.setVisibility(View.GONE);

						// RegistrationFlow supplies the context used for the account, the device
						// info and the scheduled job.
						RegistrationFlow registrationFlow = RegistrationFlow.getInstance(InputNumberActivity.this);

						Account account = Account.getInstance(registrationFlow.context);
						// Clearing drops account data from any previous attempt before the new
						// number is saved; the instance is then fetched again instead of reusing
						// the old reference.
						account.clear();

						account = Account.getInstance(registrationFlow.context);
						//save
						// An empty normalised number is not stored, although the request below is
						// still scheduled with it.
						if (normalisedMsisdn != null && !normalisedMsisdn.isEmpty())
						{
							account.phoneNumber = normalisedMsisdn;
							account.save(Account.PHONE_NUMBER_KEY, normalisedMsisdn);
						}
						registrationFlow.numberSubmitted = true;

						DeviceInfo deviceInfo = DeviceInfoHelper.getDeviceInfo(registrationFlow.context);
						// Schedules the first-phase request as a background job with the device
						// info and the normalised number. Nothing is awaited here: the screen
						// stays waiting until the timeout runs or a PhaseEvent arrives.
						ClientNetworkJob.schedule(registrationFlow.context,
								"com.veldetia.smpl.net.ClientNetworkJob.TYPE_REG_PHASE_ONE",
								new InteractionEvents.PhaseOneRequest(deviceInfo, normalisedMsisdn));

						EventBus.getDefault().post(new RFReport(RFReport.Type.PHONE_NUMBER_CHECK));
					} else
					{
						// An invalid number never reaches the network. Any timeout left from an
						// earlier submission is removed so it cannot replace this error.
						authState = AuthState.AUTHENTICATION_ERROR_NUMBER_INVALID;
						TransitionManager.beginDelayedTransition(outerLayout);
						cancelTimeout();

						titleView.setText(R.string.registration_input_number_title);
						inputLayout.setError(getString(R.string.text_registration_number_msg_error));
						setContinueEnabled(false);
						keypadView.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.GONE);
					}
				}
			}
		});

		// Looked up before the first call to showNumberEdit below, which hides it.
		progressBar = (ProgressBar)findViewById(R.id.progress_bar_activity_registration_input_number_spinner);
		progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.accent), PorterDuff.Mode.SRC_IN);

		// The guard is needed because EventBus throws when the same subscriber is registered
		// twice.
		if (!EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().register(this);

		EventBus.getDefault().post(new RFReport(RFReport.Type.PHONE_NUMBER_SCREEN));

		// Sets the initial NUMBER_EDIT state with continue disabled and without focusing the
		// field.
		showNumberEdit(false);

		// Fill number from SIM card

		Context context = getApplicationContext();
		String simNumber = null;

		// Either permission is enough to try reading the line number; without both, the field
		// stays empty.
		if (PermissionChecker.Permission.READ_PHONE_STATE.isGranted(context)
				|| PermissionChecker.hasPermission(context, Manifest.permission.READ_SMS))
		{
			TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(TELEPHONY_SERVICE);
			if (telephonyManager != null)
			{
				simNumber = telephonyManager.getLine1Number();
			}
		}
		// A null line number is mapped to the same marker as the no-permission case, so a single
		// check follows.
		if (simNumber == null)
		{
			simNumber = "com.veldetia.smpl.util.Telephony.UNAVAILABLE";
		}

		if (!simNumber.isEmpty() && !"com.veldetia.smpl.util.Telephony.UNAVAILABLE".equals(simNumber))
		{
			// The clear and the insert each fire afterTextChanged. The last call sees non-empty
			// text, which leaves editing on and continue enabled.
			numberEditText.getEditableText().clear();
			numberEditText.getEditableText().insert(0, simNumber);
		}
	}

	@Override
	protected void onPostResume()
	{
		super.onPostResume();

		// Warnings are checked on every resume, so conditions that changed while the screen was
		// away are shown.
		showWarnings();
	}

	@Override
	protected void onDestroy()
	{
		// Removing the queued timeout keeps it from touching views after the activity is gone.
		cancelTimeout();
		if (EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().unregister(this);

		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// Going back abandons the attempt by resetting the shared registration flow state.
		RegistrationFlow.getInstance(this).reset();

		super.onBackPressed();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onRegPhaseOneResponseMsg(InteractionEvents.PhaseEvent phaseEvent)
	{
		switch (phaseEvent.state)
		{
			case InteractionEvents.PhaseEvent.PhaseState.SUCCESS:
				final String phoneNumber = phaseEvent.number;

				authState = AuthState.AUTHENTICATION_SUCCESS;
				cancelTimeout();

				Intent intent = new Intent(this, InputCodeActivity.class);
				// The number passed on is the one carried by the event, not the field's text.
				intent.putExtra(EXTRA_MSG_NUMBER, phoneNumber);
				startActivity(intent);

				break;

			case InteractionEvents.PhaseEvent.PhaseState.FAILURE:
				final String errorCode = PacketManager.getInstance(this).errorCode;
				// A non-blocking failure keeps the user here with the server's error message,
				// and continue enabled for a retry.
				if (!ErrorHelper.isBlockingError(this, errorCode))
				{
					authState = AuthState.AUTHENTICATION_ERROR_TEMPORARY;
					TransitionManager.beginDelayedTransition(outerLayout);
					cancelTimeout();

					titleView.setText(R.string.registration_input_number_title);
					inputLayout.setError(PacketManager.getInstance(this).errorMessage);
					setContinueEnabled(true);
					keypadView.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
				} else
				{
					// Blocking errors open a warning activity without finishing this one, so it
					// stays on the back stack.
					authState = AuthState.AUTHENTICATION_ERROR;
					cancelTimeout();

					// The error code is compared with the resource entry name of err_old_client, not
					// with its text.
					if (errorCode.equals(getResources().getResourceEntryName(R.string.err_old_client)))
					{
						startActivity(new Intent(this, WarningOldClientActivity.class));
					} else
					{
						final String label = PacketManager.getInstance(this).errorMessage;
						startActivity(
								new Intent(this, WarningIneligibleActivity.class)
										.putExtra("com.veldetia.smpl.registration.WarningIneligibleActivity.EXTRA_ERROR_CODE", errorCode).putExtra(
										"com.veldetia.smpl.registration.WarningIneligibleActivity.EXTRA_ERROR_MSG", label));
					}
				}

				break;
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(AppEvent appEvent)
	{
		// Either end of the registration flow closes this screen.
		switch ((AppEvent.AppEventType)appEvent.type)
		{
			case REGISTRATION_FLOW_INTERRUPTED:
			case REGISTRATION_FLOW_COMPLETED:
				finish();
				break;
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(StateEvent stateEvent)
	{
		switch ((StateEvent.Type)stateEvent.type)
		{
			case CONNECTIVITY_CHANGED:
			case SIM_CHANGED:
				// Warnings are refreshed on these changes only while the app is in the foreground;
				// onPostResume covers the return to the foreground.
				if (MainApplication.ForegroundTracker.isForeground(this))
					showWarnings();
				break;
		}
	}

	/**
	 * Returns the screen to number editing: it clears the error, shows the keypad and hides the
	 * spinner. When show is true, the field takes focus, continue is enabled, and the hint gives
	 * way to a visible cursor and a primary-colour underline. It is called with false only at
	 * startup and when the text becomes empty.
	 */
	private void showNumberEdit(boolean show)
	{
		authState = AuthState.NUMBER_EDIT;
		TransitionManager.beginDelayedTransition(outerLayout);

		titleView.setText(R.string.registration_input_number_title);
		inputLayout.setError(null);
		// The hint is cleared only once; after that its length is 0 and this block is skipped.
		if (show && numberEditText.getHint().length() > 0)
		{
			numberEditText.setCursorVisible(true);
			numberEditText.setHint("");
		}
		if (show)
		{
			numberEditText.getBackground().setColorFilter(
					getResources().getColor(R.color.primary),
					PorterDuff.Mode.SRC_ATOP);
		}
		setEditFocus(show);
		setContinueEnabled(show);
		keypadView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * Only requests focus; passing false leaves the current focus as it is.
	 */
	private void setEditFocus(boolean focus)
	{
		if (focus)
			numberEditText.requestFocus();
	}

	private void setContinueEnabled(boolean enableContinue)
	{
		keypadView.setEnableContinue(enableContinue);
	}

	/**
	 * The sheet is created once and reused. It is shown or hidden by its tag according to whether
	 * WarningsBottomSheet currently reports any warnings.
	 */
	private void showWarnings()
	{
		if (warningsSheet == null)
		{
			warningsSheet = new WarningsBottomSheet();
			warningsSheet.setCancelable(true);
		}

		if (WarningsBottomSheet.hasWarnings(this))
			warningsSheet.show(getSupportFragmentManager(), "com.veldetia.smpl.registration.WarningsBottomSheet.TAG");
		else
			WarningsBottomSheet.hide(getSupportFragmentManager(), "com.veldetia.smpl.registration.WarningsBottomSheet.TAG");
	}

	/**
	 * Removes the queued timeout runnable from the handler. Called from several paths that leave
	 * the waiting state and from onDestroy.
	 */
	private void cancelTimeout()
	{
		if (handler != null)
			handler.removeCallbacks(timeoutRunnable);
	}
}
