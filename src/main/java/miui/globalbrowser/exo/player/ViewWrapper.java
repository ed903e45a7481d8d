/*
 * Builds its view once by calling the overridable initView from the constructor, before subclass
 * fields are initialized. The base version returns null.
 */
package miui.globalbrowser.exo.player;

import android.view.View;
import android.view.ViewGroup;

/**
 * 将每个动作对应的view的care部分抽象到了该类中
 */
public class ViewWrapper {

    private View mView;

    public ViewWrapper(ViewGroup container) {
        mView = initView(container);
    }

    protected View initView(ViewGroup container) {
        return null;
    }

}
