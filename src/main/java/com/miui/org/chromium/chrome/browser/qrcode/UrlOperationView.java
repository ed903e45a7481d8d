/*
 * Two-button panel shown as an omnibox suggestion row, with copy and search icons. A tap on the
 * first button leads to onSecondaryClick and a tap on the second to onPrimaryClick. Each tap posts
 * a Runnable to a Handler, so the listener runs on a later message-loop pass rather than inside
 * the click callback. setUp creates the buttons and the handler, so it must have run before
 * setNightMode or any click.
 */
package com.miui.org.chromium.chrome.browser.qrcode;

import com.miui.org.chromium.chrome.R;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.miui.org.chromium.chrome.browser.omnibox.suggestions.BaseSuggestionView;

public class UrlOperationView extends BaseSuggestionView implements View.OnClickListener {
    private TextView firstText;
    private Handler handler;
    private OperationListener listener;
    private TextView secondText;
    /**
     * Note the crossing: the first button drives this task and the second drives primaryTask.
     */
    private SecondaryClickTask secondaryTask = new SecondaryClickTask();
    private PrimaryClickTask primaryTask = new PrimaryClickTask();

    @Override
    public void setNightMode(boolean nightMode) {
        super.setNightMode(nightMode);
        Resources resources = getResources();
        setBackgroundResource(getBackgroundResource());
        this.firstText.setCompoundDrawablesWithIntrinsicBounds(
                resources.getDrawable(nightMode ? R.drawable.ic_url_operation_copy_night : R.drawable.ic_url_operation_copy),
                null, null, null);
        this.secondText.setCompoundDrawablesWithIntrinsicBounds(
                resources.getDrawable(nightMode ? R.drawable.ic_url_operation_search_night : R.drawable.ic_url_operation_search),
                null, null, null);
        this.firstText.setTextColor(
                this.context.getResources().getColorStateList(nightMode ? R.color.url_operation_text_night : R.color.url_operation_text));
        this.secondText.setTextColor(
                this.context.getResources().getColorStateList(nightMode ? R.color.url_operation_text_night : R.color.url_operation_text));
        this.firstText.setBackgroundResource(nightMode ? R.drawable.miu_op_background_night_right : R.drawable.miu_op_background_right);
        this.secondText.setBackgroundResource(nightMode ? R.drawable.miu_op_background_night_right : R.drawable.miu_op_background_right);
    }

    @Override
    protected void setUp() {
        this.context.getResources().getDimension(R.dimen.miui_common_page_padding);
        View.inflate(this.context, R.layout.miui_common_url_operation_panel, this);
        setBackgroundResource(getBackgroundResource());
        findViewById(R.id.divider);
        this.firstText = (TextView) findViewById(R.id.op_first_btn);
        this.secondText = (TextView) findViewById(R.id.op_second_btn);
        this.firstText.setOnClickListener(this);
        this.secondText.setOnClickListener(this);
        // A Handler built this way is bound to the looper of the thread calling setUp, so the
        // click tasks run on that thread.
        this.handler = new Handler();
    }

    public UrlOperationView(Context context) {
        super(context);
    }

    @Override
    public void onClick(View view) {
        if (view == this.firstText) {
            this.secondaryTask.schedule();
        } else if (view == this.secondText) {
            this.primaryTask.schedule();
        }
    }

    public interface OperationListener {
        void onPrimaryClick();
        void onSecondaryClick();
    }

    /**
     * May be replaced or cleared with null at any time; the tasks read it only when they run.
     */
    public void setUrlOperationListener(OperationListener operationListener) {
        this.listener = operationListener;
    }

    private class SecondaryClickTask implements Runnable {
        public void cancel() {
            UrlOperationView.this.handler.removeCallbacks(this);
        }
        /**
         * Removing any pending copy before posting means repeated taps before it runs produce one
         * listener call.
         */
        public void schedule() {
            cancel();
            UrlOperationView.this.handler.post(this);
        }
        @Override
        public void run() {
            // A null listener at run time makes the tap do nothing.
            if (UrlOperationView.this.listener != null) {
                UrlOperationView.this.listener.onSecondaryClick();
            }
        }
    }

    private class PrimaryClickTask implements Runnable {
        public void cancel() {
            UrlOperationView.this.handler.removeCallbacks(this);
        }
        public void schedule() {
            cancel();
            UrlOperationView.this.handler.post(this);
        }
        @Override
        public void run() {
            if (UrlOperationView.this.listener != null) {
                UrlOperationView.this.listener.onPrimaryClick();
            }
        }
    }
}
