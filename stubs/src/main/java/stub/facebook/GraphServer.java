package stub.facebook;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import stub.LocalServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for Facebook's Graph API (a sign-in service that can't be had here) on this machine: served over
 * TLS (the library asks https://) on 127.0.0.1, a free port, under a certificate made for the run by the JDK's
 * keytool (certificate() is it, for the phone to trust). It issues the access tokens of the people that
 * Facebook's login signs in (issue), and answers the requests about them:
 * <ul>
 * <li>/debug_token?input_token=TOKEN: {"data": {"app_id", "user_id", "scopes", "is_valid", "expires_at", ...}}
 * of a token that it issued;</li>
 * <li>/me?fields=...&amp;access_token=TOKEN: the person's fields that are named (id, name, first_name, last_name,
 * email, picture, permissions; id and name when none are). The person has no picture of their own: its address
 * answers 404.</li>
 * </ul>
 * A version (/v8.0) before the path is taken off, and a doubled slash read as one (v8.0//debug_token). An unknown token gets Graph's error for it (code 190), another
 * path an unknown path error (code 2500), both with status 400.
 */
public class GraphServer extends LocalServer {
    private final Map<String, Grant> tokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private X509Certificate certificate;
    private int people;

    /** A person whom the login signed in for an app, and the token issued to the app for them. */
    public static final class Grant {
        public final String token;
        public final String appId;
        public final String userId;
        public final String name;
        public final String email;
        public final List<String> permissions;
        /** When the token expires, in milliseconds since 1970 (60 days on). */
        public final long expires;

        Grant(String token, String appId, String userId, String name, String email, List<String> permissions) {
            this.token = token;
            this.appId = appId;
            this.userId = userId;
            this.name = name;
            this.email = email;
            this.permissions = permissions;
            this.expires = System.currentTimeMillis() + 60L * 24 * 3600 * 1000;
        }
    }

    /** Issues a new token to the app for the person, with the permissions granted; the same email is the same person. */
    public synchronized Grant issue(String appId, String name, String email, Collection<String> permissions) {
        String userId = null;
        for (Grant grant : tokens.values()) {
            if (grant.email.equals(email)) {
                userId = grant.userId;
            }
        }
        if (userId == null) {
            userId = Long.toString(100000000000001L + people++);
        }
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder("EAA");
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        Grant grant = new Grant(token.toString(), appId, userId, name, email, new ArrayList<>(permissions));
        tokens.put(grant.token, grant);
        return grant;
    }

    /** The grant of a token that the server issued, or null: whom it was issued to. */
    public synchronized Grant grant(String token) {
        return tokens.get(token);
    }

    /** The certificate that the server shows (for 127.0.0.1). */
    public X509Certificate certificate() {
        return certificate;
    }

    @Override
    protected HttpServer create(InetSocketAddress address) throws IOException {
        File store = File.createTempFile("graph", ".p12");
        store.delete();
        String password = Long.toHexString(random.nextLong());
        try {
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                    "-alias", "graph", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2",
                    "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", password).redirectErrorStream(true).start();
            String said = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool: " + said);
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, password.toCharArray());
            }
            certificate = (X509Certificate) keys.getCertificate("graph");
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password.toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(address, 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            return server;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        } finally {
            store.delete();
        }
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath().replaceFirst("^/v\\d+\\.\\d+/", "/").replaceAll("/+", "/");
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        Grant grant;
        synchronized (this) {
            // Only the token being asked about is read: a /debug_token call's own access_token
            // goes unchecked here, while Graph requires an app or developer token there.
            grant = tokens.get(query.get(path.equals("/debug_token") ? "input_token" : "access_token"));
        }
        int status = 200;
        String answer;
        try {
            JSONObject data = answer(path, query, grant);
            answer = data == null ? "" : data.toString();
            if (data == null) {
                status = 404;
            } else if (data.has("error")) {
                status = 400;
            }
        } catch (JSONException e) {
            answer = "{\"error\":{\"message\":\"Malformed request\",\"type\":\"OAuthException\",\"code\":100}}";
            status = 400;
        }
        System.out.println("> graph " + exchange.getRequestMethod() + " " + path + " " + status
                + (grant == null ? "" : " (" + grant.name + ", " + grant.userId + ")"));
        respond(exchange, status, "application/json", answer);
    }

    /**
     * The answer to a request about the person whose token it gives (null for an unknown token): data, an error, or
     * null for no such thing (a person's picture).
     */
    private JSONObject answer(String path, Map<String, String> query, Grant grant) throws JSONException {
        if (path.equals("/debug_token") || path.equals("/me")) {
            if (grant == null) {
                return error("Invalid OAuth access token.", 190);
            }
            return path.equals("/me") ? me(grant, query.get("fields")) : new JSONObject().put("data", new JSONObject()
                    .put("app_id", grant.appId).put("type", "USER").put("application", "app " + grant.appId)
                    .put("expires_at", grant.expires / 1000).put("is_valid", true)
                    .put("scopes", new JSONArray(grant.permissions)).put("user_id", grant.userId));
        }
        if (path.matches("/\\d+/picture")) {
            return null;
        }
        return error("Unknown path components: " + path, 2500);
    }

    /** The person's fields that the list names, each as far as its name (picture.width(200) is picture). */
    private JSONObject me(Grant grant, String fields) throws JSONException {
        JSONObject me = new JSONObject();
        int space = grant.name.lastIndexOf(' ');
        for (String field : (fields == null ? "id,name" : fields).split(",(?![^({]*[)}])")) {
            switch (field.split("[.({]")[0].trim()) {
                case "id":
                    me.put("id", grant.userId);
                    break;
                case "name":
                    me.put("name", grant.name);
                    break;
                case "first_name":
                    me.put("first_name", space < 0 ? grant.name : grant.name.substring(0, space));
                    break;
                case "last_name":
                    me.put("last_name", space < 0 ? "" : grant.name.substring(space + 1));
                    break;
                // The email is given whether or not the email permission was granted, while Graph
                // leaves it out without that permission.
                case "email":
                    me.put("email", grant.email);
                    break;
                case "picture":
                    me.put("picture", new JSONObject().put("data", new JSONObject().put("is_silhouette", true)
                            .put("url", baseUrl() + "/" + grant.userId + "/picture")));
                    break;
                case "permissions": {
                    JSONArray granted = new JSONArray();
                    for (String permission : grant.permissions) {
                        granted.put(new JSONObject().put("permission", permission).put("status", "granted"));
                    }
                    me.put("permissions", new JSONObject().put("data", granted));
                    break;
                }
                default:
                    break;
            }
        }
        return me;
    }

    private static JSONObject error(String message, int code) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("message", message).put("type", "OAuthException").put("code", code));
    }
}
