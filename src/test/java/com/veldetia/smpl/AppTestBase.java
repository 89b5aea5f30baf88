package com.veldetia.smpl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.JobRunner;
import com.veldetia.smpl.config.ConfigurationManager;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.interaction.InteractionEvents;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.pojo.ClientConfig;
import com.veldetia.smpl.pojo.ConfigItem;
import com.veldetia.smpl.prefs.AppPreferences;
import com.veldetia.smpl.registration.RegistrationFlow;
import com.veldetia.smpl.util.DeviceInfoHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import operator.OperatorServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Base of the app's tests: the real MainApplication (made by Robolectric from the manifest), the
 * operator stand-in on a free loopback port, the app's server setting pointed at it through a
 * config entry, and a way to run the jobs the app schedules.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
	protected Application app;
	protected OperatorServer server;

	@Before
	public void startServer() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		server = new OperatorServer(0);
		server.start();
		ConfigItem item = new ConfigItem();
		item.setName("server");
		item.setType("string");
		item.setValue("http://127.0.0.1:" + server.getPort());
		item.setEnabled(true);
		ClientConfig config = new ClientConfig();
		config.setVersion(1);
		config.setConfigs(Collections.singletonList(item));
		AppPreferences.getInstance(app).saveConfig(config);
		ConfigurationManager.getInstance(app).updateConfig(config);
	}

	/**
	 * Robolectric gives each test a new application but keeps the JVM's statics, so the app's
	 * singletons, EventBus and JobManager are dropped here for the next test.
	 */
	@After
	public void resetProcess() throws Exception
	{
		server.stop();
		clearStatic(EventBus.class, "defaultInstance");
		clearStatic(JobManager.class, "instance");
		Path classes = Paths.get(System.getProperty("app.classes", "target/classes"));
		try (Stream<Path> files = Files.walk(classes.resolve("com/veldetia/smpl")))
		{
			for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator)
			{
				String name = classes.relativize(p).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
				for (Field f : Class.forName(name, false, getClass().getClassLoader()).getDeclaredFields())
				{
					int m = f.getModifiers();
					if (!Modifier.isStatic(m) || f.isSynthetic())
					{
						continue;
					}
					f.setAccessible(true);
					if (!Modifier.isFinal(m) && (f.getName().equals("instance") || f.getType() == boolean.class))
					{
						f.set(null, f.getType() == boolean.class ? false : null);
					}
					else if (Modifier.isFinal(m) && Map.class.isAssignableFrom(f.getType()))
					{
						((Map<?, ?>) f.get(null)).clear();
					}
				}
			}
		}
	}

	private static void clearStatic(Class<?> type, String field) throws Exception
	{
		Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Marks the active network as reaching the internet (validated), or not, and tells the app. */
	protected void setValidated(boolean validated)
	{
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
		if (validated)
		{
			shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
		}
		shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** Runs the main looper's pending work (EventBus MAIN deliveries, posted runnables). */
	protected static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the pending one-off jobs (all, or those with one of the given tags) through the app's
	 * JobCreator, as the platform would, until none is left; periodic jobs stay scheduled.
	 */
	protected void runJobs(String... tags)
	{
		List<String> wanted = Arrays.asList(tags);
		for (int round = 0; round < 20; round++)
		{
			List<JobRequest> due = new ArrayList<>();
			for (JobRequest request : JobManager.instance().getAllJobRequests())
			{
				if (!request.isPeriodic() && (wanted.isEmpty() || wanted.contains(request.getTag())))
				{
					due.add(request);
				}
			}
			if (due.isEmpty())
			{
				return;
			}
			for (JobRequest request : due)
			{
				JobRunner.run(app, request);
				JobManager.instance().cancel(request.getJobId());
			}
			idle();
		}
	}

	/** Registers msisdn through the app's jobs and the stand-in, as the number and code screens do. */
	protected void register(String msisdn)
	{
		Account.getInstance(app).phoneNumber = msisdn;
		ClientNetworkJob.schedule(app, ClientNetworkJob.TYPE_REG_PHASE_ONE,
			new InteractionEvents.PhaseOneRequest(DeviceInfoHelper.getDeviceInfo(app), msisdn));
		runJobs(ClientNetworkJob.TYPE_REG_PHASE_ONE);
		RegistrationFlow.getInstance(app).submitCode(server.lastCode(msisdn));
		runJobs(ClientNetworkJob.TYPE_REG_PHASE_TWO);
	}

	/** Builds and shows the activity that the given one started last, as the system would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from, Class<T> expected)
	{
		Intent intent = shadowOf(from).getNextStartedActivity();
		org.junit.Assert.assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
		org.junit.Assert.assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}
}
