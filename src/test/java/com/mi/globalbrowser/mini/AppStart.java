package com.mi.globalbrowser.mini;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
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
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;

import miui.globalbrowser.common.util.AssetUtils;
import miui.globalbrowser.common_business.constants.ApiUrls;
import miui.globalbrowser.common_business.constants.Constants;
import miui.globalbrowser.common_business.provider.api.AppConfig;
import miui.globalbrowser.common_business.transaction.runtime.ServiceManager;
import miui.globalbrowser.news.PageRenderer;
import miui.globalbrowser.news.webconverter.ConverterManager;

import stub.api.ApiServer;
import stub.files.FileServer;
import stub.usercenter.UserCenterServer;
import stub.videosite.VideoSiteServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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
 * or at x y; longpress the same; swipe x1 y1 x2 y2 [steps]; text; keyevent; back; wait ms; and `am start ...` again), then the texts on the
 * screen are printed
 * and the screen is written to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "+w360dp-h760dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppStart {
    private final Deque<ActivityController<? extends Activity>> mStack = new ArrayDeque<>();
    private final java.util.Set<String> mAsked = new java.util.HashSet<>();
    private final java.util.Map<String, ServiceController<? extends Service>> mServices = new java.util.HashMap<>();
    private int mStartId;
    private final java.util.Map<WebView, PageRenderer> mPages = new java.util.HashMap<>();
    /** The video site's address when -Dstub=videosite runs it, and whether the converter has its instructions. */
    private static String sVideoSite = "";
    /** What $STUB, $FILES, ... and $SDCARD stand for in -Dam and -Dinput. */
    private static final java.util.Map<String, String> sVars = new java.util.HashMap<>();
    private boolean mInstructions;

    @Test
    public void start() throws Exception {
        // A phone with its shared storage mounted, free space (4 GB) for what the app saves, and free memory.
        // As on a phone, the public directories (Download, Pictures, ...) are in the shared storage directory.
        ShadowEnvironment.setExternalStoragePublicDirectory(android.os.Environment.getExternalStorageDirectory().toPath());
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        for (File dir : new File[]{android.os.Environment.getExternalStorageDirectory(),
                android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS).getParentFile()}) {
            ShadowEnvironment.setExternalStorageState(dir, android.os.Environment.MEDIA_MOUNTED);
        }
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        android.app.ActivityManager.MemoryInfo memory = new android.app.ActivityManager.MemoryInfo();
        memory.availMem = 1L << 30;
        memory.totalMem = 4L << 30;
        shadowOf((android.app.ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Activity.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // On Wi-Fi (Robolectric's default network is a mobile one of unknown speed, which the app takes for 2G).
        shadowOf((android.net.ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Activity.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                        android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        // -Dstub names one or more stand-in servers (a comma between them): each one's address stands for
        // $NAME (its name in capitals, as $FILES) in -Dam and -Dinput, and the first one's for $STUB too.
        for (String name : split(System.getProperty("stub", ""), ',')) {
            String address = startStub(name);
            if (!sVars.containsKey("$STUB")) sVars.put("$STUB", address);
            sVars.put("$" + name.split(":")[0].toUpperCase(java.util.Locale.ROOT), address);
        }
        // $SDCARD stands for the shared storage directory (a phone's /sdcard) in -Dam and -Dinput.
        sVars.put("$SDCARD", android.os.Environment.getExternalStorageDirectory().getAbsolutePath());
        launch(amIntent(split(expand(System.getProperty("am", "")), ' ')));
        for (String step : split(expand(System.getProperty("input", "")), ';')) {
            if (!step.trim().isEmpty()) {
                System.out.println("> input " + step.trim());
                input(step.trim());
            }
        }
        show();
    }

    /**
     * Starts the stand-in server that -Dstub names, for the run (files[:DIR] serves DIR, src/test/resources
     * by default; videosite serves the mobile video site, and instructions() points the page converter at it;
     * api[:DIR] serves the data APIs' answers from DIR, src/test/resources/api by default);
     * its address stands for $STUB in -Dam and -Dinput.
     */
    private static String startStub(String name) throws Exception {
        if (name.isEmpty()) return "";
        if (name.equals("files") || name.startsWith("files:")) {
            FileServer files = new FileServer(new File(name.equals("files") ? "src/test/resources" : name.substring(6)));
            files.start();
            System.out.println("> stub files " + files.baseUrl());
            return files.baseUrl();
        }
        if (name.equals("videosite")) {
            VideoSiteServer site = new VideoSiteServer();
            site.start();
            site.setInstructions(AssetUtils.readText(RuntimeEnvironment.getApplication(), "feed/youtube_instructions.json"));
            // The app's setting for the site's address: the video tab's channels and the sign-in pages read it.
            ApiUrls.youtubeUrl = site.baseUrl();
            System.out.println("> stub videosite " + site.baseUrl());
            return sVideoSite = site.baseUrl();
        }
        if (name.equals("api") || name.startsWith("api:")) {
            ApiServer api = new ApiServer(new File(name.equals("api") ? "src/test/resources/api" : name.substring(4)));
            api.start();
            System.out.println("> stub api " + api.baseUrl());
            // The app's own host switch, its sandbox hosts set to this server: the data updates reach it. Addresses
            // that another stand-in of the run already took (-Dstub=usercenter) stay with it.
            java.util.Map<java.lang.reflect.Field, Object> taken = new java.util.HashMap<>();
            for (java.lang.reflect.Field url : ApiUrls.class.getFields()) {
                if (String.valueOf(url.get(null)).startsWith("http://127.0.0.1")) taken.put(url, url.get(null));
            }
            ApiUrls.sandboxApiBaseUrl = ApiUrls.sandboxMintBaseUrl = api.baseUrl();
            ApiUrls.useSandboxUrls(true);
            for (java.util.Map.Entry<java.lang.reflect.Field, Object> url : taken.entrySet()) url.getKey().set(null, url.getValue());
            Constants.URL.SANDBOX_BROWSER_API_HOST = Constants.URL.SANDBOX_MINT_API_HOST = api.baseUrl();
            Constants.URL.refreshURL(true);
            return api.baseUrl();
        }
        if (name.equals("usercenter") || name.startsWith("usercenter:")) {
            UserCenterServer center = new UserCenterServer(name.equals("usercenter") ? null : new File(name.substring(11)));
            center.start();
            // The app's user center addresses point at it for the run, as the tests point them at theirs.
            for (String field : new String[]{"bookmarksLoadUrl", "bookmarksSaveUrl", "historyLoadUrl", "historySaveUrl",
                    "historyDeleteUrl", "historyClearUrl", "userCenterLoadUrl", "userCenterSaveUrl"}) {
                java.lang.reflect.Field url = miui.globalbrowser.common_business.constants.ApiUrls.class.getField(field);
                url.set(null, ((String) url.get(null)).replaceFirst("^https?://[^/]+", center.baseUrl()));
            }
            System.out.println("> stub usercenter " + center.baseUrl());
            return center.baseUrl();
        }
        throw new IllegalArgumentException("stub: unknown " + name);
    }

    /** The text with each $NAME of a server (and $SDCARD) replaced by its address, longest names first. */
    private static String expand(String s) {
        List<String> names = new ArrayList<>(sVars.keySet());
        names.sort((a, b) -> b.length() - a.length());
        for (String name : names) s = s.replace(name, sVars.get(name));
        return s;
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
                case "--esal": intent.putStringArrayListExtra(args.get(++i), new ArrayList<>(java.util.Arrays.asList(args.get(++i).split(",")))); break;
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
        // As the system does for a singleTask activity already running: those above it finish, it gets the intent.
        ActivityController<? extends Activity> running = null;
        for (ActivityController<? extends Activity> c : mStack) {
            if (c.get().getClass() == cls && !c.get().isFinishing() && singleTask(intent.getComponent())) running = c;
        }
        if (running != null) {
            boolean top = mStack.peek() == running;
            while (mStack.peek() != running) {
                ActivityController<? extends Activity> done = mStack.pop();
                done.get().finish();
                if (done.get().getWindow().getDecorView().isAttachedToWindow()) done.pause().stop();
                done.destroy();
            }
            if (!top) running.restart();
            running.newIntent(intent);
            if (!top) running.resume();
            settle();
            return;
        }
        if (!mStack.isEmpty() && !mStack.peek().get().isFinishing()) mStack.peek().pause().stop();
        // As the system does: an activity that finishes in onCreate is not started or resumed.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
        if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
        mStack.push(controller);
        settle();
    }

    private static boolean singleTask(ComponentName component) {
        try {
            return RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(component, 0).launchMode
                    == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Runs the main looper, starts what the app started and drops what it finished. */
    private void settle() throws ClassNotFoundException {
        idle();
        instructions();
        if (!mStack.isEmpty() && downloads(mStack.peek().get().getWindow().getDecorView())) idle();
        if (!mStack.isEmpty() && pages(mStack.peek().get().getWindow().getDecorView())) idle();
        if (services()) idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
            // The system's permission dialog, answered as a user taps Allow.
            Activity top = mStack.peek().get();
            ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
            System.out.println("> permission dialog: allow " + java.util.Arrays.toString(request.requestedPermissions));
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            settle();
            return;
        }
        if (next != null && "com.google.android.gms.auth.GOOGLE_SIGN_IN".equals(next.getAction())) {
            choose(next);
            settle();
            return;
        }
        if (next != null) {
            launch(next);
            return;
        }
        while (!mStack.isEmpty() && mStack.peek().get().isFinishing()) {
            ActivityController<? extends Activity> done = mStack.pop();
            if (done.get().getWindow().getDecorView().isAttachedToWindow()) done.pause().stop();
            done.destroy();
            if (!mStack.isEmpty()) mStack.peek().restart().resume();
            idle();
        }
    }

    /**
     * The phone's account chooser, answering a sign-in request with the account that -Daccount="NAME <EMAIL>"
     * gives (its ID token, unsigned, names it), or cancelled as a user backs out of it when none is given.
     */
    private void choose(Intent request) {
        java.util.regex.Matcher account = java.util.regex.Pattern.compile("(.*)<(.+)>").matcher(System.getProperty("account", ""));
        Activity top = mStack.peek().get();
        if (!account.matches()) {
            System.out.println("> account chooser: cancelled");
            shadowOf(top).receiveResult(request, Activity.RESULT_CANCELED, null);
            return;
        }
        String name = account.group(1).trim(), email = account.group(2).trim(), id = Long.toString(email.hashCode() & 0xffffffffL);
        java.util.Base64.Encoder base64 = java.util.Base64.getUrlEncoder().withoutPadding();
        String claims = "{\"sub\":\"" + id + "\",\"email\":" + org.json.JSONObject.quote(email) + ",\"name\":" + org.json.JSONObject.quote(name) + "}";
        String token = base64.encodeToString("{\"alg\":\"none\"}".getBytes()) + "." + base64.encodeToString(claims.getBytes(java.nio.charset.StandardCharsets.UTF_8)) + ".";
        System.out.println("> account chooser: " + name + " <" + email + ">");
        shadowOf(top).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("id", id)
                .putExtra("displayName", name).putExtra("email", email).putExtra("idToken", token));
    }

    private View root() {
        // A popup (an options menu, a list) shown over the screen takes the input first, as on a phone.
        List<View> windows = android.view.WindowManagerGlobal.getInstance().getWindowViews();
        View top = windows.isEmpty() ? null : windows.get(windows.size() - 1);
        if (top != null && top.isShown() && top.getClass().getName().startsWith("android.widget.PopupWindow")) return top;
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
                    // As a touch does: a view that takes focus in touch mode gets it (a text field), then the click.
                    if (v.isFocusableInTouchMode()) v.requestFocus();
                    if (v.getParent() instanceof android.widget.AdapterView) {
                        // A list's row: the list takes the click, as a touch on the row gives it.
                        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
                        int position = list.getPositionForView(v);
                        list.performItemClick(v, position, list.getItemIdAtPosition(position));
                    } else {
                        v.performClick();
                    }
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
            case "longpress": {
                // A finger held on the view (by id name or text) or at x y past the long-press time, then lifted.
                float x, y;
                if (w.size() == 3 && rest.matches("\\d+ \\d+")) {
                    x = Float.parseFloat(w.get(1));
                    y = Float.parseFloat(w.get(2));
                } else {
                    View v = find(root, rest);
                    if (v == null) throw new IllegalArgumentException("No view " + rest);
                    int[] at = new int[2];
                    v.getLocationInWindow(at);
                    x = at[0] + v.getWidth() / 2f;
                    y = at[1] + v.getHeight() / 2f;
                }
                long t = SystemClock.uptimeMillis();
                root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                runFor(android.view.ViewConfiguration.getLongPressTimeout() + 100);
                root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
                break;
            }
            case "wait":
                runFor(Long.parseLong(rest));
                break;
            default:
                throw new IllegalArgumentException("input: unknown step " + step);
        }
        settle();
    }

    /**
     * As idleFor, task by task, but an endless animation stops at the given time; the app's own threads get
     * the same time on the machine's clock, in slices of 20 ms.
     */
    private void runFor(long ms) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long left = ms; left > 0; left -= 20) {
            Thread.sleep(Math.min(20, left));
            long end = SystemClock.uptimeMillis() + Math.min(20, left);
            while (SystemClock.uptimeMillis() < end) {
                long next = looper.getNextScheduledTaskTime().toMillis();
                if (looper.isIdle() && (next == 0 || next > end)) break;
                looper.runOneTask();
            }
            if (SystemClock.uptimeMillis() < end) ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(end - SystemClock.uptimeMillis()));
            services();
        }
    }

    /** As the system does: a started service is created once, then given each start command. */
    @SuppressWarnings("unchecked")
    private boolean services() throws ClassNotFoundException {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
                if (found == null) continue;
                intent.setComponent(new ComponentName(found.serviceInfo.packageName, found.serviceInfo.name));
            }
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = mServices.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                mServices.put(name, service);
            }
            System.out.println("> service " + intent);
            service.get().onStartCommand(intent, 0, ++mStartId);
            any = true;
        }
        return any;
    }

    /**
     * The web engine's part that Robolectric's WebView leaves out: a page load whose answer is not a page
     * (by its Content-Type or an attachment disposition) goes to the WebView's download listener, once.
     */
    private boolean downloads(View v) {
        boolean started = false;
        if (v instanceof WebView) {
            WebView web = (WebView) v;
            String url = shadowOf(web).getLastLoadedUrl();
            DownloadListener listener = shadowOf(web).getDownloadListener();
            if (url != null && url.startsWith("http") && listener != null && mAsked.add(web.hashCode() + " " + url)) {
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                    c.setRequestMethod("HEAD");
                    String type = c.getContentType() == null ? "" : c.getContentType();
                    String disposition = c.getHeaderField("Content-Disposition");
                    if (c.getResponseCode() == 200 && (!type.startsWith("text/html")
                            || (disposition != null && disposition.startsWith("attachment")))) {
                        System.out.println("> web view: download " + url + " (" + type + ")");
                        listener.onDownloadStart(url, web.getSettings().getUserAgentString(), disposition,
                                type.split(";")[0], c.getContentLengthLong());
                        started = true;
                    }
                    c.disconnect();
                } catch (java.io.IOException e) {
                    System.out.println("> web view: " + url + ": " + e);
                }
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) started |= downloads(((ViewGroup) v).getChildAt(i));
        }
        return started;
    }

    /**
     * For -Dstub=videosite, as the app's config gives it once the app sends requests (its privacy terms
     * approved): a newer version of the page converter's instructions, at the site.
     */
    private void instructions() {
        if (sVideoSite.isEmpty() || mInstructions || ServiceManager.getService(AppConfig.class).isPrivacyNotApproved()) return;
        mInstructions = true;
        try {
            String bundled = AssetUtils.readText(RuntimeEnvironment.getApplication(), "feed/youtube_instructions.json");
            ConverterManager.getInstance().saveAndReload(new org.json.JSONObject(bundled).optInt("version") + 1,
                    sVideoSite + "/instructions.json");
            for (int i = 0; i < 200 && ConverterManager.getInstance().getListConfig(sVideoSite + "/") == null; i++) {
                Thread.sleep(20);
                idle();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.out.println("> converter instructions " + sVideoSite + "/instructions.json");
    }

    /**
     * The web engine's part for the video site's pages, as the news tests play it (PageRenderer): a page that a
     * web view loads from the site is fetched (with its cookies) and the scripts that the app runs on it answered, once.
     */
    private boolean pages(View v) {
        boolean rendered = false;
        if (v instanceof WebView && !sVideoSite.isEmpty()) {
            WebView web = (WebView) v;
            String url = shadowOf(web).getLastLoadedUrl();
            // The feed's and search's bridge, or the detail page's; the sign-in pages' views have none.
            String bridge = shadowOf(web).getJavascriptInterface("browser_youtube_js_bridge") != null
                    ? "browser_youtube_js_bridge" : "browser_youtube_detail_js_bridge";
            if (url != null && url.startsWith(sVideoSite) && mAsked.add("page " + web.hashCode() + " " + url)) {
                System.out.println("> web view: page " + url);
                try {
                    mPages.computeIfAbsent(web, w -> new PageRenderer(w, bridge)).renderLastLoad();
                    mAsked.add("page " + web.hashCode() + " " + shadowOf(web).getLastLoadedUrl());
                    rendered = true;
                } catch (Exception e) {
                    System.out.println("> web view: " + url + ": " + e);
                }
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) rendered |= pages(((ViewGroup) v).getChildAt(i));
        }
        return rendered;
    }

    /**
     * Runs the main looper until nothing is due, as idle() does; a screen with an endless animation
     * (each frame asks for the next) is left running after three seconds of the clock, as a phone shows it.
     */
    private static void idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + 3000;
        while (!looper.isIdle() && SystemClock.uptimeMillis() < end) looper.runOneTask();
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
            while (!c.isClickable() && c.getParent() instanceof View && !(c.getParent() instanceof android.widget.AdapterView)) c = (View) c.getParent();
            return c.isClickable() || c.getParent() instanceof android.widget.AdapterView ? c : v;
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
        if (org.robolectric.shadows.ShadowToast.shownToastCount() > 0) {
            System.out.println("-- last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
        File png = new File("target/screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream f = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("== screen: " + png.getAbsolutePath());
    }
}
