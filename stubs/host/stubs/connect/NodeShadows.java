/*
 * Stand-in for the native library connectframework (its node objects): the natives of the framework's
 * node classes (ConnectGroup, ConnectChannel, ConnectFeed, ConnectHeadline, ConnectMdnsGroup,
 * ConnectMdnsChannel, AppCustomization, CustomOnboardingPage), run by Robolectric as these shadows. Each
 * wrapper that the engine (ShadowConnectReceiver) builds holds the JSON that the stand-in server sent for
 * its node; what changes (unlocked, revealed, knowsPin) is kept in that JSON, so every wrapper of a node
 * sees it. ConnectServerMessage (never used) and FirebaseTracker keep Robolectric's no-op natives.
 */
package stubs.connect;

import static stubs.connect.ConnectServer.json;
import static stubs.connect.ConnectServer.put;

import com.lordetro.connect.connectframework.AppCustomization;
import com.lordetro.connect.connectframework.ConnectChannel;
import com.lordetro.connect.connectframework.ConnectFeed;
import com.lordetro.connect.connectframework.ConnectGroup;
import com.lordetro.connect.connectframework.ConnectHeadline;
import com.lordetro.connect.connectframework.ConnectMdnsChannel;
import com.lordetro.connect.connectframework.ConnectMdnsGroup;
import com.lordetro.connect.connectframework.ConnectNode;
import com.lordetro.connect.connectframework.ConnectTypeChannelStatus;
import com.lordetro.connect.connectframework.ConnectTypeFeed;
import com.lordetro.connect.connectframework.CustomOnboardingPage;
import com.lordetro.connect.connectframework.InvalidNativeStateException;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

public final class NodeShadows {
    private NodeShadows() {}

    /** The part every node shadow shares: the node's JSON, and the engine it came from. */
    public abstract static class Node {
        ShadowConnectReceiver engine;
        JSONObject json;

        JSONObject j() throws InvalidNativeStateException {
            if (json == null) throw new InvalidNativeStateException("no native object behind this wrapper");
            return json;
        }

        String s(String key) throws InvalidNativeStateException {
            return j().optString(key);
        }

        boolean b(String key) throws InvalidNativeStateException {
            return j().optBoolean(key);
        }

        JSONArray nodes() throws InvalidNativeStateException {
            return j().optJSONArray("nodes") == null ? new JSONArray() : j().optJSONArray("nodes");
        }

        /** The other wrapper stands for the same node: its id is this one's. */
        boolean sameId(Object other) throws InvalidNativeStateException {
            JSONObject o = jsonOf(other);
            return o != null && s("id").equals(o.optString("id"));
        }

        JSONObject at(int index) throws InvalidNativeStateException {
            JSONObject n = nodes().optJSONObject(index);
            if (n == null) throw new InvalidNativeStateException("no node " + index);
            return n;
        }
    }

    static <T> T wrap(T real, ShadowConnectReceiver engine, JSONObject json) {
        Node n = Shadow.extract(real);
        n.engine = engine;
        n.json = json;
        return real;
    }

    /** The JSON behind a wrapper, or null. */
    static JSONObject jsonOf(Object real) {
        return real == null ? null : ((Node) Shadow.extract(real)).json;
    }

    static ConnectGroup group(ShadowConnectReceiver engine, JSONObject json, ConnectGroup parent) {
        return wrap(parent == null ? new ConnectGroup() : new ConnectGroup(parent), engine, json);
    }

    static AppCustomization customization(JSONObject json) {
        return wrap(new AppCustomization(), null, json == null ? new JSONObject() : json);
    }

    static ConnectMdnsGroup mdnsGroup(List<JSONObject> stations) {
        return wrap(new ConnectMdnsGroup(), null, json("name", "mDNS", "id", "mdns", "nodes", new JSONArray(stations)));
    }

    @Implements(value = ConnectGroup.class, isInAndroidSdk = false)
    public static class Group extends Node {
        @RealObject ConnectGroup real;

