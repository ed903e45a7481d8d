/*
 * Builds a row of site icons, each of which opens its URL in the browser when tapped.
 * setDownloadTopSiteData spaces the icons from the screen width and does not clear the container,
 * so calling it twice appends a second set of icons. DownloadTopSiteInfo carries the icon source
 * and the target URL for each entry.
 */
package miui.globalbrowser.download;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatDelegate;

import java.util.List;

import miui.globalbrowser.common.annotation.KeepAll;
import miui.globalbrowser.common.img.ImageLoader;
import miui.globalbrowser.common.util.DensityUtils;
import miui.globalbrowser.common_business.intent.IntentUtils;

/**
 * 下载TopSite入口
 */
public class DownloadTopSiteView extends FrameLayout {
    private LinearLayout siteContainer;

    public DownloadTopSiteView(Context context) {
        super(context);
        inflate(context, R.layout.download_videos_guide_bar, this);
        siteContainer = findViewById(R.id.download_topsite_layout);
    }

    public void setDownloadTopSiteData(List<DownloadTopSiteInfo> topSiteInfos) {
        if (topSiteInfos == null || topSiteInfos.isEmpty()) {
            return;
        }
        // With a 1080px screen, a 36px margin and 144px icons, five or fewer icons get a gap of
        // (1080 - 72 - 720) / 4 = 72. More than five get (1080 - 36 - 72 - 720) / 5 = 50 after
        // integer division, which leaves room for five and a half icons across the screen.
        int size = topSiteInfos.size();
        int screenWidth = DensityUtils.getDisplayMetrics().widthPixels;
        int leftMargin = (int) DensityUtils.dpToPx(12.0F);
        int siteIconSize = getResources().getDimensionPixelSize(R.dimen.app_icon_size);
        int midMargin;
        if (size <= 5) {
            midMargin = (screenWidth - 2 * leftMargin - siteIconSize * 5) / 4;
        } else {
            midMargin = (screenWidth - leftMargin - siteIconSize / 2 - siteIconSize * 5) / 5;
        }
        for (int i = 0; i < size; i++) {
            ImageView imageView = new ImageView(getContext());
            FrameLayout frameLayout = new FrameLayout(getContext());
            FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams(siteIconSize, siteIconSize);
            // Every icon except the last gets the gap as its end margin.
            params.setMarginEnd(i != size - 1 ? midMargin : 0);
            // The light background is added unless night mode is forced on as the default.
            if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_YES) {
                imageView.setBackgroundResource(R.drawable.bg_download_topsite_view);
            }
            frameLayout.addView(imageView, params);
            View overlay = new View(getContext());
            overlay.setBackgroundResource(R.drawable.download_image_cover);
            frameLayout.addView(overlay, params);
            // The URL is stored as the tile's tag. The click handler acts only when that tag is a
            // String, so an entry with a null URL does nothing when tapped.
            frameLayout.setTag(topSiteInfos.get(i).url);
            siteContainer.addView(frameLayout);
            int placeholderRes = R.drawable.adx_background;
            // The same placeholder is used both while the image loads and if it fails.
            ImageLoader.load(topSiteInfos.get(i).icon, imageView, placeholderRes, placeholderRes, (int) DensityUtils.dpToPx(4.0F));

            frameLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.getTag() instanceof String) {
                        String url = (String) view.getTag();
                        IntentUtils.openUrlInBrowser(getContext(), url);
                        DownloadFileHelper.reportPageOperation("click_icon", "downloads", null);
                    }
                }
            });
        }
    }

    @KeepAll
    public static final class DownloadTopSiteInfo {
        public String icon;
        public String url;
    }
}
