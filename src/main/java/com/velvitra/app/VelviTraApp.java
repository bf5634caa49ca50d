/*
 * Sets up the application process: event logging, crash reporting, remote catalog fetches and
 * foreground tracking. onCreate stores the instance first so the static getters work, runs
 * initStatistics in every process, and creates the analytics object and runs initServices only in
 * the main process or when the process name can't be found. initServices enqueues three fetches
 * whose replies are cached as JSON in preferences, and registers lifecycle callbacks that keep the
 * started-activity count behind isInBackground. The Facebook SDK is started last, in every
 * process.
 */
package com.velvitra.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.baidu.crabsdk.CrabSDK;
import com.camera.snapfliter.R;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.velvitra.core.init.ContextInitializer;
import com.velvitra.network.NetworkChecker;
import com.velvitra.network.download.StickerDownloader;
import com.velvitra.network.entity.ApkEntity;
import com.velvitra.network.entity.StickerCategoryEntity;
import com.velvitra.analytics.Customizer;
import com.velvitra.analytics.EventTracker;
import com.velvitra.utils.AppUtils;
import com.velvitra.utils.CacheManager;
import com.velvitra.utils.JsonUtils;
import com.velvitra.utils.NetworkUtils;
import com.velvitra.utils.PreferenceUtils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.reflect.Method;
import java.util.List;

public class VelviTraApp extends Application {

	/**
	 * Null until onCreate runs, so getAppContext and getInstance return null before the
	 * application object is created.
	 */
	private static Application instance;
	public static int filterIndex = 0;
    private Tracker localTracker;
    private volatile Tracker remoteTracker;
    /**
     * Number of activities between onStart and onStop.
     */
    private int startedActivityCount;
    /**
     * Starts true; the lifecycle callbacks are only registered from initServices, so outside the
     * main process it never changes.
     */
    private boolean inBackground = true;
    private GoogleAnalytics analytics;

	public static Context getAppContext() {
		return instance;
	}

	public static boolean isEnabled() {
		return true;
	}