        @Implementation protected String getName() throws InvalidNativeStateException { return s("name"); }
        @Implementation protected String getID() throws InvalidNativeStateException { return s("id"); }
        @Implementation protected int getNodeCount() throws InvalidNativeStateException { return nodes().length(); }
        @Implementation protected boolean isLocked() throws InvalidNativeStateException { return b("locked"); }
        @Implementation protected boolean isProtected() throws InvalidNativeStateException { return b("protected"); }

        @Implementation
        protected ConnectNode getNodeAt(int index) throws InvalidNativeStateException {
            JSONObject n = at(index);
            switch (n.optString("type")) {
                case "group": return group(engine, n, real);
                case "feed": return wrap(new ConnectFeed(), engine, n);
                case "headline": return wrap(new ConnectHeadline(), engine, n);
                default: return wrap(new ConnectChannel(), engine, n);
            }
        }

        /** The server checks the password and then hands over the group's nodes. */
        @Implementation
        protected boolean unlockGroup(String password) throws InvalidNativeStateException {
            JSONObject r = engine.unlock("group", s("id"), password);
            if (r != null) put(j(), "locked", false, "nodes", r.optJSONArray("nodes"));
            return r != null;
        }
    }

    @Implements(value = ConnectChannel.class, isInAndroidSdk = false)
    public static class Channel extends Node {
        @Implementation protected String getName() throws InvalidNativeStateException { return s("name"); }
        @Implementation protected String getID() throws InvalidNativeStateException { return s("id"); }
        @Implementation protected String getSingleChannelListId() throws InvalidNativeStateException { return s("listId"); }
        @Implementation protected String getIdentKey() throws InvalidNativeStateException { return s("key"); }
        @Implementation protected String getLanguageISOCode() throws InvalidNativeStateException { return s("lang"); }
        @Implementation protected boolean isLocked() throws InvalidNativeStateException { return b("locked"); }
        @Implementation protected boolean isProtected() throws InvalidNativeStateException { return b("protected"); }
        @Implementation protected boolean isHidden() throws InvalidNativeStateException { return b("hidden"); }
        @Implementation protected void reveal() throws InvalidNativeStateException { put(j(), "hidden", false); }
        @Implementation protected boolean hasUplink() throws InvalidNativeStateException { return b("uplink"); }
        @Implementation protected boolean hasDownlink() throws InvalidNativeStateException { return j().optBoolean("downlink", true); }
        @Implementation protected boolean isPinProtected() throws InvalidNativeStateException { return b("pinProtected"); }
        @Implementation protected boolean knowsPin() throws InvalidNativeStateException { return b("knowsPin"); }

        @Implementation
        protected ConnectTypeChannelStatus getStatus() throws InvalidNativeStateException {
            return ShadowConnectReceiver.named(ConnectTypeChannelStatus.class, s("status"), ConnectTypeChannelStatus.Ok);
        }

        @Implementation
        protected boolean isEqualToChannel(ConnectChannel other) throws InvalidNativeStateException {
            return sameId(other);
        }

        @Implementation
        protected boolean unlockChannel(String password) throws InvalidNativeStateException {
            boolean ok = engine.unlock("channel", s("id"), password) != null;
            if (ok) put(j(), "locked", false);
            return ok;
        }
    }

    @Implements(value = ConnectFeed.class, isInAndroidSdk = false)
    public static class Feed extends Node {
        @Implementation protected String getID() throws InvalidNativeStateException { return s("id"); }
        @Implementation protected String getName() throws InvalidNativeStateException { return s("name"); }
        @Implementation protected String getUrl() throws InvalidNativeStateException { return s("url"); }
        @Implementation protected String getLanguageISOCode() throws InvalidNativeStateException { return s("lang"); }

        @Implementation
        protected ConnectTypeFeed getFeedType() throws InvalidNativeStateException {
            return ShadowConnectReceiver.named(ConnectTypeFeed.class, s("feedType"), ConnectTypeFeed.Other);
        }

