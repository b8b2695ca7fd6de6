/*
 * Android service hosting the push client. onCreate initializes PushServiceImpl and each start
 * command goes to its handleIntent, and the service stops itself when either returns false.
 * START_STICKY makes the system restart it after it is killed, and onDestroy hands teardown to
 * PushServiceImpl.
 */
package com.mivaro.cloud.push.pushservice;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

/**
 * PushService which provide the push capabilities. Incoming intents are
 * handed to PushServiceImpl; the service stops itself when initialization or
 * intent handling fails.
 */
public class PushService extends Service {
	private static String TAG = "PushService";

	private Handler mHandler = new Handler();

	private PushServiceImpl mServiceImpl;

	private Runnable mStopRunnable = new StopRunnable(this);

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before the first PushSettings.getDebugMode call and before PushServiceImpl is
		// created.
		PushSettings.setContext(this.getApplicationContext());
		if (PushSettings.getDebugMode()) {
			Log.d(TAG, "onCreate  package name is " + getPackageName());
		}
		mServiceImpl = PushServiceImpl.getInstance(this);
		boolean result = mServiceImpl.initPushServiceImpl();

		if (result == false) {
			stop(true);
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (PushSettings.getDebugMode()) {
			Log.d(TAG, "onStartCommand received intent is " + intent);
		}

		// A sticky restart delivers a null intent, which is acknowledged without calling
		// handleIntent.
		if (intent == null) {
			intent = new Intent();
			if (PushSettings.getDebugMode()) {
				Log.i(TAG, "onStartCommand received intent is null");
			}
			return START_STICKY;
		}
		// Cancels any delayed stop still pending, so new work keeps the service alive.
		mHandler.removeCallbacks(mStopRunnable);

		boolean result = mServiceImpl.handleIntent(intent);

		if (result == false) {
			stop(true);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		if (PushSettings.getDebugMode()) {
			Log.i(TAG, "onDestroy");
		}
		mServiceImpl.destory();
	}

	private void stop(boolean immediate) {

		if (PushSettings.getDebugMode()) {
			Log.d(TAG, "stop immediate is " + immediate);
		}

		// Within this class only stop(true) is used, so the delayed 1000 ms path is not reached
		// here.
		if (immediate) {
			mStopRunnable.run();
		} else {
			mHandler.removeCallbacks(mStopRunnable);
			mHandler.postDelayed(mStopRunnable, 1000);
		}
	}
}
