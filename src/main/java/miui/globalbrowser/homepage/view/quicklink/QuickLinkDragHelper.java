/*
 * Holds no state and cannot be instantiated; it only carries the interface that the page
 * implements and passes to QuickLinkScrollView.setIQuickLinkTouchHandler.
 */
package miui.globalbrowser.homepage.view.quicklink;

/**
 * What the quick-link scroll view asks of the page that hosts the grid while the user scrolls,
 * drags and edits.
 */
public class QuickLinkDragHelper {
    private QuickLinkDragHelper() {
    }

    /**
     * The scroll view reads isTouchLocked before every touch, and reads isHomeCardEnabled and
     * getWebViewTop when edit mode ends.
     */
    public interface IQuickLinkTouchHandler {
        /** True while the edit-mode bar is on screen. */
        boolean isEditBarShowing();

        /** True while the page wants the scroll view to leave touches alone. */
        boolean isTouchLocked();

        /** True while the grid is in edit mode. */
        boolean isEditing();

        /** Where the content below the header starts, in the scroll view's content coordinates. */
        int getWebViewTop();

        /** True when the header card above the grid is shown. */
        boolean isHomeCardEnabled();
    }
}
