/*
 * For a registered account with a ready initializer, gathers the mobile and Wi-Fi byte usage of
 * each installed app that holds the INTERNET permission and has an app-range uid. It builds a
 * TrafficPojo per app and network from TrafficStatsHelper over a period about as long as the job
 * interval. The non-zero entries are posted on EventBus as one List. The result is FAILURE when
 * the account or initializer check fails or no app is found.
 */
package com.veldetia.smpl.jobs;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.interaction.InteractionEvents;
import com.veldetia.smpl.interaction.InteractionInitializer;
import com.veldetia.smpl.logging.LogFiles;
import com.veldetia.smpl.pojo.AppPojo;
import com.veldetia.smpl.pojo.TrafficPojo;
import com.veldetia.smpl.util.TrafficStatsHelper;
import com.evernote.android.job.Job;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public final class UploadTrafficJob extends Job
{
   
	@Override
    protected final Job.Result onRunJob(Job.Params params)
    {
        // Stays FAILURE unless the list is posted.
        Job.Result returnValue = Job.Result.FAILURE;

        LogFiles.getInstance(getContext());

        final Context appContext = getContext();
        long lastTimeStamp = System.currentTimeMillis() - params.getIntervalMs();
        
        if (Account.getInstance(appContext).isRegistered() && InteractionInitializer.getInstance(appContext).isReady())
        {
            // Equals params.getIntervalMs(), give or take the time between the two clock reads.
            // Example: an interval of 3,600,000 ms gives a period of about 3,600,000 ms.
            long periodOfHourInMilliSec = System.currentTimeMillis() - lastTimeStamp;
            List<TrafficPojo> usageList = new ArrayList<TrafficPojo>();
    	    
        	List<AppPojo> appList = getInternetAppList(appContext);
            // An empty list, including one left by a failed listing, ends the job with FAILURE and
            // posts nothing.
            if (appList.size() != 0)
            {
                for (AppPojo app : appList)
                {
                	TrafficPojo mobileTraffic = createTrafficPojo(app, periodOfHourInMilliSec, "mobile", appContext);
                	// Each app adds zero, one or two entries; zero-usage entries are dropped.
                	if(mobileTraffic.getUsage() > 0)
                	{
                		usageList.add(mobileTraffic);
                	}
                	
                	TrafficPojo wifiTraffic = createTrafficPojo(app, periodOfHourInMilliSec, "wifi", appContext);
                	if(wifiTraffic.getUsage() > 0)
                	{
                  		usageList.add(wifiTraffic);
                	}
                }
            
                // Posted even if every usage was zero, in which case the list is empty and the job
                // still succeeds.
                EventBus.getDefault().post(usageList);
                returnValue = Job.Result.SUCCESS;
            }
        }
        
        return returnValue;
    }
    
	@TargetApi(Build.VERSION_CODES.M)
	private static TrafficPojo createTrafficPojo(final AppPojo app,
                                                 final long periodOfHourInMilliSec,
                                                 final String mobileOrWifi,
                                                 final Context appContext)
	{
		TrafficPojo traffic = new TrafficPojo();
		traffic.setPackageName(app.getPackageName());
        traffic.setHour(periodOfHourInMilliSec);
        traffic.setNetwork(mobileOrWifi);
       
        long usage;
        // Exactly "mobile" selects mobile usage; any other string reads Wi-Fi usage.
        if("mobile".equals(mobileOrWifi)){
    		usage = TrafficStatsHelper.getInstance(appContext).getMobileUsage(app.getUid(), periodOfHourInMilliSec);
    	}
    	else
    	{
    		usage = TrafficStatsHelper.getInstance(appContext).getWifiUsage(app.getUid(), periodOfHourInMilliSec);
    	}
        traffic.setUsage(usage); 
		return traffic;
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	private static List<AppPojo> getInternetAppList(final Context appContext)
	{
		List<AppPojo> appList = new ArrayList<AppPojo>();
		PackageManager pm = appContext.getPackageManager();
        try
        {
            List<ApplicationInfo> packages = new ArrayList<ApplicationInfo>();
            for (PackageInfo packageInfo : appContext.getApplicationContext()
                    .getPackageManager()
                    .getPackagesHoldingPermissions(new String[]
                        { Manifest.permission.INTERNET },
                        PackageManager.GET_PERMISSIONS))
            {
                packages.add(packageInfo.applicationInfo);
            }
            for (ApplicationInfo appInfo : packages)
            {
            	// Process.FIRST_APPLICATION_UID is the start of the app uid range, so system uids
            	// below it are skipped.
            	if(appInfo.uid >= Process.FIRST_APPLICATION_UID)
            	{
            		AppPojo app = new AppPojo();
    	            app.setUplinkBytes(0L);
    	            app.setUid(appInfo.uid);
    	            app.setPackageName(appInfo.packageName);
    	            app.setAppName(appInfo.loadLabel(pm).toString());
    	            appList.add(app);
            	}
            }
        }
        catch (Exception e)
        {
            // Any exception is reported as an ErrorEvent carrying the thread name, and the apps
            // gathered before it are still returned.
            EventBus.getDefault()
                    .post(new InteractionEvents.ErrorEvent(Thread.currentThread().getName(), e));
        }
		return appList;
	}
}
