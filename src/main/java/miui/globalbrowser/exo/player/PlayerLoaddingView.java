/*
 * Inflates the buffering layout into the container during construction. Inflating with a root
 * attaches the layout and returns the container itself.
 */
package miui.globalbrowser.exo.player;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import miui.globalbrowser.exo.R;

/**
 * 缓冲的视图
 */
public class PlayerLoaddingView extends ViewWrapper {


    public PlayerLoaddingView(ViewGroup container) {
        super(container);
    }

    @Override
    protected View initView(ViewGroup container) {
        return LayoutInflater.from(container.getContext()).inflate(R.layout.layout_loadding, container);
    }
}
