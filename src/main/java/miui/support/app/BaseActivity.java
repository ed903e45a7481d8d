/*
 * Wraps the AppCompat action bar in a SupportActionBar whose title is a custom TextView, built
 * lazily on the first request. The back key goes through an overridable hook before the default
 * handling.
 */
package miui.support.app;

import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import miui.support.R;

/**
 * The support library's activity base, written on AppCompatActivity: its action bar shows the
 * title in a TextView with the id miui_support__action_bar_title, and a subclass may take the back
 * key first through handleBackPressed.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Created once and then reused. It stays null until getCompatActionBar() finds an action bar,
     * so a themed bar that appears later is still picked up.
     */
    private SupportActionBar compatActionBar;

    /**
     * The action bar, or null when the theme has none.
     */
    public SupportActionBar getCompatActionBar() {
        if (compatActionBar == null) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar == null) {
                return null;
            }
            TextView titleView = new TextView(actionBar.getThemedContext());
            titleView.setId(R.id.miui_support__action_bar_title);
            titleView.setGravity(Gravity.CENTER_VERTICAL);
            // The view shows the activity's title as it is at the first call.
            titleView.setText(getTitle());
            compatActionBar = new SupportActionBar(actionBar, titleView);
        }
        return compatActionBar;
    }

    /**
     * Return true to consume the back key.
     */
    protected boolean handleBackPressed() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // When the hook returns true, handling stops here, so neither AppCompat nor the platform
        // sees the back key.
        if (handleBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
