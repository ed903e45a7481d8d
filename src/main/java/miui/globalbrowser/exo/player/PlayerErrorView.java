/*
 * Inflates the error layout into the given container and wires its retry button to one optional
 * callback. Each click is first reported to SensorsDataAutoTrackHelper, then forwarded if a
 * callback is set.
 */
package miui.globalbrowser.exo.player;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import miui.globalbrowser.exo.R;

/**
 * 播报错误的视图
 */
public class PlayerErrorView extends ViewWrapper {

    private ErrorViewCallbackListener mListener;

    public PlayerErrorView(ViewGroup container) {
        super(container);
    }

    @Override
    protected View initView(ViewGroup container) {
        // inflate with a non-null root attaches the layout and returns the container itself, so
        // the lookup below searches the whole container.
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.layout_error, container);
        TextView retryBtn = (TextView) view.findViewById(R.id.retry_btn);
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                // The listener is read at click time, so it can be set after construction; until
                // then a click does nothing beyond tracking.
                if (null != mListener) {
                    mListener.onErrorViewCallbackRetryListener();
                }
            }
        });
        return view;
    }

    public void setErrorViewCallbackRetryListener(ErrorViewCallbackListener retryListener) {
        this.mListener = retryListener;
    }

    public interface ErrorViewCallbackListener {
        void onErrorViewCallbackRetryListener();
    }
}
