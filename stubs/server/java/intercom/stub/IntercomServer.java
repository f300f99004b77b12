/*
 * Two daemon threads do the work once start() has bound the sockets, so start() must come before
 * any UDP traffic is served. The receive thread copies each datagram and handles it under this
 * object's monitor: the first byte picks hello, key packet, encrypted (0x83) or plain RTP, and
 * plain or decrypted RTP is then dispatched by the type in byte 13. The tick thread wakes every
 * 100 ms under the same monitor to drop silent sessions, resend keepalive replies after 1 s
 * without a send, and beacon every 500 ms. Sessions are keyed by sender address and gain a user
 * only through a successful login. Every header the server builds carries the userChange counter,
 * which is bumped on logins, drops and enable changes and wraps from 255 back to 1.
 */
package intercom.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.StandardSocketOptions;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Intercom server stand-in: a small working replacement, for tests and manual runs, of the intercom
 * server the Android client talks to (the real one can't be had here). It serves one UDP port (hello,
 * optional X25519/AES-GCM encryption, login, keepalives, user-list segments, audio relay between
 * clients by channel masks and groups, private audio) and HTTP on the same TCP port number
 * (/userconfig, /notify), sends a discovery beacon, and takes tally/pause/resume/quit commands on
 * standard input or as methods. All answers are built from its JSON configuration (ServerConfig).
 * It only ever binds and sends to this machine (loopback; multicast with TTL 0 through lo).
 *
 * <pre>
 *   IntercomServer s = new IntercomServer(ServerConfig.load(path), 0).start();  // 0 = any free port
 *   ... s.port(), s.awaitOnline("alice", 5000), s.lastKeepalive("alice"), s.audioPacketsTo("bob") ...
 *   s.stop();
 * </pre>
 */
public class IntercomServer {
    public static final int DEFAULT_PORT = 20101;
    public static final int BEACON_PORT = 20118;
    public static final String BEACON_GROUP = "239.192.0.9";
    /** The client's receive slots are 1024 bytes: nothing larger is ever sent. */
    public static final int MAX_DATAGRAM = 1024;
    static final int TYPE_LOGIN = 1, TYPE_AUDIO = 2, TYPE_KEEPALIVE = 3, TYPE_DISABLED = 4, TYPE_PRIVATE = 5,
            TYPE_USERLIST_REQUEST = 6, TYPE_USERLIST = 7, TYPE_KEEPALIVE_VIRTUAL = 8, TYPE_AUDIO_VIRTUAL = 9;
    static final int FLAG_PRETALLY = 0x01, FLAG_ADMIN = 0x02, FLAG_TALLY = 0x08, FLAG_DUCK = 0x10, FLAG_UNLATCH = 0x20,
            FLAG_CALL = 0x40, FLAG_RESYNC = 0x80;
    static final int NO_TALKER = 0xFFFF;

    /** One received keepalive, as the client laid it out (sendKeepalive). */
    public static final class Keepalive {
        public final int type, programVolume, flags, receiveMask, transmitMask, activeGroup, priorityDuck, priorityMask;
        /** Byte 9: program feed number minus one, 64 = none, bit 0x80 = split. */
        public final int pfByte;
        /** Byte 8: the client's audio buffer size in 20 ms steps. */
        public final int bufferSize;
        /** Type 8 only (else null): 16-byte virtual transmit, receive, priority masks and 128 volumes. */
        public final byte[] virtualTransmit, virtualReceive, virtualPriority, volumes;
        public final long receivedAt;

        Keepalive(byte[] p, int n) {
            type = p[13];
            pfByte = p[9] & 0xff;
            bufferSize = p[8] & 0xff;
            programVolume = p[15] & 0xff;
            flags = p[16] & 0xff;
            receiveMask = p[17] & 0xff;
            transmitMask = p[18] & 0xff;
            activeGroup = n > 21 ? p[21] & 0xff : 0;
            priorityDuck = n > 30 ? p[30] & 0xff : 0;
            priorityMask = n > 31 ? p[31] & 0xff : 0;
            if (n >= 81 && p[32] == 16) {
                virtualTransmit = Arrays.copyOfRange(p, 33, 49);
                virtualReceive = Arrays.copyOfRange(p, 49, 65);
                virtualPriority = Arrays.copyOfRange(p, 65, 81);
                volumes = n >= 209 ? Arrays.copyOfRange(p, 81, 209) : null;
            } else {
                virtualTransmit = virtualReceive = virtualPriority = volumes = null;
            }
            receivedAt = System.currentTimeMillis();
        }

        /** The program feed number the client chose (1-based), 0 for none. */
        public int pfNumber() {
            int n = pfByte & 0x7f;
            return (pfByte == 0 || n == 64) ? 0 : n + 1;
        }

        boolean sameAs(Keepalive o) {
            return o != null && type == o.type && programVolume == o.programVolume && flags == o.flags
                    && receiveMask == o.receiveMask && transmitMask == o.transmitMask && activeGroup == o.activeGroup
                    && priorityMask == o.priorityMask && pfByte == o.pfByte && Arrays.equals(virtualTransmit, o.virtualTransmit)
                    && Arrays.equals(virtualReceive, o.virtualReceive);
        }

