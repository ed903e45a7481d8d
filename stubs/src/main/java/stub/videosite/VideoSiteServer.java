/*
 * Builds every page on request from the fixed catalog and the SID cookie; its only own field is
 * the instructions text, so the same path, query and sign-in give the same page each time. A page
 * number that is not a number, or is below 1, is read as 1. With the twelve catalog videos, page=2
 * gives the sixth to tenth and a link to page=3. Page=3 gives the last two and the end marker, and
 * any later page gives no items and the end marker.
 */
package stub.videosite;

import com.sun.net.httpserver.HttpExchange;

import stub.LocalServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the mobile video site that the news webconverter reads, on this machine
 * (127.0.0.1, a free port). It serves the pages the converter loads, marked up as the
 * converter's scripts (feed/youtube_instructions.json) read them: the items of a page are a JSON
 * array in the element "browser-data" (url, videoId, image, title, duration, provider, views, time,
 * profileIcon, channelLink), a channel page's owner is in "browser-owner", "browser-next" links the
 * next page and "browser-end" marks the last one. Pages are computed from a small catalog:
 * <ul>
 * <li>/: the feed, five videos a page (?page=N);</li>
 * <li>/feed/subscriptions: for a signed-in user (the SID cookie), the videos of the channels the user
 * subscribes to, five a page; else a page asking to sign in, with no items;</li>
 * <li>/signin and /logout: the sign-in service's stand-in (not rebuilt): /signin signs the user in at
 * once (sets the SID cookie), /logout signs out (expires it);</li>
 * <li>/results?search_query=Q: the videos whose title or author holds every word of Q;</li>
 * <li>/complete/search?q=Q: search suggestions, as the site's suggestion script answers;</li>
 * <li>/watch?v=ID: a video's page, with all its related videos on the one page, its author's first;</li>
 * <li>/channel/ID: an author's videos, with the author as owner;</li>
 * <li>/instructions.json: the converter's instructions, pointed at this server.</li>
 * </ul>
 * Each page for a signed-in user holds the account as "browser-account" (data-name, data-avatar).
 */
public class VideoSiteServer extends LocalServer {
    /**
     * The site the converter's bundled instructions name; served instructions name this server.
     */
    public static final String SITE = "https://m.youtube.com";
    private static final int PAGE_SIZE = 5;
    /** The signed-in user: name, and the channels the user subscribes to. */
    private static final String USER = "Sam Viewer";
    private static final List<String> SUBSCRIPTIONS = java.util.Arrays.asList("UCkitchen", "UCoutdoor");

    private static final String[][] CATALOG = {
            // id, title, author, channel id, views, time, duration
            {"aaaaaaaaa01", "Cat plays the piano", "Pet Corner", "UCpets", "1.2M views", "2 days ago", "3:12"},
            {"aaaaaaaaa02", "Funny cat videos compilation", "Pet Corner", "UCpets", "830K views", "1 week ago", "10:05"},
            {"aaaaaaaaa03", "How to bake bread at home", "Kitchen Lab", "UCkitchen", "400K views", "3 weeks ago", "12:40"},
            {"aaaaaaaaa04", "Sourdough starter in five days", "Kitchen Lab", "UCkitchen", "95K views", "1 month ago", "8:21"},
            {"aaaaaaaaa05", "Guitar chords for beginners", "String School", "UCstrings", "2.4M views", "1 year ago", "15:00"},
            {"aaaaaaaaa06", "Piano scales made easy", "String School", "UCstrings", "61K views", "4 days ago", "6:48"},
            {"aaaaaaaaa07", "Dog learns to open the door", "Pet Corner", "UCpets", "5M views", "2 years ago", "1:30"},
            {"aaaaaaaaa08", "Mountain bike trail ride", "Outdoor Days", "UCoutdoor", "210K views", "6 days ago", "9:59"},
            {"aaaaaaaaa09", "Camping in the rain", "Outdoor Days", "UCoutdoor", "77K views", "2 months ago", "20:13"},
            {"aaaaaaaaa10", "Cat and dog become friends", "Pet Corner", "UCpets", "3.3M views", "5 months ago", "4:44"},
            {"aaaaaaaaa11", "Bread rolls in 30 minutes", "Kitchen Lab", "UCkitchen", "150K views", "1 day ago", "7:07"},
            {"aaaaaaaaa12", "Learn piano in a month", "String School", "UCstrings", "990K views", "8 months ago", "25:30"},
    };

