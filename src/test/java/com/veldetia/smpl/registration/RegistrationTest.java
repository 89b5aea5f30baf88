/*
 * Walks the registration flow screen by screen. Helpers press keypad buttons, and open the number
 * screen from MainActivity through intro and terms. Another helper types a number to reach the
 * code screen after phase one, with next(...) yielding each following screen of the given class.
 * Tests cover a full registration with the stored encrypted ids, a code filled in from a received
 * SMS, and the code screen's errors for wrong, expired and unsent codes. They also cover the
 * number screen's validation, timeout, warnings and back handling. State is spread over the
 * Account, RegistrationStorage, RegistrationFlow and PacketManager singletons and the server's
 * subscriber record.
 */
package com.veldetia.smpl.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.view.View;
import android.widget.TextView;

import bo.com.viva.comptelfwd.smpl.R;

import com.veldetia.smpl.AppTestBase;
import com.veldetia.smpl.MainActivity;
import com.evernote.android.job.JobManager;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.interaction.PhaseEvent;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.net.EncryptionUtil;
import com.veldetia.smpl.pojo.RegInfo;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;

import operator.OperatorServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;

public class RegistrationTest extends AppTestBase
{
	private static final String MSISDN = "71234567";

	/**
	 * Indexed by digit value: KEYS[c - '0'] maps '7' to button_keypad_7. Any non-digit character
	 * gives an index outside 0..9 and throws ArrayIndexOutOfBoundsException.
	 */
	private static final int[] KEYS = { R.id.button_keypad_0, R.id.button_keypad_1, R.id.button_keypad_2,
			R.id.button_keypad_3, R.id.button_keypad_4, R.id.button_keypad_5, R.id.button_keypad_6,
			R.id.button_keypad_7, R.id.button_keypad_8, R.id.button_keypad_9 };

	/** Presses the digits on the screen's keypad, then continue when asked. */
	static void type(Activity activity, int keypad, String digits, boolean submit)
	{
		for (char c : digits.toCharArray())
		{
			// Keys are looked up inside the given keypad view, so the screen's keypad id selects
			// which keypad is pressed.
			activity.findViewById(keypad).findViewById(KEYS[c - '0']).performClick();
		}
		if (submit)
		{
			activity.findViewById(keypad).findViewById(R.id.button_keypad_continue).performClick();
		}
	}

	/** From the main screen's gate through intro and terms to the number screen. */
	InputNumberActivity openNumberScreen()
	{
		setValidated(true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		IntroActivity intro = next(main, IntroActivity.class);
		intro.findViewById(R.id.text_view_activity_registration_intro_button).performClick();
		TermsConditionsApprovalActivity terms = next(intro, TermsConditionsApprovalActivity.class);
		terms.findViewById(R.id.button_activity_registration_terms_conditions_approval_accept).performClick();
		return next(terms, InputNumberActivity.class);
	}

	/** Number typed and phase one answered by the stand-in: the code screen. */
	InputCodeActivity openCodeScreen(InputNumberActivity number)
	{
		// Typed as 591 followed by the eight-digit MSISDN, eleven digits in all: 59171234567.
		type(number, R.id.keypad_view_activity_registration_input_number_keypad, "591" + MSISDN, true);
		runJobs(ClientNetworkJob.TYPE_REG_PHASE_ONE);
		return next(number, InputCodeActivity.class);
	}

	@Test
	public void newUserRegistersAndReachesMainScreen() throws Exception
	{
		InputNumberActivity number = openNumberScreen();
		InputCodeActivity code = openCodeScreen(number);
		// The code the server generated for this number. Null would mean phase one never reached
		// the server.
		String sms = server.lastCode(MSISDN);
		assertNotNull(sms);
		type(code, R.id.keypad_view_activity_registration_input_code_keypad, sms, false);
		runJobs(ClientNetworkJob.TYPE_REG_PHASE_TWO);
		OutroActivity outro = next(code, OutroActivity.class);

		RegInfo stored = Account.getInstance(app).regInfo;
		String secret = Account.getInstance(app).encryptionSecret;
		// The stored regid must differ from the server's value, yet decrypt back to it with the
		// stored salt and the account's secret. The same holds for regkey.
		assertNotEquals(server.subscriber(MSISDN).regid, stored.getRegid());
		assertEquals(server.subscriber(MSISDN).regid, EncryptionUtil.decrypt(stored.getRegid(), stored.getSalt(), secret));
		assertEquals(server.subscriber(MSISDN).regkey, EncryptionUtil.decrypt(stored.getRegkey(), stored.getSalt(), secret));

		outro.findViewById(R.id.button_activity_registration_outro_button).performClick();
		ExtraInfoActivity extraInfo = next(outro, ExtraInfoActivity.class);
		extraInfo.findViewById(R.id.button_activity_registration_extra_info_button).performClick();
		idle();
		// After the extra-info button, every registration screen must be finishing, and
		// MainActivity must be the next activity started.
		assertTrue(number.isFinishing() && code.isFinishing() && outro.isFinishing());
		Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		MainActivity again = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		Intent gate = shadowOf(again).getNextStartedActivity();
		// A relaunched MainActivity may start nothing or some other screen, but never
		// IntroActivity once registered.
		assertTrue(gate == null || !IntroActivity.class.getName().equals(gate.getComponent().getClassName()));
	}

	@Test
	public void smsReceiverFillsTheCodeAndRegisters()
	{
		InputCodeActivity code = openCodeScreen(openNumberScreen());
		String sms = server.lastCode(MSISDN);
		// The text also contains the eight-digit number, so the entered code must be the code
		// itself, not the first run of digits.
		String text = "SMPL " + MSISDN + ": your code is " + sms;
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// The 16-byte header is followed by the body. The last header byte is body.length cast to
		// byte, so the body must fit that single byte.
		pdu.write(new byte[] { 0, 4, 4, (byte) 0x81, 0x21, 0x43, 0, 8, 0x62, 0x10, 0x10, 0, 0, 0, 0, (byte) body.length }, 0, 16);
		pdu.write(body, 0, body.length);
		app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
				.putExtra("pdus", new Object[] { pdu.toByteArray() }).putExtra("format", "3gpp"));
		// One second of looper time lets the broadcast be delivered and the code filled in before
		// it is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(sms, code.getEnteredCode());
		runJobs(ClientNetworkJob.TYPE_REG_PHASE_TWO);
		next(code, OutroActivity.class);
		assertTrue(Account.getInstance(app).isRegistered());
	}

