/*
 * Tests the channel list under Robolectric on venues without branding. They cover its rows,
 * groups, search, password and PIN prompts, the status page when no server answers, and how it
 * follows the server when the venue file changes. Helpers read every row through the list's
 * adapter, type into the search field, confirm the latest dialog, and fill the PIN sheet one field
 * per digit. restored() recreates the activity from saved state, so tests can check what survives
 * a rotation. pinResults also calls ChannelsFragment.handlePinResult directly to feed it late or
 * mismatched results.
 */
package de.lordetro.sst.mobileconnect;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lordetro.connect.connectframework.ConnectChannel;

import de.lordetro.sst.mobileconnect.ui.PinRequestBottomSheetDialogFragment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The channel list: through the app as the start launches it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ChannelListTest {
    private AppDriver app;

    @After
    public void close() {
        if (app != null) app.close();
    }

    /** A copy of the example venue without its branding, changed. */
    static String venue(Consumer<JSONObject> change) throws Exception {
        // Branding is removed first, so no venue onboarding comes between launch and the list.
        return AppDriver.venue(v -> {
            v.remove("customization");
            change.accept(v);
        });
    }

    /**
     * Wraps the checked JSONException so venues can be built inside lambdas; the test strings use
     * single quotes, which org.json's parser accepts.
     */
    static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * put returns the node itself, so the result can be chained or passed on as the changed value.
     */
    static JSONObject set(JSONObject node, String key, Object value) {
        try {
            return node.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The venue's top-level public node with this id. */
    static JSONObject node(JSONObject venue, String id) {
        // Searches only the top level of "public"; a node without an id reads as "" and so never
        // matches.
        JSONArray nodes = venue.optJSONArray("public");
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject n = nodes.optJSONObject(i);
            if (n.optString("id").equals(id)) return n;
        }
        throw new AssertionError("no node " + id);
    }

    private AppDriver start(Consumer<JSONObject> change) throws Exception {
        // Stored agreement skips the legal screen, and waiting for the first public channel means
        // the list has loaded.
        app = new AppDriver(venue(change)).agreed().launch();
        return app.untilShown("Floor (English)");
    }

    private ChannelsFragment list() {
        return (ChannelsFragment) app.screenFragment();
    }

    private ListView listView() {
        return app.activity().findViewById(R.id.channels_list_view);
    }

    /** Each row as the list draws it: name, id text and the feature icons' descriptions. */
    private List<String> rows() {
        ListView list = listView();
        List<String> rows = new ArrayList<>();
        // Starts after the header views, since the adapter counts them too. Passing no convertView
        // builds a fresh row for each position, so rows scrolled off screen are read as well, e.g.
        // "Floor (English) | ID 10000001 | Listen".
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder s = new StringBuilder(((TextView) row.findViewById(R.id.channels_list_item_text)).getText())
                    .append(" | ").append(((TextView) row.findViewById(R.id.channels_list_item_id)).getText());
            ViewGroup features = row.findViewById(R.id.channels_list_item_features_container);
            for (int k = 0; k < features.getChildCount(); k++) s.append(" | ").append(features.getChildAt(k).getContentDescription());
            rows.add(s.toString());
        }
        return rows;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // The name is the text before the first " | " of the row.
        for (String row : rows()) names.add(row.substring(0, row.indexOf(" | ")));
        return names;
    }

    /** Scrolls to the row and taps it. */
    private void tapRow(String name) throws InterruptedException {
        int at = names().indexOf(name);
        if (at < 0) throw new AssertionError("No row " + name + " in " + rows());
        // names() counts data rows only, so the header count is added back; scrolling first puts
        // the row on screen, where AppDriver.view can find it.
        listView().setSelection(at + listView().getHeaderViewsCount());
        app.run(100).click(name);
    }

    private void untilOnChannel(String name) throws InterruptedException {
        // Both conditions are needed: a channel screen alone may belong to another channel.
        app.until("the channel screen of " + name, () -> app.screenFragment() instanceof ChannelFragment && app.shown(name));
    }

    private EditText search() {
        return app.activity().findViewById(R.id.channels_edit_id_search);
    }

    private void type(String text) throws InterruptedException {
        search().requestFocus();
        search().setText(text);
        // The wait lets the filter apply before rows are read.
        app.run(200);
    }

    private void done() throws InterruptedException {
        // DONE submits what was typed; the tests below show an 8-digit id opening a channel, a PIN
        // sheet or the server's list for that code.
        search().onEditorAction(EditorInfo.IME_ACTION_DONE);
        app.run(200);
    }

    private void password(String password) throws InterruptedException {
        // The latest dialog is the password prompt just opened by tapping a locked row.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.dialog_edit_text)).setText(password);
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.run(150);
    }

    private String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private PinRequestBottomSheetDialogFragment pinSheet() {
        return list().getCurrentPinRequest();
    }

    /** The PIN sheet asks, its dialog on the screen. */
    private boolean sheetUp() {
        // The fragment can exist while inactive or before its dialog is built, so all three are
        // checked, the null check first.
        return pinSheet() != null && pinSheet().isActive() && pinSheet().getDialog() != null;
    }

    private String pinSheetText(int id) {
        return ((TextView) pinSheet().getDialog().findViewById(id)).getText().toString();
    }

    /** Types into the PIN sheet as a listener does: a digit per field, "<" for DEL. */
    private void pin(String keys) throws InterruptedException {
        // at is the current field: a digit fills it and moves right, "<" sends DEL to it and moves
        // left. For "29<46813": 2 and 9 fill fields 1 and 2, DEL hits empty field 3, 4 overwrites
        // field 2, and the rest give 246813.
        Dialog sheet = pinSheet().getDialog();
        int[] fields = {R.id.pin_sheet_input_1, R.id.pin_sheet_input_2, R.id.pin_sheet_input_3,
                R.id.pin_sheet_input_4, R.id.pin_sheet_input_5, R.id.pin_sheet_input_6};
        int at = 0;
        for (char key : keys.toCharArray()) {
            if (key == '<') {
                EditText field = sheet.findViewById(fields[at]);
                field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                at--;
            } else {
                ((EditText) sheet.findViewById(fields[at])).setText(String.valueOf(key));
                at++;
            }
            app.run(50);
        }
        // The closing wait lets the full PIN be submitted and the app handle the answer.
        app.run(300);
    }

    private void edit(String venue, Consumer<JSONObject> change) throws Exception {
        // Rewrites the very file the running server was started with; the tests then wait for the
        // app to show the change.
        JSONObject v = new JSONObject(new String(Files.readAllBytes(Paths.get(venue)), UTF_8));
        change.accept(v);
        Files.write(Paths.get(venue), v.toString().getBytes(UTF_8));
    }

    /** The system ends the activity, its state saved, and restores it in a new one, as after a rotation. */
    private void restored() throws InterruptedException {
        Bundle state = new Bundle();
        Intent intent = app.activity().getIntent();
        // State is saved before destroy, as the system does; the new activity replaces
        // host.activity so AppDriver.activity() returns it.
        app.host.activity.pause().stop().saveInstanceState(state).destroy();
        app.host.activity = Robolectric.buildActivity(MainActivity.class, intent).setup(state);
        app.untilShown("Floor (English)");
    }

    private ConnectChannel channel(String name) throws Exception {
        // Only the root group's direct nodes are searched, so a channel inside a group is not
        // found.
        for (int i = 0; i < app.activity().getRootConnectGroup().getNodeCount(); i++) {
            Object node = app.activity().getRootConnectGroup().getNodeAt(i);
            if (node instanceof ConnectChannel && ((ConnectChannel) node).getName().equals(name)) return (ConnectChannel) node;
        }
        throw new AssertionError("no channel " + name);
    }

    @Test
    public void listShowsTheServersChannelsAndGroupsEntersGroupsAndFollowsTheServer() throws Exception {
        // Adds a group with one channel, an empty group and a group holding only a feed.
        String venue = venue(v -> v.optJSONArray("public")
                .put(json("{'group':'Floors','id':'g-floors','nodes':[{'channel':'Balcony','id':'c-bal','listId':'10000009','key':'BA1C0N'}]}"))
                .put(json("{'group':'Empty room','id':'g-empty','nodes':[]}"))
                .put(json("{'group':'Info','id':'g-info','nodes':[{'feed':'Notes','id':'f-notes','url':'https://example.org/notes'}]}")));
        app = new AppDriver(venue).agreed().launch().untilShown("Floor (English)");
        // Of the added groups only "Floors" gets a row; locked entries show "Locked" instead of an
        // id.
        assertEquals(Arrays.asList("Floor (English) | ID 10000001 | Listen", "Floor (Deutsch) | ID 10000002 | Listen",
                "Assistive listening | ID 10000003 | Protected by a PIN", "Q&A microphone | ID 10000005 | Listen | Talk",
                "Press box | Locked | Listen", "Guided tours | Locked", "Floors | 1 entries"), rows());

        tapRow("Floors");
        assertTrue(app.activity().findViewById(R.id.channels_group_navigation_bar).isShown());
        assertEquals("Floors", ((TextView) app.activity().findViewById(R.id.channels_group_name)).getText().toString());
        assertEquals(Arrays.asList("Balcony | ID 10000009 | Listen"), rows());
        app.back();
        assertFalse(app.activity().findViewById(R.id.channels_group_navigation_bar).isShown());
        assertEquals("Floor (English)", names().get(0));

        // Removes the third public node, which the wait below shows is Floor (Deutsch).
        edit(venue, v -> v.optJSONArray("public").remove(2));
        app.until("the server's changed list", () -> !names().contains("Floor (Deutsch)"));
        assertEquals(Arrays.asList("Floor (English)", "Assistive listening", "Q&A microphone", "Press box", "Guided tours", "Floors"), names());

        // Leaves only the node "c-tech", which the list does not show until its key is typed, so
        // the list reads as empty.
        edit(venue, v -> set(v, "public", new JSONArray().put(node(v, "c-tech"))));
        app.untilShown("No public channels");
        assertTrue("an id can still be typed", app.activity().findViewById(R.id.channels_input_id_search).isEnabled());
        type("TE5C7H");
        app.until("the hidden channel revealed", () -> listView().isShown() && names().equals(Arrays.asList("Technician")));
        tapRow("Technician");
        untilOnChannel("Technician");
    }

    @Test
    public void withoutAServerTheStatusPageOffersHelpOrForgetsTheBackendIp() throws Exception {
        app = new AppDriver(venue(v -> {}));
        app.server.stop();
        // The server is stopped before launch, and the link fixes the backend address, so the
        // status page offers to forget that address rather than help.
        app.agreed().launch(new Intent(Intent.ACTION_VIEW, Uri.parse("sst.mc://lister/127.0.0.1")));
        app.untilShown("Server not reachable");
        View forget = app.activity().findViewById(R.id.channels_status_link_static_ip);
        assertEquals(View.VISIBLE, forget.getVisibility());
        assertEquals(View.GONE, app.activity().findViewById(R.id.channels_status_link).getVisibility());

        // After forgetting it the app searches again, finds no server and offers the help link
        // instead.
        app.click(forget).untilShown("No server found");
        View help = app.activity().findViewById(R.id.channels_status_link);
        assertEquals(View.VISIBLE, help.getVisibility());
        assertEquals(View.GONE, forget.getVisibility());
        app.click(help).until("onboarding", () -> app.screenFragment() instanceof OnboardingFragment);
    }

    @Test
    public void lockedChannelsAndGroupsOpenWithThePasswordTheServerAccepts() throws Exception {
        start(v -> {});
        tapRow("Press box");
        password("wrong");
        // A wrong password brings a retry dialog, whose positive button reopens the prompt.
        assertEquals("The password is wrong. Try again?", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.run(300);
        password("press");
        untilOnChannel("Press box");

        app.back().until("the list", () -> app.screenFragment() instanceof ChannelsFragment);
        tapRow("Guided tours");
        // Recreating the activity with the password dialog up must not bring the dialog back; the
        // row is tapped again afterwards.
        restored();
        assertFalse("the password dialog is gone", ShadowDialog.getLatestDialog().isShowing());
        tapRow("Guided tours");
        password("wrong");
        restored();
        assertFalse("the retry dialog is gone", ShadowDialog.getLatestDialog().isShowing());
        tapRow("Guided tours");
        password("tour");
        // The right password opens the group and lists its two tours.
        assertEquals(Arrays.asList("Tour A | ID 10000006 | Listen", "Tour B | ID 10000007 | Listen"), rows());
    }

    @Test
    public void searchFiltersTheRowsAndOpensOrRevealsWhatWasTyped() throws Exception {
        // Adds a channel to the private list "12345678", which already holds "Board meeting".
        start(v -> set(v.optJSONObject("private"), "12345678", v.optJSONObject("private").optJSONArray("12345678")
                .put(json("{'channel':'Board room','id':'c-room','listId':'20000009','key':'BR7M3N'}"))));
        // Matching ignores case, and typing shows the search bar.
        type("FLOOR");
        assertTrue(app.activity().findViewById(R.id.channels_search_navigation_bar).isShown());
        assertEquals(Arrays.asList("Floor (English)", "Floor (Deutsch)"), names());
        type("");
        assertEquals(6, names().size());
        type("TE5C7H");
        assertEquals(Arrays.asList("Technician"), names());
        app.click(app.activity().findViewById(R.id.channels_cancel_search_button));
        assertFalse(app.activity().findViewById(R.id.channels_search_navigation_bar).isShown());
        assertEquals("", search().getText().toString());
        // An empty query lists 6 rows; after Technician was revealed by its key, cancelling leaves
        // 7, so the revealed channel stays.
        assertEquals(7, names().size());
        assertTrue(names().contains("Technician"));

        type("10000002");
        done();
        untilOnChannel("Floor (Deutsch)");
        app.back().until("the list", () -> app.screenFragment() instanceof ChannelsFragment);
        // An 8-digit private list code replaces the rows with the server's list for that code.
        type("12345678");
        done();
        app.until("the server's list for that id", () -> names().equals(Arrays.asList("Board meeting", "Board room")));
    }

    @Test
    public void searchRules() throws Exception {
        start(v -> {});
        type("deut");
        assertEquals(Arrays.asList("Floor (Deutsch)"), names());
        type("TOURS");
        assertEquals("groups by name", Arrays.asList("Guided tours"), names());
        type("1000000");
        // An id or key matches only when typed whole: seven digits or five key characters find
        // nothing.
        assertEquals("an id matches whole only", Arrays.asList(), names());
        type("10000001");
        assertEquals(Arrays.asList("Floor (English)"), names());
        type("EN4K7");
        assertEquals(Arrays.asList(), names());
        type("EN4K7Q");
        assertEquals(Arrays.asList("Floor (English)"), names());

        type("1000000a");
        done();
        app.run(300);
        // DONE with eight characters that are not all digits neither opens anything nor asks the
        // server.
        assertTrue("8 characters that are no digits ask nothing", app.screenFragment() instanceof ChannelsFragment);
        assertNull(ShadowDialog.getLatestDialog());
        type("10000008");
        done();
        assertTrue("a locked channel does not open", app.screenFragment() instanceof ChannelsFragment);
        // The id of a PIN-protected channel opens the PIN sheet instead of the channel.
        type("10000003");
        done();
        app.until("the PIN sheet", () -> sheetUp());
        assertEquals("Enter the PIN for Assistive listening.", pinSheetText(R.id.pin_sheet_text));
        app.click(pinSheet().getDialog().findViewById(R.id.pin_sheet_close_button));

        // An unknown id is asked of the server; dismissing its "not found" dialog brings back the
        // 6 public rows.
        type("99999999");
        done();
        app.until("the server's answer", () -> ShadowDialog.getLatestDialog() != null);
        assertTrue(dialogMessage().startsWith("The list code was not found."));
        ShadowDialog.getLatestDialog().dismiss();
        app.until("the public list again", () -> names().size() == 6);
    }

    @Test
    public void pinProtectedChannelOpensWithTheRightPin() throws Exception {
        start(v -> {});
        tapRow("Assistive listening");
        app.until("the PIN sheet", () -> sheetUp());
        // With the sheet up, recreating the activity must leave no sheet and no leftover sheet
        // fragment.
        restored();
        assertNull("the sheet is gone", pinSheet());
        assertTrue(app.activity().getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof PinRequestBottomSheetDialogFragment));

        tapRow("Assistive listening");
        assertEquals("Enter the PIN for Assistive listening.", pinSheetText(R.id.pin_sheet_text));
        pin("12");
        // Closing the sheet mid-entry cancels, clearing the sheet and the row's selection.
        app.click(pinSheet().getDialog().findViewById(R.id.pin_sheet_close_button));
        assertNull(pinSheet());
        assertEquals(0, listView().getCheckedItemCount());

        tapRow("Assistive listening");
        // A wrong full PIN makes the sheet ask again with a "Wrong PIN" headline.
        pin("111111");
        app.until("asked again", () -> sheetUp());
        assertEquals("Wrong PIN", pinSheetText(R.id.pin_sheet_headline));
        assertEquals("The PIN is wrong. Enter it again.", pinSheetText(R.id.pin_sheet_text));
        pin("29<46813");
        untilOnChannel("Assistive listening");
    }

    @Test
    public void pinResults() throws Exception {
        String venue = venue(v -> {});
        app = new AppDriver(venue).agreed().launch().untilShown("Floor (English)");
        tapRow("Floor (English)");
        untilOnChannel("Floor (English)");
        // Changing the PIN of the channel being listened to sends the app back to the list, asking
        // for the new PIN.
        edit(venue, v -> set(node(v, "c-en"), "pin", "135790"));
        app.until("the PIN asked for again", () -> app.screenFragment() instanceof ChannelsFragment
                && sheetUp());
        assertEquals("The PIN has changed. Enter the new PIN.", pinSheetText(R.id.pin_sheet_text));
        pin("135790");
        untilOnChannel("Floor (English)");
        app.back().until("the list", () -> app.screenFragment() instanceof ChannelsFragment);

        app.server.stop(); // the server's answers now stay out
        tapRow("Assistive listening");
        // With no server answers, the submitted PIN stays pending and the row stays checked.
        pin("246813");
        assertEquals("waits with its row selected", 1, listView().getCheckedItemCount());
        MainActivity activity = app.activity();
        // VERIFIED for a channel other than the pending one is ignored; CANCELED for the pending
        // one clears the selection and the sheet; MISSING reopens the sheet with its first prompt.
        list().handlePinResult(activity, channel("Floor (English)"), MainActivity.PinResult.VERIFIED);
        app.run(200);
        assertTrue("a late result for another channel is left", app.screenFragment() instanceof ChannelsFragment);
        assertEquals(1, listView().getCheckedItemCount());
        list().handlePinResult(activity, channel("Assistive listening"), MainActivity.PinResult.CANCELED);
        app.run(200);
        assertEquals(0, listView().getCheckedItemCount());
        assertNull(pinSheet());
        list().handlePinResult(activity, channel("Assistive listening"), MainActivity.PinResult.MISSING);
        app.run(200);
        assertEquals("Enter the PIN for Assistive listening.", pinSheetText(R.id.pin_sheet_text));
    }
}
