/*
 * Tests ConnectReceiverService under Robolectric by binding it the way an app does, with a
 * ConnectServer started from a venue file and its address passed to ShadowConnectReceiver through
 * a system property. A dynamic-proxy delegate records every callback as "name[args]" and keeps the
 * last ConnectGroup and ConnectMdnsGroup it received. Tests poll that record with await, idling
 * the main looper between checks, until an expected event appears. Each test binds first, waits
 * for Connected or for the mDNS stations, then exercises one feature; unbind tears down the
 * service, the server and the property.
 */
package com.lordetro.connect.connectframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Callable;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import stubs.connect.ConnectServer;
import stubs.connect.ShadowConnectReceiver;

/** The framework's service, bound as the app binds it, against the stand-in engine and server (stubs/). */
@RunWith(RobolectricTestRunner.class)
@DoNotInstrument
public class ConnectReceiverServiceTest {
    private static final String VENUE = "stubs/venue.json";
    /**
     * Copy-on-write lets callbacks append while await reads the list with contains and prints it
     * in its failure message.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private ConnectServer server;
    private ServiceController<ConnectReceiverService> controller;
    private ConnectReceiverService service;
    /**
     * Both stay null until the delegate receives a group; the station test waits on list becoming
     * non-null.
     */
    private ConnectGroup list;
    private ConnectMdnsGroup stations;

