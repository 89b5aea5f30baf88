package com.veldetia.smpl.menu;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import bo.com.viva.comptelfwd.smpl.R;

import com.veldetia.smpl.config.TermsAndConditionsManager;
import com.veldetia.smpl.util.HtmlFormatter;

/**
 * Read-only terms and conditions: the sections of TermsAndConditionsManager, each a title and
 * an HTML body.
 */
public class TermsConditionsActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms_conditions);
		
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_activity_terms_conditions_toolbar);
		toolbar.setTitle(R.string.text_terms_conditions_screen_title);
		setSupportActionBar(toolbar);
		
		showSections(this, (LinearLayout) findViewById(R.id.linear_layout_activity_terms_conditions_sections));
	}
	
	/**
	 * Adds one title and one body view per section to the container. The sections are built on
	 * first use. Shared with the approval screen of registration.
	 */
	public static void showSections(final Context context, final LinearLayout container)
	{
		final TermsAndConditionsManager termsManager = TermsAndConditionsManager.getInstance(context);
		if (termsManager.sections == null)
			termsManager.buildSections();
		
		final LayoutInflater inflater = LayoutInflater.from(context);
		container.removeAllViews();
		for (TermsSection section : termsManager.sections)
		{
			final View sectionView = inflater.inflate(R.layout.item_terms_section, container, false);
			((TextView) sectionView.findViewById(R.id.text_view_item_terms_section_title)).setText(section.title);
			
			final TextView body = (TextView) sectionView.findViewById(R.id.text_view_item_terms_section_body);
			body.setText(HtmlFormatter.format(section.body));
			body.setMovementMethod(LinkMovementMethod.getInstance());
			
			container.addView(sectionView);
		}
	}
}
