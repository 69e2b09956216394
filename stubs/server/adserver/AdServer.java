// Stand-in for the ad server at https://ad.sdkservice.example, which can't be had here. It serves
// /API/v1/match, /API/v2/lookup and the ad files over HTTPS on 127.0.0.1:443, answering each app
// from stubs/data/apps.json and the files from stubs/data/files. The sign must be the md5 of the
// salt, appId, userId and postTime, else it answers status 4000; an unknown app or file gets 404.
// The test JVM's hosts file and trust store (surefire's argLine) point the fixed host name here.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AdServer {
    private static final String SALT = "YOUR_SIGN_SALT";
    private static final Path DATA = Paths.get("stubs", "data");
    /** Each request's path and query, in the order they came. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private static HttpsServer server;

    private AdServer() {
    }

    /** Starts the server once per JVM; its key store is the trust store that the JVM was given. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        // Robolectric puts Conscrypt first, which breaks the JDK's own TLS server; Conscrypt's serves.
        SSLContext tls = SSLContext.getInstance("TLS", "Conscrypt");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", AdServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(query == null ? path : path + "?" + query);
        System.out.println("[ad server] " + exchange.getRequestMethod() + " " + requests.get(requests.size() - 1));
        byte[] body = null;
        try {
            if (path.startsWith("/files/")) {
                Path file = DATA.resolve(path.substring(1));
                body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            } else if (path.equals("/API/v1/match") || path.equals("/API/v2/lookup")) {
                String answer = answer(path.endsWith("match"), parse(query));
                body = answer == null ? null : answer.getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    /** The match answer holds hasAds; the lookup's holds continuous before availableAds. */
    private static String answer(boolean match, Map<String, String> params) throws Exception {
        String apps = new String(Files.readAllBytes(DATA.resolve("apps.json")), StandardCharsets.UTF_8);
        String appId = params.get("appId");
        JSONObject app = appId == null ? null : new JSONObject(apps).optJSONObject(appId);
        if (app == null) {
            return null;
        }
        String signed = SALT + appId + params.get("userId") + params.get("postTime");
        byte[] digest = MessageDigest.getInstance("MD5").digest(signed.getBytes(StandardCharsets.UTF_8));
        if (!String.format("%032x", new BigInteger(1, digest)).equals(params.get("sign"))) {
            return new JSONObject().put("status", 4000).toString();
        }
        JSONObject content = new JSONObject();
        if (match) {
            content.putOpt("hasAds", app.opt("hasAds"));
        } else {
            content.putOpt("continuous", app.opt("continuous")).putOpt("availableAds", app.optJSONArray("ads"));
        }
        return new JSONObject().put("status", app.get("status")).put("content", content).toString();
    }
}
