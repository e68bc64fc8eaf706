/*
 * Stand-in for the native library connectframework (its ConnectReceiver part): Robolectric runs these
 * methods in place of ConnectReceiver's natives (the framework package is instrumented, and this shadow is
 * registered in robolectric.properties). A small engine: it finds the venue's connect server (the stand-in
 * ConnectServer), keeps the state the framework reads, and answers through the delegate that init hands
 * over, from its own worker thread as a native library would (the delegate posts to the main looper).
 * While a list stands, it follows the server's revisions of it (a changed venue file) as a new list.
 *
 * Settings (system properties): connect.discovery.address, host:port where discovery finds the server
 * (a real engine searches the network; default 127.0.0.1:<connect.server.port>); a backend IP that the app
 * sets is reached at connect.server.port (default: the port of the discovery address). The venue's mDNS
 * stations, which the server lists, are announced on the network (Robolectric's NsdManager) when discovery
 * starts.
 */
package stubs.connect;

import static java.nio.charset.StandardCharsets.UTF_8;
import static stubs.connect.ConnectServer.parse;
import static stubs.connect.ConnectServer.put;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;
import com.lordetro.connect.connectframework.ConnectChannel;
import com.lordetro.connect.connectframework.ConnectReceiver;
import com.lordetro.connect.connectframework.ConnectReceiverDelegate;
import com.lordetro.connect.connectframework.ConnectReceiverService;
import com.lordetro.connect.connectframework.ConnectTypeNotification;
import com.lordetro.connect.connectframework.ConnectTypePlayback;
import com.lordetro.connect.connectframework.ConnectTypeQRCodeEvent;
import com.lordetro.connect.connectframework.ConnectTypeServerMessage;
import com.lordetro.connect.connectframework.ConnectTypeState;
import com.lordetro.connect.connectframework.ConnectTypeStreamStatus;
import com.lordetro.connect.connectframework.ConnectTypeUplinkError;
import com.lordetro.connect.connectframework.ConnectTypeUplinkMuteState;
import com.lordetro.connect.connectframework.ConnectTypeUplinkSpeakerMuteState;
import com.lordetro.connect.connectframework.ConnectTypeUplinkTalkPermission;
import com.lordetro.connect.connectframework.ConnectTypeUplinkTokenLifetime;
import com.lordetro.connect.connectframework.MdnsDiscoverer;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(value = ConnectReceiver.class, isInAndroidSdk = false)
public class ShadowConnectReceiver {
    public static final String DISCOVERY = ConnectServer.DISCOVERY;
    private static final String MDNS_TYPE = "_mcal._tcp.";

    /** Stored settings (clarity, inputGain, hearingSupport, foreground, ...), for the getters and for tests. */
    public final Map<String, Object> settings = new ConcurrentHashMap<>();
    private final String session = UUID.randomUUID().toString();
    private final Map<String, JSONObject> stations = new LinkedHashMap<>();
    private final ConcurrentLinkedQueue<Float> peaks = new ConcurrentLinkedQueue<>();
    private ScheduledExecutorService worker;
    private Handler main;
    private ConnectReceiverDelegate delegate;
    private MdnsDiscoverer mdns;
    private volatile String forcedIp = "", listId = "", server = "", talk = "";
    private volatile boolean isPublic = true, isStatic, nextGen, noControlServer, mdnsStarted, resume, closed;
    private volatile int generation, announced, talkPosition;
    private volatile float peak;
    private volatile ConnectTypeState state;
    private volatile ConnectTypePlayback playback = ConnectTypePlayback.Stopped;
    private volatile JSONObject playing, last, uplink;
    private volatile HttpURLConnection stream;

    /** The engine behind a bound service's receiver. */
    public static ShadowConnectReceiver of(ConnectReceiverService service) {
        return Shadow.extract(ReflectionHelpers.getField(service, "connectReceiver"));
    }

    @Implementation
    protected static String getVersion() {
        return "standin-1.0";
    }

