/*
 * Holds one engine's data as a six-field string array from SearchEngineDataProvider and turns its
 * uri templates into addresses. The constructor loads and localizes the fields, then rejects an
 * engine without data or without a search uri, so every instance built can answer
 * getSearchUriForQuery. Queries are URL-encoded in the engine's input encoding and put in place of
 * {searchTerms}.
 */
package com.miui.org.chromium.chrome.browser.search;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * One engine's data: label, keyword, favicon uri, search uri, input encoding and suggest uri, in
 * that order. The uris are templates: {searchTerms} stands for the query, {language} and
 * {inputEncoding} are filled in when the data is loaded.
 */
public class SearchEngineInfo {
    private static final int FIELD_LABEL = 0;
    /**
     * Fields 1 and 2 have no constant, and nothing in this class reads them.
     */
    private static final int FIELD_SEARCH_URI = 3;
    private static final int FIELD_ENCODING = 4;
    private static final int FIELD_SUGGEST_URI = 5;
    private static final int NUM_FIELDS = 6;

    private final String name;
    private final String title;
    protected String[] searchEngineData;

    /**
     * @throws IllegalArgumentException when the engine has no data or no search uri.
     */
    public SearchEngineInfo(Context context, String name) throws IllegalArgumentException {
        this.name = name;
        loadLocalizedStrings(context, name);
        // loadLocalizedStrings leaves searchEngineData null when the content is missing or short,
        // so this one check catches both cases.
        if (searchEngineData == null || searchEngineData.length < NUM_FIELDS) {
            throw new IllegalArgumentException("No data found for " + name);
        }
        if (TextUtils.isEmpty(searchEngineData[FIELD_SEARCH_URI])) {
            throw new IllegalArgumentException(name + " has an empty search URI");
        }
        // The title comes from the provider, not from the label field.
        this.title = SearchEngineDataProvider.getInstance(context).getItemTitle(name);
    }

    /**
     * Reads the engine's data from the engine data file and fills in the language and encoding.
     */
    protected void loadLocalizedStrings(Context context, String name) {
        String[] content = SearchEngineDataProvider.getInstance(context).getEngineContent(name);
        if (content == null || content.length < NUM_FIELDS) {
            return;
        }
        this.searchEngineData = content;
        // Example: the locale en_US gives "en-US", and a locale with no country gives just "en".
        Locale locale = context.getResources().getConfiguration().locale;
        StringBuilder language = new StringBuilder(locale.getLanguage());
        if (!TextUtils.isEmpty(locale.getCountry())) {
            language.append('-').append(locale.getCountry());
        }
        // A null or empty encoding becomes UTF-8 before the substitution. This means
        // {inputEncoding} and the later URLEncoder calls never see an empty value.
        if (TextUtils.isEmpty(content[FIELD_ENCODING])) {
            content[FIELD_ENCODING] = "UTF-8";
        }
        // The fields are rewritten in the array held here. Only the search and suggest uris are
        // templated, and a null suggest uri stays null.
        for (int field : new int[]{FIELD_SEARCH_URI, FIELD_SUGGEST_URI}) {
            if (content[field] != null) {
                content[field] = content[field].replace("{language}", language.toString()).replace("{inputEncoding}", content[FIELD_ENCODING]);
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getLabel() {
        return searchEngineData[FIELD_LABEL];
    }

    public String getSearchUriForQuery(String query) {
        return makeUri(searchEngineData[FIELD_SEARCH_URI], query);
    }

    /** Null when the engine offers no suggestions. */
    public String getSuggestUriForQuery(String query) {
        return makeUri(searchEngineData[FIELD_SUGGEST_URI], query);
    }

    private String makeUri(String template, String query) {
        // An empty template means the engine has no such uri, for example an engine without
        // suggestions.
        if (TextUtils.isEmpty(template)) {
            return null;
        }
        String encoded;
        try {
            // URLEncoder uses form encoding, so a space becomes "+": the query "a b" with the
            // template "...q={searchTerms}" gives "...q=a+b". An encoding name Java does not know
            // returns null instead of throwing.
            encoded = URLEncoder.encode(query, searchEngineData[FIELD_ENCODING]);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        return template.replace("{searchTerms}", encoded);
    }

    @Override
    public String toString() {
        return "SearchEngineInfo{" + name + "}";
    }
}
