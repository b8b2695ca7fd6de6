/*
 * Owns the lifecycle of the single push connection. connect spawns a PushThread, which reports
 * back through setConnected, setConnecting and handleException. The mConnected, mConnecting and
 * mStopped flags are checked by connect before it starts another thread and are cleared by
 * cleanup. After an unexpected disconnect it sets a wakeup alarm for PushService with a growing
 * delay, and after four such alarms it drops the channel token. It also throttles heartbeats and
 * remembers recent message ids.
 */
package com.mivaro.cloud.push.pushservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.mivaro.cloud.push.pushservice.message.JSONPushMessageHandler;
import com.mivaro.cloud.push.pushservice.message.Message;

import java.util.HashSet;

/**
 * Manage Each Network Connection establishment.
 */
public final class PushConnManager {
	private static final String TAG = "PushConnManager";
	private Context mContext;
	public JSONPushMessageHandler mMessageHandler;
	private HashSet mMsgIdSet = new HashSet();

	private boolean mConnected = false;
	private boolean mConnecting = false;
	private boolean mStopped = false;

	private int mRetryTimes = 0;
	private static volatile PushConnManager mPushConnManager = null;
	private PushThread mConnThread;

	private Runnable mConnRunnable = new ConnectRunnable();
	private Runnable mTimeoutHandlerRunnable = new SendTimeOutHandlerRunnable(
			this);

	Handler mHandler = new Handler();

	private long mTimeStamp = 0;

	public static PushConnManager getInstance(Context c) {
		if (mPushConnManager == null) {
			mPushConnManager = new PushConnManager(c);
		}
		return mPushConnManager;
	}

	private PushConnManager(Context c) {
		mContext = c;
	}

	public boolean isConnected() {
		return mConnected;
	}

	/**
	 * A non-retry start resets the backoff counter, so the next disconnect again waits only 5 s.
	 */
	public void start(boolean isRetry) {
		if (!isRetry) {
			mRetryTimes = 0;
		}
		mStopped = false;
		connect();
	}

	synchronized private void connect() {

		// Guards against a second PushThread: a live thread or a connection already in progress
		// makes this a no-op.
		if (mConnected || mConnecting
				|| (mConnThread != null && mConnThread.isAlive())) {
			if (PushSettings.getDebugMode()) {
				Log.i(TAG, "connect state mConnected : " + mConnected
						+ " mConnecting : " + mConnecting);
			}
			return;
		}

		// Without a channel token there is nothing to connect with, so a token request is sent
		// instead and no thread is started.
		if (!TokenRequestManager.getInstance().isChannelExist()) {
			if (PushSettings.getDebugMode()) {
				Log.d(TAG, "request token");
			}
			PushServiceImpl.getInstance(mContext).sendRequestTokenIntent();
			return;
		}
		mConnecting = true;
		mHandler.removeCallbacks(mConnRunnable);
		// Runs the runnable directly on the calling thread, not through the handler;
		// removeCallbacks first drops any copy already posted.
		mConnRunnable.run();
	}

	public void stop() {
		if (PushSettings.getDebugMode()) {
			Log.i(TAG, "stop Connection");
		}
		mStopped = true;
		cleanup();
	}

	private void handleDisconnectedByPeer() {

		if (PushSettings.getDebugMode()) {
			Log.i(TAG, "handleDisconnected, mStoped : " + mStopped);
		}

		if (mStopped) {
			return;
		}
		cleanup();

		if (!TokenRequestManager.getInstance().isChannelExist()) {
			if (PushSettings.getDebugMode()) {
				Log.d(TAG, "handle disconnect token not exist ");
			}
			return;
		}

		// Backoff: retry 0 waits 5000 ms and later retries wait mRetryTimes*30 s, so retries 1, 2
		// and 3 wait 30000, 60000 and 90000 ms. At count 4 the channel token is cleared instead of
		// scheduling.
		if (mRetryTimes < 4) {
			int timeout = 0;
			if (mRetryTimes == 0) {
				timeout = 5000;
			} else {
				timeout = mRetryTimes * 30 * 1000;
			}
			setRetryAlarm(timeout);
			if (PushSettings.getDebugMode()) {
				Log.i(TAG, "current retry times is " + mRetryTimes
						+ " next retry time is " + timeout);
			}
		} else {
			// 无法连上服务器，标识本地缓存的Channel已过期。
			TokenRequestManager.getInstance().setChannelToken(null);
		}
		// The count keeps rising after the token is cleared; only start(false) or setRetryTimes
		// resets it.
		mRetryTimes += 1;
	}

