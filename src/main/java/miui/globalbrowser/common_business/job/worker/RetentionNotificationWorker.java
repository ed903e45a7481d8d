/*
 * Shows a retention notification described by a remote JSON config when the job starts.
 * showRetentionNotification reads the config from RemoteConfigManager and checks its switch and
 * URL. It replaces "default" title and button values with string resources and passes the result
 * to AppConfig. onStartJob then finishes the job whatever the outcome.
 */
package miui.globalbrowser.common_business.job.worker;

import android.app.job.JobParameters;
import android.text.TextUtils;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common_business.R;
import miui.globalbrowser.common_business.config.RemoteConfigManager;
import miui.globalbrowser.common_business.intent.UrlUtils;
import miui.globalbrowser.common_business.job.JobHost;
import miui.globalbrowser.common_business.provider.api.AppConfig;
import miui.globalbrowser.common_business.transaction.runtime.ServiceManager;

import org.json.JSONObject;

public class RetentionNotificationWorker extends BaseJobWorker {
    public RetentionNotificationWorker(JobHost jobHost, int jobId) {
        super(jobHost, jobId);
    }

    private void showRetentionNotification(JobParameters jobParameters) {
        if (jobParameters == null) {
            return;
        }

        AppConfig appConfig = ServiceManager.getService(AppConfig.class);
        if (appConfig == null) {
            return;
        }

        // Any parse failure, including a null or malformed config string, is caught below and only
        // logged.
        String jsonConfig = RemoteConfigManager.getInstance().getRetentionNotification();
        try {
            JSONObject jsonObject = new JSONObject(jsonConfig);
            // optBoolean gives false when the key is missing, so the notification stays off unless
            // switch is true.
            boolean isEnable = jsonObject.optBoolean("switch");
            if (!isEnable) {
                return;
            }

            // The URL is normalized first. Only results starting with http are accepted, which
            // also covers https.
            String url = UrlUtils.normalizeUrl(jsonObject.optString("url"), false);
            if (TextUtils.isEmpty(url)) {
                return;
            }
            if (!url.startsWith("http") && !url.startsWith("https")) {
                return;
            }

            String title = jsonObject.optString("title");
            // Only the exact value "default" is replaced. A missing title becomes an empty string
            // from optString and is passed on as it is.
            if (TextUtils.equals("default", title)) {
                title = AppInfo.getAppContext().getString(R.string.common_business_retention_notification_default_title);
            }
            String button = jsonObject.optString("button");
            if (TextUtils.equals("default", button)) {
                button = AppInfo.getAppContext().getString(R.string.common_business_retention_notification_default_button);
            }
            // The description handed to AppConfig is always null.
            String description = null;

            // The icon is passed as given, and a missing icon becomes an empty string.
            appConfig.showRetentionNotification(url, jsonObject.optString("icon"), title, description, button);
        } catch (Exception ex) {
            LogUtil.e("RetentionNotificationWorker", "onStart, Exception: " + ex);
        }
    }

    @Override
    public int onStartJob(JobParameters jobParameters) {
        showRetentionNotification(jobParameters);

        jobHost.finishJob(jobParameters, false);
        return 0;
    }
}
