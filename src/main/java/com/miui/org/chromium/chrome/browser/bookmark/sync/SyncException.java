/*
 * Thrown by SyncServer and passed straight through every pull, push, download and upload.
 */
package com.miui.org.chromium.chrome.browser.bookmark.sync;

/**
 * A sync step (pull, push, download or upload) that could not finish: no answer from the server,
 * an error answer, or a body that could not be read.
 */
public class SyncException extends Exception {
    public SyncException(String message) {
        super(message);
    }

    /**
     * Keeps the IOException or JSONException that caused the failure, so the transport or parse
     * error can be traced.
     */
    public SyncException(String message, Throwable cause) {
        super(message, cause);
    }
}
