package com.mivaro.cloud.push.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.mivaro.cloud.push.pushservice.PushService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Stand-in for the Android system's part of running PushService, which Robolectric records but
 * does not do: each intent that the app starts goes to PushService through a ServiceController
 * (created on the first one), the service is destroyed when it stops itself, each alarm's
 * PendingIntent is sent when its time comes on the main looper's clock, and the main looper is
 * idled.
 */
public class AndroidHost {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private ServiceController<PushService> mService;
    private int mStartId;

    public AndroidHost() {
        ShadowAlarmManager.setAutoSchedule(true);
    }

    /** Moves the clock on by the given time, running what falls due, then hands on started intents. */
    public void step(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        Intent intent;
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            if (mService == null) {
                mService = Robolectric.buildService(PushService.class).create();
            }
            mService.withIntent(intent).startCommand(0, ++mStartId);
            if (shadowOf(mService.get()).isStoppedBySelf()) {
                shutdown();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Keeps stepping, the clock following real time, until the condition holds or the time is up. */
    public boolean runUntil(BooleanSupplier condition, Duration timeout) throws InterruptedException {
        long end = System.nanoTime() + timeout.toNanos();
        while (true) {
            step(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.nanoTime() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    public boolean isRunning() {
        return mService != null;
    }

    /** Destroys the service, if it runs. */
    public void shutdown() {
        if (mService != null) {
            mService.destroy();
            mService = null;
        }
    }
}
