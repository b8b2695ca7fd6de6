/*
 * Runs the push service as a process-wide singleton that turns incoming service intents into
 * heartbeats, reconnects, registration work or connect attempts. getInstance builds the single
 * instance with the application context and reads the heartbeat period from PushSettings.
 * initPushServiceImpl must succeed before handleIntent does anything except the debug-mode call.
 * The heartbeat and connect paths both check the network first, then either request a channel
 * token through a TOKEN intent to PushService or start PushConnManager. The heartbeat alarm is
 * one-shot and is re-armed on every heartbeat, on init and on setAlarmTimeout, so the cycle goes
 * on only while those calls keep happening.
 */
package com.mivaro.cloud.push.pushservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.LocalServerSocket;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.mivaro.cloud.push.common.net.NetworkConnManager;

import java.io.IOException;
import java.util.Date;

public class PushServiceImpl {
    private static String TAG = "PushServiceImpl";
    private static PushServiceImpl mPushServiceImpl = null;
    private LocalServerSocket mLocalSocket;
    private RegistrationService mRegistrationService;

    private boolean mIsAlive = false;
    /**
     * Static lock that guards mIsAlive and mLocalSocket and makes handleIntent, init and destroy
     * run one at a time.
     */
    private static Object mIsAlive_lock = new Object();
    
    private static Context mContext;
    private static Handler mHandler;
    /**
     * Heartbeat period in milliseconds; with the stored default of 540 seconds it is 540 * 1000 =
     * 540000.
     */
    private int mAlarmTimeout;

    public PushConnManager mPushConnManager;
    private Object mPushConnLock = new Object();

    /**
     * setContext must run before getAlarmTimeout, otherwise PushSettings has no context, returns
     * -1 and the timeout becomes -1000.
     */
    private PushServiceImpl(Context context) {
        mHandler = new Handler();
        mContext = context.getApplicationContext();
        PushSettings.setContext(context.getApplicationContext());
        mAlarmTimeout = PushSettings.getAlarmTimeout() * 1000;
    }
    
    public static synchronized PushServiceImpl getInstance(Context context) {
        if (mPushServiceImpl == null)
            mPushServiceImpl = new PushServiceImpl(context);
        return mPushServiceImpl;
    }
    
    /**
     * Binding the named LocalServerSocket fails if the name is already bound. The field then stays
     * null, init returns false and the instance is never marked alive. A second call after success
     * reuses the existing socket.
     */
    public boolean initPushServiceImpl() {
        if (PushSettings.getDebugMode()) Log.d(TAG, "Init PushServiceImpl from " + mContext.getPackageName());
        synchronized (mIsAlive_lock) {
            if (null == mLocalSocket) {
                // 初始化LocalSocket
                try {
                    mLocalSocket = new LocalServerSocket(PushConfig.getLocalSockName());
                }
                catch (Exception e) {
                    if (PushSettings.getDebugMode()) Log.d(TAG, mContext.getPackageName() + " use local socket");
                }
            }
            if (mLocalSocket == null) {
                return false;
            }
            // The connection manager and registration service are created before mIsAlive is set,
            // so handleIntent never reaches a null mRegistrationService.
            newPushConnManager();
            mRegistrationService = new RegistrationService(mContext);
            setAlarmRepeat();
            mIsAlive = true;
        }
        return true;
    }
    
    /**
     * Acts on the static singleton rather than on this, and clears it so the next getInstance
     * builds a fresh instance.
     */
    public void destory() {
        if (null != mPushServiceImpl) {
            mPushServiceImpl.doDestory();
        }
    }

    public RegistrationService getRegistrationService() {
        return mRegistrationService;
    }
    
