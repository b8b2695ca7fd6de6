/*
 * Tests PushService's life cycle under AndroidHost. A call starts it, binds the local socket name
 * and schedules the heartbeat. A second holder of the name stops it, and STOP releases the name
 * and the node connection. Restart and the sit environment are covered too.
 */
package com.mivaro.cloud.push.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.LocalServerSocket;
import android.os.SystemClock;

import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemProperties;

public class PushServiceTest extends HostedServiceTestBase {

    @Test
    public void aCallStartsTheServiceWhichBindsTheSocketNameAndSchedulesTheHeartbeat() {
        PushManager.setDebugMode(mApp, "app1", false);
        mHost.step(Duration.ZERO);

        assertTrue(mHost.isRunning());
        // Binding the name again throws, which shows the running service holds it.
        assertThrows(IOException.class, () -> new LocalServerSocket(PushConfig.getLocalSockName()));
        assertEquals(SystemClock.elapsedRealtime() + 540_000, alarm("HEARTBEAT").triggerAtTime);
    }

    @Test
    public void aSecondInstanceFindsTheSocketNameTakenAndStopsItself() throws IOException {
        // Holding the name first makes the service's own bind fail. The socket is closed at the
        // end so the name is free again.
        LocalServerSocket first = new LocalServerSocket(PushConfig.getLocalSockName());
        PushManager.setDebugMode(mApp, "app1", false);
        mHost.step(Duration.ZERO);

        assertFalse(mHost.isRunning());
        first.close();
    }

    @Test
    public void stopEndsTheServiceTheSocketNameAndTheConnection() throws Exception {
        connect();
        startService("STOP");
        mHost.step(Duration.ZERO);

        assertFalse(mHost.isRunning());
        // Succeeds only if STOP released the name, and closes at once.
        new LocalServerSocket(PushConfig.getLocalSockName()).close();
        // The server prints this line when its read from the device's socket fails.
        await(() -> mServer.count("node connection of " + mDevice + " closed") == 1);
    }

    @Test
    public void restartKeepsTheServiceForItsOwnPackageAndStopsItForAnother() {
        restart(mApp.getPackageName());
        assertTrue(mHost.isRunning());
        restart("com.example.other");
        assertFalse(mHost.isRunning());
    }

    private void restart(String packageName) {
        mApp.sendBroadcast(new Intent(PushIntent.ACTION_CALL).putExtra("method", "pushservice_restart")
                .putExtra("pkg_name", packageName));
        mHost.step(Duration.ZERO);
    }

    @Test
    public void sitSelectsThePreServerAndATokenOfAnotherEnvironmentIsFetchedAgain() throws Exception {
        PushSettings.setChannelToken("token-of-production");
        PushSettings.setChannelEnv("");
        // With prop.env.push set to sit, selectNode goes to the pre server. The stored token's
        // environment "" does not match, so a new token is fetched before the handshake and no HSR
        // 40 occurs.
        ShadowSystemProperties.override("prop.env.push", "sit");
        startService("START");

        await(() -> mServer.count("HSR 20") == 1);
        assertEquals(1, mServer.count("POST http://pns-pre.push.example/dc/selectNode.htm"));
        assertEquals(0, mServer.count("HSR 40"));
        assertEquals("sit", PushSettings.getChannelEnv());
    }
}
