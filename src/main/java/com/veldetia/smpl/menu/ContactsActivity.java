package com.veldetia.smpl.menu;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import bo.com.viva.comptelfwd.smpl.R;

/**
 * The operator's contacts: phone, e-mail and web page, each linked to the app that handles it.
 */
public class ContactsActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contacts);
		
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_activity_contacts_toolbar);
		toolbar.setTitle(R.string.text_contacts_screen_title);
		setSupportActionBar(toolbar);
	}
}
