/*
 * Builds and shows the confirmation content for a video download. newInstance packs the directory,
 * file name, URL, MIME type, cover URL and duration from a JSDownloaderInfo into the fragment
 * arguments. createContentView reads the cover URL and the path flag back to inflate the cover
 * view. HLS sources get a Long.MIN_VALUE length and a false INTENT_EXTRA_SET_PATH, which the view
 * uses to hide the file path title.
 */
package com.miui.org.chromium.chrome.browser.jsdownloader;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.download.DownloadDialogFragment;

import miui.globalbrowser.common.img.ImageLoader;
import miui.globalbrowser.common.util.DensityUtils;
import miui.globalbrowser.download.FileTypeUtils;

public class DownloadVideoDialogFragment extends DownloadDialogFragment {
    public static DownloadVideoDialogFragment newInstance(String dir, String mimeType, JSDownloaderInfo downloaderInfo) {
        DownloadVideoDialogFragment frag = new DownloadVideoDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("INTENT_EXTRA_DIRECTORY", dir);
        bundle.putString("INTENT_EXTRA_FILENAME", downloaderInfo.getName());
        bundle.putString("INTENT_EXTRA_DOWNLOAD_URL", downloaderInfo.getUrl());
        bundle.putString("INTENT_EXTRA_MINETYPE", mimeType);
        bundle.putString("INTENT_EXTRA_COVER_URL", downloaderInfo.getCoverUrl());
        bundle.putString("INTENT_EXTRA_DURATION", downloaderInfo.getDuration());
        // The URL is parsed only to test for HLS; for every other source the size reported by the
        // info object becomes the content length.
        if(FileTypeUtils.isHlsUri(Uri.parse(downloaderInfo.getUrl()))) {
            // HLS streams: size unknown, path selection disabled
            bundle.putLong("INTENT_EXTRA_CONTENT_LENGTH", Long.MIN_VALUE);
            bundle.putBoolean("INTENT_EXTRA_SET_PATH", false);
        }else {
            bundle.putLong("INTENT_EXTRA_CONTENT_LENGTH", downloaderInfo.getSize());
        }
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public View createContentView() {
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.download_video_dialog_content_view, null);
        ImageView coverView = rootView.findViewById(R.id.cover);
        String coverUrl = getArguments().getString("INTENT_EXTRA_COVER_URL");
        Drawable placeHolder = ContextCompat.getDrawable(getActivity(), R.drawable.download_video_cover_placeholder);
        // The same placeholder drawable is passed twice, and 4dp converted to pixels is passed as
        // the last argument.
        ImageLoader.load(coverUrl,coverView,placeHolder,placeHolder,(int)DensityUtils.dpToPx(4.0F));
        // The default of true means that only arguments built by the HLS branch of newInstance
        // hide the path title; INVISIBLE keeps its layout space.
        boolean isHls = !getArguments().getBoolean("INTENT_EXTRA_SET_PATH", true);
        if (isHls) {
            rootView.findViewById(R.id.file_path_title).setVisibility(View.INVISIBLE);
        }
        return rootView;
    }
}
