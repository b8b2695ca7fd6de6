package com.mivaro.cloud.push.run;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.mivaro.cloud.push.pushservice.PushIntent;
import com.mivaro.cloud.push.pushservice.PushManager;
import com.mivaro.cloud.push.stubs.AndroidHost;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The shortest run of PushService in its host, Robolectric, with AndroidHost doing the system's
 * part. It plays one app: registers and subscribes its tags, prints every RESULT and MESSAGE
 * broadcast that the app gets, stays up so that pushes arrive, then unsubscribes and unregisters.
 * Left out of the default test run; README.md gives the command and its properties.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceRun {

    /** The app's side: each RESULT and MESSAGE broadcast that it gets, printed and kept. */
    public static class AppReceiver extends BroadcastReceiver {
        public final List<Intent> mReceived = new CopyOnWriteArrayList<>();

        public AppReceiver(Context context) {
            IntentFilter filter = new IntentFilter(PushIntent.ACTION_RESULT);
            filter.addAction(PushIntent.ACTION_MESSAGE);
            context.registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            mReceived.add(intent);
            if (PushIntent.ACTION_RESULT.equals(intent.getAction())) {
                System.out.println("app: RESULT method=" + intent.getStringExtra("method") + " result_code="
                        + intent.getIntExtra("result_code", -1) + " result_message="
                        + intent.getStringExtra("result_message"));
            } else {
                System.out.println("app: MESSAGE message=" + intent.getStringExtra(PushIntent.EXTRA_MESSAGE));
            }
        }
    }

    @Test
    public void run() throws InterruptedException {
        // the device's proxy setting points the push server's fixed address at the stand-in
        String[] server = System.getProperty("push.server").split(":");
        System.setProperty("http.proxyHost", server[0]);
        System.setProperty("http.proxyPort", server[1]);
        ShadowLog.stream = System.out;

        Context app = RuntimeEnvironment.getApplication();
        AppReceiver receiver = new AppReceiver(app);
        AndroidHost host = new AndroidHost();
        String appId = System.getProperty("push.app");
        String userId = System.getProperty("push.user", "");
        String tagText = System.getProperty("push.tags", "");
        List<String> tags = tagText.isEmpty() ? List.of() : Arrays.asList(tagText.split(","));
        System.out.println("app: device " + PushManager.getDeviceID(app) + ", package " + app.getPackageName());

        PushManager.register(app, appId, userId);
        PushManager.subscribeTags(app, appId, userId, tags);
        host.runUntil(() -> false, Duration.ofSeconds(Long.getLong("push.seconds", 60)));

        int results = (int) receiver.mReceived.stream().filter(i -> i.hasExtra("method")).count();
        PushManager.unsubscribeTags(app, appId, userId, tags);
        PushManager.unregister(app, appId, userId);
        int expected = results + (tags.isEmpty() ? 1 : 2);
        host.runUntil(() -> receiver.mReceived.stream().filter(i -> i.hasExtra("method")).count() >= expected,
                Duration.ofSeconds(30));
        host.shutdown();
    }
}
