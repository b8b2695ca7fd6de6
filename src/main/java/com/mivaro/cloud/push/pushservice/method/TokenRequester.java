/*
 * Fetches a push channel token over HTTP and then starts the push service, meant to run on a
 * worker thread. run() calls requestToken(), which repeats requestTokenByHttp() while an I/O
 * failure asks for a retry, pausing in takeBreak() between tries. A successful reply stores the
 * socket node address, port, environment and channel token in the shared PushSettings and
 * TokenRequestManager state before PushService is started. Whatever the outcome, run() then raises
 * the done flag on the TokenRequestManager singleton and wakes every thread waiting on its
 * monitor.
 */
package com.mivaro.cloud.push.pushservice.method;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.mivaro.cloud.push.common.net.PushHttpClient;
import com.mivaro.cloud.push.pushservice.PushConfig;
import com.mivaro.cloud.push.pushservice.PushConnManager;
import com.mivaro.cloud.push.pushservice.PushManager;
import com.mivaro.cloud.push.pushservice.PushService;
import com.mivaro.cloud.push.pushservice.PushSettings;
import com.mivaro.cloud.push.pushservice.TokenRequestManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class TokenRequester implements Runnable {
    /**
     * Log tag used for every debug message in this class.
     */
    private static String TAG = "DeviceTokenRequester";

    /**
     * Holds the application context rather than the caller's, since this runnable may outlive the
     * component that created it.
     */
    private Context mContext;
    private int mMaximumRetryTimes = 5;
    /**
     * Counts the backoff pauses taken so far; takeBreak() increments it and a completed HTTP
     * exchange resets it to zero.
     */
    private int mRetryCount = 0;
    /**
     * Set only by requestTokenByHttp(): true after an IOException, false after any other outcome;
     * takeBreak() also clears it once the retry limit is reached.
     */
    private boolean mIsNeedRetry = false;

    public TokenRequester(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public void run() {
        requestToken();
        // The flag is set and notifyAll is called while holding the manager's monitor, so waiters
        // that check the flag under the same lock cannot miss the wake-up; this runs even when the
        // request failed.
        synchronized (TokenRequestManager.getInstance()) {
            TokenRequestManager.getInstance().setDoneFlag(true);
            TokenRequestManager.getInstance().notifyAll();
        }
    }

    protected void requestToken() {
        boolean result = false;
        // With the default limit of 5, repeated IOExceptions give five attempts separated by
        // pauses of 5, 10, 20 and 40 seconds, and the fifth failure ends the loop. A limit of 0 or
        // less allows one attempt only.
        do {
            result = requestTokenByHttp();
            if (mIsNeedRetry)
                takeBreak();
        } while (mMaximumRetryTimes > 0 && mIsNeedRetry);
        if (PushSettings.getDebugMode())
            Log.i(TAG, "token request result is " + result);

        // Non-200 replies, malformed JSON and exhausted retries all end here without starting the
        // service.
        if (!result)
            return;

        PushConnManager pushConnManager = PushConnManager.getInstance(mContext);
        // The service is started only if the connection manager singleton can be obtained.
        if (pushConnManager != null) {
            /* 启动PushService*/
            if (PushSettings.getDebugMode())
                Log.i(TAG, "start PushService after token gotten.");
            Intent intent = new Intent("com.mivaro.cloud.push.pushservice.action.START");
            intent.setClass(mContext, PushService.class);
            mContext.startService(intent);
        }

    }

    /**
     * Must be called before run() to take effect, because the loop reads the limit on each pass.
     */
    public void setMaximumRetryTimes(int times) {
        this.mMaximumRetryTimes = times;
    }

    /**
     * Returns true only for a 200 reply whose JSON holds nodeIp, nodePort and token. Only
     * IOException requests a retry; any other exception, such as a JSON or number-format error,
     * returns false without one.
     */
    private boolean requestTokenByHttp() {
        String requestUrl = PushConfig.getServer() + "/selectNode.htm";
        if (PushSettings.getDebugMode())
            Log.d(TAG, "device token request url is " + requestUrl);

        boolean requestResult = false;
        PushHttpClient client = new PushHttpClient(mContext);
        try {
            HttpPost post = new HttpPost(requestUrl);
            post.addHeader("Content-Type", "application/x-www-form-urlencoded");
            List params = assembleParamList();
            post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

            HttpResponse response = client.execute(post);
            int responseCode = response.getStatusLine().getStatusCode();
            if (responseCode == HttpStatus.SC_OK) {
                String entity = EntityUtils.toString(response.getEntity());
                if (PushSettings.getDebugMode())
                    Log.i(TAG, "server success response is " + entity);

                JSONObject object = new JSONObject(entity);
                String nodeIp = object.getString("nodeIp");
                String nodePort = object.getString("nodePort");
                String token = object.getString("token");
                if (PushSettings.getDebugMode()) {
                    Log.i(TAG, "token nodeIp is " + nodeIp);
                    Log.i(TAG, "token nodePort is " + nodePort);
                }

                /* PushSettings设置SptPushServer和Token*/
                PushSettings.setSocketServer(nodeIp);
                // nodePort arrives as a string and must parse as an int, otherwise the general
                // exception branch handles it.
                PushSettings.setSocketPort(Integer.parseInt(nodePort));
                PushSettings.setChannelEnv(PushConfig.getProp());
                TokenRequestManager.getInstance().setChannelToken(token);
                requestResult = true;
            } else if (PushSettings.getDebugMode()) {
                Log.i(TAG, "server fail status line is " + response.getStatusLine());

                String entity = EntityUtils.toString(response.getEntity());
                Log.i(TAG, "server fail response is  " + entity);
            }
            // Reached only when the exchange finished without an exception, so the retry state is
            // cleared whatever the status code.
            mRetryCount = 0;
            mIsNeedRetry = false;
        } catch (IOException e) {
            if (PushSettings.getDebugMode()) {
                Log.e(TAG, e.toString());
                Log.i(TAG, "io exception happend, retry");
            }
            mIsNeedRetry = true;
        } catch (Exception e) {
            /* 对于想象之外的exception，都不再进行重试*/
            if (PushSettings.getDebugMode())
                Log.e(TAG, "other exception:" + e.toString());
            mIsNeedRetry = false;
        } finally {
            // Runs on every path, so each attempt closes the client it created.
            client.close();
        }
        return requestResult;
    }

    /**
     * Builds the form body for the token request; the device id is its only field.
     */
    private List assembleParamList() {
        List paramList = new ArrayList();
        String deviceId = PushManager.getDeviceID(mContext);
        paramList.add(new BasicNameValuePair("deviceId", deviceId));

        if (PushSettings.getDebugMode()) {
            Iterator iterator = paramList.iterator();
            while (iterator.hasNext()) {
                NameValuePair param = (NameValuePair) iterator.next();
                Log.d(TAG, "device token request param is " + param.toString());
            }
        }
        return paramList;
    }

    private void takeBreak() {
        mRetryCount ++;
        if (mRetryCount < mMaximumRetryTimes) {
            // The pause doubles with each retry from a 5 second base: count 1 gives 5000 ms, count
            // 3 gives 20000 ms.
            int sleepTime = 5 * (1 << (mRetryCount - 1)) * 1000;
            if (PushSettings.getDebugMode())
                Log.i(TAG, "start to retry after time " + sleepTime
                        + "current retry times is " + mRetryCount);
            try {
                // If the sleep is interrupted, the interruption is only logged and the next
                // attempt starts at once.
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                if (PushSettings.getDebugMode())
                    Log.e(TAG, e.toString());
            }
        } else {
            if (PushSettings.getDebugMode())
                Log.i(TAG, "has reach " + mMaximumRetryTimes + " times, stop retry.");

            // Clearing the flag here is what ends the loop in requestToken() once the count
            // reaches the limit.
            mIsNeedRetry = false;
        }
    }
}
