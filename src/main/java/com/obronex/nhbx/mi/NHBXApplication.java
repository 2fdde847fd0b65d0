/*
 * Keeps a process-wide application context and an ordered list of live activities. Lifecycle
 * callbacks registered in onCreate fill the list: each created activity is appended and each
 * destroyed one is removed, so the last entry is the newest live activity. Static helpers read
 * that entry as the top activity, finish activities by instance or by exact class, or finish all
 * of them and kill the process. onCreate also hands the context to UserBehaviourTools, starts
 * crash reporting and reports behaviour code "110".
 */
package com.obronex.nhbx.mi;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class NHBXApplication extends Application{
	//全局变量使用applicationcontext
	protected static Context context;
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Assigned first so getContext() returns the context for every call made later in
		// onCreate; before onCreate it returns null.
		context = getApplicationContext();
		UserBehaviourTools.getInstance().setContext();
		// Only activities created after this registration are tracked.
		registerActivityListener();
		// 第三个参数 setIsDebug 是否是调试模式，true可以看到初始化信息，false不能看到, 上线的时候最好调成false
		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
		UserBehaviourTools.getInstance().uploadBehaviour("110", 1, "");

	}
	
	public static Context getContext() {
		return context;
	}

	// 存放所有activity
	private static List<Activity> mActivitys = Collections.synchronizedList(new LinkedList<Activity>());

	/**
	 * Appending keeps the list in creation order, so the tail is the newest activity.
	 */
	public void pushActivity(Activity activity) {
		mActivitys.add(activity);
	}

	/**
	 * Removes by equality and does nothing if the activity is not in the list.
	 */
	public void popActivity(Activity activity) {
		mActivitys.remove(activity);
	}


	/**
	 * 获得当前栈顶Activity
	 */
	public static Activity currentActivity() {
		if (mActivitys == null || mActivitys.isEmpty()) {
			return null;
		}
		// With the list [Main, Pay], this returns Pay.
		return mActivitys.get(mActivitys.size() - 1);
	}

	/**
	 * 结束当前栈顶Activity
	 */
	public static void finishCurrentActivity() {
		if (mActivitys == null || mActivitys.isEmpty()) {
			return;
		}
		Activity activity = mActivitys.get(mActivitys.size() - 1);
		finishActivity(activity);
	}

	/**
	 * 结束指定Activity
	 */
	public static void finishActivity(Activity activity) {
		if (mActivitys == null || mActivitys.isEmpty() || activity == null) {
			return;
		}
		// The activity is removed before finish(), so its later onActivityDestroyed sees it absent
		// and skips popActivity.
		mActivitys.remove(activity);
		activity.finish();
	}

	/**
	 * 结束指定类Activity
	 */
	public static void finishActivity(Class<?> cls) {
		if (mActivitys == null || mActivitys.isEmpty()) {
			return;
		}

		// 遍历副本，finishActivity 会从列表中移除元素
		for (Activity activity : new ArrayList<Activity>(mActivitys)) {
			// This is an exact class match, so subclasses of cls are not finished.
			if (activity.getClass().equals(cls)) {
				finishActivity(activity);
			}
		}
	}

	/**
	 * 寻找指定类Activity
	 */
	public static Activity findActivity(Class<?> cls) {
		if (mActivitys == null) {
			return null;
		}
		// Returns the first match, which is the oldest live instance of that class.
		for (Activity activity : mActivitys) {
			if (activity.getClass().equals(cls)) {
				return activity;
			}
		}
		return null;
	}

	/**
	 * 获取顶层的activity,即正在运行的activity
	 */
	public Activity getTopActivity() {
		// Holding the list's lock keeps size() and get() consistent if another thread removes an
		// entry in between.
		synchronized (mActivitys) {
			int idx = mActivitys.size() - 1;
			if (idx < 0) {
				return null;
			}
			else {
				return mActivitys.get(idx);
			}
		}
	}

	/**
	 * 获取顶层activity的类名
	 */
	public String getTopActivityName() {
		synchronized (mActivitys) {
			int idx = mActivitys.size() - 1;
			if (idx < 0) {
				return null;
			}
			else {
				return mActivitys.get(idx).getClass().getName();
			}
		}
	}
	/**
	 * 结束所有Activity
	 */
	public static void finishAllActivity() {
		if (mActivitys == null) {
			return;
		}
		for (Activity activity : mActivitys) {
			activity.finish();
		}
		// The list is cleared after the finish requests, so the destroy callbacks that follow find
		// nothing to remove.
		mActivitys.clear();
	}

	/**
	 * 退出应用程序
	 */
	public static void appExit() {
		try {
			finishAllActivity();
			// finish() only requests shutdown, so killing the process ends the app at once; any
			// exception is swallowed.
			android.os.Process.killProcess(android.os.Process.myPid());
		} catch (Exception e) {
		}
	}

	private void registerActivityListener() {
		// Lifecycle callbacks exist from API 14; below that the list stays empty unless
		// pushActivity is called directly.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

				public void onActivityStopped(Activity activity) {
				}

				public void onActivityStarted(Activity activity) {

				}

				public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

				}

				public void onActivityResumed(Activity activity) {

				}

				public void onActivityPaused(Activity activity) {

				}

				public void onActivityDestroyed(Activity activity) {
					// Skips activities already removed by finishActivity or finishAllActivity.
					if (mActivitys != null && !mActivitys.isEmpty() && mActivitys.contains(activity)) {
						popActivity(activity);
					}
				}

				public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
					pushActivity(activity);
				}
			});
		}
	}
}
