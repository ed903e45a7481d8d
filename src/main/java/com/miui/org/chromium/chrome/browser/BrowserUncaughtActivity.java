/*
 * Shows a dialog after a failure that lets the user relaunch a target package or just exit.
 * onCreate reads the "targetPackageName" extra and falls back to the WebView package when it is
 * missing or empty, then passes it to showRestartDialog. Both buttons finish the activity and kill
 * the current process, so the app ends either way.
 */
package com.miui.org.chromium.chrome.browser;

import com.miui.org.chromium.chrome.R;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import miui.globalbrowser.common_business.intent.BrowserLauncher;

public class BrowserUncaughtActivity extends AppCompatActivity {
    private void showRestartDialog(final Activity activity, final String targetPackage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.exit_dialog_title);
        builder.setMessage(R.string.webview_chrome_exception_message);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Launching comes before finish and killProcess because nothing after killProcess
                // runs in this process.
                BrowserLauncher.launch(activity, targetPackage);
                dialog.dismiss();
                activity.finish();
                Process.killProcess(Process.myPid());
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                activity.finish();
                Process.killProcess(Process.myPid());
            }
        });
        Dialog alert = builder.create();
        // With touch-outside and back cancellation both disabled, only the two buttons can close
        // the dialog, and each ends the process.
        alert.setCanceledOnTouchOutside(false);
        alert.setCancelable(false);
        // If the activity is already finishing, no dialog is shown, because a dialog window needs
        // a live activity to attach to.
        if (!activity.isFinishing()) {
            alert.show();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_broswer_uncaught);
        String targetPackageName = getIntent().getStringExtra("targetPackageName");
        if (TextUtils.isEmpty(targetPackageName)) {
            targetPackageName = "com.google.android.webview";
        }
        showRestartDialog(this, targetPackageName);
    }
}
