/*
 * Parcelable holder for a Uri string and a display file name. fromUri fills both from a Uri,
 * taking the last path segment when no name is given. writeToParcel and the Parcel constructor
 * must read and write the fields in the same order, fileName then uri.
 */
package com.miui.org.chromium.chrome.browser.detail;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class MediaItem implements Parcelable {
    private String fileName;
    private String uri;

    public MediaItem() {

    }

    public static MediaItem fromUri(Uri uri, String fileName) {
        MediaItem mediaItem = new MediaItem();
        // A null uri returns an item whose fields are both null.
        if (uri != null) {
            mediaItem.setUri(uri.toString());
            mediaItem.setFileName(
                    TextUtils.isEmpty(fileName) ? uri.getLastPathSegment() : fileName);
        }
        return mediaItem;
    }

    public String getFileName() {
        return fileName;
    }

    public String getUri() {
        return uri;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the read order in MediaItem(Parcel).
        dest.writeString(this.fileName);
        dest.writeString(this.uri);
    }

    protected MediaItem(Parcel in) {
        this.fileName = in.readString();
        this.uri = in.readString();
    }

    /**
     * Required by the Parcelable contract; the platform uses it to rebuild items from a Parcel.
     */
    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel source) {
            return new MediaItem(source);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };
}
