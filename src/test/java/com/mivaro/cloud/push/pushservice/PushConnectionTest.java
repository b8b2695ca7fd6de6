/*
 * Tests the node connection in PushThread and PushConnManager: handshake answers, the heartbeat
 * alarm, push delivery and its acks, queued acks, large frames, unresolvable nodes and the retry
 * backoff. Most checks count substrings of the lines the server printed. The private connection
 * thread and its queue are reached by reflection.
 */
package com.mivaro.cloud.push.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.mivaro.cloud.push.pushservice.message.Message;

import com.sun.management.UnixOperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.Queue;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class PushConnectionTest extends HostedServiceTestBase {

    private List<String> messages() {
        return mAppReceiver.mReceived.stream().filter(i -> PushIntent.ACTION_MESSAGE.equals(i.getAction()))
                .map(i -> i.getStringExtra(PushIntent.EXTRA_MESSAGE)).collect(Collectors.toList());
    }

    private long acks(String id, String result) {
        // Matches the PR ack's JSON, where ID is directly followed by R, as in the encoding
        // checked in DeviceMessageTest.
        return mServer.count("\"ID\":\"" + id + "\",\"R\":\"" + result + "\"");
    }

    /** Stores a token and node as a token request would, so that START connects with them. */
    private void storeToken(String token, int port) {
        PushSettings.setChannelToken(token);
        PushSettings.setChannelEnv("");
        PushSettings.setSocketServer("127.0.0.1");
        PushSettings.setSocketPort(port);
    }

    private PushThread pushThread() throws Exception {
        // mConnThread is private, so it is read by reflection from the singleton manager.
        Field thread = PushConnManager.class.getDeclaredField("mConnThread");
        thread.setAccessible(true);
        return (PushThread) thread.get(PushConnManager.getInstance(mApp));
    }

    /** The RETRY alarm, once the connection thread that set it has ended. */
    private ScheduledAlarm awaitRetryAlarm() throws Exception {
        await(() -> alarm("RETRY") != null);
        pushThread().join();
        return alarm("RETRY");
    }

    @Test
    public void theTokenAndStartConnectAndTheHandshakeAnswered20KeepsIt() throws Exception {
        connect();
        // The handshake carries the device, the stored token and HBI 540, which is the same 540
        // seconds as the heartbeat alarm.
        assertEquals(1, mServer.count("{\"D\":\"" + mDevice + "\",\"TK\":\"" + PushSettings.getChannelToken()
                + "\",\"HBI\":540,\"T\":\"HS\"} -> HSR 20"));
        assertTrue(PushConnManager.getInstance(mApp).isConnected());
    }

    @Test
    public void aHandshakeAnswered40DropsTheTokenAndTheNextHandshakeCarriesANewOne() throws Exception {
        // The server holds no token for this device, so it answers "stale" with HSR 40. The
        // service then fetches a token once through selectNode, and that token is answered 20.
        storeToken("stale", mServer.getNodePort());
        startService("START");

        await(() -> mServer.count("HSR 20") == 1);
        assertEquals(1, mServer.count("\"TK\":\"stale\",\"HBI\":540,\"T\":\"HS\"} -> HSR 40"));
        assertEquals(1, mServer.count("selectNode.htm"));
        assertEquals(1, mServer.count("\"TK\":\"" + PushSettings.getChannelToken() + "\",\"HBI\":540,\"T\":\"HS\"} -> HSR 20"));
    }

    @Test
    public void theHeartbeatAlarmSendsAHeartbeatAndIsSetAgainWithTheStoredTimeout() throws Exception {
        connect();
        // Moving the looper clock on by 540 s fires the heartbeat alarm. The next alarm must be
        // 540000 ms after that moment; for example, if fired is 545000, the expected trigger is
        // 1085000.
        mHost.step(Duration.ofSeconds(540));
        long fired = SystemClock.elapsedRealtime();
        await(() -> mServer.count("-> HBR") == 1);
        assertEquals(fired + 540_000, alarm("HEARTBEAT").triggerAtTime);

        // Setting 60 s both stores it and reschedules the alarm to now plus 60000 ms.
        PushServiceImpl.getInstance(mApp).setAlarmTimeout(60);
        assertEquals(60, PushSettings.getAlarmTimeout());
        assertEquals(SystemClock.elapsedRealtime() + 60_000, alarm("HEARTBEAT").triggerAtTime);
    }

    @Test
    public void aPushArrivesAsAMessageBroadcastAndIsAckedS() throws Exception {
        connect();
        // A null id makes the server choose a UUID, which is returned so the ack can be matched.
        String id = mServer.push(mDevice, "app1", mApp.getPackageName(), "hello", "M", null);

        await(() -> acks(id, "S") == 1 && messages().size() == 1);
        assertEquals("hello", messages().get(0));
    }

    @Test
    public void aRepeatedIdIsAckedDAMissingPackagePRAndTypeNIE() throws Exception {
        connect();
        mServer.push(mDevice, "app1", mApp.getPackageName(), "once", "M", "m1");
        mServer.push(mDevice, "app1", mApp.getPackageName(), "once", "M", "m1");
        mServer.push(mDevice, "app1", "com.example.absent", "lost", "M", "m2");
        mServer.push(mDevice, "app1", mApp.getPackageName(), "note", "N", "m3");

        // Each ack prints a "PR {" line, so 4 means every push was answered. The duplicate m1 gets
        // D, the absent package gets PR, and type N gets IE.
        await(() -> mServer.count("PR {") == 4);
        assertEquals(1, acks("m1", "S"));
        assertEquals(1, acks("m1", "D"));
        assertEquals(1, acks("m2", "PR"));
        assertEquals(1, acks("m3", "IE"));
        // Delivers pending broadcasts before checking that only the first "once" reached the app.
        mHost.step(Duration.ZERO);
        assertEquals(List.of("once"), messages());
    }

    @Test
    public void twoAcksQueuedWhileThePushThreadIsBusyAreBothSent() throws Exception {
        connect();
        PushThread pushThread = pushThread();
        Field queue = PushThread.class.getDeclaredField("mMsgQueue");
        queue.setAccessible(true);
        Message[] acks = new Message[2];
        for (int i = 0; i < 2; i++) {
            acks[i] = new Message();
            // Ack bodies are written by hand in PushResponse's key order.
            acks[i].mContent = ("{\"D\":\"" + mDevice + "\",\"UI\":\"\",\"ID\":\"q" + i + "\",\"R\":\"S\",\"T\":\"PR\"}")
                    .getBytes("UTF-8");
        }
        // the first is queued as if while the thread was busy, so the two share one wakeup
        ((Queue<Message>) queue.get(pushThread)).add(acks[0]);
        // The first ack sits in the queue without its own wakeup, so both arrive only if one
        // wakeup drains the whole queue.
        pushThread.queueMsg(acks[1]);

        await(() -> acks("q0", "S") == 1 && acks("q1", "S") == 1);
    }

    @Test
    public void anAckLargerThanTheSocketTakesAtOnceArrivesWhole() throws Exception {
        connect();
        // 8 << 20 is 8,388,608 characters, so the echoed ack frame is over 8 MB and takes many
        // socket writes.
        String id = "m".repeat(8 << 20);
        mServer.push(mDevice, "app1", mApp.getPackageName(), "big", "M", id);

        await(() -> acks(id, "S") == 1);
    }

    @Test
    public void aNodeThatDoesNotResolveLeavesNoSocketOpen() throws Exception {
        storeToken("token", mServer.getNodePort());
        // The .invalid top-level domain is reserved and never resolves.
        PushSettings.setSocketServer("node.invalid");
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        // One run before the baseline lets descriptors that are opened only once be counted in it.
        // Of the 20 runs that follow, one leaked socket each would give 20 and fail the limit of
        // 10.
        new PushThread(PushConnManager.getInstance(mApp)).run();
        long before = os.getOpenFileDescriptorCount();
        for (int i = 0; i < 20; i++) {
            new PushThread(PushConnManager.getInstance(mApp)).run();
        }
        assertTrue(os.getOpenFileDescriptorCount() - before < 10);
    }

    @Test
    public void aDroppedSocketSetsARetryAlarm5sAheadAndTheRetryConnectsAgain() throws Exception {
        connect();
        mServer.disconnect(mDevice);

        long ahead = awaitRetryAlarm().triggerAtTime - SystemClock.elapsedRealtime();
        // The alarm is set 5 s ahead, but the clock moves on in 20 ms steps while the test waits,
        // so slightly under 5000 ms remains.
        assertTrue(ahead > 4_000 && ahead <= 5_000);
        mHost.step(Duration.ofSeconds(5));
        await(() -> mServer.count("HSR 20") == 2);
    }

    @Test
    public void afterFourFailedRetriesTheTokenIsDropped() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket leaves a port where nothing listens, so every
        // connect is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        storeToken("token", closedPort);
        startService("START");

        for (int seconds : new int[] {5, 30, 60, 90}) {
            // Retries come after 5, 30, 60 and 90 seconds, each within a 1 s tolerance. Once the
            // fourth fails, the channel token is gone.
            assertEquals(seconds * 1000L, awaitRetryAlarm().triggerAtTime - SystemClock.elapsedRealtime(), 1000);
            mHost.step(Duration.ofSeconds(seconds));
        }
        await(() -> !TokenRequestManager.getInstance().isChannelExist());
    }
}
