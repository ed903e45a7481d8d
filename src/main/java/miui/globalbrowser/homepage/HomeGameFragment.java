/*
 * HomeWebFragment variant that turns off swipe-to-refresh after its views are set up.
 */
package miui.globalbrowser.homepage;

public class HomeGameFragment extends HomeWebFragment {
    @Override
    protected void initViews() {
        super.initViews();
        getWebViewController().getToggles().setSwipeRefreshEnabled(false);
    }
}
