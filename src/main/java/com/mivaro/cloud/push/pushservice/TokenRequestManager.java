/*
 * Process-wide holder of the push channel token: the token is loaded from PushSettings when the
 * instance is created and written back there on every set. requestToken runs a TokenRequester on
 * its own thread, starting a new one only when no earlier thread is still alive. Callers can set
 * and read a separate done flag.
 */
package com.mivaro.cloud.push.pushservice;

import android.content.Context;
import android.text.TextUtils;

import com.mivaro.cloud.push.pushservice.method.TokenRequester;

public final class TokenRequestManager {
	private static TokenRequestManager mManager = null;
	private boolean mIsDone = false;
	private String mChannelToken = null;
	private Thread mThread = null;

	private TokenRequestManager() {
		mChannelToken = PushSettings.getChannelToken();
		mIsDone = false;
	}

	public static synchronized TokenRequestManager getInstance() {
		if (mManager == null)
			mManager = new TokenRequestManager();
		
		return mManager;
	}

	
	public boolean isDone() {
		return mIsDone;
	}

	
	public void setDoneFlag(boolean flag) {
		mIsDone = flag;
	}

	/**
	 * With isNeedRetry false, the requester's maximum retry count is set to 0, so it makes a
	 * single attempt. A call made while a fetch thread is alive is ignored, including its retry
	 * choice.
	 */
	public void requestToken(Context context, boolean isNeedRetry) {
		if (mThread == null || !mThread.isAlive()) {
			TokenRequester requester = new TokenRequester(context);
			if (!isNeedRetry) {
				requester.setMaximumRetryTimes(0);
			}

			mThread = new Thread(requester);
			mThread.start();
		}
	}

	
	public String getChannelToken() {
		return mChannelToken;
	}

	
	public synchronized void setChannelToken(String token) {
		mChannelToken = token;
		PushSettings.setChannelToken(token);
	}

	
	/**
	 * Both null and the empty string count as having no channel.
	 */
	public boolean isChannelExist() {
		return !TextUtils.isEmpty(mChannelToken);
	}

}
