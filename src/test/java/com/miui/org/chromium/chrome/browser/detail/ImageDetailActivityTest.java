/*
 * Writes small solid-colour PNGs to the app's files directory and opens ImageDetailActivity
 * through the SHOW_DETAIL intent as the package manager resolves it. It checks paging, the title,
 * a tap toggling the bars, double-tap zoom, the back button, and closing when there is nothing to
 * show. Native graphics mode keeps real pixels in the decoded bitmaps, so colorOf can tell which
 * file a page shows. Pictures arrive from the image loader's threads, so currentPhoto polls while
 * running the main looper.
 */
package com.miui.org.chromium.chrome.browser.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.widget.photoview.PhotoView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageDetailActivityTest {

    /**
     * Every pixel of the 40×30 bitmap gets the same colour, so any pixel read back identifies the
     * file. The file name is what the title is later expected to show.
     */
    private static String image(String name, int color) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(context.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    private static ImageDetailActivity open(ArrayList<String> paths, int index) {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("miui.globalbrowser.SHOW_DETAIL");
        intent.setPackage(context.getPackageName());
        intent.setType("image/*");
        intent.putStringArrayListExtra("media_file_list", paths);
        intent.putExtra("media_file_index", index);
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        assertNotNull("SHOW_DETAIL image/* reaches no activity", info);
        assertEquals(ImageDetailActivity.class.getName(), info.activityInfo.name);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        return Robolectric.buildActivity(ImageDetailActivity.class, intent).setup().get();
    }

    /**
     * The page shown now, once the image loader has put the file's picture on it (its load runs on
     * the loader's own threads and ends on the main looper).
     */
    private static PhotoView currentPhoto(ViewPager pager) throws InterruptedException {
        // Up to 200 rounds of 25 ms, about 5 s. A page counts as current when its left edge equals
        // the pager's scroll offset, and as loaded once its drawable is a BitmapDrawable.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (int c = 0; c < pager.getChildCount(); c++) {
                View page = pager.getChildAt(c);
                if (page instanceof PhotoView && page.getLeft() == pager.getScrollX()
                        && ((PhotoView) page).getDrawable() instanceof BitmapDrawable) {
                    return (PhotoView) page;
                }
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no page shows a loaded picture");
    }

    private static int colorOf(PhotoView photo) {
        return ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(0, 0);
    }

    /**
     * Down and up at the same point 20 ms apart, far shorter than a long press, so the gesture
     * detector sees a tap.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void imagesSwipeZoomAndTapTogglesTheBars() throws Exception {
        // Index 1 opens the second file, the blue one named second.png.
        ArrayList<String> paths = new ArrayList<>(Arrays.asList(image("first.png", Color.RED), image("second.png", Color.BLUE)));
        ImageDetailActivity activity = open(paths, 1);
        ViewPager pager = activity.findViewById(R.id.viewpager_detail);
        TextView title = activity.findViewById(R.id.tv_title);
        View controls = activity.findViewById(R.id.controls_view);

        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        PhotoView photo = currentPhoto(pager);
        assertEquals(Color.BLUE, colorOf(photo));
        assertEquals("second.png", title.getText().toString());

        float cx = photo.getWidth() / 2f;
        float cy = photo.getHeight() / 2f;
        tap(photo, cx, cy);
        // Idling past the double-tap timeout lets the detector confirm a single tap, which only
        // happens once no second tap can follow.
        shadowOf(Looper.getMainLooper()).idleFor(ViewConfiguration.getDoubleTapTimeout() + 50, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, controls.getVisibility());
        tap(photo, cx, cy);
        shadowOf(Looper.getMainLooper()).idleFor(ViewConfiguration.getDoubleTapTimeout() + 50, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, controls.getVisibility());

        // A double tap zooms in and the next one zooms back out; neither toggles the bars.
        tap(photo, cx, cy);
        // 100 ms between taps is inside the double-tap timeout, so the two taps count as a double
        // tap.
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        tap(photo, cx, cy);
        shadowOf(Looper.getMainLooper()).idleFor(ViewConfiguration.getDoubleTapTimeout() + 50, TimeUnit.MILLISECONDS);
        assertTrue(photo.getScale() > 1f);
        assertEquals(View.VISIBLE, controls.getVisibility());

        // Without smooth scrolling the scroll offset jumps at once, so currentPhoto can find page
        // 0 by its left edge.
        pager.setCurrentItem(0, false);
        assertEquals(Color.RED, colorOf(currentPhoto(pager)));
        assertEquals("first.png", title.getText().toString());

        activity.findViewById(R.id.back_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noImagesOrAFileOutsideTheSharedFoldersClosesTheViewer() throws Exception {
        // An empty list ends the activity within setup.
        assertTrue(open(new ArrayList<>(), 0).isFinishing());

        // A path under /proc is outside the folders the viewer accepts. The main looper is idled
        // first so any posted work that ends the activity has run.
        ImageDetailActivity activity = open(new ArrayList<>(Arrays.asList("/proc/elsewhere/picture.png")), 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
