/*
 * Stand-in for the community alert API at https://kestrel.example/chat/api/community/, a server that
 * can't be had here. It serves the three routes the app calls, over HTTPS on 127.0.0.1:443 with the
 * certificate the build makes (javax.net.ssl.trustStore), while stubs/hosts maps kestrel.example to
 * this machine:
 *   POST device          Cookie signal_session=<64 hex> from signIn, {"installationId":...}
 *                        -> a new token for that installation and wallet, the wallet and its cursor
 *   GET  device/inbox    ?cursor=N, Bearer token -> that wallet's alerts above N and the newest id
 *   POST device/revoke   Bearer token -> the token stops working
 * An unknown session or token gets 401. Sign-in itself is not rebuilt: signIn issues the session
 * that the web app's login would set as a cookie, and publish adds an alert for a wallet.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CommunityServer {
    private static final String BASE = "/chat/api/community/";
    private static final Pattern SESSION = Pattern.compile("(?:^|;)\\s*signal_session=([a-f0-9]{64})\\s*(?:;|$)");
    private final HttpsServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> sessions = new HashMap<>();
    /** token -> {installation, wallet} */
    private final Map<String, String[]> devices = new HashMap<>();
    /** Alerts in id order, id = index + 1: {wallet, text} */
    private final List<String[]> alerts = new ArrayList<>();
    /** Requests received, for checking that the app sent none. */
    public int requests;

    private CommunityServer() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(BASE, this::handle);
    }

    public static CommunityServer start() throws Exception {
        CommunityServer community = new CommunityServer();
        community.server.start();
        return community;
    }

    public void stop() { server.stop(0); }

    /** The session cookie value that signing in with this wallet gives. */
    public synchronized String signIn(String wallet) {
        String session = hex();
        sessions.put(session, wallet);
        return session;
    }

    public synchronized void publish(String wallet, String text) { alerts.add(new String[]{wallet, text}); }

    private synchronized void handle(HttpExchange exchange) throws java.io.IOException {
        requests++;
        String route = exchange.getRequestURI().getPath().substring(BASE.length());
        boolean post = exchange.getRequestMethod().equals("POST");
        JSONObject reply;
        int status = 200;
        try {
            if (route.equals("device") && post) reply = register(exchange);
            else if (route.equals("device/inbox") && !post) reply = inbox(exchange);
            else if (route.equals("device/revoke") && post) reply = devices.remove(bearer(exchange)) == null ? null : new JSONObject();
            else { reply = new JSONObject(); status = 404; }
            if (reply == null) { reply = new JSONObject(); status = 401; }
        } catch (Exception malformed) {
            reply = new JSONObject();
            status = 400;
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    private JSONObject register(HttpExchange exchange) throws Exception {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        Matcher session = SESSION.matcher(cookie == null ? "" : cookie);
        String wallet = session.find() ? sessions.get(session.group(1)) : null;
        if (wallet == null) return null;
        String installation = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getString("installationId");
        devices.values().removeIf(device -> device[0].equals(installation));
        String token = hex();
        devices.put(token, new String[]{installation, wallet});
        return new JSONObject().put("token", token).put("wallet", wallet).put("cursor", String.valueOf(newest(wallet, 0)));
    }

    private JSONObject inbox(HttpExchange exchange) throws Exception {
        String[] device = devices.get(bearer(exchange));
        if (device == null) return null;
        String query = exchange.getRequestURI().getQuery();
        long cursor = Long.parseLong(query.substring(query.indexOf("cursor=") + 7));
        JSONArray items = new JSONArray();
        for (int i = (int) Math.min(cursor, alerts.size()); i < alerts.size(); i++)
            if (alerts.get(i)[0].equals(device[1])) items.put(new JSONObject().put("id", i + 1).put("text", alerts.get(i)[1]));
        return new JSONObject().put("items", items).put("cursor", String.valueOf(newest(device[1], cursor)));
    }

    private long newest(String wallet, long cursor) {
        for (int i = alerts.size() - 1; i >= cursor; i--) if (alerts.get(i)[0].equals(wallet)) return i + 1;
        return cursor;
    }

    private static String bearer(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
    }

    private String hex() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
