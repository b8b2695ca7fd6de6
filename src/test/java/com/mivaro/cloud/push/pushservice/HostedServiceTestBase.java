/*
 * Gives each Robolectric test a fresh setup. It clears the static singletons of three service
 * classes, points PushSettings at the new application, starts a StubPushServer on free ports and
 * routes HTTP to it through the proxy properties, and builds the AndroidHost and the app's
 * receiver. The helpers drive the host until a condition holds, pick RESULT broadcasts by method,
 * start service actions, connect, and find alarms by action. Tests read the server's printed log
 * through count() to see what crossed the wire.
 */
package com.mivaro.cloud.push.pushservice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import com.mivaro.cloud.push.run.PushServiceRun;
import com.mivaro.cloud.push.stubs.AndroidHost;
import com.mivaro.cloud.push.stubs.StubPushServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * Each test gets a new stand-in server reached through the proxy setting, the host, the app's
 * receiver, and none of the process singletons that an earlier test's application left behind.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedServiceTestBase {
    protected static final String ACTION = "com.mivaro.cloud.push.pushservice.action.";
    protected final Application mApp = RuntimeEnvironment.getApplication();
    protected StubPushServer mServer;
    protected AndroidHost mHost;
    protected PushServiceRun.AppReceiver mAppReceiver;
    protected String mDevice;

    @Before
    public void setUp() throws Exception {
        // Any static field whose type is its own declaring class is nulled. Without this, a
        // singleton from an earlier test would keep that test's application and state.
        for (Class<?> type : new Class<?>[] {PushServiceImpl.class, PushConnManager.class, TokenRequestManager.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        PushSettings.setContext(mApp);
        // Port 0 for both lets the OS choose free ports, so every test gets its own server.
        mServer = new StubPushServer(0, 0);
        // PushHttpClient routes through ProxySelector.getDefault(), which reads these properties,
        // so requests to the server's fixed host land on this local HTTP port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(mServer.getHttpPort()));
        mHost = new AndroidHost();
        mAppReceiver = new PushServiceRun.AppReceiver(mApp);
        mDevice = PushManager.getDeviceID(mApp);
    }

    @After
    public void tearDown() throws Exception {
        mHost.shutdown();
        mServer.close();
    }

    protected void await(BooleanSupplier condition) throws InterruptedException {
        // runUntil returns false on timeout, and assertTrue turns that into a test failure after
        // 10 seconds.
        assertTrue(mHost.runUntil(condition, Duration.ofSeconds(10)));
    }

    /** The app's RESULT broadcasts for the method, oldest first. */
    protected List<Intent> results(String method) {
        // MESSAGE broadcasts carry no method extra, so getStringExtra gives null, equals is false,
        // and they are left out.
        return mAppReceiver.mReceived.stream().filter(i -> method.equals(i.getStringExtra("method")))
                .collect(Collectors.toList());
    }

    protected Intent awaitResult(String method, int number) throws InterruptedException {
        // Waits for exactly the given count, so a surplus RESULT also ends in a timeout. The
        // number is 1-based: awaitResult(m, 2) returns the second result.
        await(() -> results(method).size() == number);
        return results(method).get(number - 1);
    }

    protected void startService(String action) {
        mApp.startService(new Intent(ACTION + action).setClass(mApp, PushService.class));
    }

    /** Registers, which fetches the token and connects, until the service has read the node's HSR 20. */
    protected void connect() throws InterruptedException {
        PushManager.register(mApp, "app1", "");
        // Also waits until the connection manager's handler holds no pending send-timeout
        // runnable. Because the count must equal 1, a second handshake fails the wait.
        await(() -> mServer.count("HSR 20") == 1 && !PushConnManager.getInstance(mApp).mHandler
                .hasCallbacks(PushConnManager.getInstance(mApp).getSendTimeoutHandlerRunnable()));
    }

    protected ScheduledAlarm alarm(String action) {
        for (ScheduledAlarm alarm : shadowOf(mApp.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Alarms are matched by the action of the intent saved in their PendingIntent. The
            // first match is returned, or null when none is scheduled.
            if ((ACTION + action).equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }
}
