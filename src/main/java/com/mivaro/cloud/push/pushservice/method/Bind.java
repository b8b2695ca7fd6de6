/*
 * Registers the device, or logs a user in, with the push server through MethodImpl's request flow.
 * The constructor picks the endpoint from whether a user ID is present, and preOperate supplies
 * the form parameters. The server's response text is handed back unchanged, and MethodImpl
 * broadcasts it to the requesting app.
 */
package com.mivaro.cloud.push.pushservice.method;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.mivaro.cloud.push.pushservice.PushConfig;
import com.mivaro.cloud.push.pushservice.PushManager;
import com.mivaro.cloud.push.pushservice.PushSettings;

import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Bind extends MethodImpl {

  private static String TAG = "Register";

  public Bind(MethodMsg request, Context context) {
    super(request, context);
    String url = "";
    // An empty or null user ID selects device registration, for example server +
    // "/devRegister.htm". Any other value selects server + "/userLogin.htm".
    if (TextUtils.isEmpty(mRequest.mUserId)) {
      url = PushConfig.getServer() + "/devRegister.htm";
    } else {
      url = PushConfig.getServer() + "/userLogin.htm";
    }
    setUrl(url);
  }

  @Override
  protected void preOperate(List paramList) {
    // 参数appCode
    paramList.add(new BasicNameValuePair("appCode", mRequest.mAppId));

    // 参数userId
    if (!TextUtils.isEmpty(mRequest.mUserId)) {
      // userId is sent only for the login case, matching the endpoint chosen in the constructor.
      paramList.add(new BasicNameValuePair("userId", mRequest.mUserId));
    }

    // 参数deviceID
    paramList.add(new BasicNameValuePair("deviceId", PushManager.getDeviceID(mContext)));

    // 输出请求参数
    if (PushSettings.getDebugMode()) {
      Iterator iterator = paramList.iterator();
      while (iterator.hasNext()) {
        NameValuePair nameValuePair = (NameValuePair) iterator.next();
        Log.d(TAG, "app register param is " + nameValuePair.toString());
      }
    }
  }

  @Override
  protected void addExtraToIntent(Intent intent) {
  }

  /**
   * Returns the raw response in every case, so a body that is not JSON or lacks the key still
   * reaches the app as RESULT_SUCCESS.
   */
  @Override
  protected String postOperate(String response) {
    String deviceID = "";
    try {
      JSONObject obj = new JSONObject(response);
      if (TextUtils.isEmpty(mRequest.mUserId)) {
        deviceID = obj.getString("reg");
      } else {
        deviceID = obj.getString("login");
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return response;
  }

  @Override
  protected void handleErrResponse(String errorCode) {
  }
}
