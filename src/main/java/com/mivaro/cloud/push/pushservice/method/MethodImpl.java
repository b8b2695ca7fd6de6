/*
 * Base for server calls that run as a Runnable. run calls processRequest, which checks the
 * request, the network and the channel token; if no token exists it blocks until
 * TokenRequestManager reports done. sendRequest then posts the subclass's form parameters to mUrl
 * and turns the HTTP outcome into a result code. Results go back as an ACTION_RESULT broadcast
 * limited to the requesting package. Subclasses set the URL in their constructor through setUrl
 * and override preOperate, postOperate, handleErrResponse and addExtraToIntent.
 */
package com.mivaro.cloud.push.pushservice.method;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.mivaro.cloud.push.common.net.NetworkConnManager;
import com.mivaro.cloud.push.common.net.PushHttpClient;
import com.mivaro.cloud.push.pushservice.PushConstants;
import com.mivaro.cloud.push.pushservice.PushIntent;
import com.mivaro.cloud.push.pushservice.PushSettings;
import com.mivaro.cloud.push.pushservice.TokenRequestManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 方法抽象类，描述方法行为。<br>
 * 1.请求到服务器的url。<br>
 * 2.发送向服务器请求的动作。<br>
 * 3.向客户端回应请求结果。<br>
 *
 */
public abstract class MethodImpl implements Runnable{
	private static String TAG = "PushMethodImpl";
	protected MethodMsg mRequest;
	protected Context mContext;
	protected String mUrl;

	public MethodImpl(MethodMsg request, Context context) {
		mRequest = request;
		// Keeps the application context, so a running request does not hold on to a short-lived
		// caller context.
		mContext = context.getApplicationContext();
	}

	public void run() { 
		processRequest(); 
	} 

	/**
	 * 响应请求的基本逻辑，具体的请求逻辑由子类定义。<br>
	 */
	protected void processRequest() {
		// 校验请求消息
		if (mRequest == null || TextUtils.isEmpty(mRequest.mMethod)) {
			// A null request or empty method returns without any broadcast, so the caller gets no
			// result.
			return;
		}
		// 除了取消绑定外，都需要校验服务包名
		if (!mRequest.mMethod.equals("com.mivaro.cloud.push.pushservice.action.UNBIND")) {
			if (TextUtils.isEmpty(mRequest.mPackageName)) {
				return;
			}
		}

		// 检查网络是否联接
		boolean isConnected = NetworkConnManager.isNetworkConnected(mContext);
		if (!isConnected) {
			if (PushSettings.getDebugMode()) {
				Log.e(TAG, "Network is not connected");
			}

			// 网络未连接
			reportResult(PushConstants.RESULT_NETWORK_ERROR);
			return;
		}

		//检查token值是否存在，如果不存在则请求token，同时等待返回
		TokenRequestManager tokenManager = TokenRequestManager.getInstance();
		// Requests the token, then waits on the manager's monitor until isDone is true. The loop
		// guards against wake-ups that come before the done flag is set. An interrupt ends the
		// wait early and falls through to the existence check below.
		synchronized (tokenManager) {
			if (!tokenManager.isChannelExist()) {
				tokenManager.requestToken(mContext, false);
				tokenManager.setDoneFlag(false);

				// 还没有获得token值，等待
				try {
					while (!tokenManager.isDone())
						tokenManager.wait();
				} catch (InterruptedException e) {
					if (PushSettings.getDebugMode()) {
						Log.e(TAG, e.getMessage());
					}
				}
			}
		}

		//token存在则发送请求给服务器，否则通知连接失败
		if (tokenManager.isChannelExist()) {
			boolean result = sendRequest(); 
			if (PushSettings.getDebugMode()) {
				Log.i(TAG, "send request result is " + result);
			}
		} else {
			//连接服务器失败
			reportResult(PushConstants.RESULT_SERVICE_NOT_AVAILABLE);
			return;
		}
	}

