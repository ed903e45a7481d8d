/*
 * Theme menu that shows one swatch per theme in a horizontal strip and tracks the selected index.
 * A click reads the item's index from its view tag, forwards it through OnThemeSelectListener to
 * the OnThemeChangeListener, moves the check mark and records the index in the outer
 * currentPosition. setCheck moves the mark without notifying anyone. The strip is built in
 * createContentView during the superclass constructor and filled with items right after, in this
 * class's constructor.
 */
package com.miui.org.chromium.chrome.browser.readmode;

import com.miui.org.chromium.chrome.R;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class MenusThemeSettingLayout extends AbsMiuiMenuLayout {

    public interface OnThemeChangeListener {
        public void onThemeChanged(int position);
    }

    public interface OnThemeSelectListener {
        public void onThemeSelected(int position);
    }

    /**
     * -1 means no theme selected; this initializer runs after the superclass constructor, so it is
     * in place before addItems and every item starts unchecked.
     */
    private int currentPosition = -1;
    private OnThemeChangeListener onThemeChangeListener;
    private ThemeSelectLayout themeLayout;

    public MenusThemeSettingLayout(Context context, List<ReadModeThemesManager.MiuiThemeItem> themes) {
        super(context);
        // Items can be added only here, because themeLayout is created by createContentView inside
        // super(context).
        themeLayout.addItems(context, themes);
    }

    public int getCurrentThemePosition() {
        return currentPosition;
    }

    private void setOnThemeSelectListener(OnThemeSelectListener listener) {
        themeLayout.setListener(listener);
    }

    @Override
    protected View createContentView(Context context) {
        themeLayout = new ThemeSelectLayout(getContext());
        // The forwarding callback dereferences onThemeChangeListener directly, so
        // setOnThemeChangeListener must be called before the user can click an item.
        setOnThemeSelectListener(new OnThemeSelectListener() {
            @Override
            public void onThemeSelected(int position) {
                onThemeChangeListener.onThemeChanged(position);
            }
        });
        return themeLayout;
    }

    @Override
    public void applyThemeExtras(ReadModeThemesManager.READMODE_THEME config, AbsReadModeTheme theme) {
        themeLayout.setItemTextColor(theme.getMenuTextColor());
    }

    public void setCheck(int defaultIndex) {
        themeLayout.setChecked(defaultIndex);
    }

    public void setOnThemeChangeListener(OnThemeChangeListener onThemeChangeListener) {
        this.onThemeChangeListener = onThemeChangeListener;
    }

    /**
     * Scrollable strip whose child order equals the theme index, which both the click tags and
     * setChecked rely on.
     */
    class ThemeSelectLayout extends HorizontalScrollView {

        ThemeSelectItemView checkedItem = null;
        LinearLayout itemContainer = null;
        OnThemeSelectListener listener;
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index stored by addItems under the menu_container key; it is unboxed for the
                // comparison, so clicking the already selected item does nothing.
                Integer position = (Integer) v.getTag(R.id.menu_container);
                if (listener != null && getOuter().currentPosition != position) {
                    // The listener runs before currentPosition changes, so getCurrentThemePosition
                    // called from it still returns the previous index.
                    listener.onThemeSelected(position);

                    // The first selection only needs to check the new swatch; later ones uncheck
                    // the remembered swatch and switch to the clicked item's swatch.
                    if (null == checkedItem) {
                        checkedItem = (ThemeSelectItemView) v.findViewById(R.id.theme_swatch);
                    } else if (checkedItem != v) {
                        checkedItem.setIsCheck(false);
                        checkedItem = (ThemeSelectItemView) v.findViewById(R.id.theme_swatch);
                    }

                    checkedItem.setIsCheck(true);
                    getOuter().currentPosition = position;
                }
            }
        };

        public ThemeSelectLayout(Context context) {
            super(context);

            itemContainer = new LinearLayout(context);
            itemContainer.setOrientation(LinearLayout.HORIZONTAL);
            itemContainer.setGravity(Gravity.CENTER);

            // Fixed side padding of 50 pixels keeps the first and last items away from the edges.
            setPadding(50, 0, 50, 0);
            addView(itemContainer, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));

            setHorizontalScrollBarEnabled(false);
        }

        public void addItems(Context context, List<ReadModeThemesManager.MiuiThemeItem> themes) {
            for (int i = 0; i < themes.size(); ++i) {
                View item = createItemView(themes.get(i), context);

                LinearLayout.LayoutParams parameters = (LinearLayout.LayoutParams) item
                        .getLayoutParams();
                if (parameters == null) {
                    parameters = new LinearLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                }
                // The item's own padding is copied into its margins, spacing neighbors apart.
                parameters.leftMargin = (item.getPaddingLeft());
                parameters.rightMargin = (item.getPaddingRight());
                itemContainer.addView(item, parameters);
                item.setOnClickListener(clickListener);
                // The tag index matches the child index in itemContainer only when addItems is
                // called once on an empty strip.
                item.setTag(R.id.menu_container, i);
                ThemeSelectItemView tvc = (ThemeSelectItemView) item
                        .findViewById(R.id.theme_swatch);

                if (getOuter().currentPosition == i) {
                    tvc.setIsCheck(true);
                } else {
                    tvc.setIsCheck(false);
                }
            }
        }

        private View createItemView(ReadModeThemesManager.MiuiThemeItem theme, Context context) {
            View item = LayoutInflater.from(context).inflate(R.layout.readmode_theme_item, itemContainer, false);

            ThemeSelectItemView tvc = (ThemeSelectItemView) item.findViewById(R.id.theme_swatch);
            // ORing with 0xff000000 sets the alpha byte to 255, so theme colors are drawn opaque.
            tvc.setFillColor(theme.getBgColor() | 0xff000000);
            tvc.setTextColor(theme.getFontColor() | 0xff000000);

            TextView tv = (TextView) item.findViewById(R.id.theme_name);
            tv.setText(theme.getName());
            tv.setTextColor(theme.getFontColor() | 0xff000000);
            return item;
        }

        final MenusThemeSettingLayout getOuter() {
            return MenusThemeSettingLayout.this;
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
        }

        public void setChecked(int position) {
            int count = itemContainer.getChildCount();
            // Out-of-range indices and the already selected index are ignored: with four items,
            // setChecked(5) or a repeat of the current index returns at once. No listener is
            // called on this path.
            if (position < 0 || position >= count || position == currentPosition) {
                return;
            }
            ThemeSelectItemView tvc = (ThemeSelectItemView) itemContainer.getChildAt(position)
                    .findViewById(R.id.theme_swatch);
            tvc.setIsCheck(true);

            if (checkedItem != null)
                checkedItem.setIsCheck(false);

            currentPosition = position;
            checkedItem = tvc;
        }

        public void setItemTextColor(int textColor) {
        }

        public void setListener(OnThemeSelectListener l) {
            listener = l;
        }
    }
}
