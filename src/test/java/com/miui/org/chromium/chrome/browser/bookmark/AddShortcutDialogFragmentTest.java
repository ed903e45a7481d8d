/*
 * Drives the add-page dialog under Robolectric. Each test builds a host activity, shows the dialog
 * with a fixed title and address, and records every callback as one string in calls. The dialog's
 * positive button is then clicked. Each recorded string names the target (quick, bookmark or
 * shortcut) followed by the title and the address, so one equality check covers both which
 * callback ran and what it received. Showing, clicking and dismissing only settle after the main
 * looper is idled, which is why setUp and confirm both idle it before asserting.
 */
package com.miui.org.chromium.chrome.browser.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.miui.org.chromium.chrome.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Adding the current page from the menu: the dialog checks the address and the title, then hands
 * the page to the place chosen (quick links unless the user picks another).
 */
@RunWith(RobolectricTestRunner.class)
public class AddShortcutDialogFragmentTest {
    /**
     * Callback log in call order; an empty list after a confirm means the dialog's checks stopped
     * the add.
     */
    private final List<String> calls = new ArrayList<>();
    private AlertDialog dialog;
    private Activity activity;
    private ActivityController<Activity> controller;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        // These two arguments are the exact title and address that the quick-link string in the
        // first test expects.
        AddShortcutDialogFragment fragment = new AddShortcutDialogFragment("Example", "https://example.com/page");
        fragment.setCallback(new AddShortcutDialogFragment.ShortcutCallback() {
            @Override
            public void onShortcutAdded(String title, String url) {
                calls.add("shortcut " + title + " " + url);
            }

            @Override
            public void onBookmarkAdded(String title, String url) {
                calls.add("bookmark " + title + " " + url);
            }

            @Override
            public void onQuickAccessAdded(String title, String url) {
                calls.add("quick " + title + " " + url);
            }
        });
        fragment.show(activity.getFragmentManager(), "add");
        // The fragment transaction from show is posted to the main looper; idling it lets the
        // dialog be created before getDialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (AlertDialog) fragment.getDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
    }

    private void confirm() {
        // The click runs the dialog's checks; the idle that follows lets any dismissal it posts
        // take effect before isShowing is asserted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pageGoesToQuickLinksByDefault() {
        confirm();
        // With no place picked, confirming reports exactly one quick call, carrying the
        // constructor's title and address unchanged.
        assertEquals(List.of("quick Example https://example.com/page"), calls);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void missingAddressOrTitleKeepsTheDialogOpen() {
        EditText url = dialog.findViewById(R.id.url);
        EditText title = dialog.findViewById(R.id.title);
        // Whitespace-only input counts as no address, and the error text must be the
        // bookmark_url_not_set string.
        url.setText("   ");
        confirm();
        assertEquals(activity.getString(R.string.bookmark_url_not_set), url.getError().toString());

        // With a usable address but an empty title, the error moves to the title field instead.
        url.setText("news.example");
        title.setText("");
        confirm();
        assertEquals(activity.getString(R.string.bookmark_needs_title), title.getError().toString());
        // Neither failed confirm reached the callback, and the dialog stayed open so the fields
        // can be corrected.
        assertTrue(calls.isEmpty());
        assertTrue(dialog.isShowing());

        // The typed address becomes a web address; picking the first place adds a bookmark.
        title.setText("News");
        dialog.findViewById(R.id.normal_bookmark).performClick();
        // Tapping the bookmark row selects its icon and clears the quick-access icon, so only one
        // place is chosen at a time.
        assertTrue(dialog.findViewById(R.id.normal_bookmark_icon).isSelected());
        assertFalse(dialog.findViewById(R.id.quick_access_icon).isSelected());
        confirm();
        assertEquals(1, calls.size());
        assertTrue(calls.get(0), calls.get(0).startsWith("bookmark News http://news.example"));
    }

    @Test
    public void hostRecreatedWhileShowingClosesTheDialog() {
        // The system makes the fragment anew, without the callback its host set.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // A null from findFragmentByTag under add shows that the recreated host holds no fragment
        // with that tag.
        assertEquals(null, controller.get().getFragmentManager().findFragmentByTag("add"));
    }
}