	private void setRetryAlarm(int timeout) {

		Intent intent = new Intent();
		intent.setAction("com.mivaro.cloud.push.pushservice.action.RETRY");
		intent.setClass(mContext, PushService.class);
		PendingIntent pendingIntent = PendingIntent.getService(mContext, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT
						| PendingIntent.FLAG_ONE_SHOT);
		AlarmManager alarmManager = (AlarmManager) mContext
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
		long nextTimeup = SystemClock.elapsedRealtime() + timeout;
		// From API 19, set() may be deferred by the system, so setExact keeps the retry on time;
		// older releases deliver set() exactly.
		if (PushConfig.isKitKatOrLater()) {
			alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					nextTimeup, pendingIntent);
		} else {
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextTimeup,
					pendingIntent);
		}

		Log.d(TAG, "setting retry times up to " + nextTimeup + " timeout "
				+ timeout);

	}

	private void cancelAlarmRepeat() {
		Intent intent = new Intent();
		intent.putExtra("RetryAlarm", "true");
		intent.setClass(mContext, PushService.class);
		PendingIntent pendingIntent = PendingIntent.getService(mContext, 0,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmManager = (AlarmManager) mContext
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}

	class ConnectRunnable implements Runnable {
		public void run() {
			if (PushSettings.getDebugMode()) {
				Log.i(TAG, "start Push Thread");
			}
			mStopped = false;
			mConnThread = new PushThread(PushConnManager.this);
			mConnThread.start();
		}
	}

	private void cleanup() {
		if (PushSettings.getDebugMode()) {
			Log.i(TAG, "enter cleanup");
		}
		if (mConnThread != null && mConnThread.isAlive()) {
			mConnThread.setQuitFlag();
		}
		mHandler.removeCallbacks(mTimeoutHandlerRunnable);
		mHandler.removeCallbacks(mConnRunnable);
		mConnected = false;
		mConnecting = false;
	}

	/**
	 * 向队列中加入推送消息。
	 */
	public void sendMsg(Message msg) {
		if (mConnThread != null && mConnThread.isAlive()) {
			mConnThread.queueMsg(msg);
		}
	}

	/**
	 * 发送心跳包
	 */
	public void sendHeartBeatMessage() {
		if (mMessageHandler != null) {
			long now = System.currentTimeMillis();
			// At most one heartbeat per 180000 ms (3 min). A call 120 s after the last send only
			// logs, while one at 200 s sends and resets the timestamp. The initial 0 lets the
			// first call through.
			if (now - mTimeStamp > 180000L) {
				mMessageHandler.sendHeartbeatMsg();
				mTimeStamp = now;
				if (PushSettings.getDebugMode()) {
					Log.i(TAG, "send Heartbeat Msg");
				}
			} else {
				if (PushSettings.getDebugMode()) {
					Log.i(TAG, "Too many Heartbeat wakeup");
				}
			}
		}
	}

	/**
	 * 检测重复的消息
	 */
	public boolean isMsgIdExist(String msgid) {
		boolean flag = false;
		// A seen id is removed and then re-added, so a repeated id returns true and stays
		// recorded.
		if (mMsgIdSet.contains(msgid)) {
			mMsgIdSet.remove(msgid);
			flag = true;
		}
		// 100条限制
		if (mMsgIdSet.size() >= 100)
			mMsgIdSet.clear();
		// When 100 ids are stored, the whole set is cleared before adding. For example, the 101st
		// distinct id leaves a set of size 1, so older ids no longer count as duplicates.
		mMsgIdSet.add(msgid);
		return flag;
	}

	public void setConnecting(Boolean flag) {
		this.mConnecting = flag;
	}

	public void handleException() {
		handleDisconnectedByPeer();
	}

	public Context getContext() {
		return mContext;
	}

	public void setConnected(boolean flag) {
		mConnected = flag;
	}

	public Runnable getSendTimeoutHandlerRunnable() {
		return mTimeoutHandlerRunnable;

	}

	public int setRetryTimes(int time) {
		this.mRetryTimes = time;
		return mRetryTimes;
	}

}