    private String instructions = "";

    /**
     * Serves the given instructions (the app's bundled ones) at /instructions.json, with every
     * address of the site turned into this server's.
     */
    public void setInstructions(String bundled) {
        instructions = bundled.replace(SITE, baseUrl());
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String body;
        String type = "text/html; charset=utf-8";
        int status = 200;
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        // Any cookie named SID counts as signed in, whatever its value, unlike the real site,
        // which checks the session behind the cookie. Spaces are removed and a ";" is put in
        // front, so the name matches at the start of the header or after any separator.
        boolean signedIn = cookie != null && (";" + cookie.replace(" ", "")).contains(";SID=");
        try {
            if (path.equals("/instructions.json")) {
                body = instructions;
                type = "application/json";
            } else if (path.equals("/complete/search")) {
                body = suggestions(query.get("q"));
                type = "text/javascript; charset=utf-8";
            } else if (path.equals("/results")) {
                body = listPage(search(query.get("search_query")), query, "/results?search_query="
                        + encode(query.get("search_query")), null);
            } else if (path.equals("/")) {
                body = listPage(all(), query, path + "?", null);
            } else if (path.equals("/feed/subscriptions")) {
                body = signedIn ? listPage(subscribed(), query, path + "?", null)
                        : "<!DOCTYPE html><html><body><a href=\"/signin\">Sign in to see your subscriptions</a></body></html>";
            } else if (path.equals("/signin")) {
                exchange.getResponseHeaders().add("Set-Cookie", "SID=" + Long.toHexString(System.nanoTime()) + "; Path=/");
                signedIn = true;
                body = "<!DOCTYPE html><html><body><p>Signed in</p></body></html>";
            } else if (path.equals("/logout")) {
                exchange.getResponseHeaders().add("Set-Cookie", "SID=; Path=/; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
                signedIn = false;
                body = "<!DOCTYPE html><html><body><p>Signed out</p></body></html>";
            } else if (path.equals("/watch")) {
                String[] video = find(query.get("v"));
                if (video == null) {
                    status = 404;
                    body = "no such video";
                } else {
                    // The detail page reads the related videos of this page only: it has no next page.
                    List<String[]> related = related(video);
                    body = listPage(related, query, "/watch?v=" + video[0], owner(video[3], signedIn), related.size());
                }
            } else if (path.startsWith("/channel/")) {
                String channel = path.substring("/channel/".length());
                List<String[]> videos = byChannel(channel);
                if (videos.isEmpty()) {
                    status = 404;
                    body = "no such channel";
                } else {
                    body = listPage(videos, query, path + "?", owner(channel, signedIn));
                }
            } else {
                status = 404;
                body = "not found";
            }
        } catch (JSONException e) {
            status = 500;
            body = e.toString();
        }
        if (signedIn && type.startsWith("text/html")) {
            body = body.replace("<body>", "<body><div id=\"browser-account\" data-name=\"" + USER
                    + "\" data-avatar=\"" + baseUrl() + "/avatar/user.jpg\"></div>");
        }
        respond(exchange, status, type, body);
    }

    /**
     * A page of items; "page" (from 1) picks which five.
     */
    private String listPage(List<String[]> videos, Map<String, String> query, String self, JSONObject owner)
            throws JSONException {
        return listPage(videos, query, self, owner, PAGE_SIZE);
    }

    /**
     * A page of at most pageSize items; "page" (from 1) picks which.
     */
    private String listPage(List<String[]> videos, Map<String, String> query, String self, JSONObject owner,
            int pageSize) throws JSONException {
        int page = 1;
        try {
            page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
        } catch (NumberFormatException ignored) {
            // page 1
        }
        int from = Math.min(videos.size(), (page - 1) * pageSize);
        int to = Math.min(videos.size(), from + pageSize);
        JSONArray items = new JSONArray();
        for (String[] video : videos.subList(from, to)) {
            items.put(item(video));
        }
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><title>Videos</title></head><body>");
        if (owner != null) {
            html.append("<script type=\"application/json\" id=\"browser-owner\">").append(owner).append("</script>");
        }
        html.append("<script type=\"application/json\" id=\"browser-data\">").append(items).append("</script>");
        for (String[] video : videos.subList(from, to)) {
            html.append("<a class=\"video\" href=\"/watch?v=").append(video[0]).append("\">")
                    .append(escape(video[1])).append("</a>");
        }
        if (to < videos.size()) {
            String sep = self.endsWith("?") ? "" : "&";
            html.append("<a id=\"browser-next\" href=\"").append(self).append(sep).append("page=")
                    .append(page + 1).append("\">More</a>");
        } else {
            html.append("<div id=\"browser-end\"></div>");
        }
        return html.append("</body></html>").toString();
    }

    private JSONObject item(String[] video) throws JSONException {
        JSONObject item = new JSONObject();
        item.put("url", baseUrl() + "/watch?v=" + video[0]);
        item.put("videoId", video[0]);
        item.put("image", baseUrl() + "/vi/" + video[0] + "/cover.jpg");
        item.put("title", video[1]);
        item.put("duration", video[6]);
        item.put("provider", video[2]);
        item.put("views", video[4]);
        item.put("time", video[5]);
        item.put("profileIcon", "//127.0.0.1/avatar/" + video[3] + ".jpg");
        item.put("channelLink", baseUrl() + "/channel/" + video[3]);
        return item;
    }

    private JSONObject owner(String channel, boolean signedIn) throws JSONException {
        List<String[]> videos = byChannel(channel);
        JSONObject owner = new JSONObject();
        owner.put("link", baseUrl() + "/channel/" + channel);
        owner.put("name", videos.isEmpty() ? channel : videos.get(0)[2]);
        owner.put("subhead", videos.size() + " videos");
        owner.put("profileIcon", baseUrl() + "/avatar/" + channel + ".jpg");
        owner.put("subscribed", signedIn && SUBSCRIPTIONS.contains(channel));
        return owner;
    }

    /**
     * The site's suggestion answer: the query and up to five titles that hold it, as
     * window.google.ac.h(["q",[["title",0],...]]).
     */
    private String suggestions(String q) throws JSONException {
        String text = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
        JSONArray list = new JSONArray();
        if (!text.isEmpty()) {
            for (String[] video : CATALOG) {
                if (list.length() < 5 && video[1].toLowerCase(Locale.ROOT).contains(text)) {
                    list.put(new JSONArray().put(video[1].toLowerCase(Locale.ROOT)).put(0));
                }
            }
        }
        return "window.google.ac.h(" + new JSONArray().put(q == null ? "" : q).put(list) + ")";
    }

    private static List<String[]> all() {
        List<String[]> videos = new ArrayList<>();
        for (String[] video : CATALOG) {
            videos.add(video);
        }
        return videos;
    }

    private static List<String[]> subscribed() {
        List<String[]> videos = new ArrayList<>();
        for (String[] video : CATALOG) {
            if (SUBSCRIPTIONS.contains(video[3])) {
                videos.add(video);
            }
        }
        return videos;
    }

    /**
     * A video is found only when each word of the query is a substring of its title or author. So
     * "cat piano" finds only "Cat plays the piano", and a single word that no video holds gives no
     * results. The real site also lists videos that match only some of the words.
     */
    private static List<String[]> search(String q) {
        List<String[]> found = new ArrayList<>();
        if (q == null || q.trim().isEmpty()) {
            return found;
        }
        String[] words = q.trim().toLowerCase(Locale.ROOT).split("\\s+");
        for (String[] video : CATALOG) {
            String text = (video[1] + " " + video[2]).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : words) {
                all &= text.contains(word);
            }
            if (all) {
                found.add(video);
            }
        }
        return found;
    }

    private static List<String[]> related(String[] video) {
        List<String[]> list = new ArrayList<>();
        for (String[] other : CATALOG) {
            if (other != video && other[3].equals(video[3])) {
                list.add(other);
            }
        }
        for (String[] other : CATALOG) {
            if (other != video && !other[3].equals(video[3])) {
                list.add(other);
            }
        }
        return list;
    }

    private static List<String[]> byChannel(String channel) {
        List<String[]> list = new ArrayList<>();
        for (String[] video : CATALOG) {
            if (video[3].equals(channel)) {
                list.add(video);
            }
        }
        return list;
    }

    private static String[] find(String id) {
        for (String[] video : CATALOG) {
            if (video[0].equals(id)) {
                return video;
            }
        }
        return null;
    }

    private static String encode(String text) {
        try {
            return java.net.URLEncoder.encode(text == null ? "" : text, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return "";
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