	/**
	 * 每个请求需要发送到不同的服务URL，进行响应的操作。<br>
	 * 1.http发送数据到服务器。<br>
	 * 2.接受服务器返回值。<br>
	 * 3.根据请求消息，返回值进行解析，发送回应消息给客户端。<br>
	 */
	public boolean sendRequest() {
		if (PushSettings.getDebugMode()) {
			Log.i(TAG, "send request");
		}
		boolean bRet = false;
		// An empty URL returns false before any HTTP work and sends no broadcast.
		if (TextUtils.isEmpty(mUrl)) {
			if (PushSettings.getDebugMode()) {
				Log.e(TAG, "request url is null");
			}
			return false;
		}
		if (PushSettings.getDebugMode()) {
			Log.d(TAG, "request url is " + mUrl);
		}
		PushHttpClient pushHttpClient = new PushHttpClient(mContext);
		// needCheck becomes true only on a 503. It decides whether the errorCode and errorMsg
		// headers are read. In the generic catch it also chooses SERVICE_NOT_AVAILABLE over
		// UNKNOWN.
		boolean needCheck = false;
		try {
			HttpPost httppost = new HttpPost(mUrl);
			httppost.addHeader("Content-Type", "application/x-www-form-urlencoded");
			List paramList = new ArrayList();

			// preOperate fills the parameter list before it is URL-encoded as UTF-8, so a subclass
			// must add all parameters there.
			preOperate(paramList);
			UrlEncodedFormEntity reqEntity = new UrlEncodedFormEntity(paramList, "UTF-8");
			httppost.setEntity(reqEntity);
			// Http Send
			HttpResponse httpResponse = pushHttpClient.execute(httppost);

			// 服务器返回状态码
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {  // 200表示请求成功
				// 提取服务器返回内容
				String response = EntityUtils.toString(httpResponse.getEntity());

				if (PushSettings.getDebugMode()) {
					Log.i(TAG, "server success response is " + response);
				}

				// postOperate may rewrite the body; whatever it returns is broadcast with
				// RESULT_SUCCESS.
				response = postOperate(response);

				//请求返回成功
				reportResult(PushConstants.RESULT_SUCCESS, response.getBytes());
				bRet = true;
			} else { // 请求是失败的
				Log.i(TAG, "server error response is " + httpResponse.getStatusLine());
				// 503时服务器在响应头中返回错误码和错误信息
				if ((httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_SERVICE_UNAVAILABLE))
					needCheck = true;
				// 提取服务器返回内容
				String responseContent = EntityUtils.toString(httpResponse.getEntity());
				String errorCode = "";
				String errorMsg = "";
				if (needCheck) {
					errorCode = httpResponse.containsHeader("errorCode")
							? httpResponse.getFirstHeader("errorCode").getValue() : "";
					errorMsg = httpResponse.containsHeader("errorMsg")
							? httpResponse.getFirstHeader("errorMsg").getValue() : "";
				}

				// Worked mapping: a 503 with header errorCode "8-01" gives
				// RESULT_CLIENT_DUPLICATE_REGISTERE and calls the handleErrResponse hook. A 503
				// with "9-01" gives RESULT_CLIENT_NOT_REGISTERED; in both cases the message comes
				// from the errorMsg header. Any other 503 gives RESULT_METHOD_ERROR with the body
				// as the message.
				if ("8-01".equals(errorCode)) {
					// 特殊处理的错误码
					errorCode = Integer.toString(PushConstants.RESULT_CLIENT_DUPLICATE_REGISTERE);
					handleErrResponse(errorCode);

				} else if ("9-01".equals(errorCode)) {
					// 特殊处理的错误码
					errorCode = Integer.toString(PushConstants.RESULT_CLIENT_NOT_REGISTERED);

				} else if (needCheck) {
					// 服务器返回错误
					errorCode = Integer.toString(PushConstants.RESULT_METHOD_ERROR);
					errorMsg = responseContent;
				}

				// A non-200, non-503 status such as 404 never reads headers, so errorCode is still
				// empty here and becomes RESULT_SERVER_INTERNAL_ERROR with the body as the
				// message.
				if (TextUtils.isEmpty(errorCode)) {
					// 服务器返回错误
					errorCode = Integer.toString(PushConstants.RESULT_SERVER_INTERNAL_ERROR);
					errorMsg = responseContent;
				}
				handleResponse(errorCode, errorMsg);
			}
		} catch (IOException e) {
			if (PushSettings.getDebugMode()) {
				Log.e(TAG, e.getMessage());
			}
			// 服务器未连接
			reportResult(PushConstants.RESULT_SERVICE_NOT_AVAILABLE);
		} catch (Exception e) {
			if (PushSettings.getDebugMode()) {
				Log.e(TAG, e.getMessage());
			}
			if (!needCheck) {
				reportResult(PushConstants.RESULT_UNKNOWN);
			} else {
				reportResult(PushConstants.RESULT_SERVICE_NOT_AVAILABLE);
			}
		} finally {
			// The HTTP client is closed on every path, including after a caught exception.
			pushHttpClient.close();
		}

		return bRet;
	}

