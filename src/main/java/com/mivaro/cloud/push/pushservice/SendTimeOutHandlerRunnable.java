/*
 * A Runnable that, when run, logs a send timeout in debug mode and passes the failure to its
 * connection manager through handleException.
 */
package com.mivaro.cloud.push.pushservice;

import android.util.Log;

class SendTimeOutHandlerRunnable implements Runnable{
	PushConnManager mPushConnManager;
	SendTimeOutHandlerRunnable(PushConnManager pushConnManager){
		mPushConnManager = pushConnManager;
	}

	@Override
	public void run() {
		if(PushSettings.getDebugMode()) {
			Log.i("PushConnManager", " Send Msg Timeout");
		}
		mPushConnManager.handleException();		
	}
	
}
