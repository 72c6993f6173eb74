// Stand-in for the provider's backend (its subscription, geo, update and report servers), for runs
// and tests on this machine. The app names example hosts (stubs/hosts maps them all to 127.0.0.1);
// this one HTTPS server answers for every one of them, reading its data folder on each request.
//
// Run (from the project root; port 443 needs root):
//   java stubs/provider/ProviderServer.java [dataDir] [port]      defaults: stubs/provider/data 443
//
// On first start it makes dataDir/keystore.p12 with keytool (PKCS12, password "changeit", RSA 2048,
// CN=sub.provider.example, a SAN for every non-localhost host in stubs/hosts) and exports its
// certificate into dataDir/truststore.p12, so a client trusts it with
//   -Djavax.net.ssl.trustStore=<dataDir>/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
//   -Djavax.net.ssl.trustStoreType=PKCS12
// Both are made again when stubs/hosts names a host the certificate lacks. The hosts file is found
// through -Dprovider.hosts=<file>, else as <dataDir>/../../hosts, else as ./stubs/hosts.
//
// Routes (any host; the request's Host header only matters where noted):
//   GET /sub/<token>          base64 of dataDir/sub/<token>.txt (share links, one a line), with
//                             "subscription-userinfo: upload=0; download=0; total=0; expire=<s>"
//                             (<token>.expire, unix seconds; absent: 0) and "Fallback-Url" from
//                             <token>.fallback when present. While <token>.down exists, hosts
//                             listed in it (one a line, port ignored) get 503; an empty .down
//                             fails every host. Unknown token: 404.
//   GET /geo/<name>           dataDir/geo/<name> (geosite.dat, geoip.dat).
//   GET /app/version.json     dataDir/update/version.json, the update manifest:
//                             {"version", "notes", "apk": {"<abi>": "<url>"}}; "${host}" in it
//                             becomes the request's Host header (with its port).
//   GET /update/<file>        dataDir/update/<file> (the APKs; .json files get "${host}" too).
//   POST /app/report          stores the body as dataDir/reports/<time>.json (.txt unless the
//                             content type is JSON) and answers {"ok":true,"id":"<file>"}.
// HEAD is answered like GET without a body. Each request is logged to stdout in one line.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ProviderServer {

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String ALIAS = "provider";
    private static final String CN = "sub.provider.example";
    /** Used only when no hosts file is found. */
    private static final List<String> DEFAULT_HOSTS = List.of(
            "sub.provider.example", "mirror.provider.example", "provider.example", "pay.provider.example");
    private static final long MAX_REPORT_BYTES = 8L * 1024 * 1024;

    /** A file name the server will open: no separators, no leading dot (so no ".."). */
    private static final Pattern SAFE_NAME = Pattern.compile("[A-Za-z0-9_-][A-Za-z0-9._-]*");
    private static final Pattern SUB = Pattern.compile("/sub/([^/]+)");
    private static final Pattern GEO = Pattern.compile("/geo/([^/]+)");
    private static final Pattern UPDATE = Pattern.compile("/update/([^/]+)");

    private static final DateTimeFormatter LOG_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");

    private final Path data;

    private ProviderServer(Path data) {
        this.data = data;
    }

    public static void main(String[] args) throws Exception {
        Path data = Path.of(args.length > 0 ? args[0] : "stubs/provider/data").toAbsolutePath().normalize();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        Files.createDirectories(data);

        List<String> hosts = certificateHosts(data);
        ensureKeys(data, hosts);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(data.resolve("keystore.p12"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        InetAddress loopback = InetAddress.getByAddress("localhost", new byte[] {127, 0, 0, 1});
        HttpsServer server = HttpsServer.create(new InetSocketAddress(loopback, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ProviderServer provider = new ProviderServer(data);
        server.createContext("/", provider::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        log("listening on https://127.0.0.1:" + port + " for " + String.join(", ", hosts)
                + "; data " + data + "; trust store " + data.resolve("truststore.p12"));
    }

    // ---- certificate -------------------------------------------------------------------------

    /** Non-localhost names of the hosts file, in file order. */
    private static List<String> certificateHosts(Path data) throws IOException {
        List<Path> candidates = new ArrayList<>();
        String property = System.getProperty("provider.hosts");
        if (property != null) candidates.add(Path.of(property));
        if (data.getParent() != null && data.getParent().getParent() != null) {
            candidates.add(data.getParent().getParent().resolve("hosts"));
        }
        candidates.add(Path.of("stubs", "hosts"));
        for (Path file : candidates) {
            if (!Files.isRegularFile(file)) continue;
            Set<String> names = new LinkedHashSet<>();
            for (String line : Files.readAllLines(file)) {
                int hash = line.indexOf('#');
                String[] fields = (hash >= 0 ? line.substring(0, hash) : line).trim().split("\\s+");
                for (int i = 1; i < fields.length; i++) {
                    String name = fields[i].toLowerCase(Locale.ROOT);
                    if (!name.equals("localhost")) names.add(name);
                }
            }
            log("hosts from " + file.toAbsolutePath().normalize());
            return new ArrayList<>(names);
        }
        log("no hosts file found; certificate names: " + DEFAULT_HOSTS);
        return DEFAULT_HOSTS;
    }

    /** Makes keystore.p12 and truststore.p12 unless a keystore covering every host exists. */
    private static void ensureKeys(Path data, List<String> hosts) throws Exception {
        Path keystore = data.resolve("keystore.p12");
        Path truststore = data.resolve("truststore.p12");
        Path cer = data.resolve("provider.cer");
        if (Files.exists(keystore) && Files.exists(truststore)) {
            List<String> missing = missingNames(keystore, hosts);
            if (missing.isEmpty()) return;
            log("certificate lacks " + missing + "; making a new key pair");
        }
        Files.deleteIfExists(keystore);
        Files.deleteIfExists(truststore);
        Files.deleteIfExists(cer);

        StringBuilder san = new StringBuilder("SAN=");
        for (String host : hosts) san.append("dns:").append(host).append(',');
        san.append("ip:127.0.0.1");
        String pass = new String(PASSWORD);
        keytool("-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-startdate", "-1d", "-dname", "CN=" + CN, "-ext", san.toString(),
                "-storetype", "PKCS12", "-keystore", keystore.toString(),
                "-storepass", pass, "-keypass", pass);
        keytool("-exportcert", "-rfc", "-alias", ALIAS, "-storetype", "PKCS12",
                "-keystore", keystore.toString(), "-storepass", pass, "-file", cer.toString());
        keytool("-importcert", "-noprompt", "-alias", ALIAS, "-file", cer.toString(),
                "-storetype", "PKCS12", "-keystore", truststore.toString(), "-storepass", pass);
        log("made " + keystore + " and " + truststore);
    }

    private static List<String> missingNames(Path keystore, List<String> hosts) {
        try (InputStream in = Files.newInputStream(keystore)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, PASSWORD);
            X509Certificate cert = (X509Certificate) store.getCertificate(ALIAS);
            Set<String> present = new LinkedHashSet<>();
            if (cert != null && cert.getSubjectAlternativeNames() != null) {
                for (List<?> entry : cert.getSubjectAlternativeNames()) {
                    present.add(String.valueOf(entry.get(1)).toLowerCase(Locale.ROOT));
                }
            }
            List<String> missing = new ArrayList<>();
            for (String host : hosts) if (!present.contains(host)) missing.add(host);
            return missing;
        } catch (Exception e) {
            log("cannot read " + keystore + ": " + e);
            return hosts;
        }
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        int code = process.waitFor();
        if (!output.isEmpty()) log("keytool " + args[0] + ": " + output.replace('\n', ' '));
        if (code != 0) throw new IOException("keytool " + args[0] + " failed with exit code " + code);
    }

    // ---- requests ----------------------------------------------------------------------------

    /** Status, headers and body of one answer. */
    private record Answer(int status, Map<String, String> headers, byte[] body) {
        static Answer text(int status, String text) {
            return new Answer(status, Map.of("Content-Type", "text/plain; charset=utf-8"),
                    (text + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange exchange) {
        String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        String host = exchange.getRequestHeaders().getFirst("Host");
        Answer answer;
        try {
            answer = route(method, exchange.getRequestURI().getPath(), host == null ? "" : host, exchange);
        } catch (Exception e) {
            log("error: " + e);
            answer = Answer.text(500, "internal error");
        }
        int sent = 0;
        try {
            answer.headers().forEach((key, value) -> exchange.getResponseHeaders().set(key, value));
            boolean noBody = method.equals("HEAD") || answer.body().length == 0;
            exchange.sendResponseHeaders(answer.status(), noBody ? -1 : answer.body().length);
            if (!noBody) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer.body());
                }
                sent = answer.body().length;
            }
        } catch (IOException e) {
            log("send failed: " + e);
        } finally {
            exchange.close();
        }
        String agent = exchange.getRequestHeaders().getFirst("User-Agent");
        log(exchange.getRemoteAddress().getAddress().getHostAddress() + " " + method + " https://" + host
                + exchange.getRequestURI().getRawPath()
                + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery())
                + " -> " + answer.status() + " " + sent + "B \"" + (agent == null ? "" : agent) + "\"");
    }

    private Answer route(String method, String path, String host, HttpExchange exchange) throws IOException {
        boolean read = method.equals("GET") || method.equals("HEAD");
        Matcher m;
        if ((m = SUB.matcher(path)).matches()) {
            return read ? subscription(m.group(1), host) : Answer.text(405, "method not allowed");
        }
        if ((m = GEO.matcher(path)).matches()) {
            return read ? file(data.resolve("geo"), m.group(1), host) : Answer.text(405, "method not allowed");
        }
        if (path.equals("/app/version.json")) {
            return read ? file(data.resolve("update"), "version.json", host) : Answer.text(405, "method not allowed");
        }
        if ((m = UPDATE.matcher(path)).matches()) {
            return read ? file(data.resolve("update"), m.group(1), host) : Answer.text(405, "method not allowed");
        }
        if (path.equals("/app/report")) {
            return method.equals("POST") ? report(exchange) : Answer.text(405, "method not allowed");
        }
        return Answer.text(404, "not found");
    }

    private Answer subscription(String token, String host) throws IOException {
        Path dir = data.resolve("sub");
        if (!SAFE_NAME.matcher(token).matches()) return Answer.text(404, "unknown subscription");
        Path list = dir.resolve(token + ".txt");
        if (!Files.isRegularFile(list)) return Answer.text(404, "unknown subscription");

        Path down = dir.resolve(token + ".down");
        if (Files.isRegularFile(down)) {
            List<String> downHosts = Files.readAllLines(down).stream()
                    .map(String::trim).filter(s -> !s.isEmpty()).toList();
            String bare = stripPort(host);
            if (downHosts.isEmpty() || downHosts.stream().anyMatch(
                    h -> h.equalsIgnoreCase(host) || stripPort(h).equalsIgnoreCase(bare))) {
                return Answer.text(503, "temporarily unavailable");
            }
        }

        long expire = 0;
        Path expireFile = dir.resolve(token + ".expire");
        if (Files.isRegularFile(expireFile)) {
            try {
                expire = Long.parseLong(Files.readString(expireFile).trim());
            } catch (NumberFormatException e) {
                log("bad number in " + expireFile + "; sending expire=0");
            }
        }
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", "text/plain; charset=utf-8");
        headers.put("subscription-userinfo", "upload=0; download=0; total=0; expire=" + expire);
        Path fallback = dir.resolve(token + ".fallback");
        if (Files.isRegularFile(fallback)) {
            String url = Files.readString(fallback).trim();
            if (!url.isEmpty()) headers.put("Fallback-Url", url);
        }
        byte[] body = Base64.getEncoder().encode(Files.readAllBytes(list));
        return new Answer(200, headers, body);
    }

    /** A file of [dir]; JSON files get "${host}" replaced by the request's Host header. */
    private Answer file(Path dir, String name, String host) throws IOException {
        if (!SAFE_NAME.matcher(name).matches()) return Answer.text(404, "not found");
        Path file = dir.resolve(name);
        if (!Files.isRegularFile(file)) return Answer.text(404, "not found");
        if (name.endsWith(".json")) {
            String json = Files.readString(file).replace("${host}", host);
            return new Answer(200, Map.of("Content-Type", "application/json; charset=utf-8"),
                    json.getBytes(StandardCharsets.UTF_8));
        }
        String type = name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        return new Answer(200, Map.of("Content-Type", type), Files.readAllBytes(file));
    }

    private Answer report(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
                if (body.size() > MAX_REPORT_BYTES) return Answer.text(413, "report too large");
            }
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String extension = type != null && type.toLowerCase(Locale.ROOT).contains("json") ? ".json" : ".txt";
        Path dir = Files.createDirectories(data.resolve("reports"));
        Path target;
        synchronized (ProviderServer.class) {
            String stem = LocalDateTime.now().format(FILE_TIME);
            target = dir.resolve(stem + extension);
            for (int i = 2; Files.exists(target); i++) target = dir.resolve(stem + "-" + i + extension);
            Files.write(target, body.toByteArray());
        }
        String id = target.getFileName().toString();
        log("stored report " + target + " (" + body.size() + " bytes)");
        return new Answer(200, Map.of("Content-Type", "application/json; charset=utf-8"),
                ("{\"ok\":true,\"id\":\"" + id + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    private static String stripPort(String host) {
        if (host.startsWith("[")) {
            int end = host.indexOf(']');
            return end > 0 ? host.substring(0, end + 1) : host;
        }
        int colon = host.indexOf(':');
        return colon >= 0 && colon == host.lastIndexOf(':') ? host.substring(0, colon) : host;
    }

    private static void log(String line) {
        synchronized (System.out) {
            System.out.println(LocalDateTime.now().format(LOG_TIME) + " provider: " + line);
            System.out.flush();
        }
    }
}
