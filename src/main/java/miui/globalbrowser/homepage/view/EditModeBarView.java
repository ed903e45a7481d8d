/*
 * Wraps an inflated edit-mode title bar in a frame so callers can attach it, size it below a top
 * inset and restyle it for night mode. setTitleBarHeight must be called before setTopInset,
 * because the inset is added on top of the stored height, which otherwise stays 0. The head-card
 * flag is only stored here and read back by callers.
 */
package miui.globalbrowser.homepage.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import miui.globalbrowser.homepage.R;

public class EditModeBarView extends FrameLayout {

    private ViewGroup editModeBar;
    private View titleLeftView;
    private TextView saveButton;
    private int titleBarHeight = 0;
    private boolean hasHeadCard;

    public EditModeBarView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        // Inflated with a null root, so the layout's root params are not applied; addView then
        // gives the bar default frame params.
        editModeBar = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.edit_mode_title_bar, null);
        titleLeftView = editModeBar.findViewById(android.R.id.button1);
        saveButton = editModeBar.findViewById(android.R.id.button2);
        addView(editModeBar);
    }

    /**
     * True while the bar is attached and visible.
     */
    public boolean isShowing() {
        // Being attached is not enough: a bar that is attached but GONE or INVISIBLE reports
        // false.
        return getParent() != null && getVisibility() == VISIBLE;
    }

    public boolean isHasHeadCard() {
        return hasHeadCard;
    }

    public void setTopInset(int inset) {
        // Needs layout params already assigned to this view. Example: titleBarHeight 150 and inset
        // 60 give a height of 210, and the 60 px top padding keeps the bar's content below the
        // inset.
        getLayoutParams().height = titleBarHeight + inset;
        editModeBar.setPadding(0, inset, 0, 0);
        requestLayout();
    }

    public void updateNightMode(boolean nightMode) {
        editModeBar.setBackgroundResource(nightMode ? R.color.night_mode_topbar : R.color.quick_link_edit_mode_bg_color);
        titleLeftView.setAlpha(nightMode ? 0.5f : 1);
        saveButton.setBackgroundResource(nightMode ? R.drawable.action_mode_save_button_night : R.drawable.action_mode_save_button_normal);
        // In day mode the save text uses the same color resource as the bar background; night mode
        // uses a 40%-alpha white instead.
        int edit_mode_text_cos = nightMode ? R.color.text_color_white_40alpha : R.color.quick_link_edit_mode_bg_color;
        saveButton.setTextColor(getResources().getColor(edit_mode_text_cos));
    }

    public ViewGroup getEditModeBar() {
        return editModeBar;
    }

    public void setHasHeadCard(boolean hasHeadCard) {
        this.hasHeadCard = hasHeadCard;
    }

    public void setTitleBarHeight(int titleBarHeight) {
        this.titleBarHeight = titleBarHeight;
    }
}