    @Implementation
    protected void init(ConnectReceiverDelegate delegate, String clientId, String appVersion, ConnectivityManager cm, MdnsDiscoverer discoverer) {
        worker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "connectframework");
            t.setDaemon(true);
            return t;
        });
        main = new Handler(Looper.getMainLooper());
        this.delegate = delegate;
        mdns = discoverer;
        settings.put("clientId", clientId);
        settings.put("appVersion", appVersion);
        rediscover();
    }

    @Implementation
    protected void destroy() {
        closed = true;
        worker.shutdownNow();
        closeStream();
        if (mdnsStarted) mdns.stopDiscovery();
    }

    // ---- discovery and lists

    @Implementation
    protected String getForcedBackendIP() {
        return forcedIp;
    }

    /** The app's opcodes: the first letter acts on the backend IP, the second on the list id (r set, d forget, 0 keep). */
    @Implementation
    protected void restartDiscoveryWith(String opcodes, String ipAddress, String channelListId) {
        if (opcodes.charAt(0) == 'r') forcedIp = ipAddress;
        if (opcodes.charAt(0) == 'd') forcedIp = "";
        if (opcodes.charAt(1) == 'r') listId = channelListId;
        if (opcodes.charAt(1) == 'd') listId = "";
        rediscover();
    }

    @Implementation
    protected void leaveServiceDeniedState() {
        if (state == ConnectTypeState.ServiceDenied) rediscover();
    }

    @Implementation
    protected boolean isCurrentListStatic() {
        return isStatic;
    }

    @Implementation
    protected boolean isCurrentListPublic() {
        return isPublic;
    }

    @Implementation
    protected boolean isNextGen() {
        return nextGen;
    }

    private void rediscover() {
        int g = ++generation;
        run(() -> {
            if (g == generation) discover(); // a newer request supersedes this one
        });
    }

    private void discover() {
        stopAudio();
        noControlServer = false;
        state(ConnectTypeState.ServiceDiscovery);
        String addr = address(forcedIp);
        if (forcedIp.isEmpty()) startMdns(addr);
        JSONObject r = call(addr, "/list", "id", listId);
        if (r != null && r.has("error") && !listId.isEmpty()) {
            message(r.optString("error")); // no such list id: back to the public list
            listId = "";
            r = call(addr, "/list");
        }
        if (r != null && !r.has("error")) {
            server = addr;
            deliver(r, listId.isEmpty(), false);
            follow(generation, addr, listId, r.optInt("revision"));
            return;
        }
        noControlServer = forcedIp.isEmpty(); // then the stations that mDNS finds are the list
        if (noControlServer && !stations.isEmpty()) enterMdns();
        else if (!noControlServer || announced == 0) delegate.handleNotification(ConnectTypeNotification.DiscoveryFailure);
    }

    private void deliver(JSONObject list, boolean asPublic, boolean asStatic) {
        isPublic = asPublic;
        isStatic = asStatic;
        nextGen = list.optBoolean("nextGen");
        delegate.handleAppCustomization(NodeShadows.customization(list.optJSONObject("customization")));
        delegate.handleUpdatedMedia(NodeShadows.group(this, list, null));
        state(ConnectTypeState.Connected);
    }

    /** The control connection: while this list stands, a new revision of it on the server reaches the app. */
    private void follow(int g, String addr, String id, int revision) {
        try {
            worker.schedule(() -> {
                if (g != generation || isStatic) return;
                JSONObject r = call(addr, "/list", "id", id);
                boolean changed = r != null && !r.has("error") && r.optInt("revision") != revision;
                if (changed) delegate.handleUpdatedMedia(NodeShadows.group(this, r, null));
                follow(g, addr, id, changed ? r.optInt("revision") : revision);
            }, 500, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            // destroyed meanwhile
        }
    }

    /** A lookup code as it stands, or JSON {"code": ..., "ip": optional server IP}. */
    @Implementation
    protected void processLookupQRCode(String qrCode, boolean alreadyValid, boolean station) {
        run(() -> {
            JSONObject c = parse(qrCode);
            String addr = address(c.optString("ip", station ? "" : forcedIp));
            JSONObject r = call(addr, "/lookup", "code", c.optString("code"));
            if (r == null || r.has("error")) {
                String event = r == null ? "ConnectionError" : station ? "OutdatedMdns" : r.optString("error");
                delegate.handleQRCodeEvent(named(ConnectTypeQRCodeEvent.class, event, ConnectTypeQRCodeEvent.Other));
            } else if (station) {
                server = addr; // connected to the station; the app stays in its mDNS list
                isStatic = true;
                delegate.handleUpdatedMedia(NodeShadows.group(this, r, null));
            } else {
                stopAudio();
                server = addr;
                state(ConnectTypeState.ServiceDiscovery);
                deliver(r, false, true);
                delegate.storeCurrentStandaloneQRCode();
            }
        });
    }

    // ---- mDNS

    private void startMdns(String addr) {
        if (mdnsStarted || mdns == null) return;
        mdnsStarted = true;
        mdns.startDiscovery();
        JSONObject r = call(addr, "/stations");
        JSONArray list = r == null ? null : r.optJSONArray("stations");
        announced = list == null ? 0 : list.length();
        if (announced > 0) main.post(() -> announce(list)); // after startDiscovery's own post
    }

    /** The network's part: each station answers the discovery, then each resolve. */
    private void announce(JSONArray list) {
        ShadowNsdManager nsd = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE));
        List<NsdServiceInfo> infos = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject st = list.optJSONObject(i);
            NsdServiceInfo info = new NsdServiceInfo();
            info.setServiceName(st.optString("name"));
            info.setServiceType(MDNS_TYPE);
            JSONArray txt = st.optJSONArray("txt");
            for (int k = 0; txt != null && k < txt.length(); k++) info.setAttribute(String.valueOf(k), txt.optString(k));
            infos.add(info);
            for (NsdManager.DiscoveryListener l : nsd.getDiscoveryListeners(MDNS_TYPE)) l.onServiceFound(info);
        }
        resolve(nsd, infos);
    }

    private void resolve(ShadowNsdManager nsd, List<NsdServiceInfo> infos) {
        boolean any = false;
        for (NsdServiceInfo info : infos) {
            List<NsdManager.ResolveListener> waiting = nsd.getResolveListeners(info);
            for (NsdManager.ResolveListener l : waiting == null ? List.<NsdManager.ResolveListener>of() : waiting) {
                ReflectionHelpers.callInstanceMethod(nsd, "removeResolveListener", ClassParameter.from(NsdManager.ResolveListener.class, l));
                l.onServiceResolved(info);
                any = true;
            }
        }
        if (any) main.post(() -> resolve(nsd, infos)); // the discoverer resolves one at a time
    }

    /** Called by MdnsDiscoverer: (service name, 0 add / 1 remove, the station's code from its TXT values). */
    @Implementation
    protected void onMdnsDiscovery(String name, int reason, String qrCode) {
        run(() -> {
            if (reason == 1) {
                stations.remove(name);
            } else {
                JSONObject st = parse(qrCode);
                stations.put(name, put(st, "name", st.optString("name", name), "id", st.optString("code", name), "qr", qrCode));
            }
            if (noControlServer) enterMdns();
        });
    }

    private void enterMdns() {
        delegate.handleUpdatedMdnsMedia(NodeShadows.mdnsGroup(new ArrayList<>(stations.values())));
        if (state != ConnectTypeState.MDNS) state(ConnectTypeState.MDNS);
    }

    @Implementation
    protected void mdnsCutControlConnection() {
        run(() -> {
            stopAudio();
            isStatic = false;
            if (noControlServer) enterMdns();
        });
    }

    // ---- channels

    @Implementation
    protected void verifyPin(ConnectChannel channel, String pin) {
        JSONObject c = NodeShadows.jsonOf(channel);
        if (c == null) return;
        run(() -> {
            JSONObject r = call(server, "/pin", "channel", c.optString("id"), "pin", pin);
            String result = r == null ? "Other" : r.optString("result", r.optString("error"));
            if (result.equals("PinVerified")) put(c, "knowsPin", true);
            message(result);
        });
    }

    /** Asks the server to unlock a group or channel; its answer, or null. Blocks: the app's unlock calls are synchronous. */
    JSONObject unlock(String kind, String id, String password) {
        JSONObject r = call(server, "/unlock", kind, id, "password", password);
        return r == null || r.has("error") ? null : r;
    }

    // ---- playback

    @Implementation
    protected void playChannel(ConnectChannel channel) {
        JSONObject c = NodeShadows.jsonOf(channel);
        if (c != null) run(() -> play(c));
    }

    @Implementation
    protected void playNative() {
        run(() -> {
            if (last != null) play(last);
        });
    }

    @Implementation
    protected void togglePlayPauseNative() {
        run(() -> {
            if (playing != null) stopAudio();
            else if (last != null) play(last);
        });
    }

    @Implementation
    protected void pause() {
        run(this::stopAudio);
    }

    @Implementation
    protected void stop() {
        run(this::stopAudio);
    }

    @Implementation
    protected void restartAudioStream() {
        run(() -> {
            if (playing != null) play(playing);
        });
    }

    @Implementation
    protected boolean isChannelPlaying(ConnectChannel channel) {
        JSONObject c = NodeShadows.jsonOf(channel), p = playing;
        return c != null && p != null && c.optString("id").equals(p.optString("id"));
    }

    @Implementation
    protected float getNextAudioPeak() {
        Float p = peaks.poll();
        if (p != null) peak = p;
        return playing == null ? 0f : peak;
    }

    private void play(JSONObject c) {
        closeStream();
        playback(ConnectTypePlayback.WaitingForConnectOk);
        try {
            HttpURLConnection s = open(server, "/audio", "channel", c.optString("id"));
            if (s.getResponseCode() != HttpURLConnection.HTTP_OK) {
                String refused = parse(new String(s.getErrorStream().readAllBytes(), UTF_8)).optString("error");
                if (refused.equals("StreamingLimit")) message(refused);
                else delegate.handleUpdatedStreamStatus(ConnectTypeStreamStatus.NoStream);
                playback(ConnectTypePlayback.Stopped);
                return;
            }
            playback(ConnectTypePlayback.WaitingForStreamingOk);
            String type = String.valueOf(s.getContentType());
            int rate = type.contains("rate=") ? Integer.parseInt(type.substring(type.indexOf("rate=") + 5).split(";")[0]) : 16000;
            stream = s;
            playing = last = c;
            Thread reader = new Thread(() -> read(s, rate), "connectframework-audio");
            reader.setDaemon(true);
            reader.start();
            playback(ConnectTypePlayback.Playing);
            delegate.handleUpdatedStreamStatus(ConnectTypeStreamStatus.Good);
        } catch (IOException | RuntimeException e) {
            delegate.handleUpdatedStreamStatus(ConnectTypeStreamStatus.NoStream);
            playback(ConnectTypePlayback.Stopped);
        }
    }

    /** Reads the PCM stream in 20 ms frames and keeps each frame's peak (0..1) for getNextAudioPeak. */
    private void read(HttpURLConnection s, int rate) {
        byte[] frame = new byte[rate / 50 * 2];
        try (InputStream in = s.getInputStream()) {
            while (stream == s && in.readNBytes(frame, 0, frame.length) == frame.length) {
                int max = 0;
                for (int i = 0; i < frame.length; i += 2) max = Math.max(max, Math.abs((short) ((frame[i] & 0xff) | (frame[i + 1] << 8))));
                if (peaks.size() > 50) peaks.poll();
                peaks.add(max / 32768f);
            }
        } catch (IOException e) {
            // the stream ended
        }
        run(() -> {
            if (stream == s) { // lost while playing
                delegate.handleUpdatedStreamStatus(ConnectTypeStreamStatus.NoStream);
                stopAudio();
            }
        });
    }

    private void stopAudio() {
        if (playback == ConnectTypePlayback.Stopped) return;
        playback(ConnectTypePlayback.Stopping);
        closeStream();
        playback(ConnectTypePlayback.Stopped);
    }

    private void closeStream() {
        HttpURLConnection s = stream;
        stream = null;
        playing = null;
        peaks.clear();
        if (s != null) s.disconnect();
    }

    // ---- uplink

    @Implementation
    protected boolean openUplinkSession(ConnectChannel channel) {
        JSONObject c = NodeShadows.jsonOf(channel);
        if (c == null) return false;
        run(() -> {
            JSONObject r = call(server, "/uplink", "channel", c.optString("id"), "op", "open");
            if (r == null || r.has("error")) {
                delegate.handleUplinkError(named(ConnectTypeUplinkError.class, r == null ? "NoControlConnection" : r.optString("error"), ConnectTypeUplinkError.WrongState));
                return;
            }
            uplink = c;
            delegate.handleUplinkMuteState(named(ConnectTypeUplinkMuteState.class, r.optString("mute"), ConnectTypeUplinkMuteState.Null));
        });
        return c.optBoolean("uplink");
    }

    @Implementation
    protected void closeUplinkSession() {
        run(() -> {
            JSONObject u = uplink;
            endTalk();
            uplink = null;
            if (u != null) call(server, "/uplink", "channel", u.optString("id"), "op", "close");
        });
    }

    @Implementation
    protected void requestUplinkTalkPermission() {
        run(() -> {
            if (uplink == null) delegate.handleUplinkError(ConnectTypeUplinkError.NotSubscribed);
            else talk("request");
        });
    }

    @Implementation
    protected void returnUplinkTalkPermission() {
        run(() -> {
            JSONObject u = uplink;
            endTalk();
            if (u != null) call(server, "/talk", "channel", u.optString("id"), "op", "return");
        });
    }

    @Implementation
    protected void acknowledgeTalkPermission() {
        settings.put("talkPermissionAcknowledged", talk);
    }

    /** Asks the server's talk queue, tells the app what changed, and asks again while waiting or holding a limited permission. */
    private void talk(String op) {
        JSONObject u = uplink, r = u == null ? null : call(server, "/talk", "channel", u.optString("id"), "op", op);
        String permission = r == null ? "Denied" : r.optString("permission");
        int position = r == null ? 0 : r.optInt("position");
        if (!permission.equals(talk) || position != talkPosition) {
            if (permission.equals("Waiting") || permission.equals("Accepted")) delegate.handleUplinkWaitingQueuePosition(position, false);
            if (!permission.equals("Waiting") && !permission.equals("None")) {
                delegate.handleUplinkTalkPermission(named(ConnectTypeUplinkTalkPermission.class, permission, ConnectTypeUplinkTalkPermission.Denied));
            }
            if (permission.equals("Accepted")) {
                delegate.handleUplinkTokenLifetime(named(ConnectTypeUplinkTokenLifetime.class, r.optString("lifetime"), ConnectTypeUplinkTokenLifetime.Invalid));
            }
        }
        talk = permission;
        talkPosition = position;
        if (permission.equals("Revoked")) stopTalking();
        if (permission.equals("Waiting") || (permission.equals("Accepted") && r.optString("lifetime").equals("Temporary"))) {
            worker.schedule(() -> {
                if (!talk.isEmpty()) talk("status");
            }, 250, TimeUnit.MILLISECONDS);
        }
    }

    private void endTalk() {
        talk = "";
        talkPosition = 0;
        stopTalking();
    }

    @Implementation
    protected void startUplinkTalk(ConnectChannel channel, boolean voipMode) {
        run(this::startTalking);
    }

    @Implementation
    protected void startUplinkTalkWithDevice(ConnectChannel channel, boolean voipMode, int audioDeviceId, int audioSource) {
        settings.put("uplinkDevice", audioDeviceId);
        run(this::startTalking);
    }

    private void startTalking() {
        if (!talk.equals("Accepted")) {
            delegate.handleUplinkError(ConnectTypeUplinkError.TalkNotPossible);
            return;
        }
        resume = playing != null;
        closeStream();
        playback(resume ? ConnectTypePlayback.PausedForUplink : ConnectTypePlayback.Uplink);
        delegate.handleUplinkSpeakerMute(ConnectTypeUplinkSpeakerMuteState.MuteOff);
    }

    @Implementation
    protected void stopUplinkTalk() {
        run(this::stopTalking);
    }

    private void stopTalking() {
        if (playback != ConnectTypePlayback.Uplink && playback != ConnectTypePlayback.PausedForUplink) return;
        if (resume && last != null) play(last);
        else playback(ConnectTypePlayback.Stopped);
        resume = false;
    }

    @Implementation
    protected void neverMindPreviousDownlinkStream() {
        resume = false;
    }

    // ---- stored settings

    @Implementation protected void setExclusiveCore(int coreId) { settings.put("exclusiveCore", coreId); }
    @Implementation protected void setInitialAudioParams(String json) { settings.put("initialAudioParams", json); }
    @Implementation protected void setBufferLevel(float level, boolean active) { settings.put("bufferLevel", level); }
    @Implementation protected int getClarity() { return (Integer) settings.getOrDefault("clarity", 0); }
    @Implementation protected void setClarity(int clarity) { settings.put("clarity", clarity); }
    @Implementation protected void setDSPParameter(String key, float value) { settings.put("dsp." + key, value); }
    @Implementation protected void setUplinkMaxGain(float maxGain) { settings.put("uplinkMaxGain", maxGain); }
    @Implementation protected void setUplinkInputDamping(float damping) { settings.put("uplinkInputDamping", damping); }
    @Implementation protected void enableStatsPlotting(boolean enabled) { settings.put("statsPlotting", enabled); }
    @Implementation protected void enableHearingSupport(boolean enabled) { settings.put("hearingSupport", enabled); }
    @Implementation protected boolean isHearingSupportEnabled() { return (Boolean) settings.getOrDefault("hearingSupport", false); }
    @Implementation protected void setInputGain(int inputGain) { settings.put("inputGain", inputGain); }
    @Implementation protected int getInputGain() { return (Integer) settings.getOrDefault("inputGain", 0); }
    @Implementation protected void shouldUseCallback(boolean use) { settings.put("useCallback", use); }
    @Implementation protected void resetSADThresholdMin() { settings.merge("sadThresholdMinResets", 1, (a, b) -> (Integer) a + 1); }
    @Implementation protected void goToBackground() { settings.put("foreground", "background"); }
    @Implementation protected void goToForeground() { settings.put("foreground", "foreground"); }
    @Implementation protected void goToForegroundSilently() { settings.put("foreground", "silently"); }

    // ---- helpers

    private void state(ConnectTypeState s) {
        state = s;
        delegate.handleUpdatedState(s);
    }

    private void playback(ConnectTypePlayback p) {
        playback = p;
        delegate.handleUpdatedPlaybackState(p);
    }

    private void message(String name) {
        delegate.handleServerMessage(named(ConnectTypeServerMessage.class, name, ConnectTypeServerMessage.Other));
    }

    static <E extends Enum<E>> E named(Class<E> type, String name, E otherwise) {
        for (E e : type.getEnumConstants()) if (e.name().equals(name)) return e;
        return otherwise;
    }

    private void run(Runnable task) {
        try {
            if (!closed) worker.execute(task);
        } catch (RejectedExecutionException e) {
            // destroyed meanwhile
        }
    }

    /** host:port of the server: the discovery address, or the given IP at the server port. */
    private static String address(String ip) {
        String discovery = System.getProperty(DISCOVERY, ""), port = System.getProperty(ConnectServer.PORT, "");
        if (discovery.isEmpty() && !port.isEmpty()) discovery = "127.0.0.1:" + port;
        if (ip.isEmpty()) return discovery;
        return ip + ":" + (port.isEmpty() ? discovery.substring(discovery.lastIndexOf(':') + 1) : port);
    }

    /** The server's JSON answer, or null where no server answers. */
    private JSONObject call(String addr, String path, String... kv) {
        try {
            HttpURLConnection c = open(addr, path, kv);
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                return new JSONObject(new String(in.readAllBytes(), UTF_8));
            }
        } catch (IOException | JSONException | RuntimeException e) {
            return null;
        }
    }

    private HttpURLConnection open(String addr, String path, String... kv) throws IOException {
        StringBuilder q = new StringBuilder("?session=").append(session);
        for (int i = 0; i + 1 < kv.length; i += 2) q.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], UTF_8));
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + addr + path + q).openConnection(Proxy.NO_PROXY);
        c.setConnectTimeout(2000);
        c.setReadTimeout(5000);
        return c;
    }
}