    public boolean handleIntent(Intent intent) {
        if (PushSettings.getDebugMode()) Log.d(TAG,
                "handleIntent intent action is " + (intent != null ? intent.getAction() : ""));

        String action = intent != null ? intent.getAction() : null;

        String method = intent != null ? intent.getStringExtra("method") : null;

        // The debug-mode call is handled before the alive check, so it works even when init failed
        // or has not run.
        if (PushIntent.ACTION_CALL.equals(action)
                && (method != null) && method.equals("method_set_debug_mode")) {
            boolean mode = intent.getBooleanExtra("debug_mode", false);
            if (mode) {
                PushSettings.enableDebugMode(mContext, true);
            }else {
                PushSettings.enableDebugMode(mContext, false);
            }
            
            return true;
        }
        
        synchronized (mIsAlive_lock) {
            if (mIsAlive == false) {
                return false;
            }

            if (PushSettings.getDebugMode()) Log.i(TAG, "handleIntent " + intent);

            if ("com.mivaro.cloud.push.pushservice.action.HEARTBEAT".equals(action)) {
                Log.i(TAG, "handleIntent heartbeat times up");
                return heartbeat();
            }
            else if ("com.mivaro.cloud.push.pushservice.action.RETRY".equals(action)) {
                return doConnect(true);
            }
            else if ("com.mivaro.cloud.push.pushservice.action.STOP".equals(action)) {
                // STOP is acknowledged with false and does nothing else.
                return false;
            }
            if (intent != null) {
				// A restart request succeeds only when its pkg_name equals this package; otherwise
				// it returns false without connecting.
				if("pushservice_restart".equals(method)){
					// compare pkg_name with own package name.
					// if it is itself, just return true.
					if (TextUtils.equals(mContext.getPackageName(), intent.getStringExtra("pkg_name"))) {
						return true;
					} else {
						return false;
					}
				}
				// Intents the registration service does not take, including a null intent, fall
				// through to doConnect(false), so any unrecognised intent triggers a connect
				// attempt.
				if (mRegistrationService.handleIntent(intent)) {
					if (PushSettings.getDebugMode()) {
						Log.i(TAG, "handleIntent method intent ");
					}

					return true;
				}
            }
            return doConnect(false);
        }
    }

    public boolean isAlive() {
        if (mPushServiceImpl != null) {
            // Reads the flag through the singleton, so after doDestory clears it this returns
            // false.
            return mPushServiceImpl.mIsAlive;
        }

        return false;
    }
    
    /**
     * A non-positive value keeps the current timeout but still reschedules the alarm; for example,
     * 60 becomes 60000 ms and is stored as 60.
     */
    public void setAlarmTimeout(int timeoutSeconds) {
        if (timeoutSeconds > 0) {
            mAlarmTimeout = timeoutSeconds * 1000;
            PushSettings.setAlarmTimeout(timeoutSeconds);
        }

        setAlarmRepeat();
    }

    /**
     * The local socket is closed first so its name can be bound again. Then the connection manager
     * is stopped under its own lock, nested inside mIsAlive_lock.
     */
    private void doDestory() {
        if (PushSettings.getDebugMode()) Log.d(TAG, "destory instance");

        synchronized (mIsAlive_lock) {
            try {
                if (mLocalSocket != null) {
                    mLocalSocket.close();
                    mLocalSocket = null;
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }

            if (mPushConnManager != null) {
                synchronized (mPushConnLock) {
                    mPushConnManager.stop();
                    mPushConnManager = null;
                }
            }

            mIsAlive = false;
            mPushServiceImpl = null;
        }
    }
    
    private void newPushConnManager() {
        synchronized (mPushConnLock) {
            mPushConnManager = PushConnManager.getInstance(mContext);
        }
    }
    
    /**
     * Every call builds the same intent (action, class, request code 0), so FLAG_UPDATE_CURRENT
     * returns the same PendingIntent and cancel removes any pending heartbeat before the new one
     * is set. ELAPSED_REALTIME_WAKEUP counts time spent asleep and wakes the device.
     */
    private void setAlarmRepeat() {
        Intent intent = new Intent();
        intent.setAction("com.mivaro.cloud.push.pushservice.action.HEARTBEAT");
        intent.setClass(mContext, PushService.class);

        PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_ONE_SHOT);

        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(pendingIntent);

        long now = System.currentTimeMillis();
        // The wall-clock date is only used for the log line; the alarm itself uses elapsed
        // realtime.
        Date nextHeartbeatDate =  new Date(now + mAlarmTimeout);

        Log.d(TAG, "next heartbeat date " + nextHeartbeatDate);

        long nextTimeup = SystemClock.elapsedRealtime() + mAlarmTimeout;

        // From KitKat, set() may be delayed and batched by the system, so setExact keeps the
        // heartbeat on time.
        if (PushConfig.isKitKatOrLater()) {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextTimeup, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextTimeup, pendingIntent);
        }

