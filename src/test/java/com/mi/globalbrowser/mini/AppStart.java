/*
 * Plays the app under Robolectric the way a phone runs it. start() prepares the phone (storage,
 * memory, network, system activities, stub servers), launches the intent built from -Dam, plays
 * each -Dinput step, and prints the screen with show(). mStack holds the live activities, top
 * first. Every launch and input step ends in settle(), which runs the main looper, starts what the
 * app asked for, answers system screens, pops finished activities while delivering results
 * recorded in mRequests, and turns the phone. The clock moves only through idle(), runFor() and
 * runOne(), which cap endless animations.
 */
package com.mi.globalbrowser.mini;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;

import miui.globalbrowser.common.util.AssetUtils;
import miui.globalbrowser.common_business.constants.ApiUrls;
import miui.globalbrowser.common_business.constants.Constants;
import miui.globalbrowser.common_business.provider.api.AppConfig;
import miui.globalbrowser.common_business.transaction.runtime.ServiceManager;
import miui.globalbrowser.news.webconverter.ConverterManager;

import stub.api.ApiServer;
import stub.consent.ConsentServer;
import stub.facebook.GraphServer;
import stub.files.FileServer;
import stub.usercenter.UserCenterServer;
import stub.videosite.VideoSiteServer;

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
 * or at x y; longpress the same; drag the same to x2 y2; swipe x1 y1 x2 y2 [steps]; text; keyevent; back; wait ms; later 1d; and `am start ...`
 * again; clip, push and notification for the clipboard, a push message and the notification shade), then the texts on the
 * screen are printed (its popup windows' and dialogs', and the posted notifications')
 * and the screen is written to target/screen.png. The phone turns as the app asks (setRequestedOrientation).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "+w360dp-h760dp", shadows = {WebEngine.class, WebEngine.FileChooserResult.class, WebEngine.IconDatabase.class, AppStart.KeyboardFrame.class, AppStart.Installed.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppStart {
    // Started activities, top first, with push and peek at the head. A finishing activity stays
    // here until settle() pops and destroys it.
    private final Deque<ActivityController<? extends Activity>> mStack = new ArrayDeque<>();
    // Running started services, keyed by class name, so a second start command reaches the same
    // instance. An entry is removed once its service stops itself.
    private final java.util.Map<String, ServiceController<? extends Service>> mServices = new java.util.HashMap<>();
    /** Each activity started for a result: its caller and the intent as the caller made it. */
    private final java.util.Map<Activity, Object[]> mRequests = new java.util.HashMap<>();
    // The start ids passed to onStartCommand, counting up from 1 across all services.
    private int mStartId;
    /** The app's scheduled jobs (JobScheduler), each with the time on the phone's clock that it is next due, and those running. */
    private final java.util.Map<android.app.job.JobInfo, Long> mJobs = new java.util.IdentityHashMap<>();
    // Jobs whose service is bound and has not finished yet. A job in this map is not started again
    // until finish() removes it.
    private final java.util.Map<android.app.job.JobInfo, ServiceController<? extends android.app.job.JobService>> mRunning = new java.util.IdentityHashMap<>();
    /** The video site's address when -Dstub=videosite runs it, and whether the converter has its instructions. */
    private static String sVideoSite = "";
    /** What $STUB, $FILES, ... and $SDCARD stand for in -Dam and -Dinput. */
    private static final java.util.Map<String, String> sVars = new java.util.HashMap<>();
    /** The Graph API's stand-in when -Dfacebook runs it. */
    private static GraphServer sGraph;
    // Set once the converter has been pointed at the video site, so instructions() does its work
    // only once per run.
    private boolean mInstructions;

    // The only test method. Phone setup, stub servers and content observers come first because the
    // app reads them as it starts. Then come the -Dam launch, the -Dinput steps and the final
    // printout.
    @Test
    public void start() throws Exception {
        // A phone with its shared storage mounted, free space (4 GB) for what the app saves, and free memory.
        // As on a phone, the public directories (Download, Pictures, ...) are in the shared storage directory.
        ShadowEnvironment.setExternalStoragePublicDirectory(android.os.Environment.getExternalStorageDirectory().toPath());
        // The storage directory and the public directories' parent are also marked mounted by
        // path, so a per-directory state query reports mounted for either one.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        for (File dir : new File[]{android.os.Environment.getExternalStorageDirectory(),
                android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS).getParentFile()}) {
            ShadowEnvironment.setExternalStorageState(dir, android.os.Environment.MEDIA_MOUNTED);
        }
        // Equal total, free and available block counts for the root path, so the storage looks
        // empty and all of its space is free.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        android.app.ActivityManager.MemoryInfo memory = new android.app.ActivityManager.MemoryInfo();
        // 1L << 30 bytes (1 GiB) free out of 4L << 30 bytes (4 GiB) in all; the ActivityManager
        // shadow returns these from getMemoryInfo.
        memory.availMem = 1L << 30;
        memory.totalMem = 4L << 30;
        shadowOf((android.app.ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Activity.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // A phone's memory class (MB per app), not Robolectric's 16: ad block stays on.
        shadowOf((android.app.ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Activity.ACTIVITY_SERVICE)).setMemoryClass(256);
        // On Wi-Fi (Robolectric's default network is a mobile one of unknown speed, which the app takes for 2G), or on
        // mobile data (LTE) with -Dnetwork=mobile, or with no network at all with -Dnetwork=none.
        boolean mobile = "mobile".equals(System.getProperty("network"));
        // With -Dnetwork=none there is no active network at all. For Wi-Fi the subtype is 0, since
        // only mobile data carries one.
        shadowOf((android.net.ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Activity.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo("none".equals(System.getProperty("network")) ? null : org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                        mobile ? android.net.ConnectivityManager.TYPE_MOBILE : android.net.ConnectivityManager.TYPE_WIFI,
                        mobile ? android.telephony.TelephonyManager.NETWORK_TYPE_LTE : 0, true, android.net.NetworkInfo.State.CONNECTED));
        // The phone's own activities for what the start command plays as the system (the permission dialog, Google's
        // account chooser, the chooser of the share sheet and the file picker); an intent that no activity on the phone
        // handles is refused to its caller, as the system refuses it (ActivityNotFoundException).
        android.content.pm.PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Each pair is a package and an intent action. The action also serves as the activity's
        // class name, so a matching intent resolves, and settle() can recognise the start by its
        // action.
        for (String[] system : new String[][]{{pm.getPermissionControllerPackageName(), "android.content.pm.action.REQUEST_PERMISSIONS"},
                {"com.google.android.gms", "com.google.android.gms.auth.GOOGLE_SIGN_IN"}, {"android", Intent.ACTION_CHOOSER}}) {
            ComponentName activity = new ComponentName(system[0], system[1]);
            shadowOf(pm).addActivityIfNotPresent(activity);
            android.content.IntentFilter filter = new android.content.IntentFilter(system[1]);
            // CATEGORY_DEFAULT is needed for an implicit startActivity intent to match the filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(pm).addIntentFilterForActivity(activity, filter);
        }
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The phone's table of file types by extension (MimeTypeMap; Robolectric's is empty).
        for (String[] type : new String[][]{{"png", "image/png"}, {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"gif", "image/gif"},
                {"webp", "image/webp"}, {"mp4", "video/mp4"}, {"webm", "video/webm"}, {"mp3", "audio/mpeg"}, {"pdf", "application/pdf"},
                {"zip", "application/zip"}, {"apk", "application/vnd.android.package-archive"}, {"txt", "text/plain"}, {"html", "text/html"}}) {
            shadowOf(android.webkit.MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping(type[0], type[1]);
        }
        // Where the phone is, as its location provider last found it (a page's navigator.geolocation asks).
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(48.8584);
        here.setLongitude(2.2945);
        here.setAccuracy(20);
        here.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(Activity.LOCATION_SERVICE)).simulateLocation(here);
        // The Graph API's stand-in first: the user center asks it whom a Facebook token names.
        if (!System.getProperty("facebook", "").isEmpty()) graph();
        // -Dstub names one or more stand-in servers (a comma between them): each one's address stands for
        // $NAME (its name in capitals, as $FILES) in -Dam and -Dinput, and the first one's for $STUB too.
        for (String name : split(System.getProperty("stub", ""), ',')) {
            String address = startStub(name);
            // Only the first server listed takes $STUB; later ones keep just their own name.
            if (!sVars.containsKey("$STUB")) sVars.put("$STUB", address);
            // The variable is the part before any colon, in capitals: files:src/x becomes $FILES,
            // and api becomes $API.
            sVars.put("$" + name.split(":")[0].toUpperCase(java.util.Locale.ROOT), address);
        }
        // Registered before the first activity starts, so every change the app makes later also
        // reaches the observers below the changed URI.
        contentChanges();
        // The phone's keyboard: shown, it covers the lower two fifths of the screen.
        shadowOf((android.view.inputmethod.InputMethodManager) RuntimeEnvironment.getApplication()
                .getSystemService(Activity.INPUT_METHOD_SERVICE)).setSoftInputVisibilityHandler(this::keyboard);
        // $SDCARD stands for the shared storage directory (a phone's /sdcard) in -Dam and -Dinput.
        sVars.put("$SDCARD", android.os.Environment.getExternalStorageDirectory().getAbsolutePath());
        // $SDCARD is already in sVars, so expand() can use it in -Dam. An empty -Dam gives the
        // launcher intent (see amIntent).
        launch(amIntent(split(expand(System.getProperty("am", "")), ' ')));
        // Steps are split at semicolons outside quotes, so quoted text may contain one: text "a;b"
        // types a;b.
        for (String step : split(expand(System.getProperty("input", "")), ';')) {
            step = step.trim();
            if (step.isEmpty()) continue;
            // Once the app's data has been cleared its process is gone, so the remaining steps are
            // only listed.
            System.out.println("> input " + step + (mDataCleared ? ": not played, the app's process ended" : ""));
            if (!mDataCleared) input(step);
        }
        // Prints and saves whatever the run ended on, even an empty stack.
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
            // substring(6) drops the "files:" prefix, so files:src/test/web serves src/test/web,
            // relative to the working directory.
            FileServer files = new FileServer(new File(name.equals("files") ? "src/test/resources" : name.substring(6)));
            // -Dfiles.rate=BYTES: a slow network, so a download is seen under way.
            files.setRate(Long.getLong("files.rate", 0));
            // -Dfiles.cache=VALUE: each file's Cache-Control (max-age=N lets the web view keep a page's resources).
            files.setCacheControl(System.getProperty("files.cache"));
            files.start();
            System.out.println("> stub files " + files.baseUrl());
            return files.baseUrl();
        }
        if (name.equals("videosite")) {
            VideoSiteServer site = new VideoSiteServer();
            site.start();
            // The site serves the app's bundled converter instructions, read from its assets.
            site.setInstructions(AssetUtils.readText(RuntimeEnvironment.getApplication(), "feed/youtube_instructions.json"));
            // The app's setting for the site's address: the video tab's channels and the sign-in pages read it.
            ApiUrls.youtubeUrl = site.baseUrl();
            System.out.println("> stub videosite " + site.baseUrl());
            // Stored so that instructions() knows the site is running and where to find it.
            return sVideoSite = site.baseUrl();
        }
        if (name.equals("api") || name.startsWith("api:")) {
            // As with files, substring(4) drops the "api:" prefix.
            ApiServer api = new ApiServer(new File(name.equals("api") ? "src/test/resources/api" : name.substring(4)));
            api.start();
            System.out.println("> stub api " + api.baseUrl());
            // The app's own host switch, its sandbox hosts set to this server: the data updates reach it. Addresses
            // that another stand-in of the run already took (-Dstub=usercenter) stay with it.
            java.util.Map<java.lang.reflect.Field, Object> taken = new java.util.HashMap<>();
            // Public static fields of ApiUrls that already hold a local address belong to a server
            // started earlier in this run. They are saved here and written back after the switch
            // below.
            for (java.lang.reflect.Field url : ApiUrls.class.getFields()) {
                if (String.valueOf(url.get(null)).startsWith("http://127.0.0.1")) taken.put(url, url.get(null));
            }
            // Both sandbox bases point at the same server, so browser and mint requests reach one
            // ApiServer.
            ApiUrls.sandboxApiBaseUrl = ApiUrls.sandboxMintBaseUrl = api.baseUrl();
            ApiUrls.useSandboxUrls(true);
            // Writes the saved addresses back, undoing whatever the sandbox switch changed in
            // those fields.
            for (java.util.Map.Entry<java.lang.reflect.Field, Object> url : taken.entrySet()) url.getKey().set(null, url.getValue());
            Constants.URL.SANDBOX_BROWSER_API_HOST = Constants.URL.SANDBOX_MINT_API_HOST = api.baseUrl();
            Constants.URL.refreshURL(true);
            return api.baseUrl();
        }
        if (name.equals("remoteconfig") || name.startsWith("remoteconfig:")) {
            // The remote config server, publishing the values of FILE (src/test/resources/remoteconfig/template.json
            // by default): the remote config library's server setting points at it, and the app's fetch reads it.
            // Each $NAME of a server started before it (-Dstub=files,remoteconfig) stands for its address, as in -Dam.
            File template = new File(name.equals("remoteconfig") ? "src/test/resources/remoteconfig/template.json" : name.substring(13));
            // substring(13) drops "remoteconfig:". The template is expanded into
            // target/remoteconfig under its own name, so $FILES and similar variables become
            // addresses of servers started earlier; a server listed later is still written as its
            // variable name.
            File served = new File("target/remoteconfig/" + template.getName()).getAbsoluteFile();
            served.getParentFile().mkdirs();
            java.nio.file.Files.writeString(served.toPath(), expand(java.nio.file.Files.readString(template.toPath())));
            // A plain file server on that directory publishes the expanded copy.
            FileServer server = new FileServer(served.getParentFile());
            server.start();
            // The library fetches the full URL of the one file, not just the server's base
            // address.
            com.google.firebase.remoteconfig.FirebaseRemoteConfig.serverUrl = server.baseUrl() + "/" + served.getName();
            System.out.println("> stub remoteconfig " + com.google.firebase.remoteconfig.FirebaseRemoteConfig.serverUrl);
            return server.baseUrl();
        }
        if (name.equals("usercenter") || name.startsWith("usercenter:")) {
            // A null directory is passed for plain usercenter; substring(11) drops "usercenter:".
            // The server takes sGraph when constructed, and sGraph is set only if -Dfacebook made
            // start() call graph() before this loop, so that call must come first.
            UserCenterServer center = new UserCenterServer(name.equals("usercenter") ? null : new File(name.substring(11)), sGraph);
            center.start();
            // The app's user center addresses point at it for the run, as the tests point them at theirs.
            pointAt(center.baseUrl(), "bookmarksLoadUrl", "bookmarksSaveUrl", "historyLoadUrl", "historySaveUrl",
                    "historyDeleteUrl", "historyClearUrl", "userCenterLoadUrl", "userCenterSaveUrl");
            System.out.println("> stub usercenter " + center.baseUrl());
            return center.baseUrl();
        }
        if (name.equals("consent")) {
            ConsentServer consent = new ConsentServer();
            consent.start();
            // The app's consent addresses (the approval, the revoke) point at it for the run.
            pointAt(consent.baseUrl(), "privacyAgreeUrl", "privacyRevokeUrl");
            System.out.println("> stub consent " + consent.baseUrl());
            return consent.baseUrl();
        }
        // Any other name, including a misspelt one, stops the run before the app starts.
        throw new IllegalArgumentException("stub: unknown " + name);
    }

    /** The app's addresses (fields of ApiUrls) pointed at a stand-in server for the run: their host becomes its address. */
    private static void pointAt(String base, String... fields) throws Exception {
        for (String field : fields) {
            java.lang.reflect.Field url = ApiUrls.class.getField(field);
            url.set(null, ((String) url.get(null)).replaceFirst("^https?://[^/]+", base));
        }
    }

    /** Starts the Graph API's stand-in for -Dfacebook's login, with the library and the phone pointed at it (PhoneGraph). */
    private static void graph() throws Exception {
        // sGraph stays null unless -Dfacebook is set, and a usercenter server started without it
        // gets that null.
        sGraph = PhoneGraph.start();
        System.out.println("> stub graph " + sGraph.baseUrl());
    }

    /**
     * As the system's content service does, a change to a URI also reaches the observers of the URIs under it (a list
     * of bookmarks/folder hears of a bookmark added to bookmarks); Robolectric tells those of the URI and above it only.
     */
    private static void contentChanges() throws Exception {
        // The app's own providers. Each authority is split at semicolons, because a manifest entry
        // may list several.
        android.content.pm.PackageInfo app = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                RuntimeEnvironment.getApplication().getPackageName(), android.content.pm.PackageManager.GET_PROVIDERS);
        for (android.content.pm.ProviderInfo provider : app.providers) {
            for (String authority : provider.authority.split(";")) {
                // Watches the authority's root including descendants, so any change under it
                // reaches onChange.
                RuntimeEnvironment.getApplication().getContentResolver().registerContentObserver(Uri.parse("content://" + authority), true,
                        new android.database.ContentObserver(null) {
                            @Override
                            public void onChange(boolean selfChange, Uri uri) {
                                // Robolectric's list of registered observers, read by reflection.
                                // Each entry carries the URI it watches and the observer itself.
                                for (Object entry : (List<?>) org.robolectric.util.ReflectionHelpers.getStaticField(
                                        org.robolectric.shadows.ShadowContentResolver.class, "contentObservers")) {
                                    Uri under = org.robolectric.util.ReflectionHelpers.getField(entry, "uri");
                                    // Strictly under the changed path: a change to /bookmarks
                                    // reaches an observer of /bookmarks/folder, but not one of
                                    // /bookmarks itself, which Robolectric already notifies, and
                                    // not one of /bookmarksX.
                                    if (authority.equals(under.getAuthority()) && String.valueOf(under.getPath()).startsWith(uri.getPath() + "/")) {
                                        ((android.database.ContentObserver) org.robolectric.util.ReflectionHelpers.getField(entry, "observer"))
                                                .dispatchChange(selfChange, uri);
                                    }
                                }
                            }
                        });
            }
        }
    }

    /** The text with each $NAME of a server (and $SDCARD) replaced by its address, longest names first. */
    private static String expand(String s) {
        List<String> names = new ArrayList<>(sVars.keySet());
        // Longest names first, so that when one name starts another, the longer name is replaced
        // whole before the shorter one could replace its start.
        names.sort((a, b) -> b.length() - a.length());
        for (String name : names) s = s.replace(name, sVars.get(name));
        return s;
    }

    // Splits at sep outside quotes and drops both the quotes and any empty pieces: -n a/.Main --es
    // q "x y" gives -n, a/.Main, --es, q and x y. Either quote character opens or closes quoting.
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

    // Reads am start options in order, each taking the following argument or arguments by
    // advancing i. An option missing its value reads past the end of the list and throws.
    private static Intent amIntent(List<String> args) {
        Intent intent = new Intent();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        for (int i = 0; i < args.size(); i++) {
            String a = args.get(i);
            switch (a) {
                case "-a": intent.setAction(args.get(++i)); break;
                // As am does: data and type together (setData and setType each clear the other).
                case "-d": intent.setDataAndType(Uri.parse(args.get(++i)), intent.getType()); break;
                // -t keeps any data given before it and -d keeps any type, so the order of the two
                // does not matter.
                case "-t": intent.setDataAndType(intent.getData(), args.get(++i)); break;
                case "-c": intent.addCategory(args.get(++i)); break;
                case "-n": {
                    String[] c = args.get(++i).split("/");
                    // A class name starting with a dot is relative to the package: a.b/.Main
                    // becomes a.b.Main, while a.b/c.D stays c.D.
                    String cls = c[1].startsWith(".") ? c[0] + c[1] : c[1];
                    intent.setComponent(new ComponentName(c[0], cls));
                    break;
                }
                // The key is read, then the value, both by ++i in argument order.
                case "-e": case "--es": intent.putExtra(args.get(++i), args.get(++i)); break;
                case "--ez": intent.putExtra(args.get(++i), Boolean.parseBoolean(args.get(++i))); break;
                case "--ei": intent.putExtra(args.get(++i), Integer.parseInt(args.get(++i))); break;
                case "--el": intent.putExtra(args.get(++i), Long.parseLong(args.get(++i))); break;
                case "--esal": intent.putStringArrayListExtra(args.get(++i), new ArrayList<>(java.util.Arrays.asList(args.get(++i).split(",")))); break;
                // Integer.decode accepts hex as well as decimal, for example -f 0x4000.
                case "-f": intent.setFlags(Integer.decode(args.get(++i))); break;
                default: throw new IllegalArgumentException("am start: unknown argument " + a);
            }
        }
        // When nothing names a target, the launcher's intent for this app is used, limited to its
        // own package.
        if (intent.getAction() == null && intent.getComponent() == null && intent.getData() == null) {
            intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        }
        return intent;
    }

    private void launch(Intent intent) throws Exception {
        launch(intent, null);
    }

    /** Starts the activity; request (its caller and the intent as the caller made it) when a result was asked for. */
    private void launch(Intent intent, Object[] request) throws Exception {
        // An implicit intent takes the first activity that resolves it; if none resolves it, the
        // run stops.
        if (intent.getComponent() == null) {
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
            if (found.isEmpty()) throw new IllegalStateException("No activity handles " + intent);
            intent.setComponent(new ComponentName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name));
        }
        System.out.println("> am start " + intent);
        // The keyboard is hidden before the new screen appears, and keyboard() re-lays out the old
        // top while it is still on top.
        hideKeyboard();
        // An activity alias starts its target, as the system does.
        String target = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).targetActivity;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(target != null ? target : intent.getComponent().getClassName());
        // As the system does for a singleTask activity already running: those above it finish, it gets the intent.
        ActivityController<? extends Activity> running = null;
        for (ActivityController<? extends Activity> c : mStack) {
            // The last match wins. Iteration runs from the top down, so that is the deepest
            // running instance.
            if (c.get().getClass() == cls && !c.get().isFinishing() && singleTask(intent.getComponent())) running = c;
        }
        if (running != null) {
            // Whether the activity is already on top decides whether it must be restarted and
            // resumed around the new intent.
            boolean top = mStack.peek() == running;
            while (mStack.peek() != running) {
                ActivityController<? extends Activity> done = mStack.pop();
                done.get().finish();
                // Only a window still attached is paused and stopped; an activity that finished in
                // onCreate never got that far.
                if (done.get().getWindow().getDecorView().isAttachedToWindow()) done.pause().stop();
                done.destroy();
            }
            if (!top) running.restart();
            // Delivered after the restart and before the resume, so the activity sees the new
            // intent before it resumes.
            running.newIntent(intent);
            if (!top) running.resume();
            settle();
            return;
        }
        // The old top is paused and stopped before the new activity is created, unless it is
        // finishing, in which case settle() destroys it.
        if (!mStack.isEmpty() && !mStack.peek().get().isFinishing()) mStack.peek().pause().stop();
        // As the system does: an activity that finishes in onCreate is not started or resumed.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
        // An activity that finished in onCreate is still pushed, so settle() pops and destroys it
        // like any other.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume();
            visible(controller.get());
        }
        mStack.push(controller);
        // Keyed by the new activity, so that when it finishes, settle() knows which caller gets
        // its result.
        if (request != null) mRequests.put(controller.get(), request);
        settle();
    }

    /**
     * As ActivityController.visible() and windowFocusChanged(true), but the looper runs as idle() runs it, so
     * an endless animation on the new screen stops after three seconds of the clock instead of hanging the run.
     */
    private static void visible(Activity activity) {
        // Marks the window as an activity's own; windows() relies on this type to leave other
        // activities' windows out.
        activity.getWindow().getAttributes().type = android.view.WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
        // makeVisible adds mDecor to the window manager, so the decor has to be in that field
        // first.
        org.robolectric.util.ReflectionHelpers.setField(Activity.class, activity, "mDecor", activity.getWindow().getDecorView());
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(Activity.class, activity, "makeVisible");
        // The looper idles between adding the window and giving it focus, so the first layout and
        // draw happen before focus arrives.
        idle();
        ((org.robolectric.shadows.ShadowViewRootImpl) org.robolectric.shadow.api.Shadow.extract(
                activity.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
        idle();
    }

    // Returns false for a component the package manager does not know.
    private static boolean singleTask(ComponentName component) {
        try {
            return RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(component, 0).launchMode
                    == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Runs the main looper, starts what the app started and drops what it finished. */
    private void settle() throws Exception {
        idle();
        // Once the process has ended, nothing more is started or popped.
        if (clearedData()) return;
        instructions();
        // A non-short-circuit |, so services() runs even when jobs() returned true. If either one
        // started something, the looper idles again.
        if (jobs() | services()) idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The request code that the system keeps with it (-1 when no result was asked for).
        ShadowActivity.IntentForResult asked = next == null ? null : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult();
        if (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
            // The system's permission dialog, answered as a user taps Allow.
            Activity top = mStack.peek().get();
            // The request comes from the top activity, whose shadow recorded it when the activity
            // asked.
            ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
            System.out.println("> permission dialog: allow " + java.util.Arrays.toString(request.requestedPermissions));
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            // A new int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so
            // every permission is reported as granted.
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
        if (next != null && next.getComponent() != null && "com.facebook.FacebookActivity".equals(next.getComponent().getClassName())) {
            facebookLogin(next);
            settle();
            return;
        }
        // Only a chooser that wraps an intent gets here. A chooser wrapping ACTION_SEND is the
        // share sheet; any other chooser goes to pick().
        Intent chosen = next != null && Intent.ACTION_CHOOSER.equals(next.getAction()) ? next.getParcelableExtra(Intent.EXTRA_INTENT) : null;
        if (chosen != null && Intent.ACTION_SEND.equals(chosen.getAction())) {
            // The system's share sheet: what is shared, with its title; no other app here takes it, so it is backed out of.
            System.out.println("> share sheet \"" + next.getCharSequenceExtra(Intent.EXTRA_TITLE) + "\": " + chosen.getType()
                    + " subject=" + chosen.getStringExtra(Intent.EXTRA_SUBJECT) + " text=" + chosen.getStringExtra(Intent.EXTRA_TEXT)
                    + (chosen.hasExtra(Intent.EXTRA_STREAM) ? " stream=" + chosen.getParcelableExtra(Intent.EXTRA_STREAM) : ""));
            // Nothing is started for a share. The started intent has already been taken from the
            // queue, so settling again moves on to whatever else is pending.
            settle();
            return;
        }
        // A chooser that wraps anything other than a send, or a GET_CONTENT request, is answered
        // by the file picker.
        if (next != null && (Intent.ACTION_CHOOSER.equals(next.getAction()) || Intent.ACTION_GET_CONTENT.equals(next.getAction()))) {
            pick(next);
            settle();
            return;
        }
        if (next != null) {
            // A request code below zero means the activity was started without asking for a
            // result, so no caller is recorded. The copy keeps the intent as the caller made it,
            // even though launch() then sets its component.
            launch(next, asked == null || asked.requestCode < 0 || mStack.isEmpty() ? null : new Object[]{mStack.peek().get(), new Intent(next)});
            // launch() ends with its own settle(), so nothing more is done here.
            return;
        }
        // Pops every finishing activity from the top, one after another, and resumes each new top
        // that is not itself finishing.
        while (!mStack.isEmpty() && mStack.peek().get().isFinishing()) {
            ActivityController<? extends Activity> done = mStack.pop();
            if (done.get().getWindow().getDecorView().isAttachedToWindow()) done.pause().stop();
            done.destroy();
            hideKeyboard();
            // An activity that finished too (in onCreate, under the one that just finished) is not resumed.
            boolean resume = !mStack.isEmpty() && !mStack.peek().get().isFinishing();
            // Restarted before the result arrives and resumed after it, so onActivityResult runs
            // between onStart and onResume.
            if (resume) mStack.peek().restart();
            // As the system does, the result of an activity started for one reaches its caller before the caller resumes.
            Object[] request = mRequests.remove(done.get());
            if (request != null) {
                // The code and data that the finished activity set with setResult; the code is
                // RESULT_CANCELED if it never called setResult.
                int code = shadowOf(done.get()).getResultCode();
                Intent data = shadowOf(done.get()).getResultIntent();
                // Codes other than OK and CANCELED are printed as numbers.
                System.out.println("> result " + (code == Activity.RESULT_OK ? "OK" : code == Activity.RESULT_CANCELED ? "CANCELED" : code)
                        + (data == null ? "" : " " + data + " " + data.getExtras()) + " to " + request[0].getClass().getName());
                // receiveResult looks up the request code by the intent as the caller made it,
                // which is the copy kept at launch.
                shadowOf((Activity) request[0]).receiveResult((Intent) request[1], code, data);
            }
            if (resume) mStack.peek().resume();
            idle();
        }
        // Runs at the end of every settle() that pops nothing more, so the top activity's latest
        // orientation request is honoured.
        turn();
    }

    /**
     * The phone turns as the top activity asks (setRequestedOrientation): to landscape for a landscape request, to portrait
     * for a portrait one, and upright, as the user holds it, for any other. The screen's width and height change places, and
     * the activity gets the configuration change that its manifest entry takes, or is recreated where it takes none.
     */
    private void turn() {
        // There is nothing to turn for once the last activity is gone.
        if (mStack.isEmpty()) return;
        ActivityController<? extends Activity> top = mStack.peek();
        int asked = top.get().getRequestedOrientation();
        // Every landscape variant counts as landscape; unspecified, sensor and all other values
        // mean portrait.
        boolean land = asked == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || asked == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                || asked == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE || asked == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
        int orientation = land ? android.content.res.Configuration.ORIENTATION_LANDSCAPE : android.content.res.Configuration.ORIENTATION_PORTRAIT;
        // The whole phone turns only when its configuration differs; the activity's own
        // configuration is checked separately below.
        if (RuntimeEnvironment.getApplication().getResources().getConfiguration().orientation != orientation) {
            // Swaps the screen's width and height: 360x760 dp becomes 760x360 dp.
            RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
            android.content.res.Configuration screen = RuntimeEnvironment.getApplication().getResources().getConfiguration();
            System.out.println("> the phone turns to " + (land ? "landscape" : "portrait") + " (" + screen.screenWidthDp + "x" + screen.screenHeightDp + " dp)");
        }
        Activity before = top.get();
        // Compared with the configuration the activity last took, so an activity started after the
        // phone turned is not changed again.
        if (((android.content.res.Configuration) org.robolectric.util.ReflectionHelpers.getField(before, "mCurrentConfig")).orientation != orientation) {
            top.configurationChange(new android.content.res.Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
            // A different instance means the activity was recreated, so the new one is made
            // visible and takes over any pending result request.
            if (top.get() != before) {
                visible(top.get());
                // mRequests is keyed by instance, so without this move the recreated activity's
                // result would have no caller.
                if (mRequests.containsKey(before)) mRequests.put(top.get(), mRequests.remove(before));
            }
            idle();
        }
    }

    private boolean mDataCleared;

    /**
     * As the system does for ActivityManager.clearApplicationUserData: the app's data (its preferences, databases and
     * files) is cleared and its process ends, with its activities and all that it was doing. True once it has ended.
     */
    private boolean clearedData() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Returns the remembered answer until the shadow reports a clear, then does the clearing
        // exactly once.
        if (mDataCleared || !shadowOf((android.app.ActivityManager) app.getSystemService(Activity.ACTIVITY_SERVICE)).isApplicationUserDataCleared()) return mDataCleared;
        mDataCleared = true;
        String[] prefs = new File(app.getDataDir(), "shared_prefs").list();
        for (String name : prefs == null ? new String[0] : prefs) {
            // Cleared as the process that held them in memory ends.
            app.getSharedPreferences(name.replaceFirst("\\.xml$", ""), 0).edit().clear().commit();
            app.deleteSharedPreferences(name.replaceFirst("\\.xml$", ""));
        }
        String[] databases = app.databaseList();
        // Every database the context lists is deleted.
        for (String name : databases) app.deleteDatabase(name);
        String[] files = app.fileList();
        // Each entry under files/ is removed recursively by deleteTree.
        for (String name : files) deleteTree(new File(app.getFilesDir(), name));
        System.out.println("> system: app data cleared (" + (prefs == null ? 0 : prefs.length) + " preference files, "
                + databases.length + " databases, " + files.length + " files), its process ended");
        // The activities are dropped without lifecycle calls, as a killed process gets none.
        mStack.clear();
        return true;
    }

    // Children are deleted first, since a directory can be deleted only when empty. listFiles
    // returns null for a plain file, which is then simply deleted.
    private static void deleteTree(File file) {
        File[] under = file.listFiles();
        for (File f : under == null ? new File[0] : under) deleteTree(f);
        file.delete();
    }

    /**
     * The system's file picker: it answers with the file that -Dpick=PATH names, or cancelled as a user backs out
     * of it when none is given.
     */
    private void pick(Intent request) {
        Activity top = mStack.peek().get();
        // $SDCARD and server variables may be used in -Dpick.
        String path = expand(System.getProperty("pick", ""));
        if (path.isEmpty()) {
            System.out.println("> file picker: cancelled");
            shadowOf(top).receiveResult(request, Activity.RESULT_CANCELED, null);
            return;
        }
        File file = new File(path).getAbsoluteFile();
        System.out.println("> file picker: " + file);
        shadowOf(top).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /**
     * The phone's account chooser, answering a sign-in request with the account that -Daccount="NAME <EMAIL>"
     * gives (its ID token, unsigned, names it), or cancelled as a user backs out of it when none is given.
     */
    private void choose(Intent request) {
        String[] account = person("account", "account chooser", request);
        if (account == null) return;
        // The id is the email's hash as an unsigned 32-bit number, so a hash of -1 gives
        // 4294967295, and the same email always gives the same id.
        String name = account[0], email = account[1], id = Long.toString(email.hashCode() & 0xffffffffL);
        java.util.Base64.Encoder base64 = java.util.Base64.getUrlEncoder().withoutPadding();
        String claims = "{\"sub\":\"" + id + "\",\"email\":" + org.json.JSONObject.quote(email) + ",\"name\":" + org.json.JSONObject.quote(name) + "}";
        // A token with the header {"alg":"none"} and the claims as its payload, each encoded as
        // base64url without padding, with an empty signature after the final dot.
        String token = base64.encodeToString("{\"alg\":\"none\"}".getBytes()) + "." + base64.encodeToString(claims.getBytes(java.nio.charset.StandardCharsets.UTF_8)) + ".";
        shadowOf(mStack.peek().get()).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("id", id)
                .putExtra("displayName", name).putExtra("email", email).putExtra("idToken", token));
    }

    /**
     * Facebook's login: it signs in the person that -Dfacebook="NAME <EMAIL>" gives, grants the permissions that the
     * library's request asks for, and answers the request (64206) with a login result holding the access token that
     * the Graph API's stand-in issued for them; or it is cancelled, as a user backs out of it, when none is given.
     */
    private void facebookLogin(Intent intent) throws Exception {
        String[] person = person("facebook", "facebook login", intent);
        if (person == null) return;
        // The answer's data comes from PhoneGraph.login with sGraph. A set -Dfacebook also made
        // start() call graph(), so sGraph is set here.
        shadowOf(mStack.peek().get()).receiveResult(intent, Activity.RESULT_OK, PhoneGraph.login(sGraph, intent, person[0], person[1]));
    }

    /**
     * The person ({name, email}) that -DPROPERTY="NAME <EMAIL>" gives to a sign-in's chooser (WHO), or null when none is
     * given: the request is then cancelled, as a user backs out of it.
     */
    private String[] person(String property, String who, Intent request) {
        // The whole value must match. Greedy matching puts everything before the last < into the
        // name and everything between that < and the final > into the email, each trimmed, so NAME
        // <EMAIL> gives {NAME, EMAIL}.
        java.util.regex.Matcher person = java.util.regex.Pattern.compile("(.*)<(.+)>").matcher(System.getProperty(property, ""));
        if (!person.matches()) {
            System.out.println("> " + who + ": cancelled");
            // The cancel is sent back here, so every caller just returns when it gets null.
            shadowOf(mStack.peek().get()).receiveResult(request, Activity.RESULT_CANCELED, null);
            return null;
        }
        System.out.println("> " + who + ": " + person.group(1).trim() + " <" + person.group(2).trim() + ">");
        return new String[]{person.group(1).trim(), person.group(2).trim()};
    }

    /** As the system does when another activity takes the screen: the keyboard goes. */
    private static void hideKeyboard() {
        ((android.view.inputmethod.InputMethodManager) RuntimeEnvironment.getApplication().getSystemService(Activity.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(null, 0);
    }

    private void keyboard(boolean shown) {
        System.out.println(shown ? "> keyboard shown" : "> keyboard hidden");
        // Two fifths of the screen height in pixels, so a 1600-pixel screen gives 640; the value
        // is zero once the keyboard is hidden.
        KeyboardFrame.sHeight = shown ? RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().heightPixels * 2 / 5 : 0;
        // A new layout makes the top's views ask for their visible frame again, and KeyboardFrame
        // now cuts that frame short.
        if (!mStack.isEmpty()) mStack.peek().get().getWindow().getDecorView().requestLayout();
    }

    /**
     * The system's part for the keyboard: the visible frame of a window (what a layout asks for) ends above the
     * keyboard while it shows; the window keeps its size.
     */
    @org.robolectric.annotation.Implements(ViewGroup.class)
    public static class KeyboardFrame extends org.robolectric.shadows.ShadowViewGroup {
        /**
         * Set by keyboard() and shared by every window, since any view's visible frame loses the
         * same height.
         */
        static int sHeight;

        @Override
        protected void getWindowVisibleDisplayFrame(android.graphics.Rect outRect) {
            super.getWindowVisibleDisplayFrame(outRect);
            // Only the bottom edge moves up and the window keeps its size, so a layout that
            // adjusts for the keyboard has to read this frame.
            outRect.bottom -= sHeight;
        }
    }

    /** The phone's package manager: the app was installed as the phone started (its first install time), not in 1970. */
    @org.robolectric.annotation.Implements(value = android.app.ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class Installed extends org.robolectric.shadows.ShadowApplicationPackageManager {
        /**
         * Taken once when the class loads, so every query in a run gives the same time.
         */
        private static final long INSTALLED = System.currentTimeMillis();

        @Override
        @org.robolectric.annotation.Implementation
        protected android.content.pm.PackageInfo getPackageInfo(String name, int flags) throws android.content.pm.PackageManager.NameNotFoundException {
            android.content.pm.PackageInfo info = super.getPackageInfo(name, flags);
            // Only a zero time is replaced, so a time already set is kept, and both fields get the
            // same value.
            if (info.firstInstallTime == 0) info.firstInstallTime = info.lastUpdateTime = INSTALLED;
            return info;
        }
    }

    /** The window that keys go to: the topmost one that takes focus (a dialog, a focusable popup, the activity). */
    private View root() {
        List<View> windows = windows();
        // The loop stops above index 0. The activity's window takes the keys, whatever its flags,
        // when no window above it takes focus.
        for (int i = windows.size() - 1; i > 0; i--) {
            if ((params(windows.get(i)).flags & android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) return windows.get(i);
        }
        return windows.get(0);
    }

    /**
     * The top activity's window, then the windows shown over it (dialogs, popup windows), in z-order: those added after
     * it, and its own added before it (a dialog shown in onCreate), as a phone stacks an activity's windows over it.
     */
    private List<View> windows() {
        Activity top = mStack.peek().get();
        View decor = top.getWindow().getDecorView();
        List<View> out = new ArrayList<>();
        out.add(decor);
        // WindowManagerGlobal lists windows in the order they were added. above turns true at the
        // decor, so every later window counts, while earlier ones count only when the top activity
        // owns them.
        boolean above = false;
        for (View w : android.view.WindowManagerGlobal.getInstance().getWindowViews()) {
            // Other activities' decors carry TYPE_BASE_APPLICATION, set by visible(), and are left
            // out, as are detached or hidden windows.
            if ((above || w != decor && owner(w) == top) && w.isAttachedToWindow() && w.getVisibility() == View.VISIBLE
                    && params(w).type != android.view.WindowManager.LayoutParams.TYPE_BASE_APPLICATION) out.add(w);
            above |= w == decor;
        }
        return out;
    }

    /** The activity whose context a window's views have (a dialog's, a popup's), or null. */
    private static Activity owner(View window) {
        // Unwraps ContextWrappers, such as a dialog's themed wrapper, until it reaches an Activity
        // or a context that wraps nothing.
        android.content.Context c = window.getContext();
        while (!(c instanceof Activity) && c instanceof android.content.ContextWrapper) c = ((android.content.ContextWrapper) c).getBaseContext();
        return c instanceof Activity ? (Activity) c : null;
    }

    private static android.view.WindowManager.LayoutParams params(View window) {
        return (android.view.WindowManager.LayoutParams) window.getLayoutParams();
    }

    /** Where a window stands on the screen: by its gravity and offsets (a dialog with none centred), as the system places it. */
    private android.graphics.Rect frame(View window) {
        View screen = windows().get(0);
        android.view.WindowManager.LayoutParams p = params(window);
        // A window with no gravity, other than the screen itself, is centred: a 300x200 dialog on
        // a 720x1520 screen lands at 210, 660.
        int gravity = p.gravity == 0 && window != screen ? android.view.Gravity.CENTER : p.gravity;
        android.graphics.Rect out = new android.graphics.Rect();
        // Gravity.apply places the window's laid-out size within the screen's rectangle, shifted
        // by x and y, and follows a right-to-left layout direction.
        android.view.Gravity.apply(gravity, window.getWidth(), window.getHeight(),
                new android.graphics.Rect(0, 0, screen.getWidth(), screen.getHeight()), p.x, p.y, out, window.getLayoutDirection());
        return out;
    }

    /** A window that takes every touch, in it or not: a focusable one that lets no touch through to those below. */
    private static boolean modal(View window) {
        // A window with FLAG_NOT_FOCUSABLE or FLAG_NOT_TOUCH_MODAL lets touches outside it through
        // to the windows below.
        return (params(window).flags & (android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)) == 0;
    }

    /** A view by its id name or text in the windows that a touch reaches, the topmost first. */
    private View find(String key) {
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View found = find(windows.get(i), key);
            // A modal window ends the search even when it lacks the view, since touches cannot
            // reach the windows under it.
            if (found != null || modal(windows.get(i))) return found;
        }
        return null;
    }

    /**
     * The window that a touch on `where` (a view's id name or text, or X Y on the screen) reaches, with the
     * point in that window's coordinates: the topmost window that holds the point or takes every touch.
     */
    private View target(String where, float[] point) {
        // Two numbers are screen coordinates; anything else is taken as a view's id name or text.
        if (where.matches("\\d+ \\d+")) {
            String[] xy = where.split(" ");
            List<View> windows = windows();
            for (int i = windows.size() - 1; i >= 0; i--) {
                android.graphics.Rect f = frame(windows.get(i));
                point[0] = Float.parseFloat(xy[0]) - f.left;
                point[1] = Float.parseFloat(xy[1]) - f.top;
                // The point is moved into each window's frame before the check, so 360 800 in a
                // dialog at 210, 660 becomes 150, 140. Index 0, the activity, takes any point that
                // no window above takes.
                if (i == 0 || modal(windows.get(i)) || f.contains(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]))) return windows.get(i);
            }
        }
        View v = find(where);
        if (v == null) throw new IllegalArgumentException("No view " + where);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // A named view is touched at its centre, in the coordinates of its window's root.
        point[0] = at[0] + v.getWidth() / 2f;
        point[1] = at[1] + v.getHeight() / 2f;
        return v.getRootView();
    }

    /**
     * A finger's tap on a view by its id name or text: a touch at its centre, which it takes as it takes any touch (one
     * that can't be pressed takes none, a text field takes focus and brings the keyboard up); a list's row is touched on
     * its list, which takes the row's click once it has shown it pressed.
     */
    private void tap(String key) throws Exception {
        View v = find(key);
        if (v == null) throw new IllegalArgumentException("No view " + key);
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        // A row that is not clickable itself is touched through its list, at the row's centre
        // shifted by the row's offset within the list.
        if (!v.isClickable() && v.getParent() instanceof android.widget.AbsListView) {
            x += v.getLeft();
            y += v.getTop();
            v = (View) v.getParent();
        }
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 10 ms of event time after the down, far short of the long-press
        // timeout, so it counts as a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        // Runs long enough for the pressed state to clear and for the click posted on the up event
        // to run.
        runFor(android.view.ViewConfiguration.getPressedStateDuration());
    }

    private void input(String step) throws Exception {
        List<String> w = split(step, ' ');
        String verb = w.get(0);
        // rest is the step after its verb, with its original spacing and quotes; w has the quotes
        // removed.
        String rest = step.substring(verb.length()).trim();
        // After the app's last activity finished, only another `am start` can follow.
        View root = mStack.isEmpty() ? null : root();
        switch (verb) {
            case "tap":
                // Coordinates, with an optional @SELECTOR after them, go to touch(); anything else
                // is a view key for tap().
                if (rest.matches("\\d+ \\d+( @.+)?")) {
                    // At x y; on a web view, " @SELECTOR" names the element of its page under the finger.
                    float x = Float.parseFloat(w.get(1)), y = Float.parseFloat(w.get(2));
                    // touch() takes screen coordinates and finds the window itself.
                    touch(new float[][]{{x, y}});
                    // After the touch, the page element is clicked in the web view found at that
                    // point of the focused window.
                    if (rest.contains(" @")) WebEngine.click(webViewAt(root, x, y), rest.split(" @", 2)[1].trim());
                } else {
                    tap(rest);
                }
                break;
            case "swipe": {
                // Ten moves unless a sixth word gives the count: swipe 100 500 100 100 4 passes y
                // = 500, 400, 300, 200 and 100.
                int steps = w.size() > 5 ? Integer.parseInt(w.get(5)) : 10;
                float x1 = Float.parseFloat(w.get(1)), y1 = Float.parseFloat(w.get(2));
                float x2 = Float.parseFloat(w.get(3)), y2 = Float.parseFloat(w.get(4));
                float[][] points = new float[steps + 1][];
                for (int i = 0; i <= steps; i++) {
                    points[i] = new float[]{x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps};
                }
                touch(points);
                break;
            }
            case "draw": {
                // A path through several points in one gesture: draw x1 y1 x2 y2 x3 y3 ...
                float[][] points = new float[(w.size() - 1) / 2][];
                for (int i = 0; i < points.length; i++) {
                    points[i] = new float[]{Float.parseFloat(w.get(1 + 2 * i)), Float.parseFloat(w.get(2 + 2 * i))};
                }
                touch(points);
                break;
            }
            case "text": {
                // The focused view of the window that keys go to, so a field in a dialog takes the
                // text rather than one in the activity.
                View focus = root.findFocus();
                if (!(focus instanceof TextView)) throw new IllegalStateException("No focused text field");
                // As a keyboard commits text: in place of the selection (a focused address bar selects its text).
                TextView field = (TextView) focus;
                // The lower end of the selection, at least 0. With no selection both ends are -1,
                // so the text goes in at 0; with "hello" fully selected, text hi leaves "hi".
                int from = Math.max(0, Math.min(field.getSelectionStart(), field.getSelectionEnd()));
                // A TextView without editable text gets the text appended instead.
                if (field.getEditableText() == null) field.append(rest);
                else field.getEditableText().replace(from, Math.max(from, Math.max(field.getSelectionStart(), field.getSelectionEnd())), rest);
                break;
            }
            case "keyevent":
                // A number is used as a key code. A name gets KEYCODE_ in front unless it already
                // has it, so ENTER becomes KEYCODE_ENTER.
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
            case "longpress":
            case "drag": {
                // A finger held on the view (by id name or text) or at x y past the long-press time, then lifted;
                // drag ... X2 Y2: after the hold, the same finger moves to X2 Y2 on the screen, then is lifted;
                // on a web view, " @SELECTOR" names the element of its page under the finger.
                String[] on = rest.split(" @", 2);
                // For drag, the trailing X2 Y2 are cut off the start point, so drag ok 300 400
                // presses the view named ok.
                String from = verb.equals("drag") ? on[0].trim().replaceFirst("\\s+\\d+\\s+\\d+$", "") : on[0].trim();
                float[] at = new float[2];
                View window = target(from, at);
                // The page element is pressed before the finger goes down.
                if (on.length > 1) WebEngine.press(webViewAt(window, at[0], at[1]), on[1].trim());
                long t = SystemClock.uptimeMillis();
                window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
                // Held for 100 ms past the long-press timeout, so the long press fires while the
                // finger is still down.
                runFor(android.view.ViewConfiguration.getLongPressTimeout() + 100);
                if (verb.equals("drag")) {
                    android.graphics.Rect f = frame(window);
                    // The end point is put into the window's coordinates like the start point; ten
                    // moves, 20 ms apart, reach it.
                    float x = Float.parseFloat(w.get(w.size() - 2)) - f.left, y = Float.parseFloat(w.get(w.size() - 1)) - f.top;
                    for (int i = 1; i <= 10; i++) {
                        window.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                                at[0] + (x - at[0]) * i / 10, at[1] + (y - at[1]) * i / 10, 0));
                        runFor(20);
                    }
                    at = new float[]{x, y};
                }
                // The up event reuses the down time t, so the whole gesture stays one event
                // stream.
                window.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at[0], at[1], 0));
                break;
            }
            case "wait":
                // Milliseconds of the phone's clock; the app's threads get the same amount of real
                // time (see runFor).
                runFor(Long.parseLong(rest));
                break;
            case "later": {
                // The phone left alone for a long span (later 1d, later 30h): its clock moves on at once to each job
                // that falls due on the way, then to the span's end, with no frame drawn in between; a job that ran gets
                // a second of the phone's usual run for what it started.
                long end = SystemClock.elapsedRealtime() + java.time.Duration.parse(rest.endsWith("d") ? "P" + rest : "PT" + rest).toMillis();
                while (SystemClock.elapsedRealtime() < end && !clearedData()) {
                    // A job that ran gets a second of frames, services and looper time for
                    // whatever it started.
                    if (jobs()) runFor(1000);
                    long next = end;
                    for (java.util.Map.Entry<android.app.job.JobInfo, Long> due : mJobs.entrySet()) {
                        // Running jobs are skipped, so the clock goes to the earliest due time
                        // among jobs not running, or to the end of the span.
                        if (!mRunning.containsKey(due.getKey())) next = Math.min(next, due.getValue());
                    }
                    // The clock never moves back; a job already overdue gives a step of zero.
                    ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(Math.max(0, next - SystemClock.elapsedRealtime())));
                    idle();
                }
                break;
            }
            case "clip":
                // Another app copies the text: it becomes the primary clip, and the clipboard's listeners hear of it.
                ((android.content.ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Activity.CLIPBOARD_SERVICE))
                        .setPrimaryClip(android.content.ClipData.newPlainText("text", rest));
                break;
            case "push": {
                // push KEY=VALUE KEY=VALUE ...: a data message, delivered as the push stand-in delivers it (an intent
                // to the service that the manifest registers for messaging events, the data as its extras).
                Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(RuntimeEnvironment.getApplication().getPackageName());
                // The service the manifest registers for the messaging action, found through the
                // package manager; the push is then sent to it with the receive action.
                android.content.pm.ServiceInfo service = RuntimeEnvironment.getApplication().getPackageManager().resolveService(event, 0).serviceInfo;
                Intent push = new Intent(com.google.firebase.messaging.FirebaseMessagingService.ACTION_RECEIVE).setClassName(service.packageName, service.name);
                // Splits only before a word=, so values may contain spaces: push title=Hello world
                // id=7 gives title "Hello world" and id "7".
                for (String pair : rest.split("\\s+(?=[\\w.]+=)")) push.putExtra(pair.split("=", 2)[0], pair.split("=", 2)[1]);
                // Queued like any start, and delivered by the services() call in settle().
                RuntimeEnvironment.getApplication().startService(push);
                break;
            }
            case "notification": {
                // A tap on the posted notification that shows the text, in the notification shade: its content intent.
                android.service.notification.StatusBarNotification tapped = null;
                for (android.service.notification.StatusBarNotification posted : notifications().getActiveNotifications()) {
                    // Matches any part of a notification's texts; when several match, the last one
                    // listed is tapped.
                    if (texts(posted.getNotification()).contains(rest)) tapped = posted;
                }
                if (tapped == null) throw new IllegalArgumentException("No notification " + rest);
                System.out.println("> notification: " + rest);
                // Sending the PendingIntent queues whatever it starts, and the settle() after the
                // switch delivers it.
                tapped.getNotification().contentIntent.send();
                if ((tapped.getNotification().flags & android.app.Notification.FLAG_AUTO_CANCEL) != 0) {
                    notifications().cancel(tapped.getTag(), tapped.getId());
                }
                break;
            }
            default:
                throw new IllegalArgumentException("input: unknown step " + step);
        }
        // Every step, including wait and later, ends in settle().
        settle();
    }

    /**
     * As idleFor, task by task, but an endless animation stops at the given time; the app's own threads get
     * the same time on the machine's clock, in slices of 20 ms.
     */
    private void runFor(long ms) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs in slices of 20 ms until ms is spent, stopping early once the app's data has been
        // cleared: 50 ms runs as 20, 20 and 10.
        for (long left = ms; left > 0 && !clearedData(); left -= 20) {
            // Real time for the app's own threads, matching this slice of the looper's clock.
            Thread.sleep(Math.min(20, left));
            long end = SystemClock.uptimeMillis() + Math.min(20, left);
            while (SystemClock.uptimeMillis() < end) {
                long next = looper.getNextScheduledTaskTime().toMillis();
                // Stops once the looper has nothing due before the slice's end; a next time of 0
                // means nothing is scheduled.
                if (looper.isIdle() && (next == 0 || next > end)) break;
                runOne(looper);
            }
            // The clock then jumps to the slice's end if the tasks did not already take it there.
            if (SystemClock.uptimeMillis() < end) ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(end - SystemClock.uptimeMillis()));
            jobs();
            services();
            // One frame per slice, so scrolls driven by drawing move on as time passes.
            drawFrame();
        }
    }

    private Bitmap mFrame;

    /**
     * A frame, as the phone draws one each vsync: each window with changes is drawn, which runs what drawing
     * drives (a scroller read in computeScroll, as a pager's smooth scroll).
     */
    private void drawFrame() {
        if (mStack.isEmpty()) return;
        for (View window : windows()) {
            // Only windows that have been invalidated and have a size are drawn.
            if (!window.isDirty() || window.getWidth() == 0 || window.getHeight() == 0) continue;
            // One bitmap is reused and replaced only for a bigger window; a smaller window draws
            // into its corner.
            if (mFrame == null || mFrame.getWidth() < window.getWidth() || mFrame.getHeight() < window.getHeight()) {
                mFrame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            }
            // Drawing runs computeScroll and similar hooks; the pixels themselves are not used.
            window.draw(new Canvas(mFrame));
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
                // An implicit start that no service in the manifest resolves is dropped.
                if (found == null) continue;
                intent.setComponent(new ComponentName(found.serviceInfo.packageName, found.serviceInfo.name));
            }
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = mServices.get(name);
            if (service == null) {
                // Created once per class, with the first intent; later starts only call
                // onStartCommand.
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                mServices.put(name, service);
            }
            System.out.println("> service " + intent);
            // Called directly, with flags 0 and a start id one higher than the last.
            service.get().onStartCommand(intent, 0, ++mStartId);
            any = true;
        }
        // A service that stopped itself is destroyed.
        for (java.util.Iterator<ServiceController<? extends Service>> i = mServices.values().iterator(); i.hasNext(); ) {
            ServiceController<? extends Service> service = i.next();
            // Checked after the start commands, so a service that stops itself inside
            // onStartCommand is destroyed in the same call.
            if (!shadowOf(service.get()).isStoppedBySelf()) continue;
            System.out.println("> service stopped " + service.get().getClass().getName());
            service.destroy();
            i.remove();
        }
        return any;
    }

    /**
     * The system's job scheduler: a job is due once its minimum latency has passed on the phone's clock since it was
     * scheduled (a periodic one at the end of each period); the system binds its service, hands it the job's parameters,
     * and takes its finish.
     */
    @SuppressWarnings("unchecked")
    private boolean jobs() throws Exception {
        android.app.job.JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(android.app.job.JobScheduler.class);
        // Finished jobs are handled first, over a copy of the keys, since finish() removes them.
        for (android.app.job.JobInfo job : new ArrayList<>(mRunning.keySet())) {
            if (shadowOf(mRunning.get(job).get()).getIsJobFinished()) finish(job, scheduler);
        }
        long now = SystemClock.elapsedRealtime();
        java.util.Map<android.app.job.JobInfo, Long> pending = new java.util.IdentityHashMap<>();
        for (android.app.job.JobInfo job : scheduler.getAllPendingJobs()) {
            // mJobs and mRunning are identity maps, so a job rescheduled with a new JobInfo under
            // the same id counts as a new job with a new due time.
            Long due = mJobs.get(job);
            // A job first seen now is due one interval (periodic) or its minimum latency
            // (one-shot) from now: a latency of 60000 seen at 5000 makes it due at 65000.
            pending.put(job, due != null ? due : now + (job.isPeriodic() ? job.getIntervalMillis() : job.getMinLatencyMillis()));
        }
        mJobs.clear();
        // Rebuilt from the scheduler on every call, so a job the app cancelled drops out of mJobs.
        mJobs.putAll(pending);
        boolean any = false;
        for (java.util.Map.Entry<android.app.job.JobInfo, Long> due : pending.entrySet()) {
            android.app.job.JobInfo job = due.getKey();
            // Skipped when not yet due, or when still running from an earlier call.
            if (due.getValue() > now || mRunning.containsKey(job)) continue;
            System.out.println("> job " + job.getId() + " " + job.getService().getClassName());
            // A fresh service for each run of a job, created and bound the way the system binds a
            // job service.
            ServiceController<? extends android.app.job.JobService> host = Robolectric.buildService(
                    (Class<? extends android.app.job.JobService>) Class.forName(job.getService().getClassName()),
                    new Intent().setComponent(job.getService())).create().bind();
            mRunning.put(job, host);
            // False: the job is over already; true: it runs on until it tells its finish.
            if (!host.get().onStartJob(new android.app.job.JobParameters(null, null, job.getId(), job.getExtras(), job.getTransientExtras(),
                    job.getClipData(), job.getClipGrantFlags(), false, job.isExpedited(), job.isUserInitiated(), null, null, null))
                    || shadowOf(host.get()).getIsJobFinished()) {
                // Also finished when the service called jobFinished inside onStartJob.
                finish(job, scheduler);
            }
            any = true;
        }
        return any;
    }

    /**
     * A job's finish: its service is unbound; a periodic job is due again at its next period's end, a one-shot one
     * after its backoff when it asks to run again, else it is done.
     */
    private void finish(android.app.job.JobInfo job, android.app.job.JobScheduler scheduler) {
        ServiceController<? extends android.app.job.JobService> host = mRunning.remove(job);
        // Read before the service is destroyed.
        boolean again = shadowOf(host.get()).getIsRescheduleNeeded();
        System.out.println("> job " + job.getId() + " finished" + (again ? ", to run again" : ""));
        host.unbind().destroy();
        if (job.isPeriodic()) {
            // Due one interval after the previous due time, not after now: due at 65000 with an
            // interval of 900000 gives 965000.
            mJobs.computeIfPresent(job, (j, due) -> due + j.getIntervalMillis());
        } else if (again) {
            mJobs.put(job, SystemClock.elapsedRealtime() + job.getInitialBackoffMillis());
        } else {
            mJobs.remove(job);
            // Cancelled only while the scheduler still holds this same JobInfo, so a job
            // rescheduled under the same id in the meantime is kept.
            if (scheduler.getPendingJob(job.getId()) == job) scheduler.cancel(job.getId());
        }
    }

    /**
     * For -Dstub=videosite, as the app's config gives it once the app sends requests (its privacy terms
     * approved): a newer version of the page converter's instructions, at the site.
     */
    private void instructions() {
        // Waits for the privacy terms to be approved, since the app sends no requests before then.
        if (sVideoSite.isEmpty() || mInstructions || ServiceManager.getService(AppConfig.class).isPrivacyNotApproved()) return;
        mInstructions = true;
        try {
            // The bundled file is read again only for its version number.
            String bundled = AssetUtils.readText(RuntimeEnvironment.getApplication(), "feed/youtube_instructions.json");
            // One above the bundled version, so the converter treats the site's file as newer.
            ConverterManager.getInstance().saveAndReload(new org.json.JSONObject(bundled).optInt("version") + 1,
                    sVideoSite + "/instructions.json");
            // Waits up to 200 rounds of 20 ms (four seconds) for the converter to load the site's
            // list config.
            for (int i = 0; i < 200 && ConverterManager.getInstance().getListConfig(sVideoSite + "/") == null; i++) {
                Thread.sleep(20);
                idle();
            }
        } catch (Exception e) {
            // Any failure stops the run rather than carrying on without instructions.
            throw new IllegalStateException(e);
        }
        System.out.println("> converter instructions " + sVideoSite + "/instructions.json");
    }

    /**
     * Runs the main looper until nothing is due, as idle() does; a screen with an endless animation
     * (each frame asks for the next) is left running after three seconds of the clock, as a phone shows it.
     */
    private static void idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Ends 3000 ms of the clock past now; the loop runs while tasks remain and that time has
        // not come.
        long end = SystemClock.uptimeMillis() + 3000;
        while (!looper.isIdle() && SystemClock.uptimeMillis() < end) runOne(looper);
    }

    private static long sInstant;
    private static int sTasksAtInstant;

    /**
     * Runs the looper's next task. A phone's clock moves while it works: after a thousand tasks at one instant
     * (an animation that reposts itself at once, reading the clock), the clock moves on by a frame, 16 ms.
     */
    private static void runOne(ShadowLooper looper) {
        looper.runOneTask();
        // A new clock reading resets the count.
        if (SystemClock.uptimeMillis() != sInstant) {
            sInstant = SystemClock.uptimeMillis();
            sTasksAtInstant = 0;
        } else if (++sTasksAtInstant >= 1000) {
            // The clock moves on by 16 ms. The next call sees the new time and counts from zero
            // again, so every 1000 tasks at one instant cost one frame.
            ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(16));
        }
    }

    private static void key(View root, int code) {
        // Down, then up, both to the window's root, so a view that acts on the up event gets both.
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** One gesture through the points on the screen, to the window that its first point reaches. */
    private void touch(float[][] points) {
        float[] at = new float[2];
        // The first point picks the window. Its offset from screen to window coordinates (dx, dy)
        // is then applied to every point.
        View root = target(Math.round(points[0][0]) + " " + Math.round(points[0][1]), at);
        float dx = at[0] - points[0][0], dy = at[1] - points[0][1];
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            // Events are 10 ms apart in event time: four points give the down at t, moves at t+10,
            // t+20 and t+30, and the up at t+40.
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, points[i][0] + dx, points[i][1] + dy, 0));
        }
        float[] last = points[points.length - 1];
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + points.length * 10, MotionEvent.ACTION_UP, last[0] + dx, last[1] + dy, 0));
    }

    /**
     * A view by its id name, or a shown view by its text or label: one on the screen first (not one on a pager's
     * neighbouring page), else one scrolled or paged out of its parents' bounds (a page that a moving pager brings in).
     */
    private static View find(View v, String key) {
        // On-screen views are searched first, so of two views with the same text the visible one
        // wins.
        View found = find(v, key, true);
        return found != null ? found : find(v, key, false);
    }

    private static View find(View v, String key, boolean onScreen) {
        // A hidden view ends the search below it as well; with onScreen set, so does a view with
        // no part on the screen.
        if (v.getVisibility() != View.VISIBLE || onScreen && !v.getGlobalVisibleRect(new android.graphics.Rect())) return null;
        // Its label for those who can't see it, as a button with only an icon has (the overflow menu's).
        if (v.isClickable() && v.getContentDescription() != null && key.contentEquals(v.getContentDescription())) return v;
        if (v.getId() != View.NO_ID) {
            try {
                // Matches the id's entry name without its package or type, so R.id.ok gives ok.
                if (key.equals(v.getResources().getResourceEntryName(v.getId()))) return v;
            } catch (RuntimeException ignored) {
                // an id made at run time
            }
        }
        // Its text, or its hint while it is empty, as texts() prints it.
        if (v instanceof TextView && (key.contentEquals(((TextView) v).getText())
                || ((TextView) v).getText().length() == 0 && key.contentEquals(String.valueOf(((TextView) v).getHint())))) {
            // Climbs from the text to the view that takes the click, so a label inside a clickable
            // row returns the row.
            View c = v;
            // Up to a clickable view, or a row of a list (its list takes the click).
            while (!c.isClickable() && c.getParent() instanceof View && !(c.getParent() instanceof android.widget.AbsListView)) {
                c = (View) c.getParent();
            }
            // If neither is found, the text view itself is returned.
            return c.isClickable() || c.getParent() instanceof android.widget.AbsListView ? c : v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // Children in order; the first match in child order wins.
                View found = find(((ViewGroup) v).getChildAt(i), key, onScreen);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The shown web view at x y of the window. */
    private static WebView webViewAt(View root, float x, float y) {
        WebView found = webViewIn(root, x, y);
        if (found == null) throw new IllegalArgumentException("No web view at " + x + " " + y + " in " + root);
        return found;
    }

    private static WebView webViewIn(View v, float x, float y) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // x and y are window coordinates, tested against each view's position in its window.
        if (v.getVisibility() != View.VISIBLE || x < at[0] || y < at[1] || x >= at[0] + v.getWidth() || y >= at[1] + v.getHeight()) return null;
        if (v instanceof WebView) return (WebView) v;
        // Children from the last, which is drawn on top, back to the first.
        for (int i = v instanceof ViewGroup ? ((ViewGroup) v).getChildCount() - 1 : -1; i >= 0; i--) {
            WebView found = webViewIn(((ViewGroup) v).getChildAt(i), x, y);
            if (found != null) return found;
        }
        return null;
    }

    private static void texts(View v, StringBuilder out) {
        // What shows: a view scrolled or paged out of its parents' bounds does not.
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new android.graphics.Rect())) return;
        // A web view's page, as the engine holds it (the screen shot draws no page).
        // Its text size when the app has set another than 100 %.
        if (v instanceof WebView && WebEngine.text((WebView) v) != null) {
            int zoom = ((WebView) v).getSettings().getTextZoom();
            out.append(zoom == 100 ? "[page] " : "[page, text " + zoom + "%] ").append(WebEngine.text((WebView) v)).append('\n');
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // An empty text falls back to the hint, the same way find() matches it.
            if (t.length() == 0) t = ((TextView) v).getHint();
            if (t != null && t.length() > 0) out.append(t).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static android.app.NotificationManager notifications() {
        return (android.app.NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Activity.NOTIFICATION_SERVICE);
    }

    /** A notification's texts as the shade shows them: its own layout's, or its title, text, info and progress. */
    private static String texts(android.app.Notification n) {
        StringBuilder out = new StringBuilder();
        if (n.contentView != null) {
            // A custom layout is inflated into a throwaway frame, then measured at the screen's
            // width with unlimited height and laid out.
            View view = n.contentView.apply(RuntimeEnvironment.getApplication(), new android.widget.FrameLayout(RuntimeEnvironment.getApplication()));
            view.measure(View.MeasureSpec.makeMeasureSpec(view.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            texts(view, out);
            return out.toString();
        }
        for (String key : new String[]{android.app.Notification.EXTRA_TITLE, android.app.Notification.EXTRA_TEXT, android.app.Notification.EXTRA_INFO_TEXT}) {
            if (n.extras.getCharSequence(key) != null) out.append(n.extras.getCharSequence(key)).append('\n');
        }
        // Progress is shown only when there is a maximum, so 40 of 100 prints progress 40/100.
        if (n.extras.getInt(android.app.Notification.EXTRA_PROGRESS_MAX) > 0) {
            out.append("progress ").append(n.extras.getInt(android.app.Notification.EXTRA_PROGRESS)).append('/')
                    .append(n.extras.getInt(android.app.Notification.EXTRA_PROGRESS_MAX)).append('\n');
        }
        return out.toString();
    }

    private void show() throws Exception {
        // An empty stack means the app finished its last activity or its process ended; only the
        // last toast is left to print.
        if (mStack.isEmpty()) {
            System.out.println(mDataCleared ? "== the app's process ended ==" : "== the app's last activity finished ==");
            if (org.robolectric.shadows.ShadowToast.shownToastCount() > 0) {
                System.out.println("-- last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            }
            return;
        }
        Activity activity = mStack.peek().get();
        View decor = activity.getWindow().getDecorView();
        StringBuilder out = new StringBuilder();
        // The bitmap has the activity window's size, so windows drawn over it are clipped to it.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The activity's window, then each dialog and popup window over it, where it stands.
        for (View window : windows()) {
            if (window != decor) {
                int type = params(window).type;
                // Sub-window types, as popups have, print as popup; every other type prints as
                // dialog.
                out.append(type >= android.view.WindowManager.LayoutParams.FIRST_SUB_WINDOW
                        && type <= android.view.WindowManager.LayoutParams.LAST_SUB_WINDOW ? "-- popup --\n" : "-- dialog --\n");
            }
            android.graphics.Rect f = frame(window);
            canvas.save();
            // Each window is drawn at its frame, the same position that frame() gives to touches.
            canvas.translate(f.left, f.top);
            window.draw(canvas);
            canvas.restore();
            // After the draw, which ends what drawing drives (a pager's scroll), the texts as they show.
            texts(window, out);
        }
        // The keyboard, while it shows, over the windows' lower part.
        android.graphics.Paint keys = new android.graphics.Paint();
        keys.setColor(0xFF9E9E9E);
        // A height of 0 draws nothing while the keyboard is hidden.
        canvas.drawRect(0, decor.getHeight() - KeyboardFrame.sHeight, decor.getWidth(), decor.getHeight(), keys);
        // The shortcuts that the app pinned to the launcher's home screen.
        for (android.content.pm.ShortcutInfo pinned : RuntimeEnvironment.getApplication().getSystemService(android.content.pm.ShortcutManager.class).getPinnedShortcuts()) {
            // Each pinned shortcut prints its short label and its intent's data.
            out.append("-- home screen shortcut --\n").append(pinned.getShortLabel()).append(" > ").append(pinned.getIntent().getDataString()).append('\n');
        }
        // The notifications that the app posted, as the notification shade lists them.
        for (android.service.notification.StatusBarNotification posted : notifications().getActiveNotifications()) {
            out.append("-- notification --\n").append(texts(posted.getNotification()));
        }
        System.out.println("== " + activity.getClass().getName() + " ==");
        System.out.print(out);
        if (org.robolectric.shadows.ShadowToast.shownToastCount() > 0) {
            System.out.println("-- last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
        // Relative to the working directory, and overwritten on every run.
        File png = new File("target/screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream f = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("== screen: " + png.getAbsolutePath());
    }
}
