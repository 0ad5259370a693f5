/*
 * STAND-IN for the Brivezo Commander release and telemetry host, for local runs and tests only.
 * It replaces, on 127.0.0.1:
 *   - the update feed   GET  /update/latest                    -> the latest version as plain text
 *   - the artifact      GET  /update/brivezo-<version>.jar     -> a jar carrying
 *                                                                 dev/brivezo/commander/app.properties
 *                                                                 with version=<version>
 *   - its signature     GET  /update/brivezo-<version>.jar.sig -> raw SHA256withRSA signature bytes
 *   - analytics         POST /analytics                        -> 204; each batch is printed and, with
 *                                                                 --analytics-log FILE, appended as one line
 *   - plugin blacklist  GET  /plugins/blacklist                -> JSON (--blacklist FILE, default []),
 *                                                                 signed in header x-brivezo-signature (base64)
 *   - plugin update feed GET /plugins/updates                  -> JSON as described in
 *                                                                 service/PluginUpdateService (--plugin-updates FILE,
 *                                                                 default {"bundles": []})
 *   - plugin bundles    GET  /plugins/files/<name>[.sig]       -> the file from --plugin-files DIR, or its
 *                                                                 raw signature
 * Signatures are made with the stand-in key brivezo-key.pem beside this file; its self-signed
 * certificate is the one the application bundles as /dev/brivezo/key/brivezo-cert.pem.
 *
 * Run from the repository root:
 *   java stubs/update-server/UpdateServer.java [--port 18480] [--version 1.0.1] [--bad-signature]
 *        [--analytics-log FILE] [--blacklist FILE] [--plugin-updates FILE] [--plugin-files DIR] [--key FILE]
 * --bad-signature serves signatures that do not match, to see a download refused.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/** The stand-in release and telemetry host described above, on loopback only. */
public class UpdateServer {

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            String name = args[i].replaceFirst("^--", "");
            boolean flag = i + 1 >= args.length || args[i + 1].startsWith("--");
            options.put(name, flag ? "true" : args[++i]);
        }
        int port = Integer.parseInt(options.getOrDefault("port", "18480"));
        String version = options.getOrDefault("version", "1.0.1");
        boolean badSignature = options.containsKey("bad-signature");
        PrivateKey key = loadKey(Path.of(options.getOrDefault("key", "stubs/update-server/brivezo-key.pem")));
        byte[] jar = buildJar(version);
        String jarName = "brivezo-" + version + ".jar";

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/update/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/update/".length());
            if (name.equals("latest")) {
                send(exchange, 200, version.getBytes(StandardCharsets.UTF_8), "text/plain");
            } else if (name.equals(jarName)) {
                send(exchange, 200, jar, "application/java-archive");
            } else if (name.equals(jarName + ".sig")) {
                send(exchange, 200, sign(key, badSignature ? new byte[] {0} : jar), "application/octet-stream");
            } else {
                send(exchange, 404, new byte[0], "text/plain");
            }
        });
        server.createContext("/analytics", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, new byte[0], "text/plain");
                return;
            }
            String batch = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                    .replaceAll("\\s*\\n\\s*", " ");
            System.out.println("analytics batch: " + batch);
            if (options.containsKey("analytics-log")) {
                Files.writeString(Path.of(options.get("analytics-log")), batch + "\n",
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.createContext("/plugins/blacklist", exchange -> {
            byte[] body = options.containsKey("blacklist") ? Files.readAllBytes(Path.of(options.get("blacklist")))
                    : "[]".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("x-brivezo-signature",
                    Base64.getEncoder().encodeToString(sign(key, badSignature ? new byte[] {0} : body)));
            send(exchange, 200, body, "application/json");
        });
        server.createContext("/plugins/updates", exchange -> send(exchange, 200,
                options.containsKey("plugin-updates") ? Files.readAllBytes(Path.of(options.get("plugin-updates")))
                        : "{\"bundles\": []}".getBytes(StandardCharsets.UTF_8), "application/json"));
        server.createContext("/plugins/files/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/plugins/files/".length());
            boolean signature = name.endsWith(".sig");
            Path file = Path.of(options.getOrDefault("plugin-files", "."), signature ? name.substring(0, name.length() - 4) : name);
            if (!options.containsKey("plugin-files") || name.contains("/") || name.contains("..") || !Files.isRegularFile(file)) {
                send(exchange, 404, new byte[0], "text/plain");
            } else {
                byte[] body = Files.readAllBytes(file);
                send(exchange, 200, signature ? sign(key, badSignature ? new byte[] {0} : body) : body, "application/octet-stream");
            }
        });
        server.start();
        System.out.println("Stand-in update server on http://127.0.0.1:" + port + " offering version " + version
                + (badSignature ? " with bad signatures" : ""));
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] buildJar(String version) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes)) {
            jar.putNextEntry(new JarEntry("dev/brivezo/commander/app.properties"));
            jar.write(("version=" + version + "\n").getBytes(StandardCharsets.ISO_8859_1));
            jar.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static PrivateKey loadKey(Path pem) throws Exception {
        String text = Files.readString(pem);
        String base64 = text.substring(text.indexOf("-----BEGIN"), text.indexOf("-----END"))
                .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }

    private static byte[] sign(PrivateKey key, byte[] data) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(key);
            signature.update(data);
            return signature.sign();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