        Log.d(TAG, "setting heartbeat times up to " + nextTimeup
        + " timeout " + mAlarmTimeout);
    }
    
    private void cancelAlarmRepeat() {
        Intent intent = new Intent();
        intent.putExtra("Alarm", "true");
        intent.setClass(mContext, PushService.class);
        PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }
    
    void sendRequestTokenIntent() {
        if (PushSettings.getDebugMode()) {
            Log.d(TAG, "Send token request intent");
        }

        Intent tokenIntent = new Intent("com.mivaro.cloud.push.pushservice.action.TOKEN");
        tokenIntent.setClass(mContext, PushService.class);
        mContext.startService(tokenIntent);
    }
    
    /**
     * Returns false only when there is no network or no connection manager; otherwise true, even
     * when already connected and nothing is done. No token leads to a token request. A token from
     * another environment is dropped and requested again. Otherwise the manager starts with the
     * retry flag.
     */
    private boolean doConnect(boolean isRetry) {
        boolean status = NetworkConnManager.isNetworkConnected(mContext);

        if (PushSettings.getDebugMode()) Log.d(TAG, "doConnect network connect status :" + status);
        if (!status) {
            return false;
        }

        if (mPushConnManager != null) {
            if (PushSettings.getDebugMode()) Log.i(TAG, "push conn status" + mPushConnManager.isConnected());

            if (!mPushConnManager.isConnected()) {
                if (!TokenRequestManager.getInstance().isChannelExist()) {
                    if (PushSettings.getDebugMode()) Log.i(TAG, "channel token is not available, request token now.");
                    scheduleRegister();
                }else if (!checkTokenEnv()) {
                    if (PushSettings.getDebugMode()) Log.i(TAG, "channel env changed, request token now.");
                    TokenRequestManager.getInstance().setChannelToken(null);
                    scheduleRegister();
                } else {
                    scheduleConnect(isRetry);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * The stored channel env must match PushConfig.getProp(); TextUtils.equals also treats two
     * nulls as equal.
     */
    private boolean checkTokenEnv() {
        return TextUtils.equals(PushConfig.getProp(), PushSettings.getChannelEnv());

    }
    /**
     * The alarm is re-armed before the network check, so the next heartbeat is scheduled even when
     * this one returns false.
     */
    private boolean heartbeat() {
        setAlarmRepeat();

        boolean status = NetworkConnManager.isNetworkConnected(mContext);

        if (PushSettings.getDebugMode()) Log.d(TAG, "send heartbeat network connect status :" + status);
        if (!status)
            return false;

        if (mPushConnManager != null) {
            if (!mPushConnManager.isConnected()) {
                if (!TokenRequestManager.getInstance().isChannelExist()) {
                    if (PushSettings.getDebugMode()) Log.i(TAG, "token doesn't exist, request Token Now.");
                    scheduleRegister();
                }else if (!checkTokenEnv()) {
                    if (PushSettings.getDebugMode()) Log.i(TAG, "channel env changed, request token now.");
                    TokenRequestManager.getInstance().setChannelToken(null);
                    scheduleRegister();
                }
                else {
                    scheduleConnect(false);
                }
            }
            else {
                // Only an established connection gets a heartbeat message; every other case
                // follows the same token and connect choice as doConnect.
                mPushConnManager.sendHeartBeatMessage();
            }

            return true;
        }

        return false;
    }
    
    private void scheduleRegister() {
        sendRequestTokenIntent();
    }
    
    private void scheduleConnect(boolean isRetry) {
        mPushConnManager.start(isRetry);
    }
}
