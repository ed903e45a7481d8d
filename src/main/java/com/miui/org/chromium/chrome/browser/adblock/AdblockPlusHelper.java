/*
 * Loads element-hiding and request-blocking rules into a native rule parser and answers queries
 * against them. The rule files are copied once from raw resources into app storage and parsed on a
 * background thread; until that job sets the parsed flags, queries return empty lists or false.
 * Loading starts lazily from a query. getHidingSelectors and matchUrl start it only when the lists
 * are enabled and the user turned adblock on, while getPromptSelectors starts it only when adblock
 * is off. The helper reports itself unavailable when the parser fails to link or the device is low
 * on memory, and every query then answers empty or false.
 */
package com.miui.org.chromium.chrome.browser.adblock;

import android.app.ActivityManager;
import android.content.Context;

import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.BrowserPreferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import miui.globalbrowser.common.threadpool.BrowserExecutorManager;
import miui.globalbrowser.common.util.GlobalContext;
import miui.globalbrowser.common.util.IOUtils;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common_business.analytics.Analytics;
import miui.globalbrowser.common_business.config.RemoteConfigManager;

public class AdblockPlusHelper {

    private static final String TAG = "AdblockPlusHelper";
    /**
     * Stays null when the parser's native library can't be linked, which makes isAvailable false.
     */
    private AdblockRulesParser rulesParser;
    /**
     * Guarded by a class-level lock in loadRules, so rules load at most once per process, whatever
     * the outcome.
     */
    private boolean loadStarted = false;
    private boolean disabled;
    /**
     * 用于标记拦截规则是否已解析完毕
     */
    private volatile boolean blockParsed = false;
    /**
     * Both flags are set together by the load job, even when copying failed and no filters were
     * loaded.
     */
    private volatile boolean hideParsed = false;

    private volatile static AdblockPlusHelper instance;

    private AdblockPlusHelper() {
        new HashMap<>();
        new HashMap<>();
        new LinkedList<>();

        new android.util.LruCache<>(512);
        // An UnsatisfiedLinkError is logged and sent to analytics; the singleton is still built,
        // only unavailable.
        try {
            this.rulesParser = new AdblockRulesParser();
        } catch (UnsatisfiedLinkError e) {
            LogUtil.e("AdblockPlusHelper", e.getMessage());
            Map<String, String> errorParam = new HashMap<>();
            errorParam.put("error_info", e.getMessage());
            Analytics.trackWithParams("error_not_find_adblockruleparser_os", errorParam);
        }
        this.checkMemory();
    }

    /**
     * Returns true at once if the destination exists, so a file already at that path is never
     * overwritten. AdblockUpdater writes its downloaded lists to these same paths. dstFileName
     * must start with a separator, because it is appended directly to the files directory path.
     */
    private boolean copyRawResource(Context context, String dstFileName, int resId) {
        String dstPath = context.getFilesDir().getPath() + dstFileName;
        File f = new File(dstPath);
        if (f.exists()) {
            return true;
        }

        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = context.getResources().openRawResource(resId);
            f.getParentFile().mkdirs();
            out = new FileOutputStream(f);
            byte[] buffer = new byte[1024];
            int len;
            // Copies in 1 KB chunks until read signals the end of the stream.
            while((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                IOUtils.closeQuietly(in);
            }
            if (out != null) {
                IOUtils.closeQuietly(out);
            }
        }
        return false ;
    }

