/*
 * Keeps each account's rows in memory maps, reached through account(). Every save, delete, clear
 * or load is stamped by tick(), so the lastUpdateTime values it hands out keep rising even within
 * one millisecond. A load returns only rows stamped strictly after the time the client sends, so a
 * client that sends back the lastUpdateTime of its own save gets none of what it saved. Deleted
 * and cleared history rows are dropped outright, so a later load says nothing of their removal.
 */
package stub.usercenter;

import com.sun.net.httpserver.HttpExchange;

import stub.LocalServer;
import stub.facebook.GraphServer;

import miui.globalbrowser.common.util.CryptoUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the browser's user center on this machine (127.0.0.1, a free port): the bookmark
 * and history sync and the user's sync settings, kept for each account while it runs. It speaks the
 * app's protocol (SyncServer, UserCenterRequest): the parameters come in the query, the account as
 * client_t (an ID token, whose email claim names the account; a Facebook access token, whose person's
 * email at the Graph API names it; or another token as it is); a body is
 * encrypted under the key and the request's timestamp; an answer is {"code":0,"data":"<encrypted
 * JSON>"}, and a sync answer's lastUpdateTime is the server's time of what it returns or took.
 * <ul>
 * <li>/browser/bookmarks/v1/load, /browser/history/v1/load: the account's bookmarks (by bmId) or
 * history (by hId) changed after lastUpdateTime;</li>
 * <li>/browser/bookmarks/v1/save, /browser/history/v1/save: keeps the rows sent;</li>
 * <li>/browser/history/v1/delete (a list of hIds), /browser/history/v1/clear: removes history;</li>
 * <li>/browser/user/center/v1/load and save: the account's userSyncConfig (both on by default).</li>
 * </ul>
 * A file may give what the accounts hold at the start: {"EMAIL": {"bookmarks": [...], "histories":
 * [...], "userSyncConfig": {...}}, ...}.
 */
public class UserCenterServer extends LocalServer {
    /** The keys that the app's sync (SyncServer) and user center (UserCenterRequest) requests use. */
    private static final String SYNC_KEY = "browser-sync-key";
    private static final String CENTER_KEY = "YOUR_APP_KEY";

    private final Map<String, Account> accounts = new HashMap<>();
    /** The Graph API's stand-in, which tells whom a Facebook access token was issued to (null for none). */
    private final GraphServer graph;
    private long clock;

    /** A row as the app sent it and the server's time of its last change. */
    private static final class Row {
        final JSONObject data;
        final long time;

        Row(JSONObject data, long time) {
            this.data = data;
            this.time = time;
        }
    }

    private static final class Account {
        final Map<Long, Row> bookmarks = new LinkedHashMap<>();
        final Map<Long, Row> histories = new LinkedHashMap<>();
        JSONObject config = new JSONObject();
    }

    /** Accounts start empty, or as the file (null for none) gives them; graph tells Facebook's people (null for none). */
    public UserCenterServer(File file, GraphServer graph) throws IOException, JSONException {
        this.graph = graph;
        if (file == null) {
            return;
        }
        JSONObject all = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        for (Iterator<String> it = all.keys(); it.hasNext(); ) {
            String name = it.next();
            JSONObject held = all.getJSONObject(name);
            Account account = account(name);
            keep(account.bookmarks, held.optJSONArray("bookmarks"), "bmId");
            keep(account.histories, held.optJSONArray("histories"), "hId");
            account.config = held.optJSONObject("userSyncConfig") == null ? new JSONObject() : held.getJSONObject("userSyncConfig");
        }
    }

    private synchronized Account account(String name) {
        Account account = accounts.get(name);
        if (account == null) {
            accounts.put(name, account = new Account());
        }
        return account;
    }

    /** A time later than every one given before. */
    private long tick() {
        return clock = Math.max(clock + 1, System.currentTimeMillis());
    }

    private long keep(Map<Long, Row> rows, JSONArray sent, String idName) throws JSONException {
        long time = tick();
        for (int i = 0; sent != null && i < sent.length(); i++) {
            JSONObject row = sent.getJSONObject(i);
            rows.put(row.getLong(idName), new Row(row, time));
        }
        return time;
    }

