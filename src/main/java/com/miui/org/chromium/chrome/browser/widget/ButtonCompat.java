/*
 * Gives layouts a button class that inflates from XML; its one constructor passes the context and
 * attributes to AppCompatButton unchanged.
 */
package com.miui.org.chromium.chrome.browser.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A button that looks the same on every platform version, as the support library draws it.
 */
public class ButtonCompat extends AppCompatButton {

    public ButtonCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
