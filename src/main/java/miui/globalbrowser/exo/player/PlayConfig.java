/*
 * A plain holder of the address and title that PlayView.setPlayConfig reads; both stay null until
 * set, and nothing checks them.
 */
package miui.globalbrowser.exo.player;

/**
 * What a PlayView plays: the media address and the title shown over it.
 */
public class PlayConfig {
    private String mUrl;
    private String mTitle;

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }
}
