/*
 * Checks whether a service with the given class name is among the running services reported by the
 * system ActivityManager.
 */
package com.qualaza.dongwu.utils;

import android.app.Activity;
import android.app.ActivityManager;

import java.util.List;

public class CommonUtils {

	public static boolean isServiceRunning( Activity activity , String serviceName ){
		ActivityManager am = (ActivityManager)activity.getSystemService(android.content.Context.ACTIVITY_SERVICE);

		// Integer.MAX_VALUE places no cap on the list. The match needs the exact fully qualified
		// class name, so a simple name returns false.
		List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);

		for(ActivityManager.RunningServiceInfo runningServiceInfo : services){
			if( runningServiceInfo.service.getClassName().equals(serviceName) ){
				return true;
			}
		}

		return false;
	}
}
