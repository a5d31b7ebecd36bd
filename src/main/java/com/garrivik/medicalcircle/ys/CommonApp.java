package com.garrivik.medicalcircle.ys;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.LinkedList;
import java.util.List;

/**
 * The application: keeps the started activities, until each is destroyed, so that logout can close them all, sets up the
 * image loader the screens share and registers the app with WeChat for sharing.
 */
public class CommonApp extends Application {

	public static final String WX_APP_ID = "YOUR_WX_APP_ID";

	/** WeChat entry used to share text (FindFriendsActivity). */
	public static IWXAPI api;

	private static CommonApp instance;

	private List<Activity> activityList = new LinkedList<Activity>();

	public static CommonApp getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		api = WXAPIFactory.createWXAPI(this, WX_APP_ID, true);
		api.registerApp(WX_APP_ID);
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityDestroyed(Activity activity) {
				activityList.remove(activity);
			}

			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
			public void onActivityStarted(Activity activity) {}
			public void onActivityResumed(Activity activity) {}
			public void onActivityPaused(Activity activity) {}
			public void onActivityStopped(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
		});
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	/**
	 * Finishes every activity added so far and forgets them.
	 */
	public void finishAllActivity() {
		for (Activity activity : activityList) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activityList.clear();
	}
}
