/*
 * Static helpers for push settings: they pick the server endpoint from a system property, check
 * the platform level for alarm scheduling and name the local socket.
 */
package com.mivaro.cloud.push.pushservice;

import android.os.Build;
import android.os.SystemProperties;
import android.util.Log;

public final class PushConfig {

	public static String getServer() {
		String env = getProp();
		if (PushSettings.getDebugMode()) {
			Log.i("PushConfig", "print env " + env);
		}
		if ("sit".equals(env)) {
			return "http://pns-pre.push.example/dc";
		} else {
			return "http://pns.push.example/dc";
		}
	}

	public static String getProp() {
		return SystemProperties.get("prop.env.push");
	}

	public static boolean isKitKatOrLater() {
		// SDK_INT above 18 means API 19 (KitKat) or newer.
		if (Build.VERSION.SDK_INT > 18) {
			return true;
		} else {
			return false;
		}
	}

	public static String getLocalSockName() {
		return "com.mivaro.push.pushservice.address";
	}
}
