/*
 * Contract between the browser and its home pages: show and hide, creation and destruction, tab
 * switching and queries, back handling, and a TabListener told of tab position changes.
 */
package miui.globalbrowser.homepage;

import android.os.Bundle;
import android.view.View;

public interface HomeContainer {
    boolean isHomeVisible();

    void addTabListener(TabListener listener);

    HomeBottomBar getBottomBar();

    boolean isQuickLinksEditing();

    View getRootView();

    void switchTab(int position, boolean force);

    boolean isHomeTab();

    boolean isHidden();

    boolean canGoBack();

    void hideAll();

    void onCreate(Bundle bundle);

    void onDestroy();

    void show();

    boolean isShowingDialog();

    boolean isInMiuiHome();

    interface TabListener {
        void onTabChanged(int position);
    }
}