    private JSONObject changes(Map<Long, Row> rows, String name, long since) throws JSONException {
        JSONArray changed = new JSONArray();
        for (Row row : rows.values()) {
            if (row.time > since) {
                changed.put(row.data);
            }
        }
        return new JSONObject().put("lastUpdateTime", tick()).put(name, changed);
    }

    /**
     * The account that an ID token names by its email (or subject), or a Facebook access token by the email of the person
     * that Graph issued it to; another token is its own name.
     */
    private String accountName(String token) {
        GraphServer.Grant person = graph == null ? null : graph.grant(token);
        if (person != null) {
            return person.email;
        }
        String[] parts = token.split("\\.", -1);
        if (parts.length == 3) {
            try {
                JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
                return claims.optString("email", claims.optString("sub", token));
            } catch (IllegalArgumentException | JSONException e) {
                return token;
            }
        }
        return token;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer;
        String held = "";
        int status = 200;
        try {
            String token = query.get("client_t");
            if (token == null || token.isEmpty()) {
                answer = new JSONObject().put("code", 401).put("msg", "sign-in required").toString();
            } else {
                String sent = body.isEmpty() ? "" : CryptoUtil.decrypt(
                        (path.startsWith("/browser/user/") ? CENTER_KEY : SYNC_KEY) + query.get("timestamp"), body);
                Account account = account(accountName(token));
                JSONObject data = answer(account, path, query, sent);
                held = " (" + accountName(token) + " holds " + account.bookmarks.size() + " bookmarks, "
                        + account.histories.size() + " history entries)";
                answer = data == null ? null : new JSONObject().put("code", 0)
                        .put("data", CryptoUtil.encrypt(path.startsWith("/browser/user/") ? CENTER_KEY : SYNC_KEY, data.toString())).toString();
            }
        } catch (JSONException | RuntimeException e) {
            answer = "{\"code\":400,\"msg\":\"bad request\"}";
        }
        if (answer == null) {
            answer = "{\"code\":404,\"msg\":\"not found\"}";
            status = 404;
        }
        System.out.println("> usercenter " + exchange.getRequestMethod() + " " + path + " " + status + held);
        respond(exchange, status, "application/json", answer);
    }

    /** The data of the answer to a request of the account, or null for a path that isn't served. */
    private JSONObject answer(Account account, String path, Map<String, String> query, String sent) throws JSONException {
        long since = query.containsKey("lastUpdateTime") ? Long.parseLong(query.get("lastUpdateTime")) : 0;
        synchronized (this) {
            switch (path) {
                case "/browser/bookmarks/v1/load":
                    return changes(account.bookmarks, "bookmarks", since);
                case "/browser/bookmarks/v1/save":
                    return new JSONObject().put("lastUpdateTime", keep(account.bookmarks, new JSONObject(sent).optJSONArray("bookmarks"), "bmId"));
                case "/browser/history/v1/load":
                    return changes(account.histories, "histories", since);
                case "/browser/history/v1/save":
                    return new JSONObject().put("lastUpdateTime", keep(account.histories, new JSONObject(sent).optJSONArray("histories"), "hId"));
                case "/browser/history/v1/delete": {
                    JSONArray ids = new JSONArray(sent);
                    for (int i = 0; i < ids.length(); i++) {
                        account.histories.remove(ids.getLong(i));
                    }
                    return new JSONObject().put("lastUpdateTime", tick());
                }
                case "/browser/history/v1/clear":
                    account.histories.clear();
                    return new JSONObject().put("lastUpdateTime", tick());
                case "/browser/user/center/v1/load":
                    return new JSONObject().put("userSyncConfig", new JSONObject()
                            .put("syncBookMark", account.config.optString("syncBookMark", "1"))
                            .put("syncHistory", account.config.optString("syncHistory", "1")));
                case "/browser/user/center/v1/save":
                    account.config = new JSONObject(sent).getJSONObject("userSyncConfig");
                    return new JSONObject();
                default:
                    return null;
            }
        }
    }
}
