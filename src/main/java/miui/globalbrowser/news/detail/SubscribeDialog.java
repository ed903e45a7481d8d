/*
 * Shows a full-width sign-in prompt pinned to the bottom of the screen over a transparent window
 * background. Cancel only closes it. Login reports a sign-in click, opens the YouTube login screen
 * tagged "subscription_add" with the channel id given to setChannelId, and then closes it.
 */
package miui.globalbrowser.news.detail;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import miui.globalbrowser.common.dialog.ActivityDialog;
import miui.globalbrowser.news.R;
import miui.globalbrowser.news.login.YoutubeLoginActivity;

public class SubscribeDialog extends ActivityDialog implements View.OnClickListener {
    /**
     * Read only when login is clicked. If setChannelId was never called it stays null and is
     * passed on as null to both the report and the login screen.
     */
    private String channelId;

    public SubscribeDialog(Activity activity) {
        super(activity, R.style.CustomeDialogStyle);
        initDialogView(activity);
    }

    private void initDialogView(Context context) {
        View view = View.inflate(context, R.layout.dialog_ytb_subscribe, null);
        setContentView(view);
        Window window = getWindow();
        if(window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // The transparent window background lets only the inflated layout's own shape show.
            window.setBackgroundDrawableResource(R.color.transparent);
            params.gravity = Gravity.BOTTOM;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
        view.findViewById(R.id.cancel).setOnClickListener(this);
        view.findViewById(R.id.login).setOnClickListener(this);
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cancel) {
            dismiss();
        } else if (id == R.id.login) {
            YoutubeLoginActivity.reportSignInEvent("click", "subscription_add", channelId);
            // The click is reported even when there is no host activity left to start the login
            // screen from, and the dialog closes either way.
            Activity activity = getHostActivity();
            if(activity != null) {
                YoutubeLoginActivity.start(activity, "subscription_add", channelId);
            }
            dismiss();
        }
    }
}
