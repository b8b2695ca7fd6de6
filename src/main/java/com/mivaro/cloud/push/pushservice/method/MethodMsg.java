/*
 * Carries one request's method name, caller package, app ID and user ID. The Intent constructor
 * reads the package from the "app" PendingIntent through getTargetPackage, and the other fields
 * from string extras. The fields start as empty strings, but getStringExtra returns null for a
 * missing extra; TextUtils.isEmpty checks in MethodImpl treat null and empty alike.
 */
package com.mivaro.cloud.push.pushservice.method;

import android.app.PendingIntent;
import android.content.Intent;

/**
 * 请求消息类，服务请求以此类型进行传递。
 */
public class MethodMsg {
	public String mMethod = "";
	public String mPackageName = "";
	public String mAppId = "";
	public String mUserId = "";

	public MethodMsg() {
	}

	public MethodMsg(Intent intent) {
		PendingIntent app = intent.getParcelableExtra("app");
		if (app != null) {
			mPackageName = app.getTargetPackage();
		}
		mMethod = intent.getStringExtra("method");
		mAppId = intent.getStringExtra("app_id");
		mUserId = intent.getStringExtra("user_id");
	}

	@Override
  public String toString() {
		return "method=" + mMethod +
    ", packageName=" + mPackageName +
    ", appId=" + mAppId +
    ", userId=" + mUserId;
	}
}