        @Override
        public String toString() {
            return String.format("type %d rx 0x%02x tx 0x%02x group %d prio 0x%02x vol %d pf 0x%02x flags 0x%02x%s", type,
                    receiveMask, transmitMask, activeGroup, priorityMask, programVolume, pfByte, flags,
                    virtualReceive == null ? "" : " vtx " + hex(virtualTransmit) + " vrx " + hex(virtualReceive));
        }
    }

    /** A page recorded from GET /notify. */
    public static final class Page {
        public final String user, from, company;
        public final boolean knownUser;
        public final long time = System.currentTimeMillis();

        Page(String user, String from, String company, boolean knownUser) {
            this.user = user;
            this.from = from;
            this.company = company;
            this.knownUser = knownUser;
        }

        @Override
        public String toString() {
            return "page to " + user + " from " + from + (company == null ? "" : " company " + company);
        }
    }

    static final class UserStats {
        Keepalive keepalive;
        int keepalives, audioFrom, audioTo, privateTo, userListRequests, logins;
    }

    static final class Session {
        final InetSocketAddress addr;
        long lastHeard, lastSent, last82, lastAudio;
        byte[] rxKey, txKey;
        ServerConfig.User user;
        Keepalive keepalive;
        boolean unlatchPending;
        long callUntil;
        int lastTalker = NO_TALKER;
        int seq;

        Session(InetSocketAddress addr) {
            this.addr = addr;
            lastHeard = System.currentTimeMillis();
        }
    }

    private final ServerConfig config;
    private final int requestedPort;
    private final Crypto crypto;
    private DatagramSocket udp;
    private int boundPort;
    private HttpServer http;
    private Thread receiver, ticker;
    private volatile boolean running, paused, tamper;
    private boolean multicastReady;
    private InetSocketAddress multicastTarget;
    private final Map<SocketAddress, Session> sessions = new LinkedHashMap<>();
    private final Map<String, UserStats> stats = new HashMap<>();
    private final Map<String, Integer> activeGroups = new HashMap<>();
    private final Map<String, Integer> tallies = new HashMap<>();
    private final Map<String, Integer> loginResults = new HashMap<>();
    private final List<Page> pages = new ArrayList<>();
    private final long[] channelBusyUntil = new long[128];
    private final int[] channelTalker = new int[128];
    private int userChange = 1;
    private long lastUnlatchAll, lastBeacon;

    public IntercomServer(ServerConfig config, int port) {
        this.config = config;
        this.requestedPort = port;
        this.crypto = new Crypto(config.serverSecretKey);
    }

    public IntercomServer(String configFile, int port) throws IOException {
        this(ServerConfig.load(Paths.get(configFile)), port);
    }

    /** Binds UDP and TCP (same port number; 0 picks a free one) and starts serving. */
    public synchronized IntercomServer start() throws IOException {
        InetAddress bind = InetAddress.getByName(config.bindAddress);
        IOException last = null;
        for (int attempt = 0; attempt < 20 && http == null; attempt++) {
            udp = new DatagramSocket(new InetSocketAddress(bind, requestedPort));
            try {
                http = HttpServer.create(new InetSocketAddress(bind, udp.getLocalPort()), 16);
            } catch (IOException e) {
                last = e;
                udp.close();
                if (requestedPort != 0) throw e;
            }
        }
        if (http == null) throw last;
        boundPort = udp.getLocalPort();
        http.createContext("/", this::onHttp);
        http.start();
        setUpMulticast();
        running = true;
        receiver = daemon("intercom-udp", this::receiveLoop);
        ticker = daemon("intercom-tick", this::tickLoop);
        log("serving \"" + config.serverName + "\" on udp+tcp " + bind.getHostAddress() + ":" + port()
                + (config.encrypted ? ", encrypted, public key " + crypto.publicKeyBase64() : ", unencrypted")
                + ", " + config.users.size() + " users, features " + config.features);
        return this;
    }

