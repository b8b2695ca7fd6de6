/*
 * Tests PushManager end to end: each call is broadcast, passed to PushService, sent over HTTP to
 * StubPushServer, and answered with a RESULT broadcast whose code and message are checked. It also
 * covers the device ID, an empty tag list, the call broadcast's form and having no network.
 */
package com.mivaro.cloud.push.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class PushManagerTest extends HostedServiceTestBase {

    private static void assertResult(int code, String message, Intent result) {
        assertEquals(code, result.getIntExtra("result_code", -1));
        assertEquals(message, result.getStringExtra("result_message"));
    }

    @Test
    public void registerFetchesTheTokenThenRegistersTheDeviceOrTheUserAndARepeatGets30611() throws Exception {
        PushManager.register(mApp, "app1", "");
        // A successful result_message is the server's JSON body as it was sent.
        assertResult(0, "{\"reg\":\"" + mDevice + "\"}", awaitResult("method_register", 1));
        assertEquals(1, mServer.count("/dc/selectNode.htm {deviceId=[" + mDevice + "]}"));
        assertEquals(1, mServer.count("/dc/devRegister.htm"));

        PushManager.register(mApp, "app1", "alice");
        // A user makes the registration key app/user/device differ, so it is not a repeat. The
        // server answers it with "login".
        assertResult(0, "{\"login\":\"alice\"}", awaitResult("method_register", 2));

        PushManager.register(mApp, "app1", "");
        // The repeated key gets errorCode 8-01 from the server, which reaches the app as 30611.
        // The JSON escapes the slashes as \/.
        assertResult(30611, "{\"result_msg\":\"already registered: app1\\/\\/" + mDevice + "\"}",
                awaitResult("method_register", 3));
        // The token from the first register is reused, so selectNode is called only once.
        assertEquals(1, mServer.count("selectNode.htm"));
    }

    @Test
    public void unregisterEndsTheDevicesRegistrationAndOneThatDoesNotStandGets30610() throws Exception {
        PushManager.register(mApp, "app1", "");
        awaitResult("method_register", 1);

        PushManager.unregister(mApp, "app1", "");
        assertResult(0, "{\"unReg\":\"" + mDevice + "\"}", awaitResult("method_unregister", 1));
        PushManager.unregister(mApp, "app1", "alice");
        // Alice never registered, so userLogoff finds nothing and the result is 30610.
        assertEquals(30610, awaitResult("method_unregister", 2).getIntExtra("result_code", -1));
        assertEquals(1, mServer.count("/dc/userLogoff.htm"));
    }

    @Test
    public void subscribeTagsSendsEachTagAndAnEmptyListSendsNothing() throws Exception {
        PushManager.subscribeTags(mApp, "app1", "alice", List.of());
        // An empty tag list sends no broadcast at all, which the shadow's record of broadcasts
        // shows.
        assertTrue(shadowOf(mApp).getBroadcastIntents().isEmpty());

        PushManager.subscribeTags(mApp, "app1", "alice", Arrays.asList("news", "sport"));
        assertResult(0, "{\"appCode\":\"app1\",\"userId\":\"alice\",\"tags\":[\"news\",\"sport\"]}",
                awaitResult("method_subscribe_tags", 1));
    }

    @Test
    public void unsubscribeTagsRemovesThem() throws Exception {
        PushManager.subscribeTags(mApp, "app1", "alice", Arrays.asList("news", "sport"));
        awaitResult("method_subscribe_tags", 1);

        PushManager.unsubscribeTags(mApp, "app1", "alice", Arrays.asList("news"));
        // The server keeps tags in a sorted set, so removing news leaves only sport.
        assertResult(0, "{\"appCode\":\"app1\",\"userId\":\"alice\",\"tags\":[\"sport\"]}",
                awaitResult("method_unsubscribe_tags", 1));
    }

    @Test
    public void setDebugModeStoresTheFlagAndDebugLogsFollowIt() {
        PushManager.setDebugMode(mApp, "app1", true);
        // Step with zero time so the started intent reaches the service.
        mHost.step(Duration.ZERO);
        assertTrue(PushSettings.getDebugMode());

        PushManager.setDebugMode(mApp, "app1", false);
        mHost.step(Duration.ZERO);
        assertFalse(PushSettings.getDebugMode());
        // Exactly one onStartCommand line is logged across the two starts, so debug logging
        // follows the stored flag.
        assertEquals(1, ShadowLog.getLogsForTag("PushService").stream()
                .filter(log -> log.msg.startsWith("onStartCommand")).count());
    }

    @Test
    public void eachCallGoesToAnyAppsReceiverWithAPendingIntentThatCannotBeFilledIn() {
        PushManager.register(mApp, "app1", "alice");
        PushManager.unregister(mApp, "app1", "alice");
        PushManager.subscribeTags(mApp, "app1", "alice", List.of("news"));
        PushManager.unsubscribeTags(mApp, "app1", "alice", List.of("news"));
        PushManager.setDebugMode(mApp, "app1", false);

        // With no stepping, the recorded broadcasts are just the five calls. The service never
        // runs.
        List<Intent> calls = shadowOf(mApp).getBroadcastIntents();
        assertEquals(5, calls.size());
        for (Intent call : calls) {
            assertNull(call.getPackage());
            assertTrue(((PendingIntent) call.getParcelableExtra("app")).isImmutable());
        }
    }

    @Test
    public void deviceIdIsTheImeiOrElseTheWifiMacAddress() {
        // The shadow reports no IMEI at first, so the ID falls back to the Wi-Fi MAC address.
        assertEquals(mApp.getSystemService(WifiManager.class).getConnectionInfo().getMacAddress(),
                PushManager.getDeviceID(mApp));

        shadowOf(mApp.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        assertEquals("356938035643809", PushManager.getDeviceID(mApp));
    }

    @Test
    public void withoutANetworkAMethodAnswers10001AndTheServiceDoesNotConnect() throws Exception {
        shadowOf(mApp.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        PushManager.register(mApp, "app1", "");
        // With no active network, register answers 10001 without any HTTP request.
        assertEquals(10001, awaitResult("method_register", 1).getIntExtra("result_code", -1));

        startService("START");
        mHost.step(Duration.ZERO);
        // START without a network makes the service stop itself, which the host sees, and no POST
        // is printed.
        assertFalse(mHost.isRunning());
        assertEquals(0, mServer.count("POST"));
    }
}
