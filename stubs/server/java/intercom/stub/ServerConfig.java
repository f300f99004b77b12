package intercom.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The intercom server stand-in's configuration, read from JSON with Gson (see stubs/server/config.json).
 * Fields are public so a test can load a file and change a setting before starting the server.
 * Everything the server tells a client (login reply, keepalive masks, /userconfig) is derived from here.
 */
public class ServerConfig {
    public String serverName = "Intercom";
    public String label = "";
    /** Non-zero makes the client use virtual channel masks (type 8 keepalives, type 9 audio). */
    public int features = 0;
    /** Hello is answered with a public key and every later packet is AES-GCM wrapped. */
    public boolean encrypted = false;
    /** Optional base64 X25519 secret key, so a restarted server keeps its public key. */
    public String serverSecretKey;
    /** Byte 15 of what the server sends: 1 = 48 kHz, 0 = 44.1 kHz. */
    public int sampleRateFlag = 1;
    /** Discovery beacon to 127.0.0.1:20118 every 500 ms. */
    public boolean beacon = true;
    /** Also to 239.192.0.9:20118, only ever through the loopback interface with TTL 0. */
    public boolean beaconMulticast = true;
    /** Address the UDP and HTTP sockets bind to. */
    public String bindAddress = "127.0.0.1";
    /** A logged-in client silent this long is dropped. */
    public int timeoutSeconds = 20;
    /** 0 = no limit; otherwise a login beyond this many clients gets result 2. */
    public int maxClients = 0;
    public int pfOption = 0;
    public List<Integer> pfList = new ArrayList<>();
    public List<Channel> channels = new ArrayList<>();
    public List<Feed> feeds = new ArrayList<>();
    public List<Group> groups = new ArrayList<>();
    public List<User> users = new ArrayList<>();

    public static class Channel {
        /** Virtual channel number (0..127); groups refer to it and it is the bit in virtual masks. */
        public int number;
        public String label = "";
        public String abbrev = "";
    }

    public static class Feed {
        public int number;
        public String name = "";
    }

    public static class Group {
        public int number;
        public String name = "";
        /** The virtual channel numbers behind slots 1..6 (mask bits 0x01..0x20). */
        public int[] channels = {0, 1, 2, 3, 4, 5};
    }

    public static class Membership {
        public int group;
        public int transmit;
        public int receive;
    }

    public static class User {
        public String name;
        public String password = "";
        public String title = "";
        public int id;
        /** Optional; cloud logins and the company digest are checked against it. */
        public String company;
        public boolean admin;
        public boolean enabled = true;
        public boolean notify = true;
        public boolean lockSettings;
        public boolean lockChannels;
        public List<Membership> groups = new ArrayList<>();
    }

