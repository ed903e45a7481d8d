/*
 * Shows one image page inside ImageDetailActivity. The path argument is turned into a content Uri
 * through FileProvider, wrapped in a MediaItem and loaded into a zoomable PhotoView. Tapping the
 * photo toggles the activity's controls. The title is pushed to the activity only while the page
 * is both resumed and visible to the user. Two flags track these states: onResume/onPause update
 * one, setUserVisibleHint the other, so only the page on screen sets the title.
 */
package com.miui.org.chromium.chrome.browser.detail;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.widget.photoview.OnPhotoTapListener;
import com.miui.org.chromium.chrome.browser.widget.photoview.PhotoView;

import java.io.File;

import miui.globalbrowser.common.img.ImageLoader;

public class ImageDetailFragment extends Fragment {
    private ImageDetailActivity activity;
    private boolean resumed;
    private boolean userVisible;
    private MediaItem mediaItem;

    /**
     * The path travels in the arguments Bundle under "img_uri", so the value is kept when the
     * pager recreates this fragment.
     */
    public static ImageDetailFragment newInstance(String uri) {
        final Bundle args = new Bundle();
        args.putString("img_uri", uri);
        ImageDetailFragment fragment = new ImageDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException if this fragment is hosted by any other activity.
        activity = (ImageDetailActivity) getActivity();
        String uriStr = getArguments().getString("img_uri", "");
        Uri uri = null;
        try {
            // The authority string must match a FileProvider declared for the app. getUriForFile
            // throws for paths outside the provider's configured roots; that exception is caught
            // here, and uri stays null.
            uri = FileProvider.getUriForFile(getContext(), "com.miui.browser.mini.fileprovider", new File(uriStr));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (uri == null) {
            // Finishing does not stop this method, so the MediaItem is still built.
            activity.finish();
        }
        // With an empty name, the file name falls back to the Uri's last path segment; for
        // example, a Uri ending in /photos/a.jpg gives "a.jpg". A null uri leaves both fields
        // null.
        mediaItem = MediaItem.fromUri(uri, "");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent; the pager attaches the view itself.
        View view = inflater.inflate(R.layout.fragment_image_detail, null);
        PhotoView photoView = view.findViewById(R.id.photo_view);
        ImageLoader.load(mediaItem.getUri(), photoView, -1, -1);
        photoView.setOnPhotoTapListener(new OnPhotoTapListener() {
            @Override
            public void onPhotoTap(ImageView view, float x, float y) {
                activity.toggleControls();
            }
        });
        return view;
    }

    private void showTitle() {
        // Both flags are needed because the pager keeps neighbouring pages resumed but not
        // user-visible.
        if (resumed && userVisible) {
            activity.setTitleText(mediaItem.getFileName());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        showTitle();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The pager may call this before onCreate has set activity. At that point resumed is still
        // false, so showTitle does nothing.
        userVisible = isVisibleToUser;
        showTitle();
    }
}