    public void stop() {
        running = false;
        synchronized (this) {
            if (udp != null) udp.close();
            if (http != null) http.stop(0);
        }
        for (Thread t : new Thread[] {receiver, ticker}) {
            if (t != null) {
                t.interrupt();
                try {
                    t.join(2000);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        log("stopped");
    }

    public int port() {
        return boundPort;
    }

    public ServerConfig config() {
        return config;
    }

    public String publicKeyBase64() {
        return crypto.publicKeyBase64();
    }

    // ---------------------------------------------------------------- commands (stdin and tests)

    /** Stops answering anything (UDP, HTTP, beacon) to simulate a lost server. */
    public void pause() {
        paused = true;
        log("paused: answering nothing");
    }

    public void resume() {
        paused = false;
        log("resumed");
    }

    public boolean isPaused() {
        return paused;
    }

    /** From now on flips a bit of the tag of every encrypted packet sent (a path that corrupts them), or stops. */
    public void tamper(boolean on) {
        tamper = on;
        log(on ? "tampering with encrypted packets" : "no more tampering");
    }

    /** mode: program (0x08), preview (0x01) or off; sent in [16] of every packet to that user. */
    public synchronized void tally(String user, String mode) {
        int bits;
        switch (mode.toLowerCase(Locale.ROOT)) {
            case "program": bits = FLAG_TALLY; break;
            case "preview": bits = FLAG_PRETALLY; break;
            case "off": bits = 0; break;
            default: throw new IllegalArgumentException("tally mode is program, preview or off: " + mode);
        }
        tallies.put(key(user), bits);
        log("tally " + user + " " + mode);
        Session s = sessionOf(user);
        if (s != null) sendKeepaliveReply(s);
    }

    /** Sets 0x20 once in the next packet to every logged-in client, as an admin's unlatch does. */
    public synchronized void unlatchAll() {
        lastUnlatchAll = System.currentTimeMillis();
        for (Session s : sessions.values()) if (s.user != null) s.unlatchPending = true;
        log("unlatch all");
    }

    /** Disabling sends type 4 to the user's client and logs it out; its logins then get result 5. */
    public synchronized void setEnabled(String user, boolean enabled) {
        ServerConfig.User u = requireUser(user);
        u.enabled = enabled;
        log((enabled ? "enabled " : "disabled ") + u.name);
        if (!enabled) {
            for (Iterator<Session> it = sessions.values().iterator(); it.hasNext();) {
                Session s = it.next();
                if (s.user == u) {
                    byte[] b = new byte[21];
                    header(s, b, TYPE_DISABLED, false);
                    send(s, b, b.length);
                    it.remove();
                }
            }
        }
        bumpUserChange();
    }

    /** Forgets every client (logins and session keys) but keeps the key pair, like a restarted server. */
    public synchronized void forgetSessions() {
        sessions.clear();
        bumpUserChange();
        log("forgot all sessions");
    }

    /** One standard-input command line; returns what it did. */
    public String command(String line) {
        String[] w = line.trim().split("\\s+");
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "": return "";
            case "tally":
                if (w.length != 3) return "usage: tally <user> program|preview|off";
                tally(w[1], w[2]);
                return "ok";
            case "pause": pause(); return "ok";
            case "resume": resume(); return "ok";
            case "unlatch": unlatchAll(); return "ok";
            case "disable":
            case "enable":
                if (w.length != 2) return "usage: " + w[0] + " <user>";
                setEnabled(w[1], w[0].equalsIgnoreCase("enable"));
                return "ok";
            case "forget": forgetSessions(); return "ok";
            case "status": return status();
            case "quit": stop(); return "bye";
            default: return "commands: tally <user> program|preview|off, pause, resume, unlatch, disable <user>, enable <user>, forget, status, quit";
        }
    }

    public synchronized String status() {
        StringBuilder sb = new StringBuilder("user-change " + userChange + (paused ? ", paused" : ""));
        for (Session s : sessions.values()) {
            sb.append("\n  ").append(s.addr).append(' ').append(s.user == null ? "(not logged in)" : s.user.name)
                    .append(s.txKey != null ? " encrypted" : "").append(s.keepalive == null ? "" : " " + s.keepalive);
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- observations for tests

    public synchronized boolean isOnline(String user) {
        return sessionOf(user) != null;
    }

    public synchronized Set<String> onlineUsers() {
        Set<String> out = new TreeSet<>();
        for (Session s : sessions.values()) if (s.user != null) out.add(s.user.name);
        return out;
    }

    /** The last keepalive from this user (any session), or null. */
    public synchronized Keepalive lastKeepalive(String user) {
        return stats(user).keepalive;
    }

    public synchronized int keepaliveCount(String user) {
        return stats(user).keepalives;
    }

    /** Audio packets (types 2, 5, 9) received from this user. */
    public synchronized int audioPacketsFrom(String user) {
        return stats(user).audioFrom;
    }

    /** Audio packets relayed to this user (private ones included). */
    public synchronized int audioPacketsTo(String user) {
        return stats(user).audioTo;
    }

    public synchronized int privatePacketsTo(String user) {
        return stats(user).privateTo;
    }

    public synchronized int userListRequests(String user) {
        return stats(user).userListRequests;
    }

    public synchronized int loginCount(String user) {
        return stats(user).logins;
    }

    /** Result of the last login attempt under this name (0 success, 1, 2, 3, 4, 5), or null. */
    public synchronized Integer lastLoginResult(String user) {
        return loginResults.get(ServerConfig.digest(user));
    }

    public synchronized List<Page> pages() {
        return new ArrayList<>(pages);
    }

    public synchronized int userChangeCounter() {
        return userChange;
    }

    public synchronized int activeGroup(String user) {
        return groupOf(requireUser(user));
    }

    /** Last talker id as sent to this user ([21-22] of keepalive replies): user id, 20000 + id for private, 0xFFFF none. */
    public synchronized int lastTalker(String user) {
        Session s = sessionOf(user);
        return s == null ? NO_TALKER : s.lastTalker;
    }

    public synchronized int tallyBits(String user) {
        return tallies.getOrDefault(key(user), 0);
    }

    public boolean awaitOnline(String user, long timeoutMs) {
        return await(() -> isOnline(user), timeoutMs);
    }

    /** Polls the condition every 20 ms until it holds or the time is up. */
    public static boolean await(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() >= end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    // ---------------------------------------------------------------- UDP

    private void receiveLoop() {
        byte[] buf = new byte[8192];
        while (running) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(p);
            } catch (IOException e) {
                if (running) log("receive failed: " + e);
                continue;
            }
            if (paused) continue;
            byte[] d = Arrays.copyOf(p.getData(), p.getLength());
            try {
                synchronized (this) {
                    onDatagram((InetSocketAddress) p.getSocketAddress(), d, d.length);
                }
            } catch (RuntimeException e) {
                log("error handling a packet from " + p.getSocketAddress() + ": " + e);
                e.printStackTrace(System.out);
            }
        }
    }

    private void onDatagram(InetSocketAddress from, byte[] d, int n) {
        long now = System.currentTimeMillis();
        if (n == 5 && new String(d, 0, 5, StandardCharsets.US_ASCII).equals("hello")) {
            Session s = session(from);
            s.lastHeard = now;
            byte[] reply = (config.encrypted ? "{\"pk\":\"" + crypto.publicKeyBase64() + "\"}" : "U").getBytes(StandardCharsets.US_ASCII);
            sendPlain(from, reply, reply.length);
            if (s.user == null) log("hello from " + from + (config.encrypted ? ", sent public key" : ""));
            return;
        }
        int first = d[0] & 0xff;
        if (first == 0x81) {
            if (!config.encrypted) {
                log("public key from " + from + " ignored: not encrypted");
                return;
            }
            int len = n >= 3 ? ((d[1] & 0xff) << 8) | (d[2] & 0xff) : 0;
            byte[][] keys = len == 32 && n >= 35 ? crypto.serverSessionKeys(Arrays.copyOfRange(d, 3, 35)) : null;
            if (keys == null) {
                log("bad public key packet from " + from);
                return;
            }
            Session s = session(from);
            s.lastHeard = now;
            s.rxKey = keys[0];
            s.txKey = keys[1];
            log("public key from " + from + ", session keys made");
            return;
        }
        if (first == Crypto.ENCRYPTED) {
            Session s = sessions.get(from);
            if (!config.encrypted) {
                log("encrypted packet from " + from + " dropped: not encrypted");
                return;
            }
            if (s == null || s.rxKey == null) {
                if (now - (s == null ? 0 : s.last82) >= 500) {
                    session(from).last82 = now;
                    sendPlain(from, new byte[] {(byte) 0x82}, 1);
                    log("encrypted packet from " + from + " without session keys: sent public key request 0x82");
                }
                return;
            }
            byte[] plain = Crypto.unwrap(s.rxKey, d, n);
            if (plain == null) {
                log("packet from " + from + " does not decrypt: dropped");
                return;
            }
            onRtp(s, plain, plain.length);
            return;
        }
        if (first == 0x80 && n >= 21 && d[1] == 0x69) {
            if (config.encrypted) {
                log("plain packet type " + d[13] + " from " + from + " dropped: server is encrypted");
                return;
            }
            onRtp(session(from), d, n);
            return;
        }
        log("unknown datagram (" + n + " bytes, first 0x" + Integer.toHexString(first) + ") from " + from);
    }

    private void onRtp(Session s, byte[] p, int n) {
        if (n < 21) return;
        s.lastHeard = System.currentTimeMillis();
        int type = p[13];
        if (type == TYPE_LOGIN) {
            onLogin(s, p, n);
            return;
        }
        if (s.user == null) {
            log("type " + type + " from " + s.addr + " dropped: not logged in");
            return;
        }
        switch (type) {
            case TYPE_KEEPALIVE:
            case TYPE_KEEPALIVE_VIRTUAL:
                onKeepalive(s, p, n);
                break;
            case TYPE_AUDIO:
            case TYPE_AUDIO_VIRTUAL:
            case TYPE_PRIVATE:
                onAudio(s, p, n);
                break;
            case TYPE_USERLIST_REQUEST:
                onUserListRequest(s);
                break;
            default:
                log("type " + type + " from " + s.user.name + " ignored");
        }
    }

    private static final Pattern ATTR = Pattern.compile("([A-Za-z_]+)\\s*=\\s*\"([^\"]*)\"");

    private void onLogin(Session s, byte[] p, int n) {
        int len = Math.min(u16le(p, 19), n - 21);
        String xml = new String(p, 21, Math.max(len, 0), StandardCharsets.UTF_8);
        Map<String, String> a = new HashMap<>();
        int tag = xml.indexOf("<userinfo");
        Matcher m = ATTR.matcher(tag < 0 ? "" : xml.substring(tag));
        while (m.find()) a.putIfAbsent(m.group(1), m.group(2));
        String name = a.getOrDefault("name", ""), password = a.getOrDefault("password", ""), company = a.get("company");

        ServerConfig.User u = null;
        for (ServerConfig.User c : config.users) {
            if (ServerConfig.digest(c.name).equalsIgnoreCase(name) && (company == null || c.company == null
                    || ServerConfig.digest(c.company).equalsIgnoreCase(company))) {
                u = c;
                break;
            }
        }
        int result;
        if (u == null) result = 3;
        else if (!ServerConfig.digest(u.password).equalsIgnoreCase(password)) result = 1;
        else if (!u.enabled) result = 5;
        else if (otherAddressSession(u, s) != null) result = 4;
        else if (config.maxClients > 0 && s.user != u && loggedInCount(u, s) >= config.maxClients) result = 2;
        else result = 0;
        loginResults.put(name.toUpperCase(Locale.ROOT), result);

        boolean repeat = s.user == u && result == 0;
        if (result == 0 && !repeat) {
            boolean wasOnline = false;
            for (Iterator<Session> it = sessions.values().iterator(); it.hasNext();) {
                Session o = it.next();
                if (o != s && o.user == u) {
                    log(u.name + ": replacing session " + o.addr + " by " + s.addr);
                    it.remove();
                    wasOnline = true;
                }
            }
            if (s.user != null) bumpUserChange(); // this address was someone else
            s.user = u;
            s.keepalive = null;
            stats(u.name).logins++;
            int g = groupOf(u);
            log("login " + u.name + " from " + s.addr + ": OK, group " + g + ", admin " + u.admin
                    + (a.containsKey("company") ? ", cloud (company digest)" : "") + ", devicetype " + a.get("devicetype")
                    + ", locale " + a.get("locale"));
            if (!wasOnline) bumpUserChange();
        } else if (result != 0) {
            log("login from " + s.addr + " (name digest " + name + "): result " + result + " "
                    + new String[] {"", "wrong password", "too many clients", "unknown user", "already logged in from another address", "user not enabled"}[result]
                    + (u == null ? "" : " (" + u.name + ")"));
        }

        byte[] xmlBytes = result == 0 ? config.loginXml(u, groupOf(u)).getBytes(StandardCharsets.UTF_8) : new byte[0];
        byte[] b = new byte[21 + xmlBytes.length];
        if (result == 0) {
            header(s, b, TYPE_LOGIN, false);
        } else {
            b[0] = (byte) 0x80;
            b[1] = 0x69;
            b[12] = 9;
            b[13] = TYPE_LOGIN;
            b[15] = (byte) config.sampleRateFlag;
        }
        b[14] = (byte) result;
        b[19] = (byte) xmlBytes.length;
        b[20] = (byte) (xmlBytes.length >> 8);
        System.arraycopy(xmlBytes, 0, b, 21, xmlBytes.length);
        send(s, b, b.length);
    }

    private Session otherAddressSession(ServerConfig.User u, Session s) {
        long now = System.currentTimeMillis();
        for (Session o : sessions.values()) {
            if (o != s && o.user == u && !o.addr.getAddress().equals(s.addr.getAddress())
                    && now - o.lastHeard < config.timeoutSeconds * 1000L) return o;
        }
        return null;
    }

    private int loggedInCount(ServerConfig.User except, Session s) {
        int c = 0;
        for (Session o : sessions.values()) if (o != s && o.user != null && o.user != except) c++;
        return c;
    }

    private void onKeepalive(Session s, byte[] p, int n) {
        Keepalive k = new Keepalive(p, n);
        ServerConfig.User u = s.user;
        if (!k.sameAs(s.keepalive)) log("keepalive " + u.name + ": " + k);
        s.keepalive = k;
        UserStats st = stats(u.name);
        st.keepalive = k;
        st.keepalives++;
        if (ServerConfig.membership(u, k.activeGroup) != null && groupOf(u) != k.activeGroup) {
            activeGroups.put(key(u.name), k.activeGroup);
            log(u.name + ": active group now " + k.activeGroup);
        }
        if ((k.flags & FLAG_UNLATCH) != 0) unlatchRequest(s);
        sendKeepaliveReply(s);
    }

    private void unlatchRequest(Session s) {
        long now = System.currentTimeMillis();
        if (now - lastUnlatchAll < 1500) return; // the client repeats its request for a second
        if (!s.user.admin) {
            log("unlatch request from " + s.user.name + " ignored: not an admin");
            lastUnlatchAll = now;
            return;
        }
        lastUnlatchAll = now;
        for (Session o : sessions.values()) if (o.user != null) o.unlatchPending = true;
        log("unlatch all, requested by " + s.user.name);
    }

    private void sendKeepaliveReply(Session s) {
        byte[] b = new byte[32];
        header(s, b, TYPE_KEEPALIVE, true);
        b[21] = (byte) s.lastTalker;
        b[22] = (byte) (s.lastTalker >> 8);
        send(s, b, b.length);
    }

    private void onAudio(Session s, byte[] p, int n) {
        long now = System.currentTimeMillis();
        ServerConfig.User u = s.user;
        UserStats st = stats(u.name);
        st.audioFrom++;
        int flags = p[16] & 0xff;
        if ((flags & FLAG_UNLATCH) != 0) unlatchRequest(s);
        boolean call = (flags & FLAG_CALL) != 0;
        boolean burst = (flags & FLAG_RESYNC) != 0 || now - s.lastAudio > 700;
        s.lastAudio = now;
        int type = p[13];

        if (type == TYPE_PRIVATE) {
            int tl = p[21] & 0xff;
            if (22 + tl > n) {
                log("private audio from " + u.name + " with a bad name length: dropped");
                return;
            }
            String target = new String(p, 22, tl, StandardCharsets.UTF_8);
            Session r = sessionOf(target);
            if (burst) log("private talk " + u.name + " -> " + target + (r == null ? " (not online: dropped)" : ""));
            if (r == null || r == s) return;
            byte[] name = u.name.getBytes(StandardCharsets.UTF_8);
            byte[] out = new byte[n - tl + name.length];
            System.arraycopy(p, 0, out, 0, 21);
            out[21] = (byte) name.length;
            System.arraycopy(name, 0, out, 22, name.length);
            System.arraycopy(p, 22 + tl, out, 22 + name.length, n - 22 - tl);
            r.lastTalker = 20000 + u.id;
            relay(r, out, flags, call);
            stats(r.user.name).privateTo++;
            return;
        }

        BitSet talk;
        if (type == TYPE_AUDIO_VIRTUAL && n >= 38 && p[21] == 0x10) {
            talk = bits(p, 22);
            talk.and(allowedVirtual(u, true));
        } else {
            int g = groupOf(u);
            ServerConfig.Membership m = ServerConfig.membership(u, g);
            talk = slotsToVirtual(g, (p[18] & 0xff) & (m == null ? 0 : m.transmit));
        }
        for (int v = talk.nextSetBit(0); v >= 0 && v < 128; v = talk.nextSetBit(v + 1)) {
            channelBusyUntil[v] = now + 500;
            channelTalker[v] = u.id;
        }
        List<String> to = burst ? new ArrayList<>() : null;
        for (Session r : sessions.values()) {
            if (r == s || r.user == null || r.user == u) continue;
            if (!talk.intersects(hears(r))) continue;
            r.lastTalker = u.id;
            relay(r, Arrays.copyOf(p, n), flags, call);
            if (to != null) to.add(r.user.name);
        }
        if (burst) log("talk " + u.name + " type " + type + " on virtual channels " + talk + (call ? " with call" : "") + " -> " + to);
    }

    /** Sends a talker's audio on to r with r's own [8], [10], [15]-[18]; the call and burst-start bits carried over. */
    private void relay(Session r, byte[] out, int talkerFlags, boolean call) {
        if (call) r.callUntil = System.currentTimeMillis() + 500;
        header(r, out, out[13], true);
        out[16] |= (byte) (talkerFlags & FLAG_RESYNC);
        stats(r.user.name).audioTo++;
        send(r, out, out.length);
    }

    /** Virtual channels this client hears: type-8 virtual receive mask, else its receive mask mapped through its group. */
    private BitSet hears(Session r) {
        ServerConfig.User u = r.user;
        if (r.keepalive != null && r.keepalive.virtualReceive != null) {
            BitSet b = bits(r.keepalive.virtualReceive, 0);
            b.and(allowedVirtual(u, false));
            return b;
        }
        int g = groupOf(u);
        ServerConfig.Membership m = ServerConfig.membership(u, g);
        int allowed = m == null ? 0 : m.receive;
        int mask = r.keepalive == null ? allowed : r.keepalive.receiveMask & allowed;
        return slotsToVirtual(g, mask);
    }

    private BitSet slotsToVirtual(int group, int mask) {
        BitSet b = new BitSet(128);
        for (int i = 0; i < 6; i++) {
            int v = config.virtualOf(group, i);
            if ((mask & (1 << i)) != 0 && v >= 0 && v < 128) b.set(v);
        }
        return b;
    }

    /** Union over the user's groups of the channels it may transmit (or receive) on. */
    private BitSet allowedVirtual(ServerConfig.User u, boolean transmit) {
        BitSet b = new BitSet(128);
        for (ServerConfig.Membership m : u.groups) b.or(slotsToVirtual(m.group, transmit ? m.transmit : m.receive));
        return b;
    }

    private static BitSet bits(byte[] p, int off) {
        BitSet b = new BitSet(128);
        for (int v = 0; v < 128; v++) if ((p[off + v / 8] & (1 << (v % 8))) != 0) b.set(v);
        return b;
    }

    private void onUserListRequest(Session s) {
        stats(s.user.name).userListRequests++;
        byte[] json = userConfigJson().getBytes(StandardCharsets.UTF_8);
        int frag = MAX_DATAGRAM - 21 - (s.txKey != null ? 29 : 0);
        int total = Math.max(1, (json.length + frag - 1) / frag);
        for (int i = 1; i <= total; i++) {
            int off = (i - 1) * frag, len = Math.min(frag, json.length - off);
            byte[] b = new byte[21 + len];
            header(s, b, TYPE_USERLIST, false);
            b[14] = (byte) i;
            b[15] = (byte) (i >> 8);
            b[16] = (byte) total;
            b[17] = (byte) (total >> 8);
            b[18] = 0;
            b[19] = (byte) len;
            b[20] = (byte) (len >> 8);
            System.arraycopy(json, off, b, 21, len);
            send(s, b, b.length);
        }
        log("user list to " + s.user.name + ": " + json.length + " bytes in " + total + " segment(s)");
    }

    /** The common header of what the server sends, with this client's masks, flags and activity. */
    private void header(Session s, byte[] b, int type, boolean withFlags) {
        long now = System.currentTimeMillis();
        boolean audio = type == TYPE_AUDIO || type == TYPE_AUDIO_VIRTUAL || type == TYPE_PRIVATE;
        b[0] = (byte) 0x80;
        b[1] = 0x69;
        if (!audio) {
            int seq = s.seq++ & 0xffff;
            b[2] = (byte) (seq >> 8);
            b[3] = (byte) seq;
            int t = (int) now;
            b[4] = (byte) (t >> 24);
            b[5] = (byte) (t >> 16);
            b[6] = (byte) (t >> 8);
            b[7] = (byte) t;
            b[9] = 0;
            b[11] = 0;
            b[12] = 9;
            b[13] = (byte) type;
            b[14] = 0;
        }
        // relayed audio keeps the talker's sequence, time, [9], [11]-[14], [19]-[20] and payload
        b[8] = (byte) userChange;
        b[10] = (byte) activity(s, now);
        b[15] = (byte) config.sampleRateFlag;
        ServerConfig.User u = s.user;
        if (u != null) {
            ServerConfig.Membership m = ServerConfig.membership(u, groupOf(u));
            int f = u.admin ? FLAG_ADMIN : 0;
            if (withFlags) {
                if (now < s.callUntil) f |= FLAG_CALL;
                if (s.unlatchPending) {
                    f |= FLAG_UNLATCH;
                    s.unlatchPending = false;
                }
                f |= tallies.getOrDefault(key(u.name), 0);
            }
            b[16] = (byte) f;
            b[17] = (byte) (m == null ? 0 : m.receive);
            b[18] = (byte) (m == null ? 0 : m.transmit);
        }
    }

    /** Slot bits of the client's group whose channel carries someone else's audio that the client hears. */
    private int activity(Session s, long now) {
        if (s.user == null) return 0;
        BitSet h = hears(s);
        int g = groupOf(s.user), bits = 0;
        for (int i = 0; i < 6; i++) {
            int v = config.virtualOf(g, i);
            if (v >= 0 && v < 128 && h.get(v) && now < channelBusyUntil[v] && channelTalker[v] != s.user.id) bits |= 1 << i;
        }
        return bits;
    }

    private void send(Session s, byte[] b, int len) {
        if (s.txKey != null) {
            byte[] w = Crypto.wrap(s.txKey, b, len);
            if (tamper) w[w.length - 1] ^= 1;
            sendPlain(s.addr, w, w.length);
        } else {
            sendPlain(s.addr, b, len);
        }
        s.lastSent = System.currentTimeMillis();
    }

    private void sendPlain(SocketAddress to, byte[] b, int len) {
        if (paused || !running) return;
        if (len > MAX_DATAGRAM) log("warning: sending " + len + " bytes to " + to + " (client slots hold " + MAX_DATAGRAM + ")");
        try {
            udp.send(new DatagramPacket(b, len, to));
        } catch (IOException e) {
            log("send to " + to + " failed: " + e);
        }
    }

    // ---------------------------------------------------------------- periodic work

    private void tickLoop() {
        while (running) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            if (paused) continue;
            synchronized (this) {
                if (!running) return;
                long now = System.currentTimeMillis();
                for (Iterator<Session> it = sessions.values().iterator(); it.hasNext();) {
                    Session s = it.next();
                    if (now - s.lastHeard > config.timeoutSeconds * 1000L) {
                        it.remove();
                        if (s.user != null) {
                            log(s.user.name + " at " + s.addr + " silent for " + config.timeoutSeconds + " s: dropped");
                            bumpUserChange();
                        }
                    } else if (s.user != null && now - s.lastSent >= 1000) {
                        sendKeepaliveReply(s);
                    }
                }
                if (config.beacon && now - lastBeacon >= 500) {
                    lastBeacon = now;
                    beacon();
                }
            }
        }
    }

    private void beacon() {
        byte[] b = ("{\"server\":\"" + config.serverName.replace("\"", "") + "\",\"port\":" + port() + "}").getBytes(StandardCharsets.UTF_8);
        sendPlain(new InetSocketAddress(InetAddress.getLoopbackAddress(), BEACON_PORT), b, b.length);
        if (multicastReady) sendPlain(multicastTarget, b, b.length);
    }

    /** Multicast only through the loopback interface and with TTL 0, so it never leaves this machine. */
    private void setUpMulticast() {
        if (!config.beacon || !config.beaconMulticast) return;
        try {
            NetworkInterface lo = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
            udp.setOption(StandardSocketOptions.IP_MULTICAST_IF, lo);
            udp.setOption(StandardSocketOptions.IP_MULTICAST_TTL, 0);
            udp.setOption(StandardSocketOptions.IP_MULTICAST_LOOP, true);
            multicastReady = lo != null && lo.equals(udp.getOption(StandardSocketOptions.IP_MULTICAST_IF))
                    && udp.getOption(StandardSocketOptions.IP_MULTICAST_TTL) == 0;
            multicastTarget = new InetSocketAddress(InetAddress.getByName(BEACON_GROUP), BEACON_PORT);
        } catch (IOException | UnsupportedOperationException e) {
            multicastReady = false;
        }
        if (!multicastReady) log("multicast beacon off: can't pin it to loopback with TTL 0");
    }

    // ---------------------------------------------------------------- HTTP

    private void onHttp(HttpExchange x) throws IOException {
        try {
            if (paused) return; // a lost server answers nothing
            String path = x.getRequestURI().getPath();
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            byte[] body;
            int code = 200;
            String type = "text/plain; charset=utf-8";
            if (path.endsWith("/userconfig")) {
                body = userConfigJson().getBytes(StandardCharsets.UTF_8);
                type = "application/json; charset=utf-8";
                log("GET " + path + " from " + x.getRemoteAddress() + ": " + body.length + " bytes");
            } else if (path.endsWith("/notify")) {
                String user = q.getOrDefault("user", ""), from = q.getOrDefault("from", "");
                String company = q.get("company");
                Page page;
                synchronized (this) {
                    page = new Page(user, from, company, config.user(user) != null);
                    pages.add(page);
                }
                log(page + (page.knownUser ? "" : " (unknown user)"));
                body = "OK".getBytes(StandardCharsets.UTF_8);
            } else {
                code = 404;
                body = "not found".getBytes(StandardCharsets.UTF_8);
                log("HTTP " + x.getRequestMethod() + " " + x.getRequestURI() + ": 404");
            }
            respond(x, code, type, body);
        } finally {
            x.close();
        }
    }

    /** Sends an HTTP answer with its body (used by the cloud sign-in stand-in too). */
    static void respond(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
            try {
                q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                q.put(k, v);
            }
        }
        return q;
    }

    public synchronized String userConfigJson() {
        return config.userConfigJson(new ServerConfig.Presence() {
            public boolean online(ServerConfig.User u) {
                return sessionOf(u.name) != null;
            }

            public int activeGroup(ServerConfig.User u) {
                return groupOf(u);
            }
        });
    }

    // ---------------------------------------------------------------- helpers

    private Session session(InetSocketAddress from) {
        return sessions.computeIfAbsent(from, k -> new Session(from));
    }

    private Session sessionOf(String user) {
        for (Session s : sessions.values()) if (s.user != null && s.user.name.equalsIgnoreCase(user)) return s;
        return null;
    }

    private int groupOf(ServerConfig.User u) {
        Integer g = activeGroups.get(key(u.name));
        return g != null && ServerConfig.membership(u, g) != null ? g : ServerConfig.firstGroup(u);
    }

    private ServerConfig.User requireUser(String name) {
        ServerConfig.User u = config.user(name);
        if (u == null) throw new IllegalArgumentException("no such user: " + name);
        return u;
    }

    private UserStats stats(String user) {
        return stats.computeIfAbsent(key(user), k -> new UserStats());
    }

    private void bumpUserChange() {
        userChange = userChange >= 255 ? 1 : userChange + 1;
    }

    private static String key(String user) {
        return user.toLowerCase(Locale.ROOT);
    }

    private static int u16le(byte[] b, int off) {
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8);
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private static Thread daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    static void log(String msg) {
        System.out.printf("%tT.%<tL [intercom] %s%n", System.currentTimeMillis(), msg);
        System.out.flush();
    }

    /**
     * Runs the stand-in: {@code IntercomServer <config.json> [port] [--cloud [httpsPort]]}. Reads commands
     * from standard input (tally, pause, resume, quit, ...); with no standard input it runs until killed.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("usage: IntercomServer <config.json> [port] [--encrypted] [--cloud [httpsPort]]");
            return;
        }
        int port = args.length > 1 && !args[1].startsWith("--") ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        ServerConfig config = ServerConfig.load(Paths.get(args[0]));
        if (Arrays.asList(args).contains("--encrypted")) config.encrypted = true;
        IntercomServer server = new IntercomServer(config, port).start();
        CloudLoginServer cloud = null;
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--cloud")) {
                int https = i + 1 < args.length ? Integer.parseInt(args[i + 1]) : CloudLoginServer.DEFAULT_PORT;
                cloud = new CloudLoginServer(server.config(), "127.0.0.1", server.port(), https).start();
            }
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (server.running && (line = in.readLine()) != null) {
            try {
                String r = server.command(line);
                if (!r.isEmpty()) System.out.println(r);
            } catch (IllegalArgumentException e) {
                System.out.println(e.getMessage());
            }
        }
        while (server.running) Thread.sleep(500); // no more input: serve until killed
        if (cloud != null) cloud.stop();
    }
}
