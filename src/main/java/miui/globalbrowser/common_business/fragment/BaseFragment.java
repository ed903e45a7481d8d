/*
 * Base for fragments that get their Resources from the application context and learn of visibility
 * changes through setUserVisibleHint, which always ends by calling onVisible or onInvisible for
 * the subclass to react. On Android M and earlier, when no FragmentManager is attached yet, the
 * hint is written into Fragment's private fields by reflection instead of through the framework
 * call.
 */
package miui.globalbrowser.common_business.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import java.lang.reflect.Field;

import miui.globalbrowser.common.AppInfo;

public abstract class BaseFragment extends Fragment {
    private Context context;

    public BaseFragment() {
    }

    /**
     * Only valid after onCreate, because context stays null until onCreate assigns it.
     */
    protected Resources getResourcesSafe() {
        return this.context.getResources();
    }

    protected abstract void onVisible();

    protected abstract void onInvisible();


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = AppInfo.getAppContext();
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            if (this.getFragmentManager() == null) {
                try {
                    Field mUserVisibleHint = Fragment.class.getDeclaredField("mUserVisibleHint");
                    mUserVisibleHint.setAccessible(true);
                    // mDeferStart gets the opposite of the hint; if a lookup or write fails, the
                    // stack trace is printed and the writes after it are skipped.
                    mUserVisibleHint.set(this, Boolean.valueOf(isVisibleToUser));
                    Field mDeferStart = Fragment.class.getDeclaredField("mDeferStart");
                    mDeferStart.setAccessible(true);
                    mDeferStart.set(this, Boolean.valueOf(!isVisibleToUser));
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } else {
                super.setUserVisibleHint(isVisibleToUser);
            }
        } else {
            super.setUserVisibleHint(isVisibleToUser);
        }

        // Runs after every branch above, including when the reflective writes failed.
        if (isVisibleToUser) {
            this.onVisible();
        } else {
            this.onInvisible();
        }

    }

    public boolean shouldHandleBack() {
        return false;
    }

    /**
     * Told on the page being left when its host switches to another tab.
     */
    public void onTabDeselected() {
    }

    public void onRefresh() {
    }
}
