/*
 * Parses Adblock Plus style lists into four rule lists. loadFilters replaces all four lists, and
 * matches and getElementHidingSelectors read them under the same lock. A request is blocked when a
 * blocking filter matches and no exception filter does, and the exception filters are checked
 * first. Hiding selectors are collected for the page host without duplicates, and a selector is
 * dropped when an exception rule for that same selector applies to the host.
 */
package com.miui.org.chromium.chrome.browser.adblock;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's native Adblock Plus rule parser (a JNI library that is not available):
 * the same three calls, written in Java for the common filter syntax. Blocking rules: "||host^",
 * "|start", "end|", "*" and "^" wildcards, "/regex/", "@@" exceptions, and the options
 * third-party, domain=a|~b and resource types (script, image, stylesheet, xmlhttprequest,
 * subdocument, media, font, object, other, with "~" negation). Hiding rules: "##selector",
 * "host,host##selector", "~host##selector" and "host#@#selector" exceptions. Lines starting with
 * "!" or "[" are comments.
 */
public class AdblockRulesParser {
    private final List<Filter> blocking = new ArrayList<>();
    private final List<Filter> exceptions = new ArrayList<>();
    private final List<HidingRule> hiding = new ArrayList<>();
    private final List<HidingRule> hidingExceptions = new ArrayList<>();

    public AdblockRulesParser() {
    }

    /** Replaces the rules with those of the two list files; a missing file adds no rules. */
    public synchronized void loadFilters(String blockListPath, String hideListPath) {
        blocking.clear();
        exceptions.clear();
        hiding.clear();
        hidingExceptions.clear();
        for (String line : readLines(blockListPath)) {
            addRule(line);
        }
        for (String line : readLines(hideListPath)) {
            addRule(line);
        }
    }

    private static List<String> readLines(String path) {
        List<String> lines = new ArrayList<>();
        if (path == null) {
            return lines;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            // no such list
        }
        return lines;
    }

    private void addRule(String raw) {
        String line = raw.trim();
        if (line.isEmpty() || line.startsWith("!") || line.startsWith("[")) {
            return;
        }
        int hideException = line.indexOf("#@#");
        if (hideException >= 0) {
            hidingExceptions.add(new HidingRule(line.substring(0, hideException), line.substring(hideException + 3)));
            return;
        }
        int hide = line.indexOf("##");
        if (hide >= 0) {
            hiding.add(new HidingRule(line.substring(0, hide), line.substring(hide + 2)));
            return;
        }
        if (line.startsWith("@@")) {
            Filter filter = Filter.parse(line.substring(2));
            if (filter != null) {
                exceptions.add(filter);
            }
        } else {
            Filter filter = Filter.parse(line);
            if (filter != null) {
                blocking.add(filter);
            }
        }
    }

    /**
     * True when a blocking rule matches the request made by the page and no exception rule does.
     * requestType is the resource type ("script", "image", ...); null or unknown means "other".
     */
    public synchronized boolean matches(String requestUrl, String siteUrl, String requestType) {
        if (requestUrl == null) {
            return false;
        }
        String requestHost = host(requestUrl);
        String siteHost = host(siteUrl);
        String type = requestType == null ? "other" : requestType.toLowerCase(Locale.US);
        boolean thirdParty = siteHost != null && requestHost != null && !sameSite(requestHost, siteHost);
        for (Filter filter : exceptions) {
            if (filter.matches(requestUrl, requestHost, siteHost, type, thirdParty)) {
                return false;
            }
        }
        for (Filter filter : blocking) {
            if (filter.matches(requestUrl, requestHost, siteHost, type, thirdParty)) {
                return true;
            }
        }
        return false;
    }

    /** CSS selectors of the elements to hide on the page, in rule order. */
    public synchronized List<String> getElementHidingSelectors(String pageUrl) {
        String pageHost = host(pageUrl);
        List<String> selectors = new ArrayList<>();
        for (HidingRule rule : hiding) {
            if (!rule.appliesTo(pageHost) || selectors.contains(rule.selector)) {
                continue;
            }
            boolean excepted = false;
            for (HidingRule exception : hidingExceptions) {
                if (exception.selector.equals(rule.selector) && exception.appliesTo(pageHost)) {
                    excepted = true;
                    break;
                }
            }
            if (!excepted) {
                selectors.add(rule.selector);
            }
        }
        return selectors;
    }

    static String host(String url) {
        if (url == null) {
            return null;
        }
        try {
            String host = new URI(url.trim()).getHost();
            return host == null ? null : host.toLowerCase(Locale.US);
        } catch (Exception e) {
            return null;
        }
    }

    /** True when host is domain or one of its subdomains. */
    static boolean isOrUnder(String host, String domain) {
        return host != null && (host.equals(domain) || host.endsWith("." + domain));
    }

    private static boolean sameSite(String a, String b) {
        return isOrUnder(a, b) || isOrUnder(b, a) || baseDomain(a).equals(baseDomain(b));
    }

