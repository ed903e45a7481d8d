/*
 * An end overlay whose retry button hides the view and then asks the registered Callback to
 * replay; subclasses swap in their own layout through getLayoutId and their own wiring through
 * initView.
 */
package miui.globalbrowser.exo.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import miui.globalbrowser.exo.R;

/**
 * 播放结束后的界面: shown when a video has played to its end, with a button to play it again.
 * Subclasses give their own layout and actions.
 */
public class PlayerEndView extends FrameLayout {

    protected Callback callback;

    public PlayerEndView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both hooks run inside the constructor, before a subclass's own fields are initialized,
        // so overrides must not rely on them.
        LayoutInflater.from(context).inflate(getLayoutId(), this);
        initView();
    }

    protected int getLayoutId() {
        return R.layout.layout_player_end;
    }

    protected void initView() {
        findViewById(R.id.retry_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hidden first, so the overlay is gone even when no callback is set.
                setVisibility(View.GONE);
                if (callback != null) {
                    callback.onReplay();
                }
            }
        });
    }

    public void setEndViewCallbackListener(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void onReplay();
    }

    public interface EndViewCallback extends Callback {
        void onActionClick(int state);
    }
}
