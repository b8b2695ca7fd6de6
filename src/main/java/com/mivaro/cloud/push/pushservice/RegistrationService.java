/*
 * Receives service intents: token-request actions start a token fetch through the shared
 * TokenRequestManager, and call actions are turned into request objects run on a fixed pool of
 * five worker threads. handleIntent reads the action and, for calls, the "method" extra. The
 * helpers then build a MethodMsg and pass a Bind, Unbind, SetTags or DelTags request to submit.
 * Requests run asynchronously, so handleIntent returns before any of them has finished.
 */
package com.mivaro.cloud.push.pushservice;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.mivaro.cloud.push.pushservice.method.Bind;
import com.mivaro.cloud.push.pushservice.method.DelTags;
import com.mivaro.cloud.push.pushservice.method.MethodImpl;
import com.mivaro.cloud.push.pushservice.method.MethodMsg;
import com.mivaro.cloud.push.pushservice.method.SetTags;
import com.mivaro.cloud.push.pushservice.method.Unbind;
import com.mivaro.cloud.push.pushservice.util.MethodImplThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RegistrationService {
	private static String TAG = "RegistrationService";
	private Context mContext = null;
	private ExecutorService mExecutorService = null;
	
	/**
	 * Calling getInstance here creates the token manager early, so the channel token stored in
	 * PushSettings is loaded before any intent is handled. The pool runs at most five requests at
	 * once; further submissions wait in the executor's queue.
	 */
	RegistrationService(Context context) {
		mContext = context;
		
		TokenRequestManager.getInstance();
		mExecutorService = Executors.newFixedThreadPool(5,new MethodImplThreadFactory("PushService-MethodthreadPool"));
	}
	
	/**
	 * Returns false for a null intent or for any action other than the token and call actions. For
	 * those two it returns true even when the method extra names no known method, in which case
	 * nothing is done.
	 */
	public boolean handleIntent(Intent intent) {
		boolean handleIntentSuccess = false;
		
		if(intent == null) {
			return handleIntentSuccess;
		} else {
			if(PushSettings.getDebugMode()) {
				Log.d(TAG, "handle intent : " + intent);
			}
		}
		
		String action = intent.getAction();
		if("com.mivaro.cloud.push.pushservice.action.TOKEN".equals(action)) {
			if(PushSettings.getDebugMode()) {
				Log.d(TAG, "receive request token action");
			}
			// A token is only requested when none is cached. requestToken itself also skips the
			// request while an earlier fetch thread is still alive.
			if(!TokenRequestManager.getInstance().isChannelExist()) {
				// request the token with retries enabled
				TokenRequestManager.getInstance().requestToken(mContext, true);
			}
			handleIntentSuccess = true;
		} else if(PushIntent.ACTION_CALL.equals(action)) {
			String method = intent.getStringExtra("method");
			Log.d(TAG, "receive method param is " + method);
			if("method_register".equals(method)){
				bind(intent);
			} else if("method_unregister".equals(method)) {
				unbind(intent);
			} else if("method_subscribe_tags".equals(method)) {
				setTags(intent);
			} else if("method_unsubscribe_tags".equals(method)) {
				delTags(intent);
			}
			handleIntentSuccess = true;
		}
		
		return handleIntentSuccess;
	}

	
	private void bind(Intent intent) {
		MethodMsg registerMsg = new MethodMsg(intent);
		if(PushSettings.getDebugMode()) {
			Log.d(TAG, "register packageName is " + registerMsg.mPackageName + "userId is " + registerMsg.mUserId + "appId is " + registerMsg.mAppId);
		}

		Bind bindrequest = new Bind(registerMsg, mContext);
		
		submit(bindrequest);
	}

	
	private void unbind(Intent intent) {
		MethodMsg unRegisterMsg = new MethodMsg(intent);
		if(PushSettings.getDebugMode()) {
			Log.d(TAG, "unregister packageName is " + unRegisterMsg.mPackageName + "userId is " + unRegisterMsg.mUserId + "appId is " + unRegisterMsg.mAppId);
		}

		Unbind unbindrequest = new Unbind(unRegisterMsg, mContext);
		
		submit(unbindrequest);
	}
	
	//unbind app of pkg
	private void unbindApp(Intent intent) {
		// Builds the unregister message by hand from the package_name, app_id and user_id extras
		// instead of the MethodMsg intent constructor. It drops the request when the package name
		// is null or empty.
		String pkg = intent.getStringExtra("package_name");
		String appId = intent.getStringExtra("app_id");
		String userId = intent.getStringExtra("user_id");
		if(PushSettings.getDebugMode()) {
			Log.d(TAG, "unregister app packageName is " + pkg + 
				"appid is " + appId + "userid is " + userId);
		}
		
		MethodMsg unRegisterMsg = new MethodMsg();
		unRegisterMsg.mMethod = "method_unregister";
		unRegisterMsg.mPackageName = pkg;
		unRegisterMsg.mAppId = appId;
		unRegisterMsg.mUserId = userId;
		
		if(!TextUtils.isEmpty(unRegisterMsg.mPackageName)) {
		Unbind unbindrequest = new Unbind(unRegisterMsg, mContext);
		
		submit(unbindrequest);
		}
		
	}
	private void setTags(Intent intent) {
		MethodMsg subscribeMsg = new MethodMsg(intent);
		// The tags extra is passed on as a single string, and SetTags decides how to read it.
		String tags = intent.getStringExtra("tags");
		if(PushSettings.getDebugMode()) {
			Log.d(TAG, "subscribe packageName is " + subscribeMsg.mPackageName + ", tags is " + tags);
		}

		SetTags request = new SetTags(subscribeMsg, mContext, tags);
		submit(request);		
	}
	
	private void delTags(Intent intent) {
		MethodMsg unsubscribeMsg = new MethodMsg(intent);
		String tags = intent.getStringExtra("tags");
		if(PushSettings.getDebugMode()) {
			Log.d(TAG, "unsubscribe packageName is " + unsubscribeMsg.mPackageName + ", tags is " + tags +"userId is "+unsubscribeMsg.mUserId);
		}

		DelTags delrequest = new DelTags(unsubscribeMsg, mContext, tags);
	
		submit(delrequest);
	}
	
	
	/**
	 * Hands the request to the thread pool and returns at once. The returned Future is not kept,
	 * so results and exceptions from the request are not seen here.
	 */
	public void submit(MethodImpl request) {
		mExecutorService.submit(request);
	}
}
