package stub.consent;

import com.sun.net.httpserver.HttpExchange;

import stub.LocalServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the maker's consent server on this machine (127.0.0.1, a free port): it takes the
 * privacy approvals and revokes that the app posts (PrivacyRequestTask), a JSON body naming one
 * identity (idType, idContent, the consent's timestamp, and idStatus on a revoke), and keeps each
 * identity's last status for the run.
 * <ul>
 * <li>/collect/privacy/agree/v1: the identity's approval;</li>
 * <li>/collect/privacy/revoke/v1: the identity's status (the revoke, and the reset of an id).</li>
 * </ul>
 * It answers {"code":0,"data":"success"} when it took the post, {"code":400,...} when it can't read it.
 */
public class ConsentServer extends LocalServer {
    /** Each identity's last post, by idType and idContent. */
    private final Map<String, JSONObject> statuses = new LinkedHashMap<>();

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer;
        String took;
        int status = 200;
        if (!"POST".equals(exchange.getRequestMethod())
                || !path.equals("/collect/privacy/agree/v1") && !path.equals("/collect/privacy/revoke/v1")) {
            status = 404;
            answer = "{\"code\":404,\"msg\":\"not found\"}";
            took = "";
        } else {
            try {
                JSONObject sent = new JSONObject(body);
                JSONObject kept = new JSONObject().put("idType", sent.getString("idType"))
                        .put("idContent", sent.getString("idContent"))
                        .put("idStatus", path.endsWith("/agree/v1") ? "agreed" : String.valueOf(sent.get("idStatus")))
                        .put("timestamp", sent.getLong("timestamp"));
                int held;
                synchronized (statuses) {
                    statuses.put(kept.getString("idType") + " " + kept.getString("idContent"), kept);
                    held = statuses.size();
                }
                answer = "{\"code\":0,\"data\":\"success\"}";
                took = ": took " + kept + " (" + held + (held == 1 ? " identity" : " identities") + " held)";
            } catch (JSONException e) {
                answer = "{\"code\":400,\"msg\":\"bad request\"}";
                took = ": can't read " + body;
            }
        }
        System.out.println("> consent " + exchange.getRequestMethod() + " " + path + " " + status + took);
        respond(exchange, status, "application/json", answer);
    }
}
