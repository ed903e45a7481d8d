/*
 * Base screen for the sign-in activities. It replaces the support action bar's content with a
 * custom bar that has a back button and a title. onCreate flattens the bar and installs the custom
 * view, and setTitle writes into that view's title instead of the window title. Subclasses must
 * call super.onCreate before setTitle, because the title view exists only once the custom bar is
 * installed.
 */
package com.miui.org.chromium.chrome.browser.signin;

import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.miui.org.chromium.chrome.R;

public class SignInBaseActivity extends AppCompatActivity {
    /**
     * Needs a theme that provides a support action bar; otherwise getSupportActionBar returns
     * null.
     */
    private void initActionBar() {
        // Fills the bar, centred.
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        View customView = LayoutInflater.from(this).inflate(R.layout.sign_in_action_bar, null);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(customView, layoutParams);
        // setDisplayOptions replaces every display flag with the custom-view flag alone, which
        // clears home and title display.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        ((Toolbar) customView.getParent()).setContentInsetsAbsolute(0, 0);
        // The back button sits in the custom bar, which activity-level findViewById reaches once
        // the bar is installed; a tap just finishes the screen.
        findViewById(R.id.action_bar_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                SignInBaseActivity.this.finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // setElevation needs API 21; zero elevation removes the bar's shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setElevation(0.0f);
        }
        initActionBar();
    }

    /**
     * Writes to the title view in the custom bar, so it depends on onCreate having installed that
     * bar first.
     */
    @Override
    public void setTitle(int i) {
        ((TextView) findViewById(R.id.title)).setText(i);
    }
}
