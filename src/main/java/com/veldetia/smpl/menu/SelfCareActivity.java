/*
 * Hosts the self-care web page in a WebView, with JavaScript enabled and one extra request header
 * sent on the initial load of the configured URL. Links containing "tel:" open the phone dialer
 * instead of loading. A progress bar is shown when a link is followed and hidden when a page
 * finishes or a dial link is handled. In standalone mode the toolbar is hidden, and Back, once the
 * web history is used up, exits the app through ActivityUtils instead of only closing this screen.
 */
package com.veldetia.smpl.menu;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import bo.com.viva.comptelfwd.smpl.R;

import com.veldetia.smpl.config.ConfigurationManager;
import com.veldetia.smpl.config.ConfigurationManager.ValueType;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.interaction.InteractionEvents.ActivityEvent;
import com.veldetia.smpl.util.ActivityUtils;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class SelfCareActivity extends AppCompatActivity
{
	private ProgressBar		progressBar;
	private WebView			webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// A window feature must be requested before any content is set, so this call comes before
		// setContentView.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_self_care);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_activity_self_care_toolbar);

		if (Account.getInstance(this).isStandalone())
		{
			toolbar.setVisibility(View.GONE);
		}
		else
		{
			toolbar.setTitle(R.string.action_self_care);

			setSupportActionBar(toolbar);
		}

		webView = (WebView) findViewById(R.id.web_view_activity_self_care);

		webView.setWebViewClient(new WebViewClient()
		{
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url)
			{
				// Shown for every link the page follows; onPageFinished hides it again.
				progressBar.setVisibility(View.VISIBLE);
				// phone links open the dialer instead of the web view
				if (url.contains("tel:"))
				{
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					startActivity(intent);
					// no page loads, so nothing else hides the spinner
					progressBar.setVisibility(View.GONE);
					return true;
				}
				// Returning false lets the WebView load the URL itself.
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				progressBar.setVisibility(View.GONE);
				super.onPageFinished(view, url);
			}
		});

		webView.getSettings().setJavaScriptEnabled(true);
		Map<String, String> extraHeaders = new HashMap<String, String>();
		extraHeaders.put("X-FWD-Auth", "testValue");
		webView.loadUrl((String) ConfigurationManager.getInstance(this).getResourceValue(R.string.self_care_url, ValueType.string),
				extraHeaders);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		EventBus.getDefault().post(new ActivityEvent(ActivityEvent.ActivityEventType.ACTIVITY_SELF_CARE_IN));
	}

	@Override
	public void onStop()
	{
		EventBus.getDefault().post(new ActivityEvent(ActivityEvent.ActivityEventType.ACTIVITY_SELF_CARE_OUT));
		super.onStop();
	}
	
	@Override
	public void onBackPressed()
	{
		// Back first walks the WebView's own page history, and only then leaves the screen.
		if (webView.canGoBack())
		{
			webView.goBack();
		}
		else
		{
			if (Account.getInstance(this).isStandalone())
			{
				ActivityUtils.exitApp(this);
			}
			else
			{
				super.onBackPressed();
			}
		}
	}
}
