/*
 * Checks that ImageUtils.displayImage fetches an image from a local MockWebServer and puts it into
 * an ImageView attached to a live activity, or puts in the error drawable when the fetch fails.
 * Loading completes outside the test's own flow, so waitForImage repeatedly drains the main looper
 * and polls the view's drawable for the expected type. Native graphics mode makes bitmap encoding
 * and pixel reads real, so the decoded colour and proportions can be compared. Each test gets its
 * own server, started in setUp and shut down in tearDown.
 */
package miui.globalbrowser.common.img;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilsTest {
    private final MockWebServer server = new MockWebServer();
    private ImageView view;

    @Before
    public void setUp() throws Exception {
        server.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new ImageView(activity);
        activity.setContentView(view);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Polls up to 200 times with 25 ms pauses, about five seconds in all. Each round first idles
     * the main looper so that callbacks posted there, such as the one setting the drawable, get to
     * run. On timeout it returns whatever drawable is present, so the caller's assertion message
     * shows what was actually shown.
     */
    private Drawable waitForImage(Class<?> kind) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (kind.isInstance(view.getDrawable())) return view.getDrawable();
            Thread.sleep(25);
        }
        return view.getDrawable();
    }

    @Test
    public void imageFromTheServerIsShownInTheView() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(24, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The response body is the PNG encoding of a 24 by 16 bitmap filled with red.
        server.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));

        ImageUtils.displayImage(server.url("/a.png").toString(), view);

        Drawable shown = waitForImage(BitmapDrawable.class);
        assertTrue(String.valueOf(shown), shown instanceof BitmapDrawable);
        Bitmap loaded = ((BitmapDrawable) shown).getBitmap();
        assertEquals(Color.RED, loaded.getPixel(3, 3));
        // Compares proportions rather than exact size: 24/16 is 1.5, checked within 0.01. A loader
        // that scales the image still passes as long as it keeps the aspect ratio.
        assertEquals(24f / 16f, (float) loaded.getWidth() / loaded.getHeight(), 0.01f);
    }

    @Test
    public void failedLoadShowsTheErrorImage() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        ColorDrawable error = new ColorDrawable(Color.GRAY);
        // The error drawable is passed as the fourth argument. After the 404 it must be what the
        // view ends up showing.
        ImageUtils.displayImage(server.url("/missing.png").toString(), view, null, error, null);
        // Waits specifically for a ColorDrawable, so a drawable of another type shown in the
        // meantime does not end the wait early.
        assertNotNull(waitForImage(ColorDrawable.class));
        assertEquals(Color.GRAY, ((ColorDrawable) view.getDrawable()).getColor());
    }
}
