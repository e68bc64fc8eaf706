// Stand-in for the Android host's part of an app start (Robolectric is the host): grants the
// manifest's install-time permissions, creates the manifest's content providers, binds
// ConnectReceiverService as the system would, launches the launcher activity from its launcher
// intent, runs the main looper, and reads what the screen shows (its visible texts, and a plain
// drawing of its views as a PNG).
package stubs.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordetro.connect.connectframework.ConnectReceiverService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public ServiceController<ConnectReceiverService> service;
    public ActivityController<? extends Activity> activity;

    /** Android's runtime permissions: the user grants these when the app asks; the system grants the others on install. */
    private static final List<String> RUNTIME = Arrays.asList("READ_CALENDAR", "WRITE_CALENDAR", "READ_CALL_LOG",
            "WRITE_CALL_LOG", "PROCESS_OUTGOING_CALLS", "CAMERA", "READ_CONTACTS", "WRITE_CONTACTS", "GET_ACCOUNTS",
            "ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION", "ACCESS_BACKGROUND_LOCATION", "RECORD_AUDIO",
            "READ_PHONE_STATE", "READ_PHONE_NUMBERS", "CALL_PHONE", "ANSWER_PHONE_CALLS", "ADD_VOICEMAIL", "USE_SIP",
            "ACCEPT_HANDOVER", "BODY_SENSORS", "BODY_SENSORS_BACKGROUND", "SEND_SMS", "RECEIVE_SMS", "READ_SMS",
            "RECEIVE_WAP_PUSH", "RECEIVE_MMS", "READ_EXTERNAL_STORAGE", "WRITE_EXTERNAL_STORAGE", "ACCESS_MEDIA_LOCATION",
            "ACTIVITY_RECOGNITION", "BLUETOOTH_SCAN", "BLUETOOTH_CONNECT", "BLUETOOTH_ADVERTISE", "UWB_RANGING",
            "NEARBY_WIFI_DEVICES", "POST_NOTIFICATIONS", "READ_MEDIA_IMAGES", "READ_MEDIA_VIDEO", "READ_MEDIA_AUDIO",
            "READ_MEDIA_VISUAL_USER_SELECTED");

    /**
     * The manifest's install-time permissions, as the system grants them on install, then its content providers, in
     * their init order, as the host creates them before the app runs.
     */
    @SuppressWarnings("unchecked")
    public Host providers() throws Exception {
        for (String p : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions) {
            if (!RUNTIME.contains(p.substring(p.lastIndexOf('.') + 1))) shadowOf(app).grantPermissions(p);
        }
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        if (providers == null) return this;
        Arrays.sort(providers, Comparator.comparingInt((ProviderInfo p) -> -p.initOrder));
        for (ProviderInfo p : providers) {
            try {
                Robolectric.setupContentProvider((Class<? extends ContentProvider>) Class.forName(p.name), p.authority);
            } catch (IllegalStateException alreadyInitialized) {
                // A provider that sets up process-wide state finds it from an earlier start in this JVM.
            }
        }
        return this;
    }

    /** ConnectReceiverService, created and handed to whoever binds it. */
    public Host service() {
        service = Robolectric.buildService(ConnectReceiverService.class).create();
        Intent intent = new Intent(app, ConnectReceiverService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, ConnectReceiverService.class), service.get().onBind(intent));
        return this;
    }

    /** The launcher activity, from the launcher intent or another intent, through to resumed and visible. */
    @SuppressWarnings("unchecked")
    public Host launch(Intent intent) throws Exception {
        Intent launch = intent != null ? intent : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
        // Frames follow the clock that run() advances, as a device's display does, instead of each
        // animation running to its end at once.
        ShadowChoreographer.setPaused(true);
        activity = Robolectric.buildActivity(type, launch).setup();
        return this;
    }

    /** The main looper runs for this long of real time, as the engine's answers come in from its thread. */
    public Host run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return this;
    }

    public View screen() {
        return activity.get().getWindow().getDecorView();
    }

    /** The texts a person sees: shown text views that lie at least in part on the screen. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(screen(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    /** A plain drawing of the screen: each shown view's background colour, and its text. */
    public File screenshot(File file) throws IOException {
        View root = screen();
        BufferedImage image = new BufferedImage(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        draw(root, g);
        g.dispose();
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
        return file;
    }

    private static void draw(View view, Graphics2D g) {
        Rect r = new Rect();
        if (!view.isShown() || !view.getGlobalVisibleRect(r)) return;
        Integer color = color(view.getBackground());
        if (color != null && (color >>> 24) > 0) {
            g.setColor(new Color(color, true));
            g.fillRect(r.left, r.top, r.width(), r.height());
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            TextView text = (TextView) view;
            g.setColor(new Color(text.getCurrentTextColor(), true));
            g.setFont(g.getFont().deriveFont(Math.max(8f, text.getTextSize())));
            g.drawString(text.getText().toString(), r.left + text.getPaddingLeft(),
                    r.top + (r.height() + g.getFontMetrics().getAscent()) / 2);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) draw(group.getChildAt(i), g);
        }
    }

    private static Integer color(Drawable d) {
        if (d instanceof ColorDrawable) return ((ColorDrawable) d).getColor();
        if (d instanceof GradientDrawable && ((GradientDrawable) d).getColor() != null)
            return ((GradientDrawable) d).getColor().getDefaultColor();
        return null;
    }
}
