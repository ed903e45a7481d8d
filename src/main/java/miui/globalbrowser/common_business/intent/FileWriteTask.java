/*
 * Downloads a URL into directory/fileName through RetrofitHelper when run as a Callable, retrying
 * when a download reports failure. The optional listener gets exactly one of onSuccess or
 * onFailure, except when the arguments are invalid, in which case it gets neither.
 */
package miui.globalbrowser.common_business.intent;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import miui.globalbrowser.common.util.DownloadResultListener;
import miui.globalbrowser.common_business.network.ApiRequest;
import miui.globalbrowser.common_business.network.RetrofitHelper;

public class FileWriteTask implements Callable<Boolean> {
    private Context context;
    private String fileName;
    private String url;
    private String directory;
    private DownloadResultListener listener;

    public FileWriteTask(Context context, String fileName, String directory, String url, DownloadResultListener downloadResultListener) {
        this.context = context;
        this.fileName = fileName;
        this.directory = directory;
        this.url = url;
        this.listener = downloadResultListener;
    }

    @Override
    public Boolean call() {
        Boolean result = false;
        int maxRetryCount = 3;
        // Any missing argument returns false at once, without calling the listener.
        if (context == null || TextUtils.isEmpty(fileName) || TextUtils.isEmpty(directory) || TextUtils.isEmpty(url)) {
            return false;
        }
        File file = new File(directory, fileName);
        FileOutputStream fileOutputStream = null;
        // One first attempt plus up to maxRetryCount retries; I/O errors stop the loop.
        do {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }

                // Each attempt opens the file anew, which truncates whatever a failed attempt
                // wrote.
                fileOutputStream = new FileOutputStream(file);
                result = RetrofitHelper.downloadTo(new ApiRequest.Builder(url).build(), fileOutputStream);
                if (result) {
                    if (listener != null) {
                        listener.onSuccess();
                    }
                    break;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                break;
            } catch (IOException e) {
                e.printStackTrace();
                break;
            } finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {}
                }
            }
        } while (--maxRetryCount >= 0);
        // Reached after the attempts run out or after an I/O error breaks the loop.
        if (!result && listener != null) {
            listener.onFailure();
        }
        return result;
    }
}
