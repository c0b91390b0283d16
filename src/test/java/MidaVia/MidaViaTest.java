package MidaVia;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServlet;
import javax.tools.ToolProvider;

import jdk.security.jarsigner.JarSigner;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the application, served by an embedded Jetty from src/main/webapp as web.xml joins
 * it, with archives built from src/test/archive and the whois stand-in of stubs/.
 */
public class MidaViaTest {
    static final File DATA = new File("target/test-data");
    static final File HELLO = new File(DATA, "hello.jar");
    static final File CACHE = new File(DATA, "cache");
    static Server server;
    static int port;
    static Process whois;
    static JSPhandler jh;
    static KeyPair keys;

    @BeforeClass
    public static void setUp() throws Exception {
        // Reverse path order puts every child before its parent, so files are deleted before the
        // directories that hold them.
        if (DATA.exists()) Files.walk(DATA.toPath()).map(p -> p.toFile()).sorted((a, b) -> b.getPath().compareTo(a.getPath())).forEach(File::delete);
        File lib = new File(DATA, "lib"), classes = new File(DATA, "classes");
        // The servlet API is located from HttpServlet's code source and put on the compile class
        // path.
        String servletApi = new File(HttpServlet.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        compile(lib, "", "src/test/lib/lib/Greeting.java");
        // The lib classes are needed to compile Lib but are not put in the archives, so at run
        // time they come only through the ClassPath parameter.
        compile(classes, servletApi + File.pathSeparator + lib, "src/test/archive/demo/Hello.java", "src/test/archive/demo/Lib.java");
        // The same entries go into the jar at the root and into the war under WEB-INF/classes/;
        // index.html, welcome.html and routing.properties stay at the root in both.
        for (String prefix : new String[] {"", "WEB-INF/classes/"}) {
            try (ZipOutputStream jar = new ZipOutputStream(new FileOutputStream(prefix.isEmpty() ? HELLO : new File(DATA, "hello.war")))) {
                for (String name : new String[] {"demo/Hello.class", "demo/Lib.class"})
                    put(jar, prefix + name, Files.readAllBytes(new File(classes, name).toPath()));
                for (String name : new String[] {"index.html", "welcome.html", "routing.properties"})
                    put(jar, name, Files.readAllBytes(Paths.get("src/test/archive", name)));
            }
        }
        // a CA, in the keystore, certifies the signers; the CRL starts empty
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // One key pair serves the CA and every certificate, so the chains and the CRL all verify
        // against the same key.
        keys = generator.generateKeyPair();
        // day is 24 × 60 × 60 × 1000 ms; the expired certificate's validity ended one day ago, and
        // the others run from one day before to one day after now.
        long now = System.currentTimeMillis(), day = 86400000L;
        X509Certificate ca = certificate("CN=Test CA", 1, now - day, now + day);
        sign("signed", certificate("CN=Signer", 2, now - day, now + day), ca);
        // Serial 3 is the one that revokedOrExpiredCertificatesGiveTheRevokedPage later adds to
        // the CRL.
        sign("torevoke", certificate("CN=Revoked", 3, now - day, now + day), ca);
        sign("expired", certificate("CN=Expired", 4, now - 2 * day, now - day), ca);
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(new File(DATA, "signed.jar")));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(DATA, "tampered.jar")))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null;)
                put(out, e.getName(), e.getName().equals("index.html") ? "tampered".getBytes() : in.readAllBytes());
        }
        // With no serials, the first CRL revokes nothing.
        writeCRL();
        KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with nulls creates an empty keystore that is then filled and saved.
        keystore.load(null, null);
        keystore.setCertificateEntry("ca", ca);
        try (OutputStream out = new FileOutputStream(new File(DATA, "keystore"))) {
            keystore.store(out, "changeit".toCharArray());
        }
        Files.write(new File(DATA, "all.policy").toPath(), "grant { permission java.security.AllPermission; };".getBytes());
        // The default policy grants only read access to java.version, so reading user.home is
        // refused for unsigned code.
        Files.write(new File(DATA, "default.policy").toPath(), "grant { permission java.util.PropertyPermission \"java.version\", \"read\"; };".getBytes());

        whois = new ProcessBuilder(java(), "-Djdk.net.hosts.file=stubs/hosts", "stubs/WhoisServer.java", "stubs/whois-ranges.txt").redirectErrorStream(true).start();
        assertEquals("WhoisServer listening", new BufferedReader(new InputStreamReader(whois.getInputStream())).readLine());

        // Port 0 takes a free port, read back from the connector once the server has started.
        server = new Server(0);
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/midavia");
        server.setHandler(webapp);
        server.start();
        port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        // Both subscribers point at this same server through two loopback addresses, so the mapper
        // tests can tell them apart by country.
        Files.write(new File(DATA, "subscribers.txt").toPath(), (server("127.0.0.2") + "\n" + server("127.0.0.130") + "\n").getBytes());
        // a cache of the tests' own, and the parameters that web.xml leaves unset
        ServletHolder holder = webapp.getServletHandler().getServlet("JSPservlet");
        // These are set before any request because the handler is created by the first one and
        // takes its parameters then.
        holder.setInitParameter("cachePath", CACHE.getPath());
        holder.setInitParameter("ClassPath", lib.getAbsolutePath());
        holder.setInitParameter("keystore", new File(DATA, "keystore").getPath());
        holder.setInitParameter("keystorePassword", "changeit");
        holder.setInitParameter("allPermissionPolicy", new File(DATA, "all.policy").getPath());
        holder.setInitParameter("defaultPolicy", new File(DATA, "default.policy").getPath());
        holder.setInitParameter("CRLURL", new File(DATA, "crl").toURI().toString());
        // A 1 second CRLperiod makes the 1100 ms sleep in the revocation test enough for the CRL
        // to be read again.
        holder.setInitParameter("CRLperiod", "1");
        Files.write(new File(DATA, "mapping.properties").toPath(), "/home=hello/demo/Hello\n".getBytes());
        holder.setInitParameter("PageboxMapping", new File(DATA, "mapping.properties").getPath());

        // ServletUpdate creates the handler of a new context
        assertTrue(get("/ServletUpdate?jarName=hello.jar&Submit=Create").contains("handler created!"));
        // The key is the lower-cased context path of the webapp.
        jh = (JSPhandler) JSPservlet.JSPhandlers.get("/midavia");
        assertTrue(define("hello", HELLO).contains("JAR hello loaded!"));
    }

    @AfterClass
    public static void tearDown() throws Exception {
        server.stop();
        whois.destroy();
    }

    @Test
    public void servletUpdateLoadsUpdatesAndDeletes() throws Exception {
        assertTrue(define("upd", HELLO).contains("JAR upd loaded!"));
        // Defining the same name again reports an update instead of a load.
        assertTrue(define("upd", HELLO).contains("JAR upd updated!"));
        // a failed update leaves the archive to be loaded again from its stored location
        assertTrue(define("upd", new File(DATA, "none.jar")).contains("JAR upd cannot be accessed!"));
        assertTrue(get("/JSPservlet/upd/demo/Hello").endsWith("\r\n\r\nHello"));
        // The loader is kept so that the check after Upd can confirm it was replaced.
        Object loader = ((JSPhandler.ClassEntry) jh.classEntries.get("upd")).jl;
        String traced = get("/ServletUpdate?Upd/midavia:upd=Upd&trace/midavia=on");
        assertNotSame(loader, ((JSPhandler.ClassEntry) jh.classEntries.get("upd")).jl);
        assertTrue(traced.contains("checked") && jh.log.getTrace());
        assertTrue(get("/ServletUpdate?GC=GC").contains("Servlet update"));
        get("/ServletUpdate?Del/midavia:upd=Del");
        // Del must remove the archive both from the loaded entries and from the stored locations.
        assertFalse(jh.classEntries.containsKey("upd") || jh.remoteLocProp.containsKey("upd"));
        define("upd", HELLO);
        assertTrue(get("/ServletUpdate?jarName=upd.jar&Delete=Delete").contains("JAR upd deleted!"));
        assertFalse(new File(CACHE, "upd.jar").exists());
        // names and locations are listed as text
        String page = define("a%3Cb%3E", HELLO);
        assertTrue(page.contains("<b>a&lt;b&gt;</b>") && !page.contains("a<b>"));
    }

    @Test
    public void servletUpdateReportsMissingNamesAndLocations() throws Exception {
        assertTrue(get("/ServletUpdate?jarName=&Submit=Update").contains("No JAR name supplied!"));
        assertTrue(get("/ServletUpdate?jarName=nowhere.jar&Submit=Update").contains("JAR nowhere not defined - set the remote location!"));
    }

    @Test
    public void updateClientDeploysAnArchive() throws Exception {
        // UpdateClient runs in its own JVM from the built classes, taking the webapp URL, the
        // archive name and its location.
        Process client = new ProcessBuilder(java(), "-cp", "target/classes", "MidaVia.UpdateClient",
            "http://localhost:" + port + "/midavia", "client.jar", HELLO.toURI().toString()).redirectErrorStream(true).start();
        String out = new String(client.getInputStream().readAllBytes());
        assertTrue(out, out.contains("INFO: JAR updated"));
        assertTrue(jh.classEntries.containsKey("client"));
    }

    @Test
    public void servesServletsAndFiles() throws Exception {
        assertTrue(get("/JSPservlet/hello/demo/Hello").endsWith("\r\n\r\nHello"));
        // PageboxMapping
        assertTrue(get("/JSPservlet/home").endsWith("\r\n\r\nHello"));
        String file = get("/JSPservlet/hello/index.html");
        assertTrue(file.contains("Content-Type: text/html") && file.endsWith("index page</body></html>\n"));
        // Sending back the exact Last-Modified value gives a date that is not older than the
        // rounded entry time, so 304 is expected.
        String notModified = http("127.0.0.1", "/JSPservlet/hello/index.html", "If-Modified-Since: " + header(file, "Last-Modified") + "\r\n");
        assertEquals("304", status(notModified));
        // The war serves classes from WEB-INF/classes/ and files from its root.
        define("web", new File(DATA, "hello.war"));
        assertTrue(get("/JSPservlet/web/demo/Hello").endsWith("\r\n\r\nHello"));
        assertTrue(get("/JSPservlet/web/index.html").endsWith("index page</body></html>\n"));
    }

    @Test
    public void loaderFailuresGiveTheErrorPages() throws Exception {
        // An unknown archive and an unknown class both give 404, while a class that is not a
        // servlet gives 500.
        assertPage(get("/JSPservlet/nowhere/demo/Hello"), "404", "notfound.html");
        assertPage(get("/JSPservlet/hello/demo/Nope"), "404", "notfound.html");
        // not a servlet
        assertPage(get("/JSPservlet/hello/java/lang/String"), "500", "error.html");
    }

    @Test
    public void statisticsCountInvocations() throws Exception {
        get("/ServletStat?statON=statON");
        get("/JSPservlet/hello/demo/Hello");
        get("/JSPservlet/hello/demo/Hello");
        // After statON, two calls must show a count of 2 in the List page.
        assertTrue(Pattern.compile("demo/Hello<[^\n]*<b>2</b>").matcher(get("/ServletStat?jarName=hello&List=List")).find());
        get("/ServletStat?jarName=hello&Clear=Clear");
        get("/JSPservlet/hello/demo/Hello");
        get("/ServletStat?statOFF=statOFF");
        Properties stat = new Properties();
        // After Clear, one more call and statOFF, the stat file in the cache directory must hold a
        // count of 1.
        stat.load(new FileInputStream(new File(CACHE, "hello.stat")));
        assertEquals("1", stat.getProperty("demo/Hello"));
    }

    @Test
    public void classPathLibrariesReachTheArchives() throws Exception {
        assertTrue(get("/JSPservlet/hello/demo/Lib").endsWith("Greeting from the ClassPath"));
    }

    @Test
    public void policiesGiveThePermissions() throws Exception {
        // The signer's chain ends at the CA stored in the keystore, which selects
        // allPermissionPolicy.
        define("signed", new File(DATA, "signed.jar"));
        // signed by a keystore certificate: allPermissionPolicy
        assertTrue(get("/JSPservlet/signed/demo/Hello?read=user.home").endsWith("user.home=" + System.getProperty("user.home")));
        // unsigned: defaultPolicy, and a SecurityException gives the UnauthorizedPage
        assertTrue(get("/JSPservlet/hello/demo/Hello?read=java.version").contains("java.version="));
        // user.home is outside the default policy, so Hello's SecurityException becomes 403 with
        // the unauthorized page.
        assertPage(get("/JSPservlet/hello/demo/Hello?read=user.home"), "403", "unauthorized.html");
    }

    @Test
    public void revokedOrExpiredCertificatesGiveTheRevokedPage() throws Exception {
        define("expired", new File(DATA, "expired.jar"));
        assertPage(get("/JSPservlet/expired/demo/Hello"), "403", "revoked.html");
        define("torevoke", new File(DATA, "torevoke.jar"));
        // Before the CRL lists serial 3, the archive is served normally.
        assertEquals("200", status(get("/JSPservlet/torevoke/demo/Hello")));
        writeCRL(3);
        // The sleep goes past CRLperiod so that getCRL reads the new CRL.
        Thread.sleep(1100);
        assertPage(get("/JSPservlet/torevoke/demo/Hello"), "403", "revoked.html");
    }

    @Test
    public void tamperedArchiveIsRefused() throws Exception {
        // The broken signature fails the loader's constructor, which reports the archive as not
        // accessible.
        assertTrue(define("tampered", new File(DATA, "tampered.jar")).contains("JAR tampered cannot be accessed!"));
    }

    @Test(timeout = 10000)
    public void whoisReadsArinRecordsAndFollowsReferrals() throws Exception {
        whoisHandler handler = new whoisHandler(jh);
        while (!handler.isStarted) Thread.sleep(10);
        whoisHandler.CodeRange range = handler.whois("127.0.0.5");
        assertEquals("US", range.code);
        assertEquals(Mapper.getLongAddress("127.0.0.0"), range.add1);
        assertEquals(Mapper.getLongAddress("127.0.0.127"), range.add2);
        range = handler.whois("127.0.0.140");
        assertEquals("FR", range.code);
        assertEquals(Mapper.getLongAddress("127.0.0.191"), range.add2);
        assertNull(handler.whois("192.0.2.1"));
        // each lookup closes its sockets
        long open = sockets();
        for (int i = 0; i < 10; i++) handler.whois(i % 2 == 0 ? "127.0.0.5" : "127.0.0.140");
        // Counting socket descriptors in /proc/self/fd shows whether the ten lookups left
        // connections open; fewer than 5 extra are allowed.
        assertTrue(sockets() < open + 5);
        // while the stand-in serves another connection, the lookup gives up
        try (Socket busy = new Socket("whois.arin.net", 43)) {
            assertNull(handler.whois("127.0.0.5"));
        }
    }

    @Test
    public void mapperChoosesTheRequestorsCountryElseTheNextServer() throws Exception {
        Mapper mapper = new Mapper(jh, new File(DATA, "subscribers.txt").toURI().toString());
        while (!mapper.whois.isStarted) Thread.sleep(10);
        assertNull(mapper.getMessage());
        assertEquals(server("127.0.0.130"), mapper.getServer("127.0.0.131"));
        assertEquals("FR", jh.cache.get(Mapper.getLongAddress("127.0.0.131")));
        assertEquals(server("127.0.0.2"), mapper.getServer("127.0.0.5"));
        // Two calls in a row give different servers, as next moves on modulo the 2 servers.
        assertNotEquals(mapper.getServer("127.0.0.200"), mapper.getServer("127.0.0.200"));
        // A missing subscriber file leaves a message and no servers, so getServer returns null.
        Mapper failing = new Mapper(jh, new File(DATA, "none.txt").toURI().toString());
        assertNotNull(failing.getMessage());
        assertNull(failing.getServer("127.0.0.131"));
        // ((1 × 256 + 2) × 256 + 3) × 256 + 4 is 0x01020304.
        assertEquals(0x01020304L, Mapper.getLongAddress("1.2.3.4"));
        for (String text : new String[] {"1.2.3", "1.2.3.4.", "1..3.4", "1.2.3.256", "Netblock:", "-"})
            assertEquals(text, -1, Mapper.getLongAddress(text));
    }

    @Test
    public void cacheIsSavedAndReadBack() {
        String file = new File(DATA, "mapper.ser").getPath();
        // The range 100 to 200 includes both bounds: 99 has no range starting at or below it, and
        // 201 is past the range end.
        Cache cache = new Cache(file);
        cache.put("FR", 100, 200);
        cache.save();
        Cache read = new Cache(file);
        assertEquals("FR", read.get(150));
        assertNull(read.get(99));
        assertNull(read.get(201));
    }

    @Test
    public void routingPageIsRedirectedToTheRequestorsCountry() throws Exception {
        get("/JSPupdate?jarName=routed.jar&remoteLocation=" + HELLO.toURI() + "&publisher=" + new File(DATA, "subscribers.txt").toURI() + "&Submit=Update");
        while (!((Mapper) jh.getMapper("routed")).whois.isStarted) Thread.sleep(10);
        String response = http("127.0.0.131", "/JSPservlet/routed/index.html", "");
        assertEquals("302", status(response));
        assertEquals(server("127.0.0.130") + "/routed/welcome.html", header(response, "Location"));
    }

    static String define(String archive, File file) throws Exception {
        return get("/JSPupdate?jarName=" + archive + ".jar&remoteLocation=" + file.toURI() + "&Submit=Update");
    }

    static String get(String path) throws Exception {
        return http("127.0.0.1", path, "");
    }

    /** The whole HTTP/1.0 response to a GET sent from the local address from */
    static String http(String from, String path, String headers) throws Exception {
        try (Socket socket = new Socket()) {
            // Binding to from sets the remote address that the server sees for this request.
            socket.bind(new InetSocketAddress(from, 0));
            socket.connect(new InetSocketAddress("127.0.0.1", port));
            // HTTP/1.0 makes the server close the connection after the response, which ends
            // readAllBytes.
            socket.getOutputStream().write(("GET /midavia" + path + " HTTP/1.0\r\n" + headers + "\r\n").getBytes());
            return new String(socket.getInputStream().readAllBytes());
        }
    }

    static long sockets() throws Exception {
        return Arrays.stream(new File("/proc/self/fd").listFiles()).filter(fd -> {
            try { return Files.readSymbolicLink(fd.toPath()).toString().startsWith("socket:"); } catch (Exception e) { return false; }
        }).count();
    }

    static String status(String response) {
        // Characters 9 to 11 of a status line such as "HTTP/1.1 200 OK" are the status code.
        return response.substring(9, 12);
    }

    static String header(String response, String name) {
        for (String line : response.split("\r\n"))
            if (line.startsWith(name + ": ")) return line.substring(name.length() + 2);
        return null;
    }

    static void assertPage(String response, String status, String page) throws Exception {
        assertEquals(status, status(response));
        // The body must end with the webapp's own error page file.
        assertTrue(response, response.endsWith(new String(Files.readAllBytes(Paths.get("src/main/webapp", page)))));
    }

    static String server(String host) {
        // The base URL of JSPservlet as reached through the given host.
        return "http://" + host + ":" + port + "/midavia/JSPservlet";
    }

    static String java() {
        return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    }

    static void compile(File dir, String classPath, String... sources) {
        dir.mkdirs();
        String[] args = new String[] {"-d", dir.getPath(), "-cp", classPath};
        // The javac options come first, followed by the source files.
        String[] all = Arrays.copyOf(args, args.length + sources.length);
        System.arraycopy(sources, 0, all, args.length, sources.length);
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, all));
    }

    static void put(ZipOutputStream zip, String name, byte[] bytes) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(bytes);
        zip.closeEntry();
    }

    /** A certificate of subject issued by "CN=Test CA" */
    static X509Certificate certificate(String subject, long serial, long from, long to) throws Exception {
        PublicKey key = keys.getPublic();
        // Every certificate names Test CA as its issuer and holds the shared public key, signed
        // with SHA256withRSA.
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name("CN=Test CA"),
            BigInteger.valueOf(serial), new Date(from), new Date(to), new X500Name(subject), key)
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    static void sign(String archive, X509Certificate certificate, X509Certificate ca) throws Exception {
        JarSigner signer = new JarSigner.Builder(keys.getPrivate(),
            CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(certificate, ca))).build();
        try (ZipFile in = new ZipFile(HELLO); OutputStream out = new FileOutputStream(new File(DATA, archive + ".jar"))) {
            signer.sign(in, out);
        }
    }

    static void writeCRL(long... serials) throws Exception {
        // The CRL is issued by Test CA and lists each given serial with the current date.
        X509v2CRLBuilder builder = new X509v2CRLBuilder(new X500Name("CN=Test CA"), new Date());
        for (long serial : serials)
            builder.addCRLEntry(BigInteger.valueOf(serial), new Date(), CRLReason.keyCompromise);
        Files.write(new File(DATA, "crl").toPath(), builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded());
    }
}
