// Stand-in for the provider's backend (subscriptions, geo files, the update manifest and APK, problem
// reports) for runs on this machine: one HTTPS server on 127.0.0.1 for every example host in
// stubs/hosts, reading its data folder on each request.
//
//   java stubs/provider/ProviderServer.java [dataDir] [port]     (defaults stubs/provider/data, 443)
//
// On first start keytool makes dataDir/keystore.p12 (CN=sub.provider.example, a name for each host of
// stubs/hosts) and dataDir/truststore.p12 (password "changeit") for the app's JVM to trust.
// Routes (any host):
//   GET /sub/<token>       base64 of sub/<token>.txt, with "subscription-userinfo: ... expire=<s>"
//                          (sub/<token>.expire, unix seconds, else 0) and "Fallback-Url" from
//                          sub/<token>.fallback; hosts listed in sub/<token>.down get 503.
//   GET /geo/<name>        geo/<name>
//   GET /app/version.json  update/version.json, "${host}" replaced by the request's host
//   GET /update/<file>     update/<file>
//   POST /app/report       stored as reports/<millis>.json
//   GET /generate_204      204 (the delay test), also over plain HTTP on 127.0.0.1:80

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ProviderServer {
    private static final String PASS = "changeit";
    private static Path data;

    public static void main(String[] args) throws Exception {
        data = Path.of(args.length > 0 ? args[0] : "stubs/provider/data").toAbsolutePath();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        Path keystore = data.resolve("keystore.p12");
        if (!Files.exists(keystore)) makeKeys(keystore);

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            keys.load(in, PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ProviderServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
        plain.createContext("/", ProviderServer::handle);
        plain.start();
        System.out.println("provider: https://127.0.0.1:" + port + ", data " + data);
    }

    private static void makeKeys(Path keystore) throws Exception {
        StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
        for (String line : Files.readAllLines(Path.of("stubs/hosts"))) {
            String[] fields = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int i = 1; i < fields.length; i++) {
                if (!fields[i].equals("localhost")) san.append(",dns:").append(fields[i]);
            }
        }
        Path cer = data.resolve("provider.cer");
        keytool("-genkeypair", "-alias", "provider", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=sub.provider.example", "-ext", san.toString(), "-storetype", "PKCS12",
                "-keystore", keystore.toString(), "-storepass", PASS);
        keytool("-exportcert", "-alias", "provider", "-keystore", keystore.toString(), "-storepass", PASS,
                "-file", cer.toString());
        keytool("-importcert", "-noprompt", "-alias", "provider", "-file", cer.toString(), "-storetype", "PKCS12",
                "-keystore", data.resolve("truststore.p12").toString(), "-storepass", PASS);
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) throw new IOException("keytool " + args[0] + " failed");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
        String name = path.substring(path.lastIndexOf('/') + 1);
        int status = 200;
        byte[] body;
        if (path.equals("/generate_204")) {
            status = 204;
            body = new byte[0];
        } else if (name.isEmpty() || name.startsWith(".")) {
            status = 404;
            body = new byte[0];
        } else if (path.equals("/app/report") && exchange.getRequestMethod().equals("POST")) {
            Path dir = Files.createDirectories(data.resolve("reports"));
            Files.write(dir.resolve(System.currentTimeMillis() + ".json"), exchange.getRequestBody().readAllBytes());
            body = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/sub/")) {
            Path list = data.resolve("sub").resolve(name + ".txt");
            if (!Files.isRegularFile(list)) {
                status = 404;
                body = new byte[0];
            } else if (read(name + ".down").lines().anyMatch(h -> h.trim().equalsIgnoreCase(host.replaceAll(":\\d+$", "")))) {
                status = 503;
                body = new byte[0];
            } else {
                String expire = read(name + ".expire").trim();
                exchange.getResponseHeaders().set("subscription-userinfo",
                        "upload=0; download=0; total=0; expire=" + (expire.isEmpty() ? "0" : expire));
                String fallback = read(name + ".fallback").trim();
                if (!fallback.isEmpty()) exchange.getResponseHeaders().set("Fallback-Url", fallback);
                body = Base64.getEncoder().encode(Files.readAllBytes(list));
            }
        } else {
            Path file = path.startsWith("/geo/") ? data.resolve("geo").resolve(name)
                    : path.equals("/app/version.json") || path.startsWith("/update/") ? data.resolve("update").resolve(name) : null;
            if (file == null || !Files.isRegularFile(file)) {
                status = 404;
                body = new byte[0];
            } else if (name.endsWith(".json")) {
                body = Files.readString(file).replace("${host}", host).getBytes(StandardCharsets.UTF_8);
            } else {
                body = Files.readAllBytes(file);
            }
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
        exchange.close();
        System.out.println("provider: " + exchange.getRequestMethod() + " " + host + path + " -> " + status);
    }

    /** A file of the sub/ folder as text, empty when it is missing. */
    private static String read(String name) throws IOException {
        Path file = data.resolve("sub").resolve(name);
        return Files.isRegularFile(file) ? Files.readString(file) : "";
    }
}
