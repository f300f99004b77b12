/*
 * Acts as a second client of the intercom server. The constructor greets the server and logs in
 * with MD5 hashes of the upper-cased name and password. It waits for the login reply before
 * starting a daemon thread. That thread sends keepalives carrying the current masks and counts
 * each received packet by its type byte. talk and talkTo send audio from the caller's thread, or
 * from a thread of their own through the async helpers. send is synchronized because the loop and
 * talking threads share the socket, and close ends both the loop and the socket.
 */
package com.cyvevia.unity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** A second intercom client for the tests: logs in over UDP (unencrypted), keeps alive and talks. */
public class Peer implements AutoCloseable {
    final DatagramSocket socket;
    final InetAddress server = InetAddress.getLoopbackAddress();
    final int port;
    /**
     * Packets received per type byte, filled by the loop thread and read through count by the test
     * thread.
     */
    final ConcurrentHashMap<Integer, AtomicInteger> received = new ConcurrentHashMap<>();
    volatile int lastFlags;
    /**
     * Volatile so a test can change the masks while the loop and talking threads copy them into
     * each packet.
     */
    volatile byte transmitMask = 1, receiveMask = 1;
    private volatile boolean running = true;
    /**
     * Written into bytes 2 and 3 of each header, high byte first, and advanced on every header
     * built.
     */
    private int sequence;

    public Peer(int port, String user, String password) throws Exception {
        this(port, user, password, new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
    }

    public Peer(int port, String user, String password, InetSocketAddress local) throws Exception {
        this.port = port;
        socket = new DatagramSocket(local);
        // 3 s for the handshake replies; lowered to 200 ms after login so the loop wakes often
        // enough to keep sending keepalives.
        socket.setSoTimeout(3000);
        // The reply to the greeting is read and discarded without checking its content.
        send("hello".getBytes(StandardCharsets.US_ASCII));
        socket.receive(new DatagramPacket(new byte[1024], 1024));
        byte[] xml = String.format("<userinfo name=\"%s\" password=\"%s\" devicetype=\"2\" devicetoken=\"\" locale=\"en_US\"/>",
                md5(user), md5(password)).getBytes(StandardCharsets.UTF_8);
        // Login is type 1: the XML follows a 21-byte header whose bytes 19 and 20 hold its length,
        // low byte first, so a 200-byte XML gives 200 and 0.
        byte[] login = header(1, 21 + xml.length);
        login[19] = (byte) xml.length;
        login[20] = (byte) (xml.length >> 8);
        System.arraycopy(xml, 0, login, 21, xml.length);
        send(login);
        byte[] reply = new byte[1024];
        DatagramPacket p = new DatagramPacket(reply, reply.length);
        // Skips other packets until one of type 1 arrives; byte 14 of that reply is the result,
        // and anything but 0 fails the constructor.
        do socket.receive(p); while (reply[13] != 1);
        if (reply[14] != 0) throw new IllegalStateException("login result " + reply[14]);
        socket.setSoTimeout(200);
        Thread t = new Thread(this::loop, "peer-" + user);
        // A daemon thread, so a peer left open does not keep the JVM running after the tests.
        t.setDaemon(true);
        t.start();
    }

    private void loop() {
        long lastKeepalive = 0;
        byte[] buf = new byte[1024];
        while (running) {
            try {
                // In silence, with the 200 ms receive timeout, the checks fall at about 200, 400
                // and 600 ms, so a keepalive goes out roughly every 600 ms.
                if (System.currentTimeMillis() - lastKeepalive > 500) {
                    byte[] k = header(3, 32);
                    k[17] = receiveMask;
                    k[18] = transmitMask;
                    send(k);
                    lastKeepalive = System.currentTimeMillis();
                }
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                received.computeIfAbsent((int) buf[13], k -> new AtomicInteger()).incrementAndGet();
                // The flags byte of the last packet received, of any type, as 0-255.
                lastFlags = buf[16] & 0xff;
            } catch (SocketTimeoutException e) {
                // keep alive
            } catch (Exception e) {
                // Any other failure, such as the socket closed by close, ends the loop.
                return;
            }
        }
    }

    /** Sends the given number of 20 ms audio packets on the transmit mask, flags in [16]. */
    public void talk(int packets, int flags) throws Exception {
        for (int i = 0; i < packets; i++) {
            byte[] a = header(2, 21 + 40);
            // The first packet of a run has 0x80 OR-ed into its flags; 40 zero payload bytes
            // follow the 21-byte header, with their length in byte 19.
            a[16] = (byte) (flags | (i == 0 ? 0x80 : 0));
            a[17] = receiveMask;
            a[18] = transmitMask;
            a[19] = 40;
            send(a);
            // At 20 ms per packet, 50 packets last about one second.
            Thread.sleep(20);
        }
    }

    /** Sends the given number of 20 ms private (type 5) packets to the named user. */
    public void talkTo(String user, int packets) throws Exception {
        byte[] name = user.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < packets; i++) {
            // Type 5 puts the target name's length in byte 21 and the name from byte 22 on, ahead
            // of 40 payload bytes; no masks are written.
            byte[] a = header(5, 22 + name.length + 40);
            a[16] = (byte) (i == 0 ? 0x80 : 0);
            a[19] = 40;
            a[21] = (byte) name.length;
            System.arraycopy(name, 0, a, 22, name.length);
            send(a);
            Thread.sleep(20);
        }
    }

    private interface Talking {
        void run() throws Exception;
    }

    private static Thread async(Talking talking) {
        Thread t = new Thread(() -> {
            try {
                talking.run();
            } catch (Exception e) {
                // Wraps the checked exception so the Runnable can throw it; the exception ends
                // that thread and never reaches the caller.
                throw new IllegalStateException(e);
            }
        });
        t.start();
        return t;
    }

    /** talk(packets, flags) on a thread of its own, so the app's host can turn meanwhile. */
    public Thread talkAsync(int packets, int flags) {
        return async(() -> talk(packets, flags));
    }

    /** talkTo on a thread of its own, started. */
    public Thread talkingTo(String user, int packets) {
        return async(() -> talkTo(user, packets));
    }

    public int count(int type) {
        AtomicInteger n = received.get(type);
        // 0 for a type that was never received.
        return n == null ? 0 : n.get();
    }

    private byte[] header(int type, int length) {
        byte[] b = new byte[length];
        b[0] = (byte) 0x80;
        b[1] = 0x69;
        b[2] = (byte) (sequence >> 8);
        b[3] = (byte) sequence++;
        b[8] = 7;
        b[12] = 9;
        b[13] = (byte) type;
        b[15] = 1;
        return b;
    }

    private synchronized void send(byte[] b) throws Exception {
        socket.send(new DatagramPacket(b, b.length, server, port));
    }

    static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Upper-cases with the root locale before hashing, so a name hashes the same under any
        // default locale, then writes the digest as 32 upper-case hex digits.
        for (byte b : MessageDigest.getInstance("MD5").digest(s.toUpperCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    @Override
    public void close() {
        // Clearing running and then closing the socket makes a blocked receive throw, which ends
        // the loop.
        running = false;
        socket.close();
    }
}
