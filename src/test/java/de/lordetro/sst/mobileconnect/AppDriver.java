package de.lordetro.sst.mobileconnect;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;

import stubs.connect.ConnectServer;
import stubs.start.Host;

/** Drives the app as the start does (stand-in server, host, launcher intent) and as a user does (texts, clicks). */
public class AppDriver implements AutoCloseable {
    public static final String VENUE = "stubs/venue.json";
    public final ConnectServer server;
    public final Host host = new Host();

    public AppDriver() throws Exception {
        this(VENUE);
    }

    public AppDriver(String venue) throws Exception {
        server = ConnectServer.start(venue, 0);
        System.setProperty(ConnectServer.DISCOVERY, "127.0.0.1:" + server.port());
        System.setProperty(ConnectServer.PORT, String.valueOf(server.port()));
    }

    /** A copy of the example venue, changed. */
    public static String venue(Consumer<JSONObject> change) throws Exception {
        JSONObject venue = new JSONObject(new String(Files.readAllBytes(Paths.get(VENUE)), StandardCharsets.UTF_8));
        change.accept(venue);
        Path file = Files.createTempFile("venue", ".json");
        file.toFile().deleteOnExit();
        Files.write(file, venue.toString().getBytes(StandardCharsets.UTF_8));
        return file.toString();
    }

    /** The stored choices of an earlier run, as the app keeps them (its activity preferences). */
    public AppDriver stored(String key, boolean value) {
        host.app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
        return this;
    }

    /** A user who agreed to the legal terms on an earlier start. */
    public AppDriver agreed() {
        return stored("AGREED_ON_LEGAL_TERMS", true);
    }

    public AppDriver launch() throws Exception {
        return launch(null);
    }

    public AppDriver launch(Intent intent) throws Exception {
        host.providers().service().launch(intent);
        return this;
    }

    public MainActivity activity() {
        return (MainActivity) host.activity.get();
    }

    /** The screen's fragment, as the app shows it in its fragment container. */
    public androidx.fragment.app.Fragment screenFragment() {
        return activity().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    public AppDriver run(long millis) throws InterruptedException {
        host.run(millis);
        return this;
    }

    /** Runs the main looper until the condition holds, or fails after ten seconds. */
    public AppDriver until(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) return this;
            host.run(50);
        }
        fail("Not seen within 10 s: " + what + "; the screen shows " + host.texts());
        return this;
    }

    public AppDriver untilShown(String text) throws InterruptedException {
        return until(text, () -> shown(text));
    }

    public boolean shown(String text) {
        return host.texts().stream().anyMatch(t -> t.contains(text));
    }

    /** The shown view whose text contains this text, once it has come on the screen. */
    public View view(String text) throws InterruptedException {
        List<View> found = new ArrayList<>();
        for (int i = 0; i < 200 && found.isEmpty(); i++) {
            if (i > 0) host.run(50);
            find(host.screen(), text, found);
        }
        assertNotNull("No view shows " + text + "; the screen shows " + host.texts(), found.isEmpty() ? null : found.get(0));
        return found.get(0);
    }

    private static void find(View view, String text, List<View> found) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) found.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) find(group.getChildAt(i), text, found);
        }
    }

    /** A tap on the view that shows this text (or on its nearest clickable parent, as a touch reaches it). */
    public AppDriver click(String text) throws InterruptedException {
        View v = view(text);
        while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        if (v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        } else {
            v.performClick();
        }
        return run(100);
    }

    public AppDriver click(View view) throws InterruptedException {
        view.performClick();
        return run(100);
    }

    public AppDriver back() throws InterruptedException {
        activity().getOnBackPressedDispatcher().onBackPressed();
        return run(100);
    }

    @Override
    public void close() {
        if (host.activity != null) host.activity.pause().stop().destroy();
        if (host.service != null) host.service.destroy();
        server.stop();
        System.clearProperty(ConnectServer.DISCOVERY);
        System.clearProperty(ConnectServer.PORT);
    }
}