    /**
     * The server is started first because its port goes into the discovery property, which is set
     * before the service is built.
     */
    private void bind(String venue) throws Exception {
        server = ConnectServer.start(venue, 0);
        System.setProperty(ShadowConnectReceiver.DISCOVERY, "127.0.0.1:" + server.port());
        controller = Robolectric.buildService(ConnectReceiverService.class).create();
        Application app = RuntimeEnvironment.getApplication();
        // Registers the binder from onBind, so bindService hands this very service to
        // onServiceConnected.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ConnectReceiverService.class), controller.get().onBind(null));
        app.bindService(new Intent(app, ConnectReceiverService.class), new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder binder) {
                service = ((ConnectReceiverService.ConnectReceiverBinder) binder).getService();
                service.init("MobileConnect", "test");
                // Callbacks made before setDelegate are not recorded.
                service.setDelegate(recorder());
            }
            @Override public void onServiceDisconnected(ComponentName name) {}
        }, Context.BIND_AUTO_CREATE);
        // bind returns only after ServiceDiscovery is recorded, so every test starts with
        // discovery under way.
        await("handleUpdatedState[ServiceDiscovery]");
    }

    /** A delegate that notes each call and keeps the last lists. */
    private ConnectReceiverDelegate recorder() {
        return (ConnectReceiverDelegate) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ConnectReceiverDelegate.class}, (p, m, a) -> {
            // Object methods are answered here so the service can compare, hash or print the
            // delegate without recording a call: equals is identity, hashCode is 0, anything else
            // returns "recorder".
            if (m.getDeclaringClass() == Object.class) return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? 0 : "recorder";
            // Only the first argument is inspected; the proxy passes null, not an empty array, for
            // calls without arguments.
            if (a != null && a[0] instanceof ConnectGroup) list = (ConnectGroup) a[0];
            if (a != null && a[0] instanceof ConnectMdnsGroup) stations = (ConnectMdnsGroup) a[0];
            // For example, handleUpdatedState(Connected) becomes "handleUpdatedState[Connected]",
            // and a call without arguments is recorded as its bare name.
            events.add(m.getName() + (a == null ? "" : Arrays.toString(a)));
            return null;
        });
    }

    @After
    public void unbind() {
        // Tests that destroy the service themselves set controller to null, so it is not destroyed
        // twice.
        if (controller != null) controller.destroy();
        if (server != null) server.stop();
        System.clearProperty(ShadowConnectReceiver.DISCOVERY);
    }

    /**
     * Matches a whole recorded string exactly, arguments included.
     */
    private void await(String event) {
        await(() -> events.contains(event), event);
    }

    private void await(Callable<Boolean> condition, String what) {
        try {
            // Checks every 5 ms for up to 10 s, and each round idles the main looper so posted
            // callbacks run. On timeout the message lists every event received.
            for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(5)) {
                assertTrue("waited for " + what + "; got " + events, System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (Exception e) {
            // Wraps exceptions thrown by the condition; the timeout's AssertionError is an Error,
            // so it passes through unwrapped.
            throw new AssertionError(e);
        }
    }

    private ConnectChannel channel(String name) throws InvalidNativeStateException {
        // Searches only the top level of the last delivered list, so channels inside nested groups
        // are not found.
        for (int i = 0; i < list.getNodeCount(); i++) {
            ConnectNode n = list.getNodeAt(i);
            if (n instanceof ConnectChannel && ((ConnectChannel) n).getName().equals(name)) return (ConnectChannel) n;
        }
        throw new AssertionError("no channel " + name);
    }

    /** The engine's mDNS discoverer, the app's own MdnsDiscoverer. */
    private MdnsDiscoverer discoverer() {
        // Reads the shadow's private field "mdns" by reflection; renaming that field breaks this
        // helper.
        return ReflectionHelpers.getField(ShadowConnectReceiver.of(service), "mdns");
    }

    /** The example venue with stations only, no control service, its first station split over eight TXT values. */
    private String stationsOnly() throws Exception {
        JSONObject venue = new JSONObject(new String(Files.readAllBytes(Paths.get(VENUE)), StandardCharsets.UTF_8));
        venue.remove("public");
        // The new station goes first, ahead of the venue's own stations copied below; its eight
        // pieces joined in order form
        // {"code":"BAR-BOX","listId":"30000003","name":"Bar","uplink":false}.
        JSONArray stations = new JSONArray().put(new JSONObject().put("name", "Bar box").put("txt", new JSONArray(Arrays.asList(
                "{\"code\":", "\"BAR-BOX\",", "\"listId\":", "\"30000003\",", "\"name\":", "\"Bar\"", ",\"uplink\":false", "}"))));
        for (int i = 0; i < venue.getJSONArray("stations").length(); i++) stations.put(venue.getJSONArray("stations").get(i));
        // The file is removed when the JVM exits; its path goes to bind in place of the venue.
        Path file = Files.createTempFile("venue", ".json");
        file.toFile().deleteOnExit();
        Files.write(file, venue.put("stations", stations).toString().getBytes(StandardCharsets.UTF_8));
        return file.toString();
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
        // The tour group is the second-to-last top-level node; a wrong password returns false, and
        // only after the right one is its first channel read.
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
        // The second argument is the backend IP, which the service then reports as forced.
        service.restartDiscoveryWith("r0", "127.0.0.2", "");
        assertEquals("127.0.0.2", service.getForcedBackendIP());
        await("handleNotification[DiscoveryFailure]");
    }

    @Test
    public void aPrivateListIdGivesItsList() throws Exception {
        bind(VENUE);
        await("handleUpdatedState[Connected]");
        // Cleared so that the await below matches the Connected that follows the restart, not the
        // one from bind.
        events.clear();
        service.restartDiscoveryWith("0r", "", "12345678");
        await("handleUpdatedState[Connected]");
        assertFalse(service.isCurrentListPublic());
        assertEquals("20000001", channel("Board meeting").getSingleChannelListId());
        // An unknown list id is reported as a server message.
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
        // An unknown code invalidates the lookup.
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
        // The peak is polled until the streamed audio arrives; after stop it must be exactly 0.
        await(() -> service.getNextAudioPeak() > 0.05f, "a peak of the streamed tone");
        // Cleared so that the Stopped awaited next comes from this stop.
        events.clear();
        service.stop();
        await("handleUpdatedPlaybackState[Stopped]");
        assertEquals(0f, service.getNextAudioPeak(), 0f);
    }

    @Test
    public void theLocksAreLetGoWhenDiscoveryStopsDuringPlaybackAndDestroyReleasesTheWifiRequest() throws Exception {
        bind(VENUE);
        await("handleUpdatedState[Connected]");
        // The locks are taken before playback, so the same objects are checked after stop.
        Object receiver = ReflectionHelpers.getField(service, "connectReceiver");
        PowerManager.WakeLock wakeLock = ReflectionHelpers.getField(receiver, "wakeLock");
        WifiManager.MulticastLock multicastLock = ReflectionHelpers.getField(receiver, "multicastLock");
        service.play(channel("Floor (English)"));
        await("handleUpdatedPlaybackState[Playing]");
        // Discovery is stopped while playing, and the looper is idled to run its posted work
        // before playback stops.
        discoverer().stopDiscovery();
        shadowOf(Looper.getMainLooper()).idle();
        service.stop();
        // The wake lock is polled because it may be released after the Stopped callback; the
        // multicast lock is then checked once.
        await(() -> !wakeLock.isHeld(), "the wake lock let go after Stopped");
        assertFalse(multicastLock.isHeld());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports network 1 as available to every registered callback, so the process becomes
        // bound to it.
        for (ConnectivityManager.NetworkCallback c : shadowOf(cm).getNetworkCallbacks()) c.onAvailable(ShadowNetwork.newInstance(1)); // the Wi-Fi is up
        assertNotNull(cm.getBoundNetworkForProcess());
        controller.destroy();
        // Set to null so the teardown does not destroy the service again.
        controller = null;
        assertTrue("no Wi-Fi request or callback is left", shadowOf(cm).getNetworkCallbacks().isEmpty());
        assertNull("the process is no longer bound to it", cm.getBoundNetworkForProcess());
    }

    @Test
    public void talkPermissionIsGrantedFromTheServersQueue() throws Exception {
        bind(VENUE);
        await("handleUpdatedState[Connected]");
        service.openUplinkSession(channel("Q&A microphone"));
        await("handleUplinkMuteState[MuteOff]");
        // Another listener queues first, so this one waits at position 1 until that listener
        // returns the microphone.
        server.talk("another-listener", "c-qa", "request");
        service.requestUplinkTalkPermission();
        await("handleUplinkWaitingQueuePosition[1, false]");
        server.talk("another-listener", "c-qa", "return");
        await("handleUplinkTalkPermission[Accepted]");
    }

    @Test
    public void mdnsStationsFormTheStationGroupAndEnteringOneConnects() throws Exception {
        bind(stationsOnly());
        // The test needs both the MDNS state and two stations, since the group can be delivered
        // before all stations are added.
        await(() -> events.contains("handleUpdatedState[MDNS]") && stations.getNodeCount() == 2, "both stations after the one of eight TXT values");
        ConnectMdnsChannel station = (ConnectMdnsChannel) stations.getNodeAt(0);
        assertEquals("30000001", station.getSingleChannelListId());
        // Entering a station goes through its QR code, with the third flag set.
        service.processLookupQRCode(station.getStationQRCode(), false, true);
        await(() -> list != null, "the station's list");
        assertEquals("30000001", channel("Stage box").getSingleChannelListId());
    }

    @Test
    public void aFailedResolveOrDiscoveryStartLeavesTheDiscovererWorking() throws Exception {
        bind(stationsOnly());
        await(() -> stations != null && stations.getNodeCount() == 2, "both stations");
        NsdManager nsdManager = (NsdManager) RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE);
        ShadowNsdManager nsd = Shadow.extract(nsdManager);
        NsdManager.DiscoveryListener discovery = nsd.getDiscoveryListeners("_mcal._tcp.").get(0);
        NsdServiceInfo gone = new NsdServiceInfo(), next = new NsdServiceInfo();
        gone.setServiceName("Gone box");
        next.setServiceName("Hall box");
        gone.setServiceType("_mcal._tcp.");
        next.setServiceType("_mcal._tcp.");
        // Both services are found back to back; the first is being resolved while the second
        // waits.
        discovery.onServiceFound(gone);
        discovery.onServiceFound(next);
        NsdManager.ResolveListener resolving = nsd.getResolveListeners(gone).get(0);
        // as a device does, the listener is let go of before the failure is reported
        ReflectionHelpers.callInstanceMethod(nsd, "removeResolveListener", ClassParameter.from(NsdManager.ResolveListener.class, resolving));
        resolving.onResolveFailed(gone, NsdManager.FAILURE_INTERNAL_ERROR);
        // The second station gets its own resolve listener once the first has failed.
        assertNotNull("the next station is resolved", nsd.getResolveListeners(next));

        // Robolectric's discovery always starts; a device drops the listener of a failed start, then reports it
        nsdManager.stopServiceDiscovery(discovery);
        discovery.onStartDiscoveryFailed("_mcal._tcp.", NsdManager.FAILURE_INTERNAL_ERROR);
        controller.destroy(); // stops the discoverer
        controller = null;
        // Runs any work posted during destroy.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
