/*
 * Builds the server request that unregisters a device, or logs a user off when a user id is
 * present, on top of MethodImpl. The constructor picks the endpoint from whether mUserId is empty.
 * preOperate() then adds form parameters to the list it is given, and postOperate() reads the
 * reply for the matching status key.
 */
package com.mivaro.cloud.push.pushservice.method;

import android.content.Context;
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

public class Unbind extends MethodImpl {
    private static String TAG = "UnRegister";

    public Unbind(MethodMsg request, Context context) {
        super(request, context);

        String requestUrl = null;
        // An empty or null user id selects device unregistration; any other value selects user
        // logoff.
        if (TextUtils.isEmpty(mRequest.mUserId)) {
            //设备注销
            requestUrl = PushConfig.getServer() + "/devUnRegister.htm";
        } else {
            //用户注销
            requestUrl = PushConfig.getServer() + "/userLogoff.htm";
        }

        setUrl(requestUrl);
    }

    @Override
    protected void preOperate(List param) {
        // appCode and deviceId are sent on both endpoints; userId is added only for logoff.
        param.add(new BasicNameValuePair("appCode", mRequest.mAppId));

        String deviceId = PushManager.getDeviceID(mContext);
        param.add(new BasicNameValuePair("deviceId", deviceId));

        if (!TextUtils.isEmpty(mRequest.mUserId)) {
            param.add(new BasicNameValuePair("userId", mRequest.mUserId));
        }

        if (PushSettings.getDebugMode()) {
            Iterator iterator = param.iterator();
            while (iterator.hasNext()) {
                NameValuePair pair = (NameValuePair) iterator.next();
                Log.d(TAG, "Unregister app param is " + pair.toString());
            }
        }
    }

    @Override
    protected String postOperate(String result) {
        String status = "";
        try {
            JSONObject object = new JSONObject(result);
            if (TextUtils.isEmpty(mRequest.mUserId)) {
                status = object.getString("unReg");
            } else {
                status = object.getString("logoff");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