        @Implementation
        protected boolean isEqualToFeed(ConnectFeed other) throws InvalidNativeStateException {
            return sameId(other);
        }
    }

    @Implements(value = ConnectHeadline.class, isInAndroidSdk = false)
    public static class Headline extends Node {
        @Implementation protected String getID() throws InvalidNativeStateException { return s("id"); }
        @Implementation protected String getName() throws InvalidNativeStateException { return s("name"); }
    }

    /** The stations found by mDNS. */
    @Implements(value = ConnectMdnsGroup.class, isInAndroidSdk = false)
    public static class MdnsGroup extends Node {
        @Implementation protected String getName() throws InvalidNativeStateException { return s("name"); }
        @Implementation protected String getID() throws InvalidNativeStateException { return s("id"); }
        @Implementation protected int getNodeCount() throws InvalidNativeStateException { return nodes().length(); }
        @Implementation protected ConnectNode getNodeAt(int index) throws InvalidNativeStateException { return wrap(new ConnectMdnsChannel(), engine, at(index)); }
    }

    /** A station: what its code (the JSON in its TXT values) says, its service name, and the code itself. */
    @Implements(value = ConnectMdnsChannel.class, isInAndroidSdk = false)
    public static class MdnsChannel extends Node {
        @Implementation protected String getName() throws InvalidNativeStateException { return s("name"); }
        @Implementation protected String getID() throws InvalidNativeStateException { return s("id"); }
        @Implementation protected String getStationQRCode() throws InvalidNativeStateException { return s("qr"); }
        @Implementation protected String getSingleChannelListId() throws InvalidNativeStateException { return s("listId"); }
        @Implementation protected boolean isPinProtected() throws InvalidNativeStateException { return b("pinProtected"); }
        @Implementation protected boolean knowsPin() throws InvalidNativeStateException { return b("knowsPin"); }
        @Implementation protected boolean hasUplink() throws InvalidNativeStateException { return b("uplink"); }
        @Implementation protected boolean hasDownlink() throws InvalidNativeStateException { return j().optBoolean("downlink", true); }

        @Implementation
        protected boolean isEqualToChannel(ConnectMdnsChannel other) throws InvalidNativeStateException {
            return sameId(other);
        }
    }

    @Implements(value = AppCustomization.class, isInAndroidSdk = false)
    public static class Customization extends Node {
        @Implementation protected boolean isEmpty() throws InvalidNativeStateException { return j().length() == 0; }
        @Implementation protected String getLogoString() throws InvalidNativeStateException { return s("logo"); }
        @Implementation protected String getBackgroundColorString() throws InvalidNativeStateException { return s("backgroundColor"); }
        @Implementation protected String getHighlightColorString() throws InvalidNativeStateException { return s("highlightColor"); }
        @Implementation protected String getPrimaryFontColorString() throws InvalidNativeStateException { return s("primaryFontColor"); }
        @Implementation protected String getOnboardingId() throws InvalidNativeStateException { return s("onboardingId"); }

        @Implementation
        protected int getPageCount() throws InvalidNativeStateException {
            return j().optJSONArray("pages") == null ? 0 : j().optJSONArray("pages").length();
        }

        @Implementation
        protected CustomOnboardingPage getPageAt(int index) throws InvalidNativeStateException {
            JSONObject page = j().optJSONArray("pages") == null ? null : j().optJSONArray("pages").optJSONObject(index);
            if (page == null) throw new InvalidNativeStateException("no page " + index);
            return wrap(new CustomOnboardingPage(), null, page);
        }
    }

    @Implements(value = CustomOnboardingPage.class, isInAndroidSdk = false)
    public static class OnboardingPage extends Node {
        @Implementation protected String getTitleString() throws InvalidNativeStateException { return s("title"); }
        @Implementation protected String getDescriptionString() throws InvalidNativeStateException { return s("description"); }
        @Implementation protected String getImageString() throws InvalidNativeStateException { return s("image"); }
    }
}
