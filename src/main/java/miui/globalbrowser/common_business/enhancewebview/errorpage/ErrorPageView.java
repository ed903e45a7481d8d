/*
 * Builds the page shown over web content when a load fails, with a tip, an image and a reload
 * button whose colors follow night mode. The view is inflated once in the constructor. show adds
 * it to a parent and subscribes to night-mode changes, and detach unsubscribes and removes it, so
 * the subscription lasts only while the view is attached. A reload click reports to the
 * ReloadListener and then detaches the page.
 */
package miui.globalbrowser.common_business.enhancewebview.errorpage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import miui.globalbrowser.common_business.R;
import miui.globalbrowser.common_business.event.listener.NightModeListener;
import miui.globalbrowser.common_business.theme.night.NightModeManager;
import miui.globalbrowser.common_business.transaction.runtime.ObserverManager;

public class ErrorPageView implements View.OnClickListener, NightModeListener {

    private Context context;

    private View rootView;

    private Button reloadButton;

    private ImageView imageView;

    private TextView tipView;

    private ReloadListener listener;

    public ErrorPageView(Context context, ReloadListener listener) {
        this.context = context;
        this.listener = listener;
        initViews();
    }

    private void initViews() {
        // Inflated with no parent, so the layout's root params are not applied; show supplies
        // MATCH_PARENT params when it adds the view.
        rootView = LayoutInflater.from(context).inflate(R.layout.common_business_web_error_page, null);
        reloadButton = (Button) rootView.findViewById(R.id.error_page_reload);
        reloadButton.setOnClickListener(this);

        tipView = (TextView) rootView.findViewById(R.id.error_page_tip);

        imageView = (ImageView) rootView.findViewById(R.id.error_page_image_view);
    }

    /**
     * Also works when the view has no parent: the unregister still runs and only the removal is
     * skipped.
     */
    public void detach() {
        ObserverManager.unregister(NightModeListener.class, this);
        if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
    }

    public void show(ViewGroup parent) {
        // Showing again in the same parent does nothing, so repeated error callbacks neither add
        // the view twice nor register twice. The current night state is applied before adding, so
        // the page appears with the right colors.
        if (rootView.getParent() != parent) {
            onNightModeChanged(NightModeManager.getInstance().isNightMode());
            ObserverManager.register(NightModeListener.class, this);

            parent.addView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void onNightModeChanged(boolean nightMode) {
        rootView.setBackgroundColor(context.getResources().getColor(nightMode? R.color.common_business_bg_night : R.color.common_business_white));
        reloadButton.setTextColor(context.getResources().getColor(nightMode? R.color.common_business_error_page_reload_night : R.color.common_business_error_page_reload));
        tipView.setTextColor(context.getResources().getColor(nightMode? R.color.common_business_error_page_tip_night : R.color.common_business_error_page_tip));
        imageView.setImageResource(nightMode? R.drawable.common_business_error_page_img_night : R.drawable.common_business_error_page_img);
    }

    @Override
    public void onClick(View v) {
        // With no listener the click does nothing and the page stays attached.
        if (listener != null) {
            listener.onReloadClicked();
            detach();
        }
    }

    /**
     * Callback for the reload button, run before the page detaches itself.
     */
    public interface ReloadListener{
        void onReloadClicked();
    }
}