    /**
     * This takes only the last two labels of the host. So hosts under a two-part public suffix,
     * such as a.co.uk and b.co.uk, count as the same site here, and a request between them is not
     * third-party. Adblock Plus instead compares registrable domains from the public suffix list.
     */
    private static String baseDomain(String host) {
        String[] parts = host.split("\\.");
        if (parts.length <= 2) {
            return host;
        }
        return parts[parts.length - 2] + "." + parts[parts.length - 1];
    }

    private static final class HidingRule {
        final List<String> include = new ArrayList<>();
        final List<String> exclude = new ArrayList<>();
        final String selector;

        HidingRule(String domains, String selector) {
            this.selector = selector.trim();
            for (String domain : domains.split(",")) {
                String d = domain.trim().toLowerCase(Locale.US);
                if (d.startsWith("~")) {
                    exclude.add(d.substring(1));
                } else if (!d.isEmpty()) {
                    include.add(d);
                }
            }
        }

        boolean appliesTo(String pageHost) {
            for (String d : exclude) {
                if (isOrUnder(pageHost, d)) {
                    return false;
                }
            }
            if (include.isEmpty()) {
                return true;
            }
            for (String d : include) {
                if (isOrUnder(pageHost, d)) {
                    return true;
                }
            }
            return false;
        }
    }

    private static final class Filter {
        private static final String[] TYPES = {"script", "image", "stylesheet", "xmlhttprequest", "subdocument", "media", "font", "object", "other", "websocket", "ping"};
        Pattern pattern;
        final List<String> types = new ArrayList<>();
        final List<String> notTypes = new ArrayList<>();
        final List<String> domains = new ArrayList<>();
        final List<String> notDomains = new ArrayList<>();
        Boolean thirdParty;

        static Filter parse(String text) {
            Filter filter = new Filter();
            String body = text;
            int dollar = text.lastIndexOf('$');
            if (dollar >= 0 && !(text.startsWith("/") && text.endsWith("/"))) {
                body = text.substring(0, dollar);
                for (String option : text.substring(dollar + 1).split(",")) {
                    String o = option.trim().toLowerCase(Locale.US);
                    boolean not = o.startsWith("~");
                    String name = not ? o.substring(1) : o;
                    if (name.equals("third-party")) {
                        filter.thirdParty = !not;
                    } else if (o.startsWith("domain=")) {
                        for (String d : o.substring(7).split("\\|")) {
                            if (d.startsWith("~")) {
                                filter.notDomains.add(d.substring(1));
                            } else if (!d.isEmpty()) {
                                filter.domains.add(d);
                            }
                        }
                    } else if (isType(name)) {
                        (not ? filter.notTypes : filter.types).add(name);
                    } else if (name.equals("match-case") || name.isEmpty()) {
                        // matching ignores case anyway
                    } else {
                        // an option this parser does not know: the rule would match too much
                        return null;
                    }
                }
            }
            if (body.isEmpty()) {
                return null;
            }
            // Both branches compile with CASE_INSENSITIVE. So Adblock Plus's $match-case, which
            // makes a rule case-sensitive there, changes nothing in this stub.
            if (body.length() > 1 && body.startsWith("/") && body.endsWith("/")) {
                filter.pattern = Pattern.compile(body.substring(1, body.length() - 1), Pattern.CASE_INSENSITIVE);
            } else {
                filter.pattern = Pattern.compile(toRegex(body), Pattern.CASE_INSENSITIVE);
            }
            return filter;
        }

        private static boolean isType(String name) {
            for (String type : TYPES) {
                if (type.equals(name)) {
                    return true;
                }
            }
            return false;
        }

        private static String toRegex(String body) {
            StringBuilder regex = new StringBuilder();
            int start = 0;
            int end = body.length();
            boolean anchorEnd = false;
            if (body.startsWith("||")) {
                regex.append("^[a-z][a-z0-9+.-]*://([^/?#]*\\.)?");
                start = 2;
            } else if (body.startsWith("|")) {
                regex.append('^');
                start = 1;
            }
            if (end > start && body.endsWith("|")) {
                anchorEnd = true;
                end--;
            }
            for (int i = start; i < end; i++) {
                char c = body.charAt(i);
                if (c == '*') {
                    regex.append(".*");
                } else if (c == '^') {
                    regex.append("(?:[^a-z0-9_.%-]|$)");
                } else if ("\\.+?()[]{}$|".indexOf(c) >= 0) {
                    regex.append('\\').append(c);
                } else {
                    regex.append(c);
                }
            }
            if (anchorEnd) {
                regex.append('$');
            }
            return regex.toString();
        }

        boolean matches(String url, String requestHost, String siteHost, String type, boolean isThirdParty) {
            if (!types.isEmpty() && !types.contains(type)) {
                return false;
            }
            if (notTypes.contains(type)) {
                return false;
            }
            if (thirdParty != null && thirdParty != isThirdParty) {
                return false;
            }
            for (String d : notDomains) {
                if (isOrUnder(siteHost, d)) {
                    return false;
                }
            }
            if (!domains.isEmpty()) {
                boolean any = false;
                for (String d : domains) {
                    if (isOrUnder(siteHost, d)) {
                        any = true;
                        break;
                    }
                }
                if (!any) {
                    return false;
                }
            }
            return pattern.matcher(url).find();
        }
    }
}