	/**
	 * Wraps the message as {"result_msg": errorMsg} and broadcasts it with the numeric code; in
	 * sendRequest the code is always built with Integer.toString.
	 */
	protected void handleResponse(String errorCode, String errorMsg) {
		try {
			int resultCode = Integer.parseInt(errorCode);
			JSONObject obj = new JSONObject();
			obj.put("result_msg", errorMsg);
			reportResult(resultCode, obj.toString().getBytes());
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * 回复消息给注册客户端。<br>
	 * @param errorCode
	 */
	protected void reportResult(int errorCode) {
		// The message text for a bare code comes from PushConstants.getErrorMsg.
		String errorMsg = PushConstants.getErrorMsg(errorCode);
		reportResult(errorCode, errorMsg.getBytes());
	}

	protected void reportResult(int errorCode, byte[] errorMsg) {
		Intent intent = new Intent(PushIntent.ACTION_RESULT);

		intent.putExtra("method", mRequest.mMethod);
		intent.putExtra("result_code", errorCode);
		intent.putExtra("result_message", new String(errorMsg));
		intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		// addExtraToIntent runs before the package check, so subclasses can add extras even though
		// an empty package later stops the send.
		addExtraToIntent(intent);

		if (TextUtils.isEmpty(mRequest.mPackageName)) {
			return;
		}
		// 只发送给请求的应用
		intent.setPackage(mRequest.mPackageName);
		if (PushSettings.getDebugMode()) {
			Log.d(TAG, "broadcast result to " + mRequest.mPackageName + " ,method :" + mRequest.mMethod + " ,content : " + new String(errorMsg) + " ,resultCode : " + errorCode);
		}
		mContext.sendBroadcast(intent);
	}

	/**
	 * 结果返回广播通道，用于监控各方法返回情况。<br>
	 * 
	 * @param errorCode
	 * @param errorMsg
	 */
	private void reportInternalResult(int errorCode, byte[] errorMsg) {
		Intent intent = new Intent("com.mivaro.cloud.push.pushservice.action.internal.RECEIVE");
		intent.putExtra("method", mRequest.mMethod);
		intent.putExtra("result_code", errorCode);
		intent.putExtra("result_message", new String(errorMsg));
		intent.putExtra("appid", mRequest.mAppId);
		intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		addExtraToIntent(intent);

		if (PushSettings.getDebugMode()) {
			Log.d(TAG, "broadcast internal method result  ,method:" + mRequest.mMethod  + " ,content : " + new String(errorMsg) + " ,errorCode : " + errorCode);
		}
		mContext.sendBroadcast(intent);
	}

	/**
	 * Default hooks: add no parameters, return the response unchanged, ignore error codes and add
	 * no extras.
	 */
	protected void preOperate(List paramList) {
	}

	protected String postOperate(String response) {
		return response;
	}

	protected void handleErrResponse(String errCode) {
	}

	protected void addExtraToIntent(Intent intent) {
	}

	/**
	 * 对于每个方法各自定义URL。<br>
	 */
	protected void setUrl(String url) {
		mUrl = url;
	}

}
