/*
 * A Runnable that stops the given PushService by calling its stopSelf when run.
 */
package com.mivaro.cloud.push.pushservice;

class StopRunnable implements Runnable{
	PushService mService;
	
	StopRunnable(PushService pushservice){
		mService = pushservice;
	}
	
	@Override
	public void run(){
		mService.stopSelf();
	}
	
}
