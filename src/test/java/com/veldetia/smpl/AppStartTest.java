package com.veldetia.smpl;

import static org.junit.Assert.assertFalse;

import com.evernote.android.job.JobManager;
import com.veldetia.smpl.registration.IntroActivity;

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
}
