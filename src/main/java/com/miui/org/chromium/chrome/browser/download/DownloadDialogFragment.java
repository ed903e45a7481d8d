/*
 * Shows a download confirmation dialog where the user edits the file name, picks a target folder
 * through a file picker and may switch to a private folder, then hands the folder, name, size and
 * mode to a DownloadConfirmListener. newInstance stores the arguments, and onCreateDialog reads
 * them, builds the view and starts two background tasks. One task fetches the content length over
 * the network when the passed length is zero or negative. The other checks that the starting
 * folder is on mounted storage and falls back to the preference default if it is not. Confirming
 * runs startDownload, which creates the folder, checks free space, strips forbidden characters
 * from the name and calls the listener. Both tasks hold the fragment weakly and are cancelled in
 * onDestroy.
 */
package com.miui.org.chromium.chrome.browser.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.os.EnvironmentCompat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;

import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import miui.globalbrowser.common.util.ActivityUtils2;
import miui.globalbrowser.common.util.GlobalContext;
import miui.globalbrowser.common.util.SafeToast;
import miui.globalbrowser.download.FileTypeUtils;
import miui.globalbrowser.filepicker.FilePicker;
import miui.globalbrowser.privatefolder.PrivateFolderHelper;
import miui.support.app.AlertDialogHelper;

public class DownloadDialogFragment extends DialogFragment {
    /**
     * Fallback folder, used when the path view is empty in startDownload and when the directory
     * argument is empty in onCreateDialog.
     */
    private static final File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

    private EditText fileNameInput;
    private TextView pathView;
    private TextView hintView;

    /**
     * Folder chosen by the user or given as the argument. It is restored into pathView when
     * private mode is unchecked and passed to the file picker as its starting folder.
     * StorageCheckTask may replace it.
     */
    private String currentPath = null;

    private DownloadConfirmListener listener;
    private boolean isPost;
    /**
     * Size in bytes for the free-space check. Zero or a negative value (ContentLengthTask may
     * store -1) means unknown, and then hasInsufficientSpace never blocks the download.
     */
    private long contentLength = 0L;
    private ContentLengthTask contentLengthTask;
    private StorageCheckTask storageCheckTask;
    public TextView sizeView;

    /*
     * Replaces the first "emulated/" segment of the path with "sdcard".
     */
    private String replaceEmulatedPath(String path) {
        // Example: "/storage/emulated/0/Download" becomes "/storage/sdcard0/Download", because the
        // slash after "emulated" is replaced too. Null passes through as null.
        if (path != null) {
            if (path.contains("emulated/")) {
                return path.replaceFirst("emulated/", "sdcard");
            } else {
                return path;
            }
        } else {
            return null;
        }
    }

    private String formatFileSize(long size) {
        String formattedSize;
        // Zero or negative sizes show the unknown-size string, so the abs below only ever sees
        // positive values. Sizes under 1024 show a fixed byte string instead of a number, and
        // larger sizes are formatted by FileTypeUtils with 2 as its second argument.
        if (size <= 0) {
            formattedSize = getResources().getString(R.string.download_size_unknown);
        } else {
            size = Math.abs(size);
            if (size < 1024) {
                formattedSize = getResources().getString(R.string.download_size_byte_string);
            } else {
                formattedSize = FileTypeUtils.formatFileSize(size, 2);
            }
        }
        return formattedSize;
    }

