/*
 * Reads and writes push configuration as device-wide Settings.System values under fixed keys:
 * channel token, socket server and port, alarm timeout, channel env, debug mode and connect state.
 * setContext must run first. Without a context, getters return fallbacks ("", -1, false or true)
 * and setters only log. Stored values outlive the process and are shared with anything that reads
 * the same keys.
 */
package com.mivaro.cloud.push.pushservice;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

public class PushSettings {

    /**
     * Static context set by the PushServiceImpl constructor with the application context; every
     * method except enableDebugMode and getConnectState depends on it.
     */
    private static Context mContext;

    public static void setContext(Context context) {
        mContext = context;
    }

    public static String getChannelToken() {
        if (null == mContext) {
            Log.e("PushSettings", "getChannelToken mContext == null");
            return "";
        }

        // Settings.System.getString returns null when the key was never written, so callers can
        // get null here, or "" when there is no context.
        return Settings.System.getString(mContext.getContentResolver(),
                "com.mivaro.cloud.push.pushservice.channel_token");
    }

    public static String getSocketServer() {
        if (null == mContext) {
            Log.e("PushSettings", "getSocketServer mContext == null");
            return "";
        }
        
        return Settings.System.getString(mContext.getContentResolver(),
                "com.mivaro.cloud.push.pushservice.socket_server");
    }
    
    public static void setSocketServer(String socketServer) {
        if (null == mContext) {
            Log.e("PushSettings", "setSocketServer mContext == null");
            return;
        }
        
        Settings.System.putString(mContext.getContentResolver(), "com.mivaro.cloud.push.pushservice.socket_server",
                socketServer);
    }
    
    public static int getSocketPort() {
        if (null == mContext) {
            Log.e("PushSettings", "getSocketPort mContext == null");
            return -1;
        }

        // Falls back to port 5222 when the key is absent, but returns -1 when there is no context.
        return Settings.System.getInt(mContext.getContentResolver(),
                "com.mivaro.cloud.push.pushservice.socket_port", 5222);
    }
    
    public static void setSocketPort(int socketPort) {
        if (null == mContext) {
            Log.e("PushSettings", "setSocketPort mContext == null");
            return;
        }
        
        Settings.System.putInt(mContext.getContentResolver(), "com.mivaro.cloud.push.pushservice.socket_port",
                socketPort);
    }
    
    public static int getAlarmTimeout() {
        if (null == mContext) {
            Log.e("PushSettings", "getAlarmTimeout mContext == null");
            return -1;
        }

        // Value is in seconds, 540 by default; PushServiceImpl multiplies it by 1000 to get
        // milliseconds.
        return Settings.System.getInt(mContext.getContentResolver(),
                "com.mivaro.cloud.push.pushservice.alarm_timeout", 540);
    }
    
    public static void setAlarmTimeout(int alarmTimeout) {
        if (null == mContext) {
            Log.e("PushSettings", "setAlarmTimeout mContext == null");
            return;
        }

        Settings.System.putInt(mContext.getContentResolver(), "com.mivaro.cloud.push.pushservice.alarm_timeout",
                alarmTimeout);
    }

    public static void setChannelToken(String token) {
        if (null == mContext) {
            Log.e("PushSettings", "setChannelToken mContext == null");
            return;
        }

        Settings.System.putString(mContext.getContentResolver(), "com.mivaro.cloud.push.pushservice.channel_token",
                token);
    }
    public static void setChannelEnv(String channel_env) {
        if (null == mContext) {
            Log.e("PushSettings", "setChannelEnv mContext == null");
            return;
        }

        Settings.System.putString(mContext.getContentResolver(), "com.mivaro.cloud.push.pushservice.channel_env",
                channel_env);
    }
    public static String getChannelEnv() {
        if (null == mContext) {
            Log.e("PushSettings", "getChannelEnv mContext == null");
            return "";
        }

        return Settings.System.getString(mContext.getContentResolver(),
                "com.mivaro.cloud.push.pushservice.channel_env");
    }
    /**
     * Only a stored value of exactly 1 enables debug mode. A missing key or missing context gives
     * false, without logging, since this is checked on almost every log call.
     */
    public static boolean getDebugMode() {
        if (null == mContext) {
            return false;
        }
        
        try {
            int value = Settings.System.getInt(mContext.getContentResolver(),
                    "com.mivaro.cloud.push.pushservice.PushSettings.debug_mode");
            return value == 1;
        } catch (Settings.SettingNotFoundException e) {
            return false;
        }
    }

    /**
     * Uses the passed context rather than mContext, so it works before setContext has been called.
     */
    public static void enableDebugMode(Context context, boolean enableDebugMode) {
        if (null == context) {
            Log.e("PushSettings", "enableDebugMode context == null");
            return;
        }
        
        Log.d("PushSettings", "enableDebugMode: " + enableDebugMode);

        if (enableDebugMode) {
            Settings.System.putInt(context.getContentResolver(),
                    "com.mivaro.cloud.push.pushservice.PushSettings.debug_mode", 1);
        }
        else {
            Settings.System.putInt(context.getContentResolver(),
                    "com.mivaro.cloud.push.pushservice.PushSettings.debug_mode", 0);
        }
    }

    /**
     * Unlike debug mode, a null context or a missing key counts as connected (true); only a stored
     * value other than 1 gives false.
     */
    public static boolean getConnectState(Context context) {
        if (null == context) {
            Log.e("PushSettings", "getConnectState, context == null");
            return true;
        }

        try {
            int value = Settings.System.getInt(context.getContentResolver(),
                    "com.mivaro.cloud.push.pushservice.PushSettings.connect_state");
            return value == 1;
        } catch (Settings.SettingNotFoundException e) {
            Log.w("PushSettings", "com.mivaro.cloud.push.pushservice.PushSettings.connect_state setting is not set.");
            return true;
        }
    }

}
