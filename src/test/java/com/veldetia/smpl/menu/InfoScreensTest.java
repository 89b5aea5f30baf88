/*
 * Drives the self-care, terms and contacts screens under Robolectric and checks what they display.
 * The self-care test loads the page for a registered number. It then blocks that subscriber on the
 * server, runs a sync job and builds a new activity, to show that the toolbar follows the account
 * state after the sync. The second test compares the terms screen's section views with the
 * manager's section array, and looks up fixed contact texts through Screens.shows.
 */
package com.veldetia.smpl.menu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import bo.com.viva.comptelfwd.smpl.R;

import com.veldetia.smpl.AppTestBase;
import com.veldetia.smpl.config.TermsAndConditionsManager;
import com.veldetia.smpl.net.ClientNetworkJob;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InfoScreensTest extends AppTestBase
{
	@Test
	public void selfCareLoadsPageAndHidesToolbarWhenStandalone()
	{
		register("70011006");
		SelfCareActivity selfCare = Robolectric.buildActivity(SelfCareActivity.class).setup().get();
		WebView web = selfCare.findViewById(R.id.web_view_activity_self_care);
		assertEquals(app.getString(R.string.self_care_url), shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, selfCare.findViewById(R.id.toolbar_activity_self_care_toolbar).getVisibility());

		// the operator blocks the number; the next sync makes the account standalone
		server.subscriber("70011006").blocked = true;
		// The sync is scheduled and then run explicitly. Only a newly built activity is checked
		// afterwards, so the assertion reflects state read after the sync.
		ClientNetworkJob.scheduleWithBackoff(app, ClientNetworkJob.TYPE_SYNC);
		runJobs(ClientNetworkJob.TYPE_SYNC);
		selfCare = Robolectric.buildActivity(SelfCareActivity.class).setup().get();
		assertEquals(View.GONE, selfCare.findViewById(R.id.toolbar_activity_self_care_toolbar).getVisibility());
	}

	@Test
	public void termsAndContactsShowTheirTexts()
	{
		TermsConditionsActivity terms = Robolectric.buildActivity(TermsConditionsActivity.class).setup().get();
		TermsAndConditionsManager manager = TermsAndConditionsManager.getInstance(app);
		LinearLayout sections = terms.findViewById(R.id.linear_layout_activity_terms_conditions_sections);
		// Guards the checks below: with zero sections both counts would be 0, and the last-section
		// lookup would index -1.
		assertTrue(manager.sections.length > 0);
		assertEquals(manager.sections.length, sections.getChildCount());
		// Only the last section's title is looked for. Screens.shows also requires it to be shown,
		// so a hidden title fails too.
		assertTrue(Screens.shows(terms, manager.sections[manager.sections.length - 1].title));

		ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class).setup().get();
		for (int text : new int[] {R.string.text_contacts_phone, R.string.text_contacts_email, R.string.text_contacts_web})
		{
			assertTrue(Screens.shows(contacts, app.getString(text)));
		}
	}
}