    public static ServerConfig load(Path file) throws IOException {
        return fromJson(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    public static ServerConfig fromJson(String json) {
        ServerConfig c = new Gson().fromJson(json, ServerConfig.class);
        int next = 1;
        for (User u : c.users) {
            if (u.id <= 0) u.id = next;
            next = Math.max(next, u.id) + 1;
            if (u.groups == null) u.groups = new ArrayList<>();
        }
        return c;
    }

    public User user(String name) {
        for (User u : users) if (u.name.equalsIgnoreCase(name)) return u;
        return null;
    }

    public Group group(int number) {
        for (Group g : groups) if (g.number == number) return g;
        return null;
    }

    public Channel channel(int number) {
        for (Channel ch : channels) if (ch.number == number) return ch;
        return null;
    }

    /** Slot i (0..5) of a group as a virtual channel; without a group definition slot i is channel i. */
    public int virtualOf(int group, int slot) {
        Group g = group(group);
        if (g == null || g.channels == null || slot >= g.channels.length) return slot;
        return g.channels[slot];
    }

    public static Membership membership(User u, int group) {
        for (Membership m : u.groups) if (m.group == group) return m;
        return null;
    }

    /** The user's first group, or 0. */
    public static int firstGroup(User u) {
        return u.groups.isEmpty() ? 0 : u.groups.get(0).group;
    }

    /** MD5 of the upper-cased text, upper-case hex, as the client sends names and passwords. */
    public static String digest(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.toUpperCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02X", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String pfListText() {
        StringBuilder sb = new StringBuilder();
        for (int n : pfList) sb.append(sb.length() > 0 ? "," : "").append(n);
        return sb.toString();
    }

    /** The XML of the login reply for a user whose active group is {@code group}. */
    public String loginXml(User u, int group) {
        StringBuilder sb = new StringBuilder("<userinfo");
        attr(sb, "servername", serverName);
        attr(sb, "features", String.valueOf(features));
        attr(sb, "label", label);
        for (int i = 0; i < 6; i++) {
            Channel ch = channel(virtualOf(group, i));
            attr(sb, "channel" + (i + 1), ch == null ? "" : ch.label);
        }
        for (int i = 0; i < 6; i++) {
            Channel ch = channel(virtualOf(group, i));
            attr(sb, "abbrev" + (i + 1), ch == null || ch.abbrev.isEmpty() ? String.valueOf(i + 1) : ch.abbrev);
        }
        attr(sb, "pfOption", String.valueOf(pfOption));
        if (!pfList.isEmpty()) attr(sb, "pfList", pfListText());
        return sb.append("/>").toString();
    }

    private static void attr(StringBuilder sb, String name, String value) {
        String v = value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        sb.append(' ').append(name).append("=\"").append(v).append('"');
    }

    public interface Presence {
        boolean online(User u);
        int activeGroup(User u);
    }

    /** The JSON MainActivity.parseUserJSON reads (also sent as type-7 segments); every value a string; no passwords. */
    public String userConfigJson(Presence presence) {
        JsonObject root = new JsonObject();
        JsonArray chs = new JsonArray();
        for (Channel ch : channels) {
            JsonObject o = new JsonObject();
            o.addProperty("channel", String.valueOf(ch.number));
            o.addProperty("label", ch.label);
            o.addProperty("abbreviation", ch.abbrev);
            chs.add(o);
        }
        root.add("channels", chs);
        JsonArray gs = new JsonArray();
        for (Group g : groups) {
            JsonObject o = new JsonObject();
            o.addProperty("groupno", String.valueOf(g.number));
            o.addProperty("groupname", g.name);
            for (int i = 0; i < 6; i++) o.addProperty("channel " + (i + 1), String.valueOf(virtualOf(g.number, i)));
            gs.add(o);
        }
        root.add("groups", gs);
        JsonArray fs = new JsonArray();
        for (Feed f : feeds) {
            JsonObject o = new JsonObject();
            o.addProperty("number", String.valueOf(f.number));
            o.addProperty("name", f.name);
            fs.add(o);
        }
        root.add("feeds", fs);
        JsonArray us = new JsonArray();
        for (User u : users) {
            JsonObject o = new JsonObject();
            Membership m = membership(u, presence.activeGroup(u));
            o.addProperty("username", u.name);
            o.addProperty("title", u.title);
            o.addProperty("allowedrcv", String.valueOf(m == null ? 0 : m.receive));
            o.addProperty("online", presence.online(u) ? "1" : "0");
            o.addProperty("userid", String.valueOf(u.id));
            if (u.company != null && !u.company.isEmpty()) o.addProperty("company", u.company);
            o.addProperty("notify", u.notify ? "yes" : "no");
            o.addProperty("locksettings", u.lockSettings ? "yes" : "no");
            o.addProperty("lockchannels", u.lockChannels ? "yes" : "no");
            JsonArray ug = new JsonArray();
            for (Membership mm : u.groups) {
                JsonObject go = new JsonObject();
                go.addProperty("groupNumber", String.valueOf(mm.group));
                go.addProperty("transmit", String.valueOf(mm.transmit));
                go.addProperty("receive", String.valueOf(mm.receive));
                ug.add(go);
            }
            o.add("groups", ug);
            us.add(o);
        }
        root.add("users", us);
        return root.toString();
    }
}
