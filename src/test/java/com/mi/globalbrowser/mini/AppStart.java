package com.mi.globalbrowser.mini;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The start command (README): the host's part of starting the app as a phone would. Not a test; surefire
 * runs it only when asked by name:
 *
 *   mvn test -Dtest=AppStart [-Dam="-a ACTION -d URI -n pkg/.Activity --es key value ..."] [-Dinput="tap ok; text 1234; back"]
 *
 * The intent is built as `am start` builds it (the launcher's when none is given), the activity is started from
 * the app's own manifest, the input steps are given as `input` gives them (tap a view by its id name or its text,
 * or at x y; swipe x1 y1 x2 y2 [steps]; text; keyevent; back; wait ms; and `am start ...` again), then the texts on the
 * screen are printed
 * and the screen is written to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppStart {
    private final Deque<ActivityController<? extends Activity>> mStack = new ArrayDeque<>();

    @Test
    public void start() throws Exception {
        launch(amIntent(split(System.getProperty("am", ""), ' ')));
        for (String step : split(System.getProperty("input", ""), ';')) {
            if (!step.trim().isEmpty()) {
                System.out.println("> input " + step.trim());
                input(step.trim());
            }
        }
        show();
    }

    private static List<String> split(String s, char sep) {
        List<String> out = new ArrayList<>();
        StringBuilder b = new StringBuilder();
        boolean quoted = false;
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\'') {
                quoted = !quoted;
            } else if (c == sep && !quoted) {
                if (b.length() > 0) out.add(b.toString());
                b.setLength(0);
            } else {
                b.append(c);
            }
        }
        if (b.length() > 0) out.add(b.toString());
        return out;
    }

    private static Intent amIntent(List<String> args) {
        Intent intent = new Intent();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        for (int i = 0; i < args.size(); i++) {
            String a = args.get(i);
            switch (a) {
                case "-a": intent.setAction(args.get(++i)); break;
                // As am does: data and type together (setData and setType each clear the other).
                case "-d": intent.setDataAndType(Uri.parse(args.get(++i)), intent.getType()); break;
                case "-t": intent.setDataAndType(intent.getData(), args.get(++i)); break;
                case "-c": intent.addCategory(args.get(++i)); break;
                case "-n": {
                    String[] c = args.get(++i).split("/");
                    String cls = c[1].startsWith(".") ? c[0] + c[1] : c[1];
                    intent.setComponent(new ComponentName(c[0], cls));
                    break;
                }
                case "-e": case "--es": intent.putExtra(args.get(++i), args.get(++i)); break;
                case "--ez": intent.putExtra(args.get(++i), Boolean.parseBoolean(args.get(++i))); break;
                case "--ei": intent.putExtra(args.get(++i), Integer.parseInt(args.get(++i))); break;
                case "--el": intent.putExtra(args.get(++i), Long.parseLong(args.get(++i))); break;
                case "-f": intent.setFlags(Integer.decode(args.get(++i))); break;
                default: throw new IllegalArgumentException("am start: unknown argument " + a);
            }
        }
        if (intent.getAction() == null && intent.getComponent() == null && intent.getData() == null) {
            intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        }
        return intent;
    }

    private void launch(Intent intent) throws ClassNotFoundException {
        if (intent.getComponent() == null) {
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
            if (found.isEmpty()) throw new IllegalStateException("No activity handles " + intent);
            intent.setComponent(new ComponentName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name));
        }
        System.out.println("> am start " + intent);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (!mStack.isEmpty() && !mStack.peek().get().isFinishing()) mStack.peek().pause().stop();
        // As the system does: an activity that finishes in onCreate is not started or resumed.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
        if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
        mStack.push(controller);
        settle();
    }

    /** Runs the main looper, starts what the app started and drops what it finished. */
    private void settle() throws ClassNotFoundException {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null) {
            launch(next);
            return;
        }
        while (!mStack.isEmpty() && mStack.peek().get().isFinishing()) {
            ActivityController<? extends Activity> done = mStack.pop();
            if (done.get().getWindow().getDecorView().isAttachedToWindow()) done.pause().stop();
            done.destroy();
            if (!mStack.isEmpty()) mStack.peek().restart().resume();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        return mStack.peek().get().getWindow().getDecorView();
    }

    private void input(String step) throws Exception {
        List<String> w = split(step, ' ');
        String verb = w.get(0);
        String rest = step.substring(verb.length()).trim();
        // After the app's last activity finished, only another `am start` can follow.
        View root = mStack.isEmpty() ? null : root();
        switch (verb) {
            case "tap":
                if (w.size() == 3 && rest.matches("\\d+ \\d+")) {
                    touch(root, new float[][]{{Float.parseFloat(w.get(1)), Float.parseFloat(w.get(2))}});
                } else {
                    View v = find(root, rest);
                    if (v == null) throw new IllegalArgumentException("No view " + rest);
                    v.performClick();
                }
                break;
            case "swipe": {
                int steps = w.size() > 5 ? Integer.parseInt(w.get(5)) : 10;
                float x1 = Float.parseFloat(w.get(1)), y1 = Float.parseFloat(w.get(2));
                float x2 = Float.parseFloat(w.get(3)), y2 = Float.parseFloat(w.get(4));
                float[][] points = new float[steps + 1][];
                for (int i = 0; i <= steps; i++) {
                    points[i] = new float[]{x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps};
                }
                touch(root, points);
                break;
            }
            case "draw": {
                // A path through several points in one gesture: draw x1 y1 x2 y2 x3 y3 ...
                float[][] points = new float[(w.size() - 1) / 2][];
                for (int i = 0; i < points.length; i++) {
                    points[i] = new float[]{Float.parseFloat(w.get(1 + 2 * i)), Float.parseFloat(w.get(2 + 2 * i))};
                }
                touch(root, points);
                break;
            }
            case "text": {
                View focus = root.findFocus();
                if (!(focus instanceof TextView)) throw new IllegalStateException("No focused text field");
                ((TextView) focus).append(rest);
                break;
            }
            case "keyevent":
                key(root, rest.matches("\\d+") ? Integer.parseInt(rest)
                        : KeyEvent.keyCodeFromString(rest.startsWith("KEYCODE_") ? rest : "KEYCODE_" + rest));
                break;
            case "back":
                key(root, KeyEvent.KEYCODE_BACK);
                break;
            case "am":
                // Another `am start` from the shell, between input steps.
                launch(amIntent(split(rest.replaceFirst("^start\\s*", ""), ' ')));
                break;
            case "wait":
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Long.parseLong(rest)));
                break;
            default:
                throw new IllegalArgumentException("input: unknown step " + step);
        }
        settle();
    }

    private static void key(View root, int code) {
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private static void touch(View root, float[][] points) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, points[i][0], points[i][1], 0));
        }
        float[] last = points[points.length - 1];
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + points.length * 10, MotionEvent.ACTION_UP, last[0], last[1], 0));
    }

    /** A view by its id name, or a shown view by its text. */
    private static View find(View v, String key) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v.getId() != View.NO_ID) {
            try {
                if (key.equals(v.getResources().getResourceEntryName(v.getId()))) return v;
            } catch (RuntimeException ignored) {
                // an id made at run time
            }
        }
        if (v instanceof TextView && key.contentEquals(((TextView) v).getText())) {
            View c = v;
            while (!c.isClickable() && c.getParent() instanceof View) c = (View) c.getParent();
            return c.isClickable() ? c : v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), key);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t.length() == 0) t = ((TextView) v).getHint();
            if (t != null && t.length() > 0) out.append(t).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private void show() throws Exception {
        if (mStack.isEmpty()) {
            System.out.println("== the app's last activity finished ==");
            return;
        }
        Activity activity = mStack.peek().get();
        View decor = activity.getWindow().getDecorView();
        StringBuilder out = new StringBuilder();
        texts(decor, out);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View d = dialog.getWindow().getDecorView();
            out.append("-- dialog --\n");
            texts(d, out);
            canvas.translate((decor.getWidth() - d.getWidth()) / 2f, (decor.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        System.out.println("== " + activity.getClass().getName() + " ==");
        System.out.print(out);
        File png = new File("target/screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream f = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("== screen: " + png.getAbsolutePath());
    }
}
