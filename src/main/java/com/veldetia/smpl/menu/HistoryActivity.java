/*
 * Shows the account's purchase history as a list and, for prepaid accounts, a balance panel with a
 * manual refresh icon. onCreate fills the list from the history already cached on Account.
 * onResume schedules a history network job, and onStart may schedule a balance job; neither waits
 * for a result. Results come back as AppEvents on the EventBus, which are received only between
 * onStart and onStop. HISTORY_SUCCESS rebuilds the adapter's rows from Account, and the balance
 * events update the panel. The pull-to-refresh spinner is switched on when the screen opens and
 * switched off by a history result or, after a pull, by a 20-second timeout.
 */
package com.veldetia.smpl.menu;

import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bo.com.viva.comptelfwd.smpl.R;

import com.veldetia.smpl.config.ConfigurationManager;
import com.veldetia.smpl.config.ConfigurationManager.ValueType;
import com.veldetia.smpl.dialog.DialogHelper;
import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.interaction.InteractionEvents.ActivityEvent;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.pojo.HistoryPacket;
import com.veldetia.smpl.pojo.HistoryPackets;
import com.veldetia.smpl.util.DurationFormatter;
import com.veldetia.smpl.util.PriceFormatter;
import com.veldetia.smpl.util.TimeFormatter;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HistoryActivity extends AppCompatActivity
{
	/**
	 * Posts the 20-second spinner timeout. It is set to null in onDestroy, which is why onRefresh
	 * checks it before posting.
	 */
	private Handler					handler	= new Handler();
	
	private SwipeRefreshLayout		swipeRefresh;
	
	private HistoryAdapter			adapter;
	private RelativeLayout			balancePanel;
	
	private TextView				balanceTitle;
	private TextView				balanceBody;
	private ImageView				refreshIcon;
	
	/**
	 * Age of the last balance update, in ms, at or beyond which onStart schedules a fresh balance
	 * fetch.
	 */
	private long					balanceUpdateIntervalMs;
	/**
	 * Age beyond which onStart shows the refresh icon. onStart tests balanceUpdateIntervalMs
	 * first, so this only takes effect when it is smaller than that interval.
	 */
	private long					balanceIconDelayMs;
	
	private Animation				rotateAnimation;
	
	private Runnable				startRefreshTask;
	private Runnable				stopRefreshTask;
	
	/**
	 * True unless Account reports a postpaid account. It decides the toolbar title and whether the
	 * balance panel is shown or filled at all.
	 */
	private boolean					prepaid	= true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		
		prepaid = !Account.getInstance(this).isPostpaid();
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		
		balancePanel = (RelativeLayout) findViewById(R.id.relative_layout_activity_history_balance_panel);
		
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_activity_history_toolbar);
		toolbar.setTitle(prepaid ? R.string.action_history : R.string.action_history_postpaid);
		
		balancePanel.setVisibility(prepaid ? View.VISIBLE : View.GONE);
		
		setSupportActionBar(toolbar);
		
		// Both delays are read as int values and then widened to long, so the configured values
		// must fit in an int.
		balanceUpdateIntervalMs = (int) ConfigurationManager.getInstance(this).getResourceValue(
				R.integer.balance_update_interval_ms, ValueType.integer);
		balanceIconDelayMs = (int) ConfigurationManager.getInstance(this).getResourceValue(
				R.integer.show_icon_to_update_balance_interval_ms, ValueType.integer);
		
		rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_centre);
		
		balanceTitle = (TextView) findViewById(R.id.text_view_activity_history_balance_title);
		balanceBody = (TextView) findViewById(R.id.text_view_activity_history_body);
		refreshIcon = (ImageView) findViewById(R.id.image_view_activity_history_action);
		refreshIcon.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// The spin is stopped by clearIconAnimation when BALANCE_SUCCESS or BALANCE_FAILED
				// arrives.
				if (rotateAnimation != null)
					refreshIcon.startAnimation(rotateAnimation);
				ClientNetworkJob.schedule(HistoryActivity.this, "com.veldetia.smpl.net.ClientNetworkJob.TYPE_BALANCE", null);
				EventBus.getDefault().post(new ActivityEvent(ActivityEvent.ActivityEventType.BALANCE_REFRESH));
			}
		});
		
		final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view_activity_history_packets);
		
		recyclerView.setHasFixedSize(true);
		
		final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// pull-to-refresh is only allowed while the list is scrolled to the top
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
			
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState)
			{
				// A position of 0 means the first row is fully visible. The method returns -1 when
				// no row is fully visible, as with an empty list, so an empty list still allows
				// pulling.
				if (layoutManager.findFirstCompletelyVisibleItemPosition() <= 0)
					swipeRefresh.setEnabled(true);
				else
					swipeRefresh.setEnabled(false);
				
			}
		});
		
		// hasPackets calls getList() without a null check, so historyPackets and its list must
		// both be non-null here.
		final HistoryPackets packets = Account.getInstance(this).historyPackets;
		
		// The no-data message stays visible unless there is at least one packet.
		if (hasPackets(packets))
		{
			hideNoDataMessage();
		}
		
		adapter = new HistoryAdapter(this, buildItems(packets));
		recyclerView.setAdapter(adapter);
		
		// Shows the spinner only if it is not already showing, so posting this task twice does
		// nothing extra.
		startRefreshTask = new Runnable()
		{
			
			@Override
			public void run()
			{
				if (swipeRefresh != null && !swipeRefresh.isRefreshing())
					swipeRefresh.setRefreshing(true);
			}
		};
		
		stopRefreshTask = new Runnable()
		{
			
			@Override
			public void run()
			{
				stopRefreshing();
			}
		};
		
		// swipeRefresh is assigned only here, after the scroll listener that uses it was added.
		// That listener only fires on scroll events, which come after onCreate returns.
		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout_activity_history);
		swipeRefresh.setColorSchemeResources(R.color.primary, R.color.primary_dark, R.color.accent);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			
			@Override
			public void onRefresh()
			{
				ClientNetworkJob.schedule(HistoryActivity.this, "com.veldetia.smpl.net.ClientNetworkJob.TYPE_HISTORY", null);
				// stop the spinner after a while even if no answer arrives
				if (handler != null)
					handler.postDelayed(stopRefreshTask, 20 * 1000);
			}
		});
		// Posting through the view runs the task on the main thread once the view is attached. The
		// spinner then stays on until a history event arrives, because the timeout is posted only
		// from onRefresh.
		swipeRefresh.post(startRefreshTask);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// EventBus throws if a subscriber registers twice, so registration is checked first.
		if (!EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().register(this);
		
		if (prepaid)
		{
			long lastBalanceUpdate = Account.getInstance(this).lastBalanceUpdate;
			long timeNow = System.currentTimeMillis();
			float balance = Account.getInstance(this).balance;
			
			balanceTitle.setText(getString(R.string.text_history_balance_msg_title,
					PriceFormatter.getInstance(this).format(balance)));
			
			String balanceBodyString = null;
			// Example: last update at 100000 and now 170000 gives 70000 > 60000, so the formatted
			// update time is shown. Within 60 s, the "recent update" text is used instead.
			if (System.currentTimeMillis() - lastBalanceUpdate > 60 * 1000)
			{
				balanceBodyString = getString(R.string.text_history_balance_msg_body,
						TimeFormatter.getInstance(this).format(lastBalanceUpdate));
			}
			else
			{
				balanceBodyString = getString(R.string.text_history_balance_msg_body_recent_update);
			}
			
			balanceBody.setText(balanceBodyString);
			
			// Example with an interval of 300000 and an icon delay of 60000: age 400000 schedules
			// a fetch and hides the icon, age 120000 shows the icon, and age 30000 hides it.
			if (timeNow >= lastBalanceUpdate + balanceUpdateIntervalMs)
			{
				ClientNetworkJob.schedule(this, "com.veldetia.smpl.net.ClientNetworkJob.TYPE_BALANCE", null);
				refreshIcon.setVisibility(View.INVISIBLE);
			}
			else if (timeNow > lastBalanceUpdate + balanceIconDelayMs)
			{
				refreshIcon.setVisibility(View.VISIBLE);
			}
			else
			{
				refreshIcon.setVisibility(View.INVISIBLE);
			}
		}
		else
		{
			balanceTitle.setText("");
			balanceBody.setText("");
			refreshIcon.setVisibility(View.GONE);
		}
		
		EventBus.getDefault().post(new ActivityEvent(ActivityEvent.ActivityEventType.ACTIVITY_BALANCE_PURCHASES_IN));
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs on every resume, so each return to the screen requests fresh history. The answer
		// arrives as HISTORY_SUCCESS or HISTORY_FAILED.
		ClientNetworkJob.schedule(this, "com.veldetia.smpl.net.ClientNetworkJob.TYPE_HISTORY", null);
	}
	
	@Override
	protected final void onResumeFragments()
	{
		super.onResumeFragments();
		// Binding happens after fragments resume and is undone in onPause and again in onDestroy.
		DialogHelper.getInstance(this).bind(this);
	}
	
	@Override
	protected void onPause()
	{
		DialogHelper.getInstance(this).unbind(this);
		super.onPause();
	}
	
	@Override
	public void onStop()
	{
		// Events posted while the activity is stopped are not received. onStart redraws the
		// balance from Account instead.
		if (EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().unregister(this);
		
		EventBus.getDefault().post(new ActivityEvent(ActivityEvent.ActivityEventType.ACTIVITY_BALANCE_PURCHASES_OUT));
		
		super.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
		// Pending callbacks are removed so that neither runnable touches the views after
		// destruction. The handler is then nulled, and onRefresh checks for that.
		handler.removeCallbacks(stopRefreshTask);
		
		swipeRefresh.setOnRefreshListener(null);
		swipeRefresh.removeCallbacks(startRefreshTask);
		handler = null;
		
		DialogHelper.getInstance(this).unbind(this);
		
		super.onDestroy();
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(AppEvent event)
	{
		switch ((AppEvent.AppEventType) event.type)
		{
		
			case HISTORY_SUCCESS:
				stopRefreshing();
				if (hasPackets(Account.getInstance(this).historyPackets))
				{
					hideNoDataMessage();
					
					final HistoryPackets packets = Account.getInstance(this).historyPackets;
					ArrayList<HistoryItem> items = buildItems(packets);
					// All old rows are removed and announced before the new rows are inserted at
					// 0. For example, 5 old and 3 new rows give a removal of range 0..5 and an
					// insertion of 3. When the new history is empty, this block is skipped and the
					// old rows stay.
					int oldSize = adapter.entries.size();
					adapter.entries.clear();
					adapter.notifyItemRangeRemoved(0, oldSize);
					ArrayList<HistoryEntry> entries = adapter.toEntries(items);
					adapter.entries.addAll(0, entries);
					adapter.notifyItemRangeInserted(0, entries.size());
				}
				break;
			
			case HISTORY_FAILED:
				stopRefreshing();
				showError();
				break;
			
			case BALANCE_FAILED:
				// Only the icon spin is stopped; the panel keeps its earlier text.
				clearIconAnimation();
				
				showError();
				break;
			
			case BALANCE_SUCCESS:
			{
				// After a success, the icon stays hidden until the next onStart decides again from
				// the update age.
				clearIconAnimation();
				
				if (prepaid)
				{
					float balance = Account.getInstance(this).balance;
					balanceTitle.setText(getString(R.string.text_history_balance_msg_title,
							PriceFormatter.getInstance(this).format(balance)));
					
					balanceBody.setText(getString(R.string.text_history_balance_msg_body_recent_update));
					
					refreshIcon.setVisibility(View.INVISIBLE);
				}
				else
				{
					balanceTitle.setText("");
					balanceBody.setText("");
					refreshIcon.setVisibility(View.GONE);
				}
				break;
			}
			
			default:
				break;
		}
	}
	
	/**
	 * Only ever hides the message; nothing in this screen shows it again.
	 */
	private void hideNoDataMessage()
	{
		TextView noData = (TextView) findViewById(R.id.text_view_activity_history_no_data_msg);
		noData.setVisibility(View.GONE);
	}
	
	private void stopRefreshing()
	{
		if (swipeRefresh != null && swipeRefresh.isRefreshing())
		{
			swipeRefresh.setRefreshing(false);
		}
	}
	
	private void showError()
	{
		// The text is whatever errorMessage holds on PacketManager when the failure event is
		// handled.
		String label = PacketManager.getInstance(this).errorMessage;
		Snackbar.make(findViewById(R.id.relative_layout_activity_history), label, Snackbar.LENGTH_LONG).show();
	}
	
	/**
	 * A null argument or a null list throws NullPointerException.
	 */
	private static boolean hasPackets(final HistoryPackets packetsList)
	{
		return !packetsList.getList().isEmpty();
	}
	
	/**
	 * Builds one HistoryItem per packet, in list order: formatted duration, creation time parsed
	 * to epoch ms, and formatted cost.
	 */
	private ArrayList<HistoryItem> buildItems(final HistoryPackets packets)
	{
		ArrayList<HistoryItem> items = new ArrayList<HistoryItem>();
		
		for (int i = 0; i < packets.getList().size(); i++)
		{
			HistoryPacket currentRow = packets.getList().get(i);
			String descriptionString = DurationFormatter.format(this, currentRow.getDuration()).toString();
			long purchaseTimeMillis = DurationFormatter.parseTimestamp(currentRow.getCreated());
			String costString = PriceFormatter.getInstance(this).format(currentRow.getCost());
			
			items.add(new HistoryItem(this, descriptionString, purchaseTimeMillis, costString));
		}
		
		return items;
	}
	
	private void clearIconAnimation()
	{
		// The spin is cleared only while the icon is VISIBLE.
		if (refreshIcon.getVisibility() == View.VISIBLE)
		{
			refreshIcon.clearAnimation();
		}
	}
	
}
