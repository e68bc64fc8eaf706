package com.lordetro.connect.connectframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Callable;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.internal.DoNotInstrument;
import stubs.connect.ConnectServer;
import stubs.connect.ShadowConnectReceiver;

/** The framework's service, bound as the app binds it, against the stand-in engine and server (stubs/). */
@RunWith(RobolectricTestRunner.class)
@DoNotInstrument
public class ConnectReceiverServiceTest {
    private static final String VENUE = "stubs/venue.json";
    private final List<String> events = new CopyOnWriteArrayList<>();
    private ConnectServer server;
    private ServiceController<ConnectReceiverService> controller;
    private ConnectReceiverService service;
    private ConnectGroup list;
    private ConnectMdnsGroup stations;

    private void bind(String venue) throws Exception {
        server = ConnectServer.start(venue, 0);
        System.setProperty(ShadowConnectReceiver.DISCOVERY, "127.0.0.1:" + server.port());
        controller = Robolectric.buildService(ConnectReceiverService.class).create();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ConnectReceiverService.class), controller.get().onBind(null));
        app.bindService(new Intent(app, ConnectReceiverService.class), new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder binder) {
                service = ((ConnectReceiverService.ConnectReceiverBinder) binder).getService();
                service.init("MobileConnect", "test");
                service.setDelegate(recorder());
            }
            @Override public void onServiceDisconnected(ComponentName name) {}
        }, Context.BIND_AUTO_CREATE);
        await("handleUpdatedState[ServiceDiscovery]");
    }

    /** A delegate that notes each call and keeps the last lists. */
    private ConnectReceiverDelegate recorder() {
        return (ConnectReceiverDelegate) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ConnectReceiverDelegate.class}, (p, m, a) -> {
            if (m.getDeclaringClass() == Object.class) return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? 0 : "recorder";
            if (a != null && a[0] instanceof ConnectGroup) list = (ConnectGroup) a[0];
            if (a != null && a[0] instanceof ConnectMdnsGroup) stations = (ConnectMdnsGroup) a[0];
            events.add(m.getName() + (a == null ? "" : Arrays.toString(a)));
            return null;
        });
    }

    @After
    public void unbind() {
        if (controller != null) controller.destroy();
        if (server != null) server.stop();
        System.clearProperty(ShadowConnectReceiver.DISCOVERY);
    }

    private void await(String event) {
        await(() -> events.contains(event), event);
    }

    private void await(Callable<Boolean> condition, String what) {
        try {
            for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(5)) {
                assertTrue("waited for " + what + "; got " + events, System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private ConnectChannel channel(String name) throws InvalidNativeStateException {
        for (int i = 0; i < list.getNodeCount(); i++) {
            ConnectNode n = list.getNodeAt(i);
            if (n instanceof ConnectChannel && ((ConnectChannel) n).getName().equals(name)) return (ConnectChannel) n;
        }
        throw new AssertionError("no channel " + name);
    }

    @Test
    public void initFindsTheServerAndDeliversItsListWithConnected() throws Exception {
        bind(VENUE);
        await("handleUpdatedState[Connected]");
        FirebaseTracker.initialize(RuntimeEnvironment.getApplication()); // callable, as the app calls it
        FirebaseTracker.setShareDataAllowed(false);
        assertEquals("standin-1.0", ConnectReceiverService.getVersion());
        assertTrue(service.isCurrentListPublic());
        assertEquals("EN4K7Q", channel("Floor (English)").getIdentKey());
        assertTrue(channel("Technician").isHidden());
        ConnectGroup tours = (ConnectGroup) list.getNodeAt(list.getNodeCount() - 2);
        assertTrue(tours.isLocked());
        assertFalse(tours.unlockGroup("wrong"));
        assertTrue(tours.unlockGroup("tour"));
        assertEquals("Tour A", ((ConnectChannel) tours.getNodeAt(0)).getName());
    }

    @Test
    public void aBackendIpWhereNoServerAnswersGivesTheFailure() throws Exception {
        bind(VENUE);
        await("handleUpdatedState[Connected]");
        service.restartDiscoveryWith("r0", "127.0.0.2", "");
        assertEquals("127.0.0.2", service.getForcedBackendIP());
        await("handleNotification[DiscoveryFailure]");
    }

    @Test
    public void aPrivateListIdGivesItsList() throws Exception {
        bind(VENUE);
        await("handleUpdatedState[Connected]");
        events.clear();
        service.restartDiscoveryWith("0r", "", "12345678");
        await("handleUpdatedState[Connected]");
        assertFalse(service.isCurrentListPublic());
        assertEquals("20000001", channel("Board meeting").getSingleChannelListId());
        service.restartDiscoveryWith("0r", "", "99999999");
        await("handleServerMessage[ChannelListIdNotFound]");
    }

    @Test
    public void aLookupCodeGivesItsStaticList() throws Exception {
        bind(VENUE);
        await("handleUpdatedState[Connected]");
        service.processLookupQRCode("EXPO-DESK", false, false);
        await("storeCurrentStandaloneQRCode");
        assertTrue(service.isCurrentListStatic());
        assertEquals("EX4P7K", channel("Expo desk").getIdentKey());
        service.processLookupQRCode("NO-SUCH-CODE", false, false);
        await("handleQRCodeEvent[Invalidated]");
    }

    @Test
    public void verifyPinWithTheRightAndAWrongPin() throws Exception {
        bind(VENUE);
        await("handleUpdatedState[Connected]");
        ConnectChannel assistive = channel("Assistive listening");
        assertTrue(assistive.isPinProtected());
        service.verifyPin(assistive, "1111");
        await("handleServerMessage[InvalidPin]");
        assertFalse(assistive.knowsPin());
        service.verifyPin(assistive, "246813");
        await("handleServerMessage[PinVerified]");
        assertTrue(assistive.knowsPin());
    }

    @Test
    public void playGivesPlayingAndTheMediaNotificationStopGivesStopped() throws Exception {
        bind(VENUE);
        await("handleUpdatedState[Connected]");
        service.play(channel("Floor (English)"));
        await("handleUpdatedPlaybackState[Playing]");
        Notification shown = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Floor (English)", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        await(() -> service.getNextAudioPeak() > 0.05f, "a peak of the streamed tone");
        events.clear();
        service.stop();
        await("handleUpdatedPlaybackState[Stopped]");
        assertEquals(0f, service.getNextAudioPeak(), 0f);
    }

    @Test
    public void talkPermissionIsGrantedFromTheServersQueue() throws Exception {
        bind(VENUE);
        await("handleUpdatedState[Connected]");
        service.openUplinkSession(channel("Q&A microphone"));
        await("handleUplinkMuteState[MuteOff]");
        server.talk("another-listener", "c-qa", "request");
        service.requestUplinkTalkPermission();
        await("handleUplinkWaitingQueuePosition[1, false]");
        server.talk("another-listener", "c-qa", "return");
        await("handleUplinkTalkPermission[Accepted]");
    }

    @Test
    public void mdnsStationsFormTheStationGroupAndEnteringOneConnects() throws Exception {
        JSONObject venue = new JSONObject(new String(Files.readAllBytes(Paths.get(VENUE)), StandardCharsets.UTF_8));
        venue.remove("public"); // a venue with stations only, no control service
        Path file = Files.createTempFile("venue", ".json");
        Files.write(file, venue.toString().getBytes(StandardCharsets.UTF_8));
        bind(file.toString());
        await(() -> events.contains("handleUpdatedState[MDNS]") && stations.getNodeCount() == 2, "both stations");
        ConnectMdnsChannel station = (ConnectMdnsChannel) stations.getNodeAt(0);
        assertEquals("30000001", station.getSingleChannelListId());
        service.processLookupQRCode(station.getStationQRCode(), false, true);
        await(() -> list != null, "the station's list");
        assertEquals("30000001", channel("Stage box").getSingleChannelListId());
        Files.delete(file);
    }
}
