package com.veldetia.smpl.interaction;

import com.veldetia.smpl.event.PacketEvent;
import com.evernote.android.job.JobRequest;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

import org.greenrobot.eventbus.EventBus;

/**
 * Watches the active session: allowedApps holds the packages an app-restricted packet covers, and
 * onPacketExpired announces the end of the current packet and schedules the "session_timed_out"
 * job, which asks the server for the session that follows.
 */
public enum SessionMonitor
{
	INSTANCE;

	public static final String TAG_SESSION_TIMED_OUT = "session_timed_out";

	public final Collection<String> allowedApps = Collections.synchronizedSet(new LinkedHashSet<String>());

	public void onPacketExpired()
	{
		allowedApps.clear();
		EventBus.getDefault().post(new PacketEvent(PacketEvent.Type.EXPIRED));
		try
		{
			final JobRequest.Builder builder = new JobRequest.Builder(TAG_SESSION_TIMED_OUT).startNow();
			builder.setUpdateCurrent(true);
			builder.build().schedule();
		}
		catch (IllegalStateException e)
		{
			// the job manager is not created in this process; the next sync refreshes the session
		}
	}
}
