/*
 * Checks HistoryActivity against history and balance held on the server object. One test lists a
 * bought packet, then refreshes the balance with the action button and reads the new title.
 * Another makes the stored balance look old so opening the screen fetches it, and makes that fetch
 * fail so the server's message shows and the title stays the same. The last switches the account
 * to postpaid and expects a different toolbar title and no balance panel.
 */
package com.veldetia.smpl.menu;

import static org.junit.Assert.*;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import bo.com.viva.comptelfwd.smpl.R;

import com.google.gson.JsonObject;
import com.veldetia.smpl.AppTestBase;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.util.PriceFormatter;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HistoryTest extends AppTestBase
{
	private static final String MSISDN = "70011001";

	@Test
	public void listsHistoryAndRefreshesBalance()
	{
		register(MSISDN);
		JsonObject bought = new JsonObject();
		bought.addProperty("id", "p1");
		bought.addProperty("duration", "1h");
		bought.addProperty("created", "2026-07-01T10:00:00.000Z");
		bought.addProperty("cost", 5f);
		bought.addProperty("type", "fwd");
		server.subscriber(MSISDN).history.add(bought);
		server.subscriber(MSISDN).balance = 12.5f;
		// The last balance update two minutes ago leaves the refresh button visible on the screen.
		Account.getInstance(app).lastBalanceUpdate = System.currentTimeMillis() - 120000;

		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		assertEquals(app.getString(R.string.action_history), ((Toolbar) history.findViewById(R.id.toolbar_activity_history_toolbar)).getTitle());
		// The history job fills the list; one bought packet gives one item and hides the no-data
		// message.
		runJobs(ClientNetworkJob.TYPE_HISTORY);
		RecyclerView list = history.findViewById(R.id.recycler_view_activity_history_packets);
		assertEquals(1, list.getAdapter().getItemCount());
		assertEquals(View.GONE, history.findViewById(R.id.text_view_activity_history_no_data_msg).getVisibility());

		View refresh = history.findViewById(R.id.image_view_activity_history_action);
		assertEquals(View.VISIBLE, refresh.getVisibility());
		refresh.performClick();
		runJobs(ClientNetworkJob.TYPE_BALANCE);
		// After the balance job the refresh button is INVISIBLE rather than GONE, so it keeps its
		// place in the layout.
		assertEquals(View.INVISIBLE, refresh.getVisibility());
		assertEquals(12.5f, Account.getInstance(app).balance, 0.001f);
		assertEquals(app.getString(R.string.text_history_balance_msg_title, PriceFormatter.formatPrice(12.5f)),
			((TextView) history.findViewById(R.id.text_view_activity_history_balance_title)).getText().toString());
	}

	@Test
	public void staleBalanceIsFetchedOnOpenAndFailureShowsServerMessage()
	{
		register(MSISDN);
		// Five minutes old is expected to count as stale, so opening the screen queues a balance
		// job.
		Account.getInstance(app).lastBalanceUpdate = System.currentTimeMillis() - 300000;
		// Clearing the registration id on the server makes the balance request fail with the "Not
		// registered" message.
		server.subscriber(MSISDN).regid = null;
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		TextView title = history.findViewById(R.id.text_view_activity_history_balance_title);
		String before = title.getText().toString();
		runJobs(ClientNetworkJob.TYPE_BALANCE);
		idle();
		assertTrue(Screens.shows(history, "Not registered"));
		// On failure the balance title keeps the text it had before the job ran.
		assertEquals(before, title.getText().toString());
	}

	@Test
	public void postpaidGetsOtherTitleAndNoBalancePanel()
	{
		register(MSISDN);
		// Postpaid switches the toolbar to the postpaid title and hides the balance panel.
		Account.getInstance(app).setPostpaid(true);
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		assertEquals(app.getString(R.string.action_history_postpaid), ((Toolbar) history.findViewById(R.id.toolbar_activity_history_toolbar)).getTitle());
		assertEquals(View.GONE, history.findViewById(R.id.relative_layout_activity_history_balance_panel).getVisibility());
	}
}