    private void checkMemory() {
        try {
            // Example: a memory class of 64 MB disables the helper, while 128 MB moves on to the
            // available-memory check.
            ActivityManager activityManager = (ActivityManager)GlobalContext.getContext().getSystemService("activity");
            int memoryClass = activityManager.getMemoryClass();
            if (memoryClass < 96) {
                this.disabled = true;
                return;
            }

            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(info);
            // At or below 536870912 bytes (512 MiB) of available system memory also disables it.
            // Any exception leaves the helper enabled.
            if(info.availMem <= 536870912L) {
                this.disabled = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String extractHost(String url) {
        try {
            URL host = new URL(url);
            String hostName = host.getHost();
            if(hostName.startsWith("www.")) {
                hostName = hostName.substring(4);
            }

            return hostName;
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Unable to parse URL: " + url, e);
        }
    }

    public static AdblockPlusHelper getInstance() {
        if (instance == null) {
            synchronized (AdblockPlusHelper.class) {
                if (instance == null) {
                    instance = new AdblockPlusHelper();
                }
            }
        }
        return instance;
    }

    /**
     * 加载adblock规则，若已加载，则不重复加载
     */
    private void loadRules(final Context context) {
        if (!isAvailable()) {
            return ;
        }

        // A fast path without the lock; the synchronized block checks again so that two callers
        // can't both start a load.
        if (loadStarted) {
            return;
        }

        synchronized (AdblockPlusHelper.class) {
            if (loadStarted) {
                return;
            }
            loadStarted = true;
        }

        BrowserExecutorManager.postForBackgroundTasks(new Runnable() {
            @Override
            public void run() {
                // Both copies run before the && test, so the hide list is copied even when the
                // block list copy failed. Parsing happens only if both copies succeed.
                boolean ok = copyRawResource(context, "/data/adblock/miui_blocklist.txt", R.raw.miui_blocklist);
                ok = copyRawResource(context, "/data/adblock/miui_hidelist.txt", R.raw.miui_hidelist) && ok;

                if (ok) {
                    String blocklistPath = context.getFilesDir().getPath() + "/data/adblock/miui_blocklist.txt";
                    String hidelistPath = context.getFilesDir().getPath() + "/data/adblock/miui_hidelist.txt";
                    rulesParser.loadFilters(blocklistPath, hidelistPath);

                }
                // Set after loadFilters returns, so the volatile writes reveal the parser to other
                // threads only once parsing is done.
                hideParsed = true;
                blockParsed = true;
            }
        });
    }

    /**
     * 获取当前轮次页面隐藏选择器
     */
    public List<String> getHidingSelectors(String url, Context context) {
        if (!isAvailable()) {
            return Collections.emptyList();
        }
        ensureLoaded(context);
        if (!hideParsed) {
            LogUtil.w(TAG, "Filter has not parsed complete, do nothing for getElementHidingSelectors");
            return Collections.emptyList();
        }
        return this.rulesParser.getElementHidingSelectors(url);
    }

    /**
     * 获取弹窗页面隐藏选择器
     */
    public List<String> getPromptSelectors(String pageUrl, Context context) {
        // Loads rules directly instead of through ensureLoaded, so it works while the user's
        // adblock setting is off, the only case it accepts.
        Context appContext = context.getApplicationContext();
        // 如果黑名单已关闭
        if (!AdblockUpdater.getInstance(appContext).isEnabled()
                // 屏蔽广告已开启
                || BrowserPreferences.getInstance().isAdblockEnabled()) {
            LogUtil.w(TAG, "parseFilterForPrompt switch is closed, so not parse");
            return Collections.emptyList();
        }
        if (!isAvailable()) {
            return Collections.emptyList();
        }
        loadRules(appContext);
        // On the first call the load has only just been posted, so this returns empty; later pages
        // get selectors.
        if (!hideParsed) {
            LogUtil.w(TAG, "Filter has not parsed complete, do nothing for getElementHidingSelectors");
            return Collections.emptyList();
        }
        return this.rulesParser.getElementHidingSelectors(pageUrl);
    }

    public boolean isAvailable() {
        return !this.disabled && this.rulesParser != null;
    }

    /**
     * 请求拦截
     */
    public boolean shouldBlock(String url, String referer, String resourceType, Context context){
        // Any failure, including a malformed URL, is treated as "don't block".
        try {
            String host = extractHost(url);
            return matchUrl(url, host, referer, resourceType,context);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 匹配url是否需要拦截
     */
    public boolean matchUrl(String requestUrl, String host, String siteUrl, String requestType, Context context) {
        if (!isAvailable()) {
            return false;
        }

        // 远程配置为仅隐藏广告时不拦截请求
        if (RemoteConfigManager.getInstance().getAdblockSwitch() == 2) {
            LogUtil.w(TAG, "in match only hide ad can blocked");
            return false;
        }

        ensureLoaded(context);
        // Requests that arrive before the background parse finishes are let through.
        if (!blockParsed) {
            LogUtil.w(TAG, "Filter has not parsed complete, do nothing for match url:");
            return false;
        }
        return rulesParser.matches(requestUrl, siteUrl, requestType);
    }

    /**
     * Starts loading only when the downloaded lists are enabled and the user's adblock setting is
     * on; otherwise it only logs.
     */
    public void ensureLoaded(Context context) {
        if (AdblockUpdater.getInstance(context).isEnabled() && BrowserPreferences.getInstance().isAdblockEnabled()) {
            loadRules(context);
        } else {
            LogUtil.w(TAG, "switch is closed, so not parse");
        }
    }
}
