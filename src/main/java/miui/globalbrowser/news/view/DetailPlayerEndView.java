/*
 * Shows the overlay that appears when playback ends, with the next video's title and a countdown
 * to auto-play. startCountdown posts one-second handler ticks with code 1001. Each tick decrements
 * the counter and either reschedules or, on reaching 0, calls onActionClick(2) on an
 * EndViewCallback. The retry button hides the view, which cancels the countdown, and requests a
 * replay. Any non-visible state stops pending ticks.
 */
package miui.globalbrowser.news.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import miui.globalbrowser.exo.player.PlayerEndView;
import miui.globalbrowser.news.R;
import miui.globalbrowser.news.data.ContentItem;

/**
 * 播放结束后的界面
 */
public class DetailPlayerEndView extends PlayerEndView {
    /**继续播放下一条的倒计时*/
    private int countdown = 3;

    private TextView nextVideoTitle;
    private TextView playNextTips;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each message is a one-second tick. Starting from 3, the ticks show 2 and then 1, and
            // onActionClick(2) fires on the third tick, 3s after startCountdown.
            countdown--;

            // Removing pending ticks before rescheduling leaves at most one tick in the queue.
            cancelCountdown();
            if (countdown > 0) {
                startCountdown();

            } else if (countdown == 0 && callback instanceof EndViewCallback){
                // Fires only when the counter lands exactly on 0, and only if the callback is an
                // EndViewCallback.
                EndViewCallback endViewCallback = (EndViewCallback) callback;
                endViewCallback.onActionClick(2);
            }
        }
    };

    public DetailPlayerEndView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initView() {
        super.initView();
        playNextTips = findViewById(R.id.play_next_tips);
        nextVideoTitle = findViewById(R.id.next_video_title);
        // 重试按钮
        View retryBtn = findViewById(R.id.retry_btn);

        // Hiding first goes through the setVisibility override, so a running countdown stops
        // before the replay starts.
        retryBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisibility(View.GONE);
                if (callback != null) {
                    callback.onReplay();
                }
            }
        });
    }


    @Override
    protected int getLayoutId() {
        return R.layout.detail_player_end;
    }

    public void bindData(ContentItem item) {
        nextVideoTitle.setText(item.getTitle());
        // The tips text uses the current counter value, so a reset count shows 3.
        updateTipsText();
    }

    private void updateTipsText() {
        Resources res = getResources();
        // The plural form is chosen from countdown, and the number is formatted in again with
        // negatives clamped to 0.
        String message = res.getQuantityString(R.plurals.auto_play_next_tips, countdown, countdown);
        playNextTips.setText(String.format(message, countdown < 0 ? 0 : countdown));
    }

    /**
     * 停止倒计时回调
     */
    public void cancelCountdown() {
        // Removes only pending ticks; the counter keeps its value.
        handler.removeMessages(1001);
    }

    /**
     * 开始倒计时回调
     */
    public void startCountdown() {
        updateTipsText();
        // Refreshes the tips text and schedules a single tick for one second later.
        handler.sendEmptyMessageDelayed(1001, 1000);
    }

    /**
     * 重置倒计时
     */
    public void resetCountdown() {
        // Stops ticks and restores the count without restarting; startCountdown has to be called
        // again.
        cancelCountdown();
        countdown = 3;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // The counter is not reset here, so showing the view and calling startCountdown resumes
        // from the remaining value.
        if (visibility != View.VISIBLE) {
            cancelCountdown();
        }
    }
}
