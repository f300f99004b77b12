package intercom.stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Cloud sign-in stand-in: an HTTPS server answering POST /api/mobile/login with
 * {"username","password","companyname"} (plain text, as the client's CloudLogin sends them). It checks them
 * against the intercom stand-in's configuration (name and password case-insensitive as in the intercom
 * login, company case-insensitive) and answers 200 {"status":"OK","address":..,"port":".."} or
 * {"status":"FAIL","message":..}. Its certificate is
 * self-signed for {@link #HOST}: the build's target/cloud.p12 when there is one (test JVMs trust it through
 * javax.net.ssl.trustStore), else made at start; trusted in this JVM through {@link #sslContext()}.
 *
 * <p>Tests call {@link #startForTests(IntercomServer)}; the name mapping comes from the test JVM's
 * -Djdk.net.hosts.file=target/cloud-hosts (pom: antrun writes the file, surefire's argLine sets it).
 */
public class CloudLoginServer {
    /** The host of the client's cloud login URL constant, and its development twin. */
    public static final String HOST = "cloud.vendor.example";
    public static final String DEV_HOST = "dev.vendor.example";
    /** The URL names no port. */
    public static final int DEFAULT_PORT = 443;

    /** One login request as received. */
    public static final class Request {
        public final String username, password, companyname;
        public final boolean ok;

        Request(String username, String password, String companyname, boolean ok) {
            this.username = username;
            this.password = password;
            this.companyname = companyname;
            this.ok = ok;
        }
    }

    private final ServerConfig config;
    private final String address;
    private final int intercomPort, httpsPort;
    private final SSLContext sslContext;
    private final X509Certificate certificate;
    private final List<Request> requests = new ArrayList<>();
    private HttpsServer https;
    private volatile boolean failAll;

    /** Answers with {@code address}:{@code intercomPort} for good credentials; serves on 127.0.0.1:{@code httpsPort}. */
    public CloudLoginServer(ServerConfig config, String address, int intercomPort, int httpsPort) {
        this.config = config;
        this.address = address;
        this.intercomPort = intercomPort;
        this.httpsPort = httpsPort;
        try {
            char[] pw = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            Path built = Paths.get(System.getProperty("user.dir"), "target", "cloud.p12");
            if (Files.exists(built)) { // the build's certificate (build/android.sh), which the test JVMs trust
                try (InputStream in = Files.newInputStream(built)) {
                    ks.load(in, pw);
                }
                certificate = (X509Certificate) ks.getCertificate("cloud");
            } else {
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
                kpg.initialize(2048);
                KeyPair kp = kpg.generateKeyPair();
                X500Name name = new X500Name("CN=" + HOST);
                long now = System.currentTimeMillis();
                JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 86_400_000L),
                        new Date(now + 30L * 86_400_000L), name, kp.getPublic());
                b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
                        new GeneralName(GeneralName.dNSName, HOST), new GeneralName(GeneralName.dNSName, DEV_HOST),
                        new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, "127.0.0.1")}));
                certificate = new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
                ks.load(null, null);
                ks.setKeyEntry("cloud", kp.getPrivate(), pw, new X509Certificate[] {certificate});
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore());
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        } catch (Exception e) {
            throw new IllegalStateException("can't make the cloud stand-in's certificate", e);
        }
    }

    public CloudLoginServer start() throws IOException {
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpsPort), 16);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        https.createContext("/", this::onRequest);
        https.start();
        IntercomServer.log("cloud login stand-in on https://127.0.0.1:" + https.getAddress().getPort() + " for " + HOST
                + ", answering " + address + ":" + intercomPort);
        return this;
    }

    public void stop() {
        if (https != null) https.stop(0);
    }

    public int port() {
        return https.getAddress().getPort();
    }

    /** Trusts only this stand-in's certificate (its server side too). */
    public SSLContext sslContext() {
        return sslContext;
    }

    public X509Certificate certificate() {
        return certificate;
    }

    /** A key store holding only the certificate, for javax.net.ssl.trustStore or a TrustManagerFactory. */
    public KeyStore trustStore() throws Exception {
        KeyStore ts = KeyStore.getInstance("PKCS12");
        ts.load(null, null);
        ts.setCertificateEntry(HOST, certificate);
        return ts;
    }

    /** Every later request answers FAIL (a cloud that turns the client away). */
    public void setFailAll(boolean fail) {
        failAll = fail;
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** Makes this JVM's HttpsURLConnection (what CloudLogin uses) trust the stand-in, and only it. */
    public CloudLoginServer trustInThisJvm() {
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        return this;
    }

    /**
     * Points this JVM's name lookups at a hosts file mapping localhost, {@link #HOST}, {@link #DEV_HOST}
     * and this machine's name to loopback. The JDK reads jdk.net.hosts.file only before its first host
     * name lookup, which in a surefire/Robolectric JVM has already happened when a test runs: so the
     * build writes target/cloud-hosts and surefire's argLine sets -Djdk.net.hosts.file to it. When the
     * property is not set yet (a plain JVM, e.g. a main method), this writes that file and sets it;
     * call it before anything else touches the network. Returns the hosts file in use.
     */
    public static synchronized Path mapHostsToLoopback() {
        String set = System.getProperty("jdk.net.hosts.file");
        if (set != null) return Paths.get(set);
        Path file = Paths.get(System.getProperty("user.dir"), "target", "cloud-hosts").toAbsolutePath();
        try {
            Files.createDirectories(file.getParent());
            String self = "";
            try {
                self = new String(Files.readAllBytes(Paths.get("/etc/hostname")), StandardCharsets.UTF_8).trim();
            } catch (IOException ignored) {
            }
            String hosts = "127.0.0.1 localhost " + HOST + " " + DEV_HOST + (self.isEmpty() || self.contains(" ") ? "" : " " + self)
                    + "\n::1 localhost ip6-localhost\n";
            if (!Files.exists(file)) Files.write(file, hosts.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("can't write " + file, e);
        }
        System.setProperty("jdk.net.hosts.file", file.toString());
        return file;
    }

    /**
     * Checks that {@link #HOST} resolves to loopback (see {@link #mapHostsToLoopback()}), starts the
     * stand-in on port 443 (the URL names none; needs root) answering with the intercom stand-in's
     * address and port, and makes this JVM's HttpsURLConnection trust it.
     */
    public static CloudLoginServer startForTests(IntercomServer intercom) throws IOException {
        mapHostsToLoopback();
        try {
            InetAddress a = InetAddress.getByName(HOST);
            if (!a.isLoopbackAddress()) throw new IllegalStateException(HOST + " resolves to " + a);
        } catch (IOException e) {
            throw new IllegalStateException(HOST + " does not resolve: start the JVM with -Djdk.net.hosts.file=<file mapping it to"
                    + " 127.0.0.1> (surefire's argLine does), or call CloudLoginServer.mapHostsToLoopback() before any lookup", e);
        }
        return new CloudLoginServer(intercom.config(), "127.0.0.1", intercom.port(), DEFAULT_PORT).start().trustInThisJvm();
    }

    private void onRequest(HttpExchange x) throws IOException {
        try {
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int code = 200;
            String answer;
            if (!x.getRequestMethod().equals("POST") || !x.getRequestURI().getPath().equals("/api/mobile/login")) {
                code = 404;
                answer = "{\"status\":\"FAIL\"}";
                IntercomServer.log("cloud: " + x.getRequestMethod() + " " + x.getRequestURI() + ": 404");
            } else {
                    String user = null, password = null, company = null;
                    try {
                        JsonObject o = JsonParser.parseString(body).getAsJsonObject();
                        user = string(o, "username");
                        password = string(o, "password");
                        company = string(o, "companyname");
                    } catch (RuntimeException e) {
                        IntercomServer.log("cloud: unreadable body " + body);
                    }
                    ServerConfig.User u = user == null ? null : config.user(user);
                    boolean ok = !failAll && u != null && password != null && u.password.equalsIgnoreCase(password)
                            && company != null && u.company != null && u.company.equalsIgnoreCase(company);
                    synchronized (this) {
                        requests.add(new Request(user, password, company, ok));
                    }
                    answer = ok ? "{\"status\":\"OK\",\"address\":\"" + address + "\",\"port\":\"" + intercomPort + "\"}" : "{\"status\":\"FAIL\",\"message\":\"unknown user, password or company\"}";
                    IntercomServer.log("cloud login " + user + " / " + company + ": " + (ok ? "OK -> " + address + ":" + intercomPort : "FAIL"));
            }
            IntercomServer.respond(x, code, "application/json", answer.getBytes(StandardCharsets.UTF_8));
        } finally {
            x.close();
        }
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }
}
