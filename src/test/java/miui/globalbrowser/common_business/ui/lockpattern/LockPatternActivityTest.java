/*
 * Drives LockPatternSetActivity and LockPatternConformActivity with synthetic touches across the
 * pattern view and reads the message line after each gesture. setUp initialises AppInfo and clears
 * the stored pattern, so every test starts with none saved. Setting a pattern takes one that is
 * long enough, the same one drawn again, and the footer button before anything is stored;
 * confirming then refuses a different pattern and finishes with RESULT_OK on the stored one.
 */
package miui.globalbrowser.common_business.ui.lockpattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.ui.R;
import miui.globalbrowser.ui.widget.lockpattern.LockPatternView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The lock pattern screens driven by touches across the pattern view. */
@RunWith(RobolectricTestRunner.class)
public class LockPatternActivityTest {
    @Before
    public void setUp() {
        AppInfo.init(RuntimeEnvironment.getApplication(), "test", 1, "release");
        LockPatternUtils.setStoredPattern(null);
    }

    /** Draws through the given cells, numbered 1..9 row by row. */
    private static void draw(Activity activity, String cells) {
        LockPatternView view = activity.findViewById(R.id.lock_pattern_view);
        // The view must already be laid out; at width zero every touch would land on the padding
        // corner.
        assertTrue(view.getWidth() > 0);
        // Each cell is a third of the content area inside the padding.
        float cellW = (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / 3f;
        float cellH = (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()) / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length(); i++) {
            // Maps '1'..'9' to 0..8; for '6', n is 5, which gives column 5 % 3 = 2 and row 5 / 3 =
            // 1.
            int n = cells.charAt(i) - '1';
            // Touches the centre of the cell: for n = 5, x = paddingLeft + 2.5 * cellW.
            float x = view.getPaddingLeft() + (n % 3 + 0.5f) * cellW;
            float y = view.getPaddingTop() + (n / 3 + 0.5f) * cellH;
            // The first cell starts the gesture and the rest extend it; an ACTION_UP one
            // millisecond after the last move ends it.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, x, y, 0));
            if (i == cells.length() - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + i + 1, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        // Advances the main looper 600 ms so that any work the gesture posted, delayed or not, has
        // run before the message is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static String message(Activity activity) {
        return ((TextView) activity.findViewById(R.id.lock_pattern_msg)).getText().toString();
    }

    @Test
    public void patternIsSetThenConfirmedAndAWrongOneRefused() {
        LockPatternSetActivity set = Robolectric.buildActivity(LockPatternSetActivity.class).setup().get();
        // Two cells are refused as too short, while the four cells of 1236 are accepted.
        draw(set, "12");
        assertEquals(set.getString(R.string.lockpattern_recording_incorrect_too_short), message(set));
        draw(set, "1236");
        assertEquals(set.getString(R.string.lockpattern_need_to_confirm), message(set));
        // A different pattern on the confirm step is reported as wrong, and the first pattern
        // still stands, since 1236 is then confirmed.
        draw(set, "1478");
        assertEquals(set.getString(R.string.lockpattern_need_to_unlock_wrong), message(set));
        draw(set, "1236");
        assertEquals(set.getString(R.string.lockpattern_pattern_confirmed_header), message(set));
        // The footer's right button ends setting: the activity finishes with RESULT_OK, and the
        // stored pattern reads as its cell digits.
        set.findViewById(R.id.footer_right_button).performClick();
        assertTrue(set.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
        assertEquals("1236", LockPatternUtils.getStoredPattern());

        LockPatternConformActivity confirm = Robolectric.buildActivity(LockPatternConformActivity.class).setup().get();
        // The wrong pattern leaves the confirm screen open.
        draw(confirm, "1478");
        assertEquals(confirm.getString(R.string.lockpattern_need_to_unlock_wrong), message(confirm));
        assertFalse(confirm.isFinishing());
        draw(confirm, "1236");
        assertTrue(confirm.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
    }
}
