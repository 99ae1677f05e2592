/*
 * Keeps a static registry of live activities keyed by simple class name, so all registered
 * activities can be finished together and the registry emptied.
 */
package com.galrovan.androidapp.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class ActivityStack {
	private static HashMap<String, Activity> activityMap=new HashMap<String, Activity>();
	public static void push(Activity activity){
		// A second instance of the same class replaces the first under its key, so only the latest
		// one is tracked and finished.
		activityMap.put(activity.getClass().getSimpleName(), activity);
	}
	public static void pop(Activity activity){
		activityMap.remove(activity.getClass().getSimpleName());
	}
	public static void clearAllActivity(){
		for (Map.Entry<String, Activity> item : activityMap.entrySet()) {
			Activity act=item.getValue();
			if(act!=null&&!act.isFinishing()){
				act.finish();
			}
		}
		activityMap.clear();
	}
}