    private CharSequence buildSizeText(long size) {
        String normalText = getString(R.string.download_file_size_hint);
        String fileSize = " " + formatFileSize(size);
        String fullText = normalText + fileSize;
        SpannableString str = new SpannableString(fullText);
        // The label takes the darker color and the size part, including its leading space, takes
        // the lighter one. For a 10-character label and a 16-character full text, the spans are
        // [0,10) and [10,16), so they don't overlap.
        str.setSpan(new ForegroundColorSpan(Color.parseColor("#424a4a")), 0, normalText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        str.setSpan(new ForegroundColorSpan(Color.parseColor("#929b99")), normalText.length(), fullText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return str;
    }

    private boolean hasInsufficientSpace(File dir) {
        // An unknown length of 0 skips the check. A length of -1 also never blocks, because
        // available bytes can't be below a negative number.
        if (contentLength == 0) {
            return false;
        }

        if (dir == null) {
            return false;
        }

        // StatFs needs an existing path. startDownload creates the folder before calling this
        // method.
        StatFs statFs = new StatFs(dir.getPath());
        long availBytes = statFs.getAvailableBytes();
        if (availBytes < contentLength) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The key strings must match exactly those read in onCreateDialog and createContentView,
     * including "INTENT_EXTRA_MINETYPE".
     */
    public static DownloadDialogFragment newInstance(String path, String fileName, String downloadUrl, long contentLength, String mimeType) {
        DownloadDialogFragment f = new DownloadDialogFragment();
        Bundle args = new Bundle();
        args.putString("INTENT_EXTRA_DIRECTORY", path);
        args.putString("INTENT_EXTRA_FILENAME", fileName);
        args.putString("INTENT_EXTRA_DOWNLOAD_URL", downloadUrl);
        args.putLong("INTENT_EXTRA_CONTENT_LENGTH", contentLength);
        args.putString("INTENT_EXTRA_MINETYPE", mimeType);
        f.setArguments(args);
        return f;
    }

    private void startDownload(boolean privateMode) {
        fileNameInput.clearFocus();
        File downloadDir;
        // When private mode is checked, the path view holds the private folder path, and otherwise
        // currentPath, so the text shown decides the target folder.
        if (!TextUtils.isEmpty(pathView.getText())) {
            downloadDir = new File(pathView.getText().toString());
        } else {
            downloadDir = DownloadDialogFragment.downloadDir;
        }

        // Failure of mkdirs is detected by checking exists again. In that case the method returns
        // without calling the listener or giving feedback.
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
            if (!downloadDir.exists()) {
                return;
            }
        }

        // When space is short, the storage-full dialog replaces the listener call. With no
        // listener set, nothing happens at all.
        if (hasInsufficientSpace(downloadDir)) {
            showStorageFullDialog();
        } else if (listener != null) {
            String fileName = fileNameInput.getText().toString();
            if (TextUtils.isEmpty(fileName)) {
                SafeToast.makeText(getActivity(), R.string.toast_file_name_empty, Toast.LENGTH_SHORT).show();
                return;
            }

            // The pattern rejects / \ < > * ? | and a double quote. On a mismatch those characters
            // and ':' are stripped, the field is updated and a toast is shown, but the download
            // still goes ahead. For example, "a?b.txt" is confirmed as "ab.txt".
            if (!fileName.matches("[^/\\\\<>*?|\"]+")) {
                fileName = fileName.replaceAll("[\\\\/*?<>:\"|]","");
                fileNameInput.setText(fileName);
                SafeToast.makeText(getActivity(), R.string.toast_file_name_error, Toast.LENGTH_SHORT).show();
            }

            listener.onConfirm(this, downloadDir.getAbsolutePath(), fileName, contentLength, privateMode);
        }
    }

    private void openStorageCleaner(Context context) {
        // The intent is built before the null check, so a null context returns with no toast.
        Intent intent = new Intent("miui.intent.action.GARBAGE_CLEANUP");
        if (context == null) {
            return;
        }
        intent.putExtra("enter_homepage_way", "00019");
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            // NEW_TASK is required because the context passed in is the application context, not
            // an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            SafeToast.makeText(context, R.string.can_not_open_miui_cleaner, Toast.LENGTH_SHORT).show();
        }
    }

    private void showStorageFullDialog() {
        String title = getActivity().getString(R.string.download_storage_full_title);
        String message = getActivity().getString(R.string.download_storage_full_msg);
        // The application context is captured up front because the positive button dismisses this
        // fragment right after startDownload returns, so getActivity may no longer be usable when
        // the cleaner button is tapped.
        final Context appContext = getActivity().getApplicationContext();

        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(R.string.download_storage_full_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dismissAllowingStateLoss();
                            }
                        })
                .setPositiveButton(R.string.storage_clean,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                openStorageCleaner(appContext);
                            }
                        })
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 matches the startActivityForResult call in the path view's click handler.
        if (requestCode == 0) {
            if ((resultCode == Activity.RESULT_OK) && data != null) {
                String path = data.getStringExtra("INTENT_EXTRA_PATH");
                // Storing the picked folder in currentPath keeps it when private mode is toggled
                // off again.
                currentPath = path;
                pathView.setText(path);
            } else if (resultCode == Activity.RESULT_CANCELED && data != null) {
                // When the picker is cancelled with the routerDownload flag set, this dialog
                // closes as well.
                if (data.getBooleanExtra("routerDownload", false)) {
                    dismissAllowingStateLoss();
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // An empty or missing directory falls back to the public Downloads folder.
        final String directory = getArguments().getString("INTENT_EXTRA_DIRECTORY");
        currentPath = directory;
        if (TextUtils.isEmpty(currentPath)) {
            currentPath = downloadDir.getPath();
        }

        final String fileName = getArguments().getString("INTENT_EXTRA_FILENAME");
        final String downloadUrl = getArguments().getString("INTENT_EXTRA_DOWNLOAD_URL");

        final View contentView = createContentView();

        fileNameInput = (EditText) contentView.findViewById(R.id.download_filename);
        fileNameInput.setText(fileName);
        fileNameInput.setSelectAllOnFocus(true);

        sizeView = contentView.findViewById(R.id.download_size);

        // On focus, the selection covers the name without its last extension. "report.pdf" selects
        // "report", "archive.tar.gz" selects "archive.tar", and a name without a dot is selected
        // in full.
        fileNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String filename = fileNameInput.getText().toString();

                if (hasFocus && !TextUtils.isEmpty(filename)) {
                    int extensionIndex = filename.lastIndexOf('.');
                    if (extensionIndex == -1) {
                        extensionIndex = filename.length();
                    }

                    fileNameInput.setSelection(0, extensionIndex);
                }
            }
        });

        hintView = contentView.findViewById(R.id.download_hint);

        pathView = (TextView) contentView.findViewById(R.id.download_path);
        // The scrolling movement method lets a long path scroll inside the single view.
        pathView.setMovementMethod(ScrollingMovementMethod.getInstance());
        pathView.setText(currentPath);
        pathView.setClickable(true);
        pathView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fileNameInput.clearFocus();
                final String currPath = currentPath;
                // The picker starts at the current folder, and its result comes back through
                // onActivityResult with request code 0.
                Intent intent = new Intent(getActivity(), FilePicker.class);
                intent.putExtra("INTENT_EXTRA_PATH", currPath);
                intent.putExtra("EXTRA_SDCARD_SELECT_ABLE", false);
                startActivityForResult(intent, 0);
                getActivity().overridePendingTransition(R.anim.activity_open_enter, 0);
            }
        });

        final CheckBox privateModeSw = (CheckBox) contentView.findViewById(R.id.download_private_mode);
        // When private storage is unavailable, the checkbox is hidden, so it stays unchecked and
        // the download uses the visible path.
        privateModeSw.setVisibility(PrivateFolderHelper.isStorageAvailable() ? View.VISIBLE : View.GONE);
        privateModeSw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Toggling swaps the path text, and with it the folder that startDownload uses. In
                // private mode the path is masked with a password input type and hidden, and a
                // hint is shown instead.
                pathView.setText(isChecked ? PrivateFolderHelper.getFolderPath() : currentPath);
                pathView.setInputType(
                        isChecked ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                pathView.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                hintView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        AlertDialogHelper.DialogBuilder builder = new AlertDialogHelper.DialogBuilder(getActivity(), R.style.MiuiDialogZeroPaddingTheme);
        builder.setTitle(null);
        builder.setView(contentView);
        builder.setPositiveButton(R.string.use_browser_download_btn_save_as, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String fileName = fileNameInput.getText() != null ? fileNameInput.getText().toString() : null;
                // A name that is empty or starts with the extension dot is rejected
                if (TextUtils.isEmpty(fileName) || fileName.lastIndexOf('.') == 0) {
                    SafeToast.makeText(getActivity(), R.string.toast_file_name_empty, Toast.LENGTH_SHORT).show();
                } else {
                    // Without a listener, the dialog still dismisses but no download starts.
                    if (listener != null) {
                        startDownload(privateModeSw.isChecked());
                    }
                    dismissAllowingStateLoss();
                }
            }
        });
        builder.setNegativeButton(R.string.use_browser_menu_item_operation_bar_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        Dialog dlg = builder.create();
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Drop the horizontal padding of the content view
                contentView.setPadding(0, contentView.getPaddingTop(), 0, contentView.getPaddingBottom());
                fileNameInput.clearFocus();
            }
        });
        dlg.setCanceledOnTouchOutside(true);

        final long length = getArguments().getLong("INTENT_EXTRA_CONTENT_LENGTH");
        // Long.MIN_VALUE hides the size row and starts no fetch, leaving contentLength at 0 so no
        // space check happens.
        if (length == Long.MIN_VALUE) {
            View v = contentView.findViewById(R.id.download_size_hint);
            v.setVisibility(View.GONE);
        } else if (length <= 0) {
            sizeView.setText(buildSizeText(length));
            contentLengthTask = new ContentLengthTask(this);
            contentLengthTask.execute(downloadUrl);
        } else {
            sizeView.setText(buildSizeText(length));
            // A positive length is shown and used directly. For example, 500 shows the byte string
            // and 2048 is formatted by FileTypeUtils.
            contentLength = length;
        }

        // Only the folder present at creation is checked. Later picker choices are not re-checked.
        storageCheckTask = new StorageCheckTask(this);
        storageCheckTask.execute(currentPath);

        return dlg;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (contentLengthTask != null && !contentLengthTask.isCancelled()) {
            // cancel(true) interrupts the background work, and a cancelled AsyncTask doesn't run
            // onPostExecute, so neither task touches views after destruction.
            contentLengthTask.cancel(true);
        }

        if (storageCheckTask != null && !storageCheckTask.isCancelled()) {
            storageCheckTask.cancel(true);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Hides the soft keyboard tied to the file name field when the dialog goes away.
        ActivityUtils2.setSoftInputVisible(getActivity(), false, fileNameInput);
    }

    /**
     * Overridable for content view
     */
    public View createContentView() {
        // An override must provide the ids that onCreateDialog looks up: download_filename,
        // download_size, download_hint, download_path, download_private_mode and
        // download_size_hint. Otherwise findViewById returns null there.
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.download_dialog_content_view, null);

        String fileName = getArguments().getString("INTENT_EXTRA_FILENAME");
        String mimeType = getArguments().getString("INTENT_EXTRA_MINETYPE");
        // The icon is chosen from the MIME type and from an extension derived from it and the file
        // name.
        FileTypeUtils.loadThumbnail((ImageView) contentView.findViewById(R.id.doc_icon), null, null, mimeType,
                FileTypeUtils.getFileExtension(mimeType, fileName));

        return contentView;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // super.show throws IllegalStateException if the manager's state is already saved. The
        // fallback then looks up showAllowingStateLoss by reflection. If that lookup or call
        // fails, only a stack trace is printed and the dialog is not shown.
        try {
            super.show(manager, tag);
        } catch (Exception e) {
            try {
                Method showAllowingStateLossMethod = DialogFragment.class.getMethod("showAllowingStateLoss", FragmentManager.class, String.class);
                showAllowingStateLossMethod.invoke(this, manager, tag);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Receives the confirmed download target
     */
    public interface DownloadConfirmListener {
        /**
         * path is absolute, fileName may have had characters stripped, and contentLength is 0 or
         * -1 when the size is unknown.
         */
        void onConfirm(DownloadDialogFragment dialog, String path, String fileName, long contentLength, boolean privateMode);
    }

    /**
     * Sets the listener notified when the download is confirmed
     * @param listener confirm listener
     */
    public void setDownloadListener(DownloadConfirmListener listener) {
        this.listener = listener;
    }

    public void setPrivateMode (boolean privateMode) {
    }

    /**
     * Marks a download whose page answered a POST; the handler decides what to do with it.
     */
    public void setIsPost(boolean isPost) {
        this.isPost = isPost;
    }

    private static class ContentLengthTask extends AsyncTask<String, Void, Integer> {
        /**
         * The weak reference keeps a running request from holding a closed fragment in memory.
         */
        private final WeakReference<DownloadDialogFragment> dialogRef;

        public ContentLengthTask(DownloadDialogFragment downloadDialogFragment) {
            dialogRef = new WeakReference<>(downloadDialogFragment);
        }

        @Override
        protected Integer doInBackground(String... params) {
            String fileUrl = params[0];
            URL url;
            int count = -1;
            InputStream is = null;
            try {
                url = new URL(fileUrl);
                URLConnection connection = url.openConnection();
                // The connect timeout is 5 seconds and the read timeout is 3 seconds, so the size
                // row waits at most a few seconds on a slow host.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(3000);
                connection.setUseCaches(false);
                connection.addRequestProperty("Accept-Encoding", "gzip, deflate");
                // getContentLength returns -1 when the header is missing or the value doesn't fit
                // in an int. The stream is then opened only to complete the request and is closed
                // in finally.
                count = connection.getContentLength();
                is = connection.getInputStream();
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, including one while opening the stream, reports -1, which shows as
                // an unknown size.
                return -1;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
            return count;
        }

        @Override
        protected void onPostExecute(Integer size) {
            DownloadDialogFragment fragment = dialogRef.get();
            if (null != fragment) {
                // This runs on the main thread. A result of -1 is stored as-is, so the space check
                // never blocks and the size text reads unknown.
                fragment.contentLength = size;
                fragment.sizeView.setText(fragment.buildSizeText(size));
            }
        }
    }

    private static class StorageCheckTask extends AsyncTask<String, Void, Boolean> {
        private final WeakReference<DownloadDialogFragment> dialogRef;

        private StorageCheckTask(DownloadDialogFragment downloadDialogFragment) {
            dialogRef = new WeakReference<>(downloadDialogFragment);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            File file= new File(params[0]);
            // A folder that doesn't exist counts as unavailable, just like unmounted storage.
            if (!file.exists()) {
                return false;
            }
            return Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(file));
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            DownloadDialogFragment fragment = dialogRef.get();
            // When the folder is unavailable, the dialog switches to the preference default. The
            // default is saved back through replaceEmulatedPath, so "/storage/emulated/0/Download"
            // is stored as "/storage/sdcard0/Download", while currentPath keeps the original form.
            if (!result && fragment != null) {
                fragment.currentPath = BrowserPreferences.getInstance().getDefaultDownloadDir();
                fragment.pathView.setText(fragment.currentPath);
                BrowserPreferences.getInstance().setDefaultDownloadPath(fragment.replaceEmulatedPath(fragment.currentPath));

                Context context = GlobalContext.getContext();
                SafeToast.makeText(context, context.getResources().getString(R.string.sdcard_unavaliable), Toast.LENGTH_LONG).show();
            }
        }
    }
}
