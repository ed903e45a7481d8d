/*
 * Process-wide static holder for attribution values (referrer, campaign, install source) and a
 * public flag for launches from a quick link.
 */
package miui.globalbrowser.common_business.analytics;

import android.text.TextUtils;

public class AnalyticsConfig {
    private static String referrer;
    private static String campaign;
    private static String installSource;
    public static boolean openedFromQuickLink;

    public static String getReferrer() {
        return referrer;
    }

    public static String getCampaign() {
        return campaign;
    }

    public static String getInstallSource() {
        return installSource;
    }

    /**
     * Unlike campaign and install source, the referrer is overwritten even by null or empty input.
     */
    public static void setReferrer(String ref) {
        referrer = ref;
    }

    public static void setCampaign(String ref) {
        // Null or empty input keeps the previously stored campaign.
        if (!TextUtils.isEmpty(ref))
            campaign = ref;
    }

    public static void setInstallSource(String ref) {
        if (!TextUtils.isEmpty(ref)) {
            installSource = ref;
        }
    }

    /**
     * The body is empty, so calling it changes none of the stored values.
     */
    public static void clearSource(String source) {
    }
}
