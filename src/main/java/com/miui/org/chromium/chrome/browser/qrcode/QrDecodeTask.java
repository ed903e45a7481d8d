/*
 * Runs QrCodeDecoder in the background and reports on onPostExecute's thread. doInBackground
 * decodes the bitmap if one is set, otherwise the file path, otherwise returns null. onPostExecute
 * maps a null result to onFailure and any other to onSuccess.
 */
package com.miui.org.chromium.chrome.browser.qrcode;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.google.zxing.Result;

public class QrDecodeTask extends AsyncTask<Void, Void, Result> {
    Bitmap bitmap;
    DecodeCallback callback;
    /**
     * Read only when bitmap is null.
     */
    String filePath;

    public interface DecodeCallback {
        void onFailure();
        void onSuccess(Result result);
    }

    @Override
    protected void onPostExecute(Result result) {
        // With no callback the result is dropped.
        if (this.callback != null) {
            if (result == null) {
                this.callback.onFailure();
            } else {
                this.callback.onSuccess(result);
            }
        }
    }

    public QrDecodeTask(Bitmap bitmap, DecodeCallback callback) {
        this.bitmap = bitmap;
        this.callback = callback;
    }

    @Override
    protected Result doInBackground(Void... params) {
        if (this.bitmap != null) {
            return QrCodeDecoder.decodeBitmap(this.bitmap);
        }
        if (this.filePath != null) {
            return QrCodeDecoder.decodeFile(this.filePath);
        }
        return null;
    }
}
