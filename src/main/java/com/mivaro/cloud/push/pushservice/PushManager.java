package com.mivaro.cloud.push.pushservice;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

/**
 * PushManager provide APIs that register and unregister message push
 * service.<br>
 * 
 * This is the main class you will be using.
 * 
 */
public class PushManager {

	private static final String TAG = "PushManager";

	/**
	 * Register to receive messages. The request is sent as a broadcast.
	 * 
	 * @param appid
	 *            Unique id of each registered application.
	 * 
	 * @param userId
	 *            The end User Id used to define the tag, registered to receive
	 *            Tag-based messages. This parameter can be null.
	 */
	public static void register(Context context, String appid, String userId) {
		if (context == null) {
			Log.e(TAG, "Context is null!");
			return;
		}
		Intent intent = new Intent(PushIntent.ACTION_CALL);
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0,
				new Intent(), PendingIntent.FLAG_IMMUTABLE));
		intent.putExtra("app_id", appid);
		if (TextUtils.isEmpty(userId)) {
			userId = "";
		}
		intent.putExtra("user_id", userId);
		intent.putExtra("method", "method_register");

		context.sendBroadcast(intent);
	}

	/**
	 * Unregister the end user from the server to receive the appid push
	 * messages. The request is sent as a broadcast.
	 * 
	 * @param appid
	 *            Unique id of each registered application.
	 * 
	 * @param userId
	 *            The end User Id used to define the tag, registered to receive
	 *            Tag-based messages. This parameter can be null.
	 */
	public static void unregister(Context context, String appid, String userId) {

		if (context == null) {
			Log.e(TAG, "Context is null!");
			return;
		}

		Intent intent = new Intent(PushIntent.ACTION_CALL);
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0,
				new Intent(), PendingIntent.FLAG_IMMUTABLE));
		intent.putExtra("app_id", appid);
		if (TextUtils.isEmpty(userId)) {
			userId = "";
		}
		intent.putExtra("user_id", userId);
		intent.putExtra("method", "method_unregister");

		context.sendBroadcast(intent);
	}

	/**
	 * Register to receive the tagList messages. The request is sent as a
	 * broadcast; nothing is sent when the tagList is empty.
	 * 
	 * @param appid
	 *            Unique id of each registered application.
	 * 
	 * @param userId
	 *            The end User Id used to define the tag, registered to receive
	 *            Tag-based messages. This parameter can be null.
	 * 
	 * @param tagList
	 *            the specific tagList.
	 */
	public static void subscribeTags(Context context, String appid,
			String userId, List<String> tagList) {
		if (context == null) {
			Log.e(TAG, "Context is null!");
			return;
		}
		String tags = merge(tagList);
		if (tags == null) {
			return;
		}

		Intent intent = new Intent(PushIntent.ACTION_CALL);
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0,
				new Intent(), PendingIntent.FLAG_IMMUTABLE));
		intent.putExtra("app_id", appid);
		if (TextUtils.isEmpty(userId)) {
			userId = "";
		}
		intent.putExtra("user_id", userId);
		intent.putExtra("method", "method_subscribe_tags");
		intent.putExtra("tags", tags);

		context.sendBroadcast(intent);
	}

	/**
	 * unsubscribe to receive the tagList messages. The request is sent as a
	 * broadcast; nothing is sent when the tagList is empty.
	 * 
	 * @param appid
	 *            Unique id of each registered application.
	 * 
	 * @param userId
	 *            The end User Id used to define the tag, registered to receive
	 *            Tag-based messages. This parameter can be null.
	 * 
	 * @param tagList
	 *            the specific tagList.
	 */
	public static void unsubscribeTags(Context context, String appid,
			String userId, List<String> tagList) {
		if (context == null) {
			Log.e(TAG, "Context is null!");
			return;
		}
		String tags = merge(tagList);
		if (tags == null) {
			return;
		}

		Intent intent = new Intent(PushIntent.ACTION_CALL);
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0,
				new Intent(), PendingIntent.FLAG_IMMUTABLE));
		intent.putExtra("app_id", appid);
		if (TextUtils.isEmpty(userId)) {
			userId = "";
		}
		intent.putExtra("user_id", userId);
		intent.putExtra("method", "method_unsubscribe_tags");
		intent.putExtra("tags", tags);

		context.sendBroadcast(intent);
	}

	/**
	 * get ID of the device, trying the dual-SIM vendor APIs first and falling
	 * back to the Wi-Fi MAC address.
	 * 
	 * @return IMEI
	 */
	public static String getDeviceID(Context c) {
		TelephonyManager tm = (TelephonyManager) c
				.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceID = "";
		boolean usegetDeviceId = false;
		// call com.mediatek.telephony.TelephonyManagerEx.getDefault()
		try {
			Class<?> telephonyManagerExClass = Class
					.forName("com.mediatek.telephony.TelephonyManagerEx");
			Method getDefaultMethod = telephonyManagerExClass
					.getMethod("getDefault");
			Object telephonyManagerExObj = getDefaultMethod.invoke(null);
			Method getDeviceId = telephonyManagerExClass.getMethod(
					"getDeviceId", int.class);
			String imei1 = (String) getDeviceId.invoke(telephonyManagerExObj, 0);
			String imei2 = (String) getDeviceId.invoke(telephonyManagerExObj, 1);
			if (!TextUtils.isEmpty(imei1)) {
				deviceID = imei1;
			} else if (!TextUtils.isEmpty(imei2)) {
				deviceID = imei2;
			}
		} catch (ClassNotFoundException e) {
			usegetDeviceId = true;
		} catch (NoSuchMethodException e) {
			usegetDeviceId = true;
		} catch (IllegalAccessException e) {
			usegetDeviceId = true;
		} catch (InvocationTargetException e) {
			usegetDeviceId = true;
		}
		// call TelephonyManager.getDeviceIdGemini()
		if (usegetDeviceId || TextUtils.isEmpty(deviceID)) {
			try {
				usegetDeviceId = false;
				Method m1 = TelephonyManager.class.getDeclaredMethod(
						"getDeviceIdGemini", int.class);
				String imei1 = (String) m1.invoke(tm, 0);
				String imei2 = (String) m1.invoke(tm, 1);
				if (!TextUtils.isEmpty(imei1)) {
					deviceID = imei1;
				} else if (!TextUtils.isEmpty(imei2)) {
					deviceID = imei2;
				}
			} catch (NoSuchMethodException e) {
				usegetDeviceId = true;
			} catch (IllegalAccessException e) {
				usegetDeviceId = true;
			} catch (InvocationTargetException e) {
				usegetDeviceId = true;
			}
		}
		if (usegetDeviceId || TextUtils.isEmpty(deviceID)) {
			try {
				usegetDeviceId = false;
				Class<?> clz = Class.forName("android.telephony.MSimTelephonyManager");
				Method method = clz.getMethod("getDeviceId", int.class);
				Object msim = c.getSystemService("phone_msim");
				if (msim != null) {
					String imei1 = (String) method.invoke(msim, 0);
					String imei2 = (String) method.invoke(msim, 1);
					if (!TextUtils.isEmpty(imei1)) {
						deviceID = imei1;
					} else if (!TextUtils.isEmpty(imei2)) {
						deviceID = imei2;
					}
				}
			} catch (ClassNotFoundException e) {
				usegetDeviceId = true;
			} catch (NoSuchMethodException e) {
				usegetDeviceId = true;
			} catch (IllegalAccessException e) {
				usegetDeviceId = true;
			} catch (InvocationTargetException e) {
				usegetDeviceId = true;
			}
			if (usegetDeviceId || TextUtils.isEmpty(deviceID)) {
				deviceID = tm.getDeviceId();
			}
		}
		if (TextUtils.isEmpty(deviceID)) {
			WifiManager wifi = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			return info.getMacAddress();
		} else {
			return deviceID;
		}
	}

	/**
	 * Set PushSDK to output debug log for developers.
	 * 
	 * @param appid
	 *            Unique id of each registered application.
	 * @param enable
	 *            Open to true , Close to False
	 */
	public static void setDebugMode(Context context, String appid,
			boolean enable) {

		if (context == null) {
			Log.e(TAG, "Context is null!");
			return;
		}

		Intent intent = new Intent(PushIntent.ACTION_CALL);
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0,
				new Intent(), PendingIntent.FLAG_IMMUTABLE));
		intent.putExtra("app_id", appid);
		intent.putExtra("debug_mode", enable);
		intent.putExtra("method", "method_set_debug_mode");

		context.sendBroadcast(intent);

	}

	/**
	 * Joins the tags into a JSON-style array of quoted strings, or returns
	 * null when there are no tags.
	 */
	private static String merge(List<String> tags) {
		if (tags == null || tags.size() == 0) {
			Log.w(TAG, "No tags specified, do nothing.");
			return null;
		}
		String str = "[";
		Iterator<String> taglist = tags.iterator();
		String s;
		while (taglist.hasNext()) {
			s = taglist.next();
			str = str + "\"";
			str = str + s;
			str = str + "\",";
		}

		str = str.substring(0, str.length() - 1);
		str = str + "]";
		return str;
	}
}
