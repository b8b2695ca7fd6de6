package com.mivaro.cloud.push.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each CALL broadcast that PushManager sends, extras intact, to PushService.
 */
public class PushServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setClass(context, PushService.class);
		context.startService(service);
	}
}
