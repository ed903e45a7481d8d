package stub.api;

import com.sun.net.httpserver.HttpExchange;

import stub.LocalServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import miui.globalbrowser.common.util.CryptoUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the browser's own data servers (the home page settings, quick links, search
 * engines, ad block and remote config APIs, and the files they name), on this machine
 * (127.0.0.1, a free port). It answers a path from a folder of plain answers: /a/b from the file
 * a/b.json, else a/b, else 404. In an answer, $API stands for this server's address, so an answer
 * can name a file served here. The answers of the encrypted APIs are sent as the protocol has them
 * (CryptoUtil, DataWrapperUtils): the data encrypted under the API's key, alone or in the envelope
 * {"code":0,"msg":"ok","data":"..."}. Every other file is sent as it is. The site autocomplete API
 * answers from the list of sites in browser/sbox/v1/site/sites.json: those whose title or address
 * (with or without its scheme and www.) starts with the request's prefix, ignoring case.
 */
public class ApiServer extends LocalServer {
    private static final String AUTOCOMPLETE = "/browser/sbox/v1/site/autocomplete";
    /** Path -> {key, "envelope" or "plain"}, as the app's requests of each API read the answer. */
    private static final Map<String, String[]> ENCRYPTED = new HashMap<>();

    static {
        // ApiRequestHelper: the whole answer decrypted under its key.
        for (String path : new String[]{"/browser/hp/v1/grid/layout", "/browser/hp/v1/search/engine",
                "/browser/adblock/v1/version", AUTOCOMPLETE}) {
            ENCRYPTED.put(path, new String[]{"YOUR_ENCRYPT_KEY", "plain"});
        }
        // HomePageSettingsLoader and RemoteConfigManager: the envelope's data under the loader's key.
        ENCRYPTED.put("/browser/hp/v1/setting", new String[]{"API_KEY_PLACEHOLDER", "envelope"});
        ENCRYPTED.put("/browser/hp/v2/pref", new String[]{"YOUR_CONFIG_KEY", "envelope"});
    }

    private final File root;

    public ApiServer(File root) {
        this.root = root.getAbsoluteFile();
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        try {
            String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8.name());
            File file = find(path.equals(AUTOCOMPLETE) ? "/browser/sbox/v1/site/sites" : path);
            System.out.println("> stub api: " + exchange.getRequestMethod() + " " + path + " " + (file == null ? 404 : 200));
            if (file == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            String[] encryption = ENCRYPTED.get(path);
            if (encryption != null || file.getName().endsWith(".json")) {
                String text = new String(body, StandardCharsets.UTF_8).replace("$API", baseUrl());
                if (path.equals(AUTOCOMPLETE)) {
                    text = sitesStartingWith(text, parseQuery(exchange.getRequestURI().getRawQuery()).get("prefix"));
                }
                if (encryption != null) {
                    text = CryptoUtil.encrypt(encryption[0], text);
                    if (encryption[1].equals("envelope")) {
                        text = "{\"code\":0,\"msg\":\"ok\",\"data\":\"" + text + "\"}";
                    }
                }
                body = text.getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    /** The autocomplete answer {"sites":[...]}: the sites of the list that the prefix starts, none for no prefix. */
    private static String sitesStartingWith(String list, String prefix) {
        try {
            JSONArray sites = new JSONObject(list).getJSONArray("sites");
            JSONArray matches = new JSONArray();
            String start = prefix == null ? "" : prefix.trim().toLowerCase();
            for (int i = 0; i < sites.length() && !start.isEmpty(); i++) {
                JSONObject site = sites.getJSONObject(i);
                String address = site.optString("url").toLowerCase();
                if (site.optString("title").toLowerCase().startsWith(start) || address.startsWith(start)
                        || address.replaceFirst("^https?://(www\\.)?", "").startsWith(start)) {
                    matches.put(site);
                }
            }
            return new JSONObject().put("sites", matches).toString();
        } catch (JSONException e) {
            throw new IllegalStateException("sites.json: " + e.getMessage(), e);
        }
    }

    /** The answer's file: path.json, else path itself, inside the folder; null when neither is. */
    private File find(String path) throws IOException {
        File json = fileUnder(root, path + ".json");
        return json != null ? json : fileUnder(root, path);
    }
}
