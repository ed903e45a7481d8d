/*
 * Bottom-anchored prompt asking whether a web origin may use geolocation. The views are bound in
 * onFinishInflate, so the prompt has to be inflated from a layout. show adds it to the container
 * given to setContainer, stores the origin and WebView callback, and displays a shortened origin.
 * Allow and deny both go through handlePermissionResult. It hides the prompt, reports the decision
 * and the remember checkbox to the callback, notifies the optional click callback, and on allow
 * asks the host activity for Android location permissions.
 */
package com.miui.org.chromium.chrome.browser;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.R;

import miui.browser.permission.PermissionHandlerProvider;
import miui.globalbrowser.common.util.LocaleUtils;

/**
 * Prompt to ask the user to allow geolocation access with "Allow" / "Disallow" buttons.
 * This implements the UI shown to ask the user whether a web page should be allowed geolocation
 * access.
 */
public class GeolocationPermissionsPrompt extends RelativeLayout {
    private ViewGroup container;
    private boolean showing;

    private Button allowButton;
    private Button denyButton;
    private TextView messageView;
    private CheckBox rememberCheckBox;

    private String origin;
    /**
     * Supplied with each show and invoked exactly once per button press.
     */
    private GeolocationPermissions.Callback permissionCallback;

    private PermissionClickCallback clickCallback;

    public GeolocationPermissionsPrompt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds itself only when it has no parent, since adding a view that already has a parent
     * throws. setContainer must be called first.
     */
    private void attachToContainer() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        if (getParent() == null) {
            container.addView(this, layoutParams);
        }
    }

    private void detachFromParent() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    /**
     * The prompt is hidden before the callback runs. The retain flag comes from the checkbox,
     * which show resets to checked.
     */
    private void handlePermissionResult(boolean allow) {
        hide();
        boolean retain = rememberCheckBox.isChecked();
        permissionCallback.invoke(origin, allow, retain);
        if (clickCallback != null) {
            clickCallback.onPermissionDecided();
        }
        if(allow) {
            // The runtime location permission request happens only when the hosting activity
            // implements PermissionHandlerProvider.
            Activity activity = miui.browser.permission.PermissionUtils.getActivity(getContext());
            if (activity instanceof PermissionHandlerProvider) {
                miui.browser.permission.PermissionUtils.requestPermissionsWithToast(activity,
                        ((PermissionHandlerProvider)activity).getPermissionHandler(),
                        null, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            }
        }
    }

    /**
     * Get all the views that we need and keep them in member variables.
     */
    private void bindViews() {
        messageView = (TextView) findViewById(R.id.message);
        allowButton = (Button) findViewById(2131297149);
        denyButton = (Button) findViewById(2131296569);

        // In right-to-left locales the message direction follows the text, and the two buttons get
        // alternative backgrounds.
        if (LocaleUtils.isRtl()) {
            messageView.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
            allowButton.setBackgroundResource(2131232149);
            denyButton.setBackgroundResource(2131232152);
        }
        rememberCheckBox = (CheckBox) findViewById(2131297069);

        allowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handlePermissionResult(true);
            }
        });

        denyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handlePermissionResult(false);
            }
        });
    }

    private void setMessage(CharSequence origin) {
        // Inserts the shortened origin into a localized format string.
        messageView.setText(String.format(getResources().getString(2131821090),
                origin));
    }

    /**
     * Detaches from its parent as well as hiding. When hosted in ChromeActivity it also hides that
     * activity's mask view.
     */
    public void hide() {
        detachFromParent();
        setVisibility(GONE);
        showing = false;
        Context context = getContext();
        if (context instanceof ChromeActivity) {
            ((ChromeActivity) context).hideMaskView();
        }
    }

    public boolean isShowing() {
        return showing;
    }

    public void show(String origin, GeolocationPermissions.Callback callback) {
        attachToContainer();
        showing = true;
        // The full origin string is stored for the callback, while the local variable is rewritten
        // only for display.
        this.origin = origin;
        this.permissionCallback = callback;
        Uri uri = Uri.parse(origin);
        origin = uri.getScheme() + "://" + uri.getHost();
        int rawPort = uri.getPort();
        if (rawPort != -1) {
            origin += ":" + rawPort;
        }
        if ("http".equals(uri.getScheme())) {
            origin = origin.substring("http://".length());
        }
        setMessage(origin);
        // Remember defaults to checked each time the prompt appears.
        rememberCheckBox.setChecked(true);
        this.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
    }

    public void setContainer(ViewGroup container) {
        this.container = container;
    }

    public void setGeolocationClickCallback(PermissionClickCallback callback) {
        clickCallback = callback;
    }

    public interface PermissionClickCallback {
        /**
         * Called when the user decide whether to grant or deny the permission.
         */
        void onPermissionDecided();
    }
}
