/*
 * Checks share codes between two subscribers. The first number's code is read from its share
 * screen; then a second number registers, sees its own code and redeems the first one. Redeeming
 * the same code again must show the server's error text and leave the redeem button enabled.
 */
package com.veldetia.smpl.menu;

import static org.junit.Assert.*;

import android.widget.EditText;
import android.widget.TextView;

import bo.com.viva.comptelfwd.smpl.R;

import com.veldetia.smpl.AppTestBase;
import com.veldetia.smpl.net.ClientNetworkJob;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ShareTest extends AppTestBase
{
	@Test
	public void showsOwnCodeAndRedeemsAnothersOnce()
	{
		register("70011004");
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
		runJobs(ClientNetworkJob.TYPE_GET_SHARE_CODE);
		String friendsCode = text(share, R.id.text_view_activity_share_code);
		assertEquals(server.subscriber("70011004").shareCode, friendsCode);

		register("70011005");
		share = Robolectric.buildActivity(ShareActivity.class).setup().get();
		runJobs(ClientNetworkJob.TYPE_GET_SHARE_CODE);
		assertEquals(server.subscriber("70011005").shareCode, text(share, R.id.text_view_activity_share_code));
		redeem(share, friendsCode);
		assertEquals(app.getString(R.string.text_share_msg_redeem_success), text(share, R.id.text_view_activity_share_msg));
		// The code owner's redeemedBy list records the redeemer's number. Index 0 holds it because
		// this is the first redemption of that code.
		assertEquals("70011005", server.subscriber("70011004").redeemedBy.get(0));

		redeem(share, friendsCode);
		assertEquals("The share code is not valid", text(share, R.id.text_view_activity_share_msg));
		assertTrue(share.findViewById(R.id.button_activity_share_redeem).isEnabled());
	}

	private void redeem(ShareActivity share, String code)
	{
		((EditText) share.findViewById(R.id.edit_text_activity_share_redeem)).setText(code);
		share.findViewById(R.id.button_activity_share_redeem).performClick();
		// The message view is read straight after this returns, without idling the looper, so the
		// redeem job's result must already be on screen.
		runJobs(ClientNetworkJob.TYPE_REDEEM_SHARE);
	}

	private static String text(ShareActivity share, int id)
	{
		return ((TextView) share.findViewById(id)).getText().toString();
	}
}
