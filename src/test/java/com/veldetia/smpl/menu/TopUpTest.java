/*
 * Covers voucher top-up, first with a refused voucher and then with an accepted one launched from
 * MainActivity through the TOP_UP action. The send helper types the voucher, clicks send, runs the
 * top-up job and idles the looper; results, balance and messages are checked after that. The
 * accepted case follows the whole round trip. MainActivity starts TopUpActivity for a result, the
 * result is handed back through receiveResult, and after the top-up animation delay the snackbar
 * with the formatted amount must be visible. Recreating MainActivity must not start TopUpActivity
 * again.
 */
package com.veldetia.smpl.menu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import bo.com.viva.comptelfwd.smpl.R;

import com.veldetia.smpl.AppTestBase;
import com.veldetia.smpl.MainActivity;
import com.veldetia.smpl.config.TermsAndConditionsManager;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.util.PriceFormatter;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class TopUpTest extends AppTestBase
{
	private static final String MSISDN = "70011003";

	@Test
	public void refusedVoucherShowsFailureAndReturnsUnchangedBalance()
	{
		register(MSISDN);
		// A starting balance of 3 shows that a refusal leaves it unchanged: both the result extra
		// and the account must still read 3.
		Account.getInstance(app).setBalance(3f);
		TopUpActivity topUp = Robolectric.buildActivity(TopUpActivity.class).setup().get();
		send(topUp, "1234-5678");
		assertEquals("The voucher was refused", ((TextView) topUp.findViewById(R.id.text_view_activity_top_up_msg)).getText().toString());
		assertTrue(topUp.findViewById(R.id.button_activity_top_up_send).isEnabled());
		assertFalse(topUp.isFinishing());
		// Even on refusal a result intent carrying the current balance is set, with
		// RESULT_CANCELED. The -1 default would reveal a missing extra.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(topUp).getResultCode());
		assertEquals(3f, shadowOf(topUp).getResultIntent().getFloatExtra(TopUpActivity.RESULT_EXTRA_DATA, -1f), 0f);
		assertEquals(3f, Account.getInstance(app).balance, 0f);
	}

	@Test
	public void acceptedVoucherFromMainIntentReturnsNewBalanceAndSnackbar()
	{
		register(MSISDN);
		// Returns 20 only for this number together with voucher 1234-5678, and 0 for anything
		// else. That is why the new balance expected on both the app and the server is 20.
		server.setVoucherDesk((msisdn, amount, voucher) -> MSISDN.equals(msisdn) && "1234-5678".equals(voucher) ? 20f : 0f);
		// Permissions are granted and the current terms hash is stored before MainActivity is
		// built. The test then expects the first activity started for a result to be
		// TopUpActivity.
		GatesTest.grantPermissions(app);
		TermsAndConditionsManager.getInstance(app).saveHash(TermsAndConditionsManager.getInstance(app).computeHash());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).setAction("TOP_UP")).setup();
		MainActivity main = controller.get();
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(TopUpActivity.class.getName(), started.intent.getComponent().getClassName());
		// MainActivity is paused and stopped while TopUpActivity runs, as for a real launch for
		// result. It is restarted and resumed only after the result is delivered.
		controller.pause().stop();
		TopUpActivity topUp = Robolectric.buildActivity(TopUpActivity.class, started.intent).setup().get();
		send(topUp, "1234-5678");
		assertTrue(topUp.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(topUp).getResultCode());
		assertEquals(20f, Account.getInstance(app).balance, 0f);
		assertEquals(20f, server.subscriber(MSISDN).balance, 0f);
		shadowOf(main).receiveResult(started.intent, shadowOf(topUp).getResultCode(), shadowOf(topUp).getResultIntent());
		controller.restart().resume();
		// Advances the main looper by the anim_top_up_ms resource value, the wait the snackbar
		// check depends on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(app.getResources().getInteger(R.integer.anim_top_up_ms)));
		assertTrue(Screens.shows(main, app.getString(R.string.snackbar_top_up_msg, PriceFormatter.formatPrice(20f))));
		// rotated: the launching action is not handled again
		controller.recreate();
		assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
	}

	private void send(TopUpActivity topUp, String voucher)
	{
		((EditText) topUp.findViewById(R.id.edit_text_activity_top_up_voucher)).setText(voucher);
		topUp.findViewById(R.id.button_activity_top_up_send).performClick();
		runJobs(ClientNetworkJob.TYPE_TOP_UP);
		idle();
	}
}
