/*
 * Text field that passes the back key to a callback before the input method handles it. When the
 * back key is released and a callback is set, the default pre-IME handling runs first and the
 * event is then consumed. Otherwise the default handling alone decides.
 */
package miui.globalbrowser.news.webconverter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class YTMSearchView extends EditText {
    private Callback callback;
    public YTMSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // The default handling runs before the callback, and its return value is
                // discarded.
                super.onKeyPreIme(keyCode, event);
                if (callback != null) {
                    callback.onBackPressed();
                    return true;
                }
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void onBackPressed();
    }
}
