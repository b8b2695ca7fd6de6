package com.mivaro.cloud.push.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.LocalServerSocket;
import android.os.Looper;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

    @Test
    public void registerReachesTheServiceThroughTheReceiverAndTheServiceBindsTheSocketName() {
        Application app = RuntimeEnvironment.getApplication();
        PushManager.register(app, "app1", "");
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PushService.class.getName(), started.getComponent().getClassName());
        assertEquals("method_register", started.getStringExtra("method"));
        PushService service = Robolectric.buildService(PushService.class, started).create().get();
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertThrows(IOException.class, () -> new LocalServerSocket(PushConfig.getLocalSockName()));
    }
}
