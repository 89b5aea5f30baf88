package com.veldetia.smpl;

import static org.junit.Assert.assertFalse;

import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;

import bo.com.viva.comptelfwd.smpl.R;

import com.evernote.android.job.JobManager;
import com.veldetia.smpl.config.ConfigurationManager;
import com.veldetia.smpl.pojo.ClientConfig;
import com.veldetia.smpl.pojo.ConfigItem;
import com.veldetia.smpl.registration.IntroActivity;
import com.veldetia.smpl.registration.OrderSimActivity;
import com.veldetia.smpl.registration.TermsConditionsApprovalActivity;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppStartTest extends AppTestBase
{
	@Test
	public void startSchedulesPeriodicJobsAndSendsNewUserToRegistration()
	{
		assertFalse(JobManager.instance().getAllJobRequestsForTag("com.veldetia.smpl.net.ClientNetworkJob.TYPE_SYNC").isEmpty());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		next(main, IntroActivity.class);
	}

	@Test
	public void simOfAnotherOperatorIsOfferedOrderSimThenTerms()
	{
		ConfigItem codes = new ConfigItem();
		codes.setName("valid_operator_codes");
		codes.setType("string");
		codes.setValue("73601");
		codes.setEnabled(true);
		ClientConfig config = new ClientConfig();
		config.setVersion(2);
		config.setConfigs(Collections.singletonList(codes));
		ConfigurationManager.getInstance(app).updateConfig(config);
		shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperator("71610");

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		OrderSimActivity orderSim = next(main, OrderSimActivity.class);
		orderSim.findViewById(R.id.card_view_activity_registration_order_sim_one).performClick();
		next(orderSim, TermsConditionsApprovalActivity.class);
	}
}
