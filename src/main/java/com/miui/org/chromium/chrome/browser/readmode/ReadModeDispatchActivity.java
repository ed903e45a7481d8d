/*
 * Forwards its launching intent to ReadModeActivity and finishes at once, showing nothing of its
 * own.
 */
package com.miui.org.chromium.chrome.browser.readmode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Target of the read mode shortcuts put on the home screen ("com.android.browser.READMODE"):
 * opens the reader with the shortcut's extras (ORIGIN_URL, TITLE, BOOKNAME) and closes itself.
 */
public class ReadModeDispatchActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The copy keeps the shortcut's extras and data.
        Intent intent = new Intent(getIntent());
        // Clearing the action keeps the shortcut action from reaching ReadModeActivity.
        intent.setAction(null);
        intent.setClass(this, ReadModeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