	@Test
	public void wrongExpiredAndUnsentCodesShowTheirErrors()
	{
		InputCodeActivity code = openCodeScreen(openNumberScreen());
		String sms = server.lastCode(MSISDN);
		// Advancing by timeout_registration_ms with no input puts the screen into the timeout
		// state with the auxiliary button shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(app.getResources().getInteger(R.integer.timeout_registration_ms)));
		assertEquals(InputCodeActivity.AuthState.AUTHENTICATION_ERROR_TIMEOUT, code.authState);
		assertEquals(View.VISIBLE, code.auxButton.getVisibility());
		int keypad = R.id.keypad_view_activity_registration_input_code_keypad;
		// Picks a code certain to differ from the real one: 00000, or 11111 if the real code is
		// 00000.
		type(code, keypad, sms.equals("00000") ? "11111" : "00000", false);
		runJobs(ClientNetworkJob.TYPE_REG_PHASE_TWO);
		assertEquals(View.VISIBLE, code.errorView.getVisibility());
		assertEquals(app.getString(R.string.err_invalid_reg_key), code.errorView.getText().toString());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// The server clock is moved one minute past CODE_VALIDITY, so the correct code is now
		// rejected as expired.
		server.clock = Clock.offset(Clock.systemUTC(), OperatorServer.CODE_VALIDITY.plusMinutes(1));
		type(code, keypad, sms, false);
		runJobs(ClientNetworkJob.TYPE_REG_PHASE_TWO);
		assertEquals(app.getString(R.string.err_reg_key_expired), code.errorView.getText().toString());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		server.stop();
		type(code, keypad, sms, false);
		runJobs(ClientNetworkJob.TYPE_REG_PHASE_TWO);
		assertEquals(View.VISIBLE, code.auxButton.getVisibility());
		String label = app.getString(R.string.err_service_unavailable);
		// The unavailable label may be on either child of the message switcher, so both children
		// are checked.
		assertTrue(label.equals(((TextView) code.messageSwitcher.getChildAt(0)).getText().toString())
				|| label.equals(((TextView) code.messageSwitcher.getChildAt(1)).getText().toString()));
		assertFalse(Account.getInstance(app).isRegistered());
	}

	@Test
	public void numberScreenRejectsTimesOutBlocksAndBackResets()
	{
		InputNumberActivity number = openNumberScreen();
		int keypad = R.id.keypad_view_activity_registration_input_number_keypad;
		// "5917123" is too short: the error must appear and no phase-one job may be queued.
		type(number, keypad, "5917123", true);
		assertEquals(app.getString(R.string.text_registration_number_msg_error), number.inputLayout.getError().toString());
		assertTrue(JobManager.instance().getAllJobRequestsForTag(ClientNetworkJob.TYPE_REG_PHASE_ONE).isEmpty());

		// Appending 4567 completes 59171234567. Its phase-one job is queued but not run, so the
		// timeout elapses and the timeout message shows.
		type(number, keypad, "4567", true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(app.getResources().getInteger(R.integer.timeout_registration_ms)));
		assertEquals(app.getString(R.string.text_registration_number_msg_timeout), number.inputLayout.getError().toString());

		PacketManager packets = PacketManager.getInstance(app);
		// Failure events are posted directly with PacketManager's error fields set, without
		// running a job. err_old_client must open the old-client warning; err_not_registered must
		// open the ineligible warning with the given message.
		packets.errorCode = "err_old_client";
		EventBus.getDefault().post(new PhaseEvent(PhaseEvent.PhaseState.FAILURE, MSISDN));
		idle();
		next(number, WarningOldClientActivity.class);
		packets.errorCode = "err_not_registered";
		packets.errorMessage = "Not eligible";
		EventBus.getDefault().post(new PhaseEvent(PhaseEvent.PhaseState.FAILURE, MSISDN));
		idle();
		TextView message = next(number, WarningIneligibleActivity.class).findViewById(R.id.text_view_activity_registration_warning_ineligible_msg);
		assertEquals("Not eligible", message.getText().toString());

		// Runs the phase-one request queued by the second submit, which opens the code screen;
		// back is pressed there at once.
		runJobs(ClientNetworkJob.TYPE_REG_PHASE_ONE);
		next(number, InputCodeActivity.class).onBackPressed();
		// Captured before backing out of the number screen. Afterwards the token must have changed
		// and the stored MSISDN must be cleared.
		String token = RegistrationFlow.getInstance(app).token;
		assertEquals(MSISDN, RegistrationStorage.getInstance(app).getMsisdn());
		number.onBackPressed();
		idle();
		assertTrue(number.isFinishing());
		assertNull(RegistrationStorage.getInstance(app).getMsisdn());
		assertNotEquals(token, RegistrationFlow.getInstance(app).token);
	}
}