	/**
	 * Crash reporting and the reflection hook run even when isEnabled is false; everything after
	 * the check needs it to be true.
	 */
	private void initServices() {
		initCrabSdk();
		initSamsungClipboard();

		if (!VelviTraApp.isEnabled()) {
			return;
		}

		// Requests are asynchronous. Failures, and error replies without a body, are dropped, which
		// leaves the cached JSON from the last successful fetch in place.
		NetworkChecker.getInstance().getStickerCategories().enqueue(new Callback<List<StickerCategoryEntity>>() {
			@Override
			public void onResponse(Call<List<StickerCategoryEntity>> call, Response<List<StickerCategoryEntity>> response) {
				List<StickerCategoryEntity> categories = response.body();
				if (categories == null) {
					return;
				}
				PreferenceUtils.putString("key_sticker_category", JsonUtils.toJson(categories));
			}

			@Override
			public void onFailure(Call<List<StickerCategoryEntity>> call, Throwable t) {

			}
		});
		NetworkChecker.getInstance().setLoadCallback(null);
		FirebaseMessaging.getInstance().subscribeToTopic("default");
		NetworkChecker.getInstance().getStoreList().enqueue(new Callback<List<ApkEntity>>() {
			@Override
			public void onResponse(Call<List<ApkEntity>> call, Response<List<ApkEntity>> response) {
				List<ApkEntity> apkEntities = response.body();
				if (apkEntities == null) {
					return;
				}
				// The old JSON is read before the new one is saved. Stored "" and a non-empty
				// fetch sets the red dot to true; a fetch identical to the stored list sets it to
				// false.
				String oldStoreListJSON = PreferenceUtils.getString("key_sticker_store", "");
				String newStoreListJSON = JsonUtils.toJson(apkEntities);

				PreferenceUtils.putBoolean("key_show_red_dot",
						!TextUtils.isEmpty(newStoreListJSON) && !oldStoreListJSON.equals(newStoreListJSON));
				PreferenceUtils.putString("key_sticker_store", newStoreListJSON);
			}

			@Override
			public void onFailure(Call<List<ApkEntity>> call, Throwable t) {

			}
		});
		NetworkChecker.getInstance().getHomeTopList().enqueue(new Callback<List<ApkEntity>>() {
			@Override
			public void onResponse(Call<List<ApkEntity>> call, Response<List<ApkEntity>> response) {
				List<ApkEntity> apkEntities = response.body();
				if (apkEntities == null) {
					return;
				}
				PreferenceUtils.putString("key_sticker_home_top", JsonUtils.toJson(apkEntities));
			}

			@Override
			public void onFailure(Call<List<ApkEntity>> call, Throwable t) {

			}
		});
		NetworkChecker.getInstance().loadThemeCatalog();
		StickerDownloader.getInstance();
		ContextInitializer.init(getApplicationContext());
		CacheManager.reportFirstLaunch();
		registerActivityCallbacks();
		// Logged as three values joined by "|": Play Services status code, network availability,
		// then whether notifications are enabled.
		EventTracker.logEvent("Statistic", "Statistic_Device_Status",
				GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) +"|"+ NetworkUtils.isNetworkAvailable(this)
				+"|"+ NotificationManagerCompat.from(this).areNotificationsEnabled());
	}

	@Override
	public void onCreate() {
		// Assigned before super.onCreate and initStatistics, which hands this static field to
		// EventTracker; moving it later would pass null.
		instance = this;
		super.onCreate();
		initStatistics();
		String processName = getCurrentProcessName(getApplicationContext());
		// A null name, where the pid was not found, is treated as the main process. Other
		// processes skip the fetches and never set analytics.
		if (processName == null || processName.equals(getPackageName())) {
			analytics = GoogleAnalytics.getInstance(this);
			initServices();
		}
		//Facebook
		try {
			// Any exception from reading the id or starting the SDK is printed, and startup
			// continues.
			FacebookSdk.setApplicationId(getResources().getString(R.string.facebook_app_id));
			FacebookSdk.sdkInitialize(getApplicationContext());
			AppEventsLogger.activateApp(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public boolean isInBackground() {
		return inBackground;
	}

	/**
	 * Finds this process by matching its pid against the running processes; returns null if the
	 * list is null or has no match.
	 */
	private String getCurrentProcessName(Context context) {
		int pid = android.os.Process.myPid();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
		if (null != runningAppProcesses) {
			for (ActivityManager.RunningAppProcessInfo procInfo : runningAppProcesses) {
				if (procInfo.pid == pid) {
					return procInfo.processName;
				}
			}
		}
		return null;
	}

	private void initCrabSdk() {
		Context context = this.getApplicationContext();
		CrabSDK.init(this, "YOUR_CRAB_APP_KEY");
		CrabSDK.setChannel("gp");
		CrabSDK.setUsersCustomKV("revision", AppUtils.getRevision(context));
	}

	private void initSamsungClipboard() {
		// The manufacturer check ignores case. The class is reached by reflection, so where it is
		// absent the exception is printed and ignored.
		if ("samsung".equalsIgnoreCase(Build.MANUFACTURER)) { // SAMSUNG
			// Creates the clipboard UI manager instance bound to the application context.
			try {
				Method getInstanceMethod = Class.forName("android.sec.clipboard.ClipboardUIManager").getDeclaredMethod("getInstance", Context.class);
				getInstanceMethod.setAccessible(true);
				getInstanceMethod.invoke(null, this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static VelviTraApp getInstance() {
		return (VelviTraApp) instance;
	}

	/**
	 * Lazy creation with double-checked locking on the class; the volatile field lets other
	 * threads see the finished tracker. It needs analytics, which is only set in the main-process
	 * branch of onCreate, and sets a 10-second local dispatch period first.
	 */
	public Tracker getRemoteTracker() {
		if (remoteTracker == null) {
			synchronized (VelviTraApp.class) {
				if (remoteTracker == null) {
                    analytics.setLocalDispatchPeriod(10);
                    remoteTracker = analytics.newTracker(R.xml.global_tracker);
                    remoteTracker.enableAutoActivityTracking(true);
				}
			}
		}
		return remoteTracker;
	}

	/**
	 * Picks by network state: with no network it returns getRemoteTracker; with one it creates
	 * localTracker once, calling dispatchLocalHits first. Both trackers use the same
	 * R.xml.global_tracker config.
	 */
	public Tracker getTracker() {
		if (!NetworkUtils.isNetworkAvailable(getAppContext())) {
			return getRemoteTracker();
		} else {
			if (localTracker == null) {
				synchronized (VelviTraApp.class) {
					if (localTracker == null) {
                        analytics.dispatchLocalHits();
						localTracker = analytics.newTracker(R.xml.global_tracker);
						localTracker.enableAutoActivityTracking(true);
					}
				}
			}
			return localTracker;
		}
	}

	private void initStatistics() {
		// Every event built by EventTracker gets app version, language and SIM network fields
		// added by this Customizer.
		EventTracker.getInstance().init(VelviTraApp.instance, AppUtils.getChannel(), new Customizer() {
			@Override
			public EventTracker.Builder customize(EventTracker.Builder builder, String event) {
				return builder
						.add("av", AppUtils.getAppVersion())
						.add("la", AppUtils.getLanguage())
						.add("sn", AppUtils.getSimNetwork());
			}
		}, "mbt");
	}

	private void registerActivityCallbacks() {
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
				// Any start marks the app foreground. For example, A starts (1), B starts (2), A
				// stops (1, still foreground), then B stops (0, background).
				startedActivityCount++;
				if (inBackground) {
					inBackground = false;
				}
			}

			@Override
			public void onActivityStopped(Activity activity) {
				// Reset to 0 so a stop without a matching start cannot leave the count negative.
				startedActivityCount--;
				if (startedActivityCount <= 0) {
					inBackground = true;
					startedActivityCount = 0;
				}
			}
		});

	}
}
