/*
 * Font-size menu that maps a 0–100 seek bar onto the five WebSettings text sizes. The bar starts
 * at the stored reader size, and each progress change is sorted into a 20-wide band. A band change
 * is saved to BrowserPreferences before the listener is told, and the raw progress is reported on
 * every change.
 */
package com.miui.org.chromium.chrome.browser.readmode;

import com.miui.org.chromium.chrome.R;
import android.content.Context;
import android.view.View;
import android.webkit.WebSettings.TextSize;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miui.org.chromium.chrome.browser.BrowserPreferences;

public class MenusFontSettingLayout extends AbsMiuiMenuLayout {
    /**
     * Levels 0–4 order the sizes from smallest to largest; NORMAL and any other value give 2.
     */
    private static int textSizeToLevel(TextSize textSize) {
        switch (textSize) {
            case SMALLEST:
                return 0;
            case SMALLER:
                return 1;
            case LARGER:
                return 3;
            case LARGEST:
                return 4;
            case NORMAL:
            default:
                return 2;
        }
    }

    private View fontView;
    private SeekBar seekBar;
    private ImageView decreaseIcon;
    private ImageView increaseIcon;
    /**
     * This null initializer runs after the superclass constructor, so no listener exists while
     * createContentView runs.
     */
    private OnFontSizeChangeListener listener = null;
    /**
     * Last size applied, first read from preferences in createContentView; having no initializer,
     * the value set during the superclass constructor survives.
     */
    private TextSize textSize;

    protected MenusFontSettingLayout(Context context) {
        super(context);
    }

    public TextSize getSettingTextSize() {
        return textSize;
    }

    public int getTextSize() {
        int textSizeLevel = textSizeToLevel(textSize);
        // Returns the progress at the middle of the size's band: level 2 (NORMAL) gives 10 + 40 =
        // 50, which onProgressChanged maps back into the 41–60 band, so a size set this way reads
        // back unchanged.
        return (10 + (textSizeLevel * 20));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dropping the listener on detach stops callbacks once the menu leaves the window.
        listener = null;
    }

    @Override
    protected View createContentView(Context context) {
        fontView = inflateContent(R.layout.readmode_menu_font);
        seekBar = (SeekBar) fontView.findViewById(R.id.font_seekbar);
        textSize = BrowserPreferences.getInstance().getReaderTextSize();

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (listener != null) {
                    listener.onProgress(progress);
                }

                TextSize size;
                // Bands: 0–20 SMALLEST, 21–40 SMALLER, 41–60 NORMAL, 61–80 LARGER, above 80
                // LARGEST; progress 75 gives LARGER.
                if (progress <= 20) {
                    size = TextSize.SMALLEST;
                } else if (progress <= 40) {
                    size = TextSize.SMALLER;
                } else if (progress <= 60) {
                    size = TextSize.NORMAL;
                } else if (progress <= 80) {
                    size = TextSize.LARGER;
                } else {
                    size = TextSize.LARGEST;
                }

                // Only a band change is saved and reported, so dragging within one band writes
                // nothing.
                if (textSize != size) {
                    BrowserPreferences.getInstance().setReaderTextSize(size);
                    textSize = size;
                    if (listener != null) {
                        listener.onTextSizeChanged(textSize);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Runs while the listener is still null and lands in the band of the stored size, so it
        // neither reports nor saves anything.
        seekBar.setProgress(getTextSize());
        decreaseIcon = (ImageView) fontView.findViewById(R.id.btn_font_smaller);
        increaseIcon = (ImageView) fontView.findViewById(R.id.btn_font_larger);

        return fontView;
    }

    @Override
    protected void setupTitle(TextView titleView) {
        titleView.setText(R.string.readmode_font_size);
    }

    @Override
    protected void applyThemeExtras(ReadModeThemesManager.READMODE_THEME config, AbsReadModeTheme theme) {
        decreaseIcon.setImageResource(theme.getFontSettingSmallerResource());
        increaseIcon.setImageResource(theme.getFontSettingBiggerResource());
    }

    public void setOnFontSizeChangeListener(OnFontSizeChangeListener changeListener) {
        listener = changeListener;
        // A new listener is told the current size at once so it can sync without waiting for a
        // change.
        if (listener != null && textSize != null)
            listener.onTextSizeChanged(textSize);
    }

    public void setProgress(int progress) {
        seekBar.setProgress(progress);
    }

    public static interface OnFontSizeChangeListener {

        void onProgress(int progress);

        void onTextSizeChanged(TextSize size);
    }
}
