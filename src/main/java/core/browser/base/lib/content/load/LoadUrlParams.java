/*
 * Holds load settings in a mutable object: the constructors set the URL and transition type, and
 * setters fill in the rest before the params are handed on. Only the URL and the transition type
 * can be read back here. getFlags and setFlags are other names for the transition value.
 */
package core.browser.base.lib.content.load;

import com.miui.org.chromium.content_public.common.Referrer;

import java.util.Map;

/**
 * What a tab is asked to load: the URL with its page transition type, plus the optional referrer,
 * extra request headers and the intent details of an external request. The transition type is a
 * bit set; for example 0x08000000 marks a load from an API call and 0x02000000 one from the
 * address bar.
 */
public class LoadUrlParams {
    private String url;
    private int transitionType;
    /**
     * The referrer and extra headers stay null until set; the map is stored as passed, not copied.
     */
    private Referrer referrer;
    private Map<String, String> extraHeaders;
    /**
     * Stays 0 unless setIntentReceivedTime runs.
     */
    private long intentReceivedTime;
    private boolean retargeted;
    private String verbatimHeaders;

    public LoadUrlParams(String url) {
        // A URL alone gets transition type 0, with no bits set.
        this(url, 0);
    }

    public LoadUrlParams(String url, int transitionType) {
        this.url = url;
        this.transitionType = transitionType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getTransitionType() {
        return transitionType;
    }

    public void setTransitionType(int transitionType) {
        this.transitionType = transitionType;
    }

    public void setReferrer(Referrer referrer) {
        this.referrer = referrer;
    }

    public void setExtraHeaders(Map<String, String> extraHeaders) {
        this.extraHeaders = extraHeaders;
    }

    /**
     * When the intent that asked for this load arrived, in milliseconds.
     */
    public void setIntentReceivedTime(long intentReceivedTime) {
        this.intentReceivedTime = intentReceivedTime;
    }

    /**
     * Marks a load that an external app sent to this browser instead of its own web view.
     */
    public void setRetargeted(boolean retargeted) {
        this.retargeted = retargeted;
    }

    /**
     * Request headers as the external request gave them, one "name: value" per line.
     */
    public void setVerbatimHeaders(String verbatimHeaders) {
        this.verbatimHeaders = verbatimHeaders;
    }

    /**
     * Shares transitionType, so setFlags(x) followed by getTransitionType() returns x.
     */
    public int getFlags() {
        return getTransitionType();
    }

    public void setFlags(int flags) {
        setTransitionType(flags);
    }
}
