/*
 * Keeps one platform fragment per item id, tagged with the pager's view id and that item id, so a
 * page coming back into range is found by tag and reattached instead of being built again. The
 * pager's calls between startUpdate and finishUpdate are collected in one transaction, which
 * finishUpdate commits at once. setPrimaryItem moves the menu visibility and the user-visible hint
 * from the previous primary fragment to the new one.
 */
package miui.globalbrowser.ui.widget;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

/**
 * Pages of a ViewPager made of platform fragments, one per position, each kept in the fragment
 * manager once made: a page leaving the pager's window is detached, and attached again when it
 * comes back. Only the page shown gets a true user-visible hint.
 */
public abstract class FragmentPageAdapter extends PagerAdapter {
    private final FragmentManager fragmentManager;
    private FragmentTransaction transaction;
    private Fragment primaryItem;

    public FragmentPageAdapter(FragmentManager fm) {
        this.fragmentManager = fm;
    }

    /** The fragment shown at position; asked once per position. */
    public abstract Fragment getItem(int position);

    /** Identifies the fragment at position; positions are the default. */
    public long getItemId(int position) {
        return position;
    }

    private static String makeFragmentName(int viewId, long id) {
        return "android:switcher:" + viewId + ":" + id;
    }

    @Override
    public void startUpdate(ViewGroup container) {
        // The pager's id is both the container of the added fragments and part of their tags, so a
        // pager without an id is refused.
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        long itemId = getItemId(position);
        // Example: pager id 5 and item id 2 give the tag android:switcher:5:2.
        String name = makeFragmentName(container.getId(), itemId);
        Fragment fragment = fragmentManager.findFragmentByTag(name);
        if (fragment != null) {
            transaction.attach(fragment);
        } else {
            fragment = getItem(position);
            transaction.add(container.getId(), fragment, name);
        }
        // A page that is made or reattached while another page is primary starts hidden from menus
        // and from the visible hint.
        if (fragment != primaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.detach((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != primaryItem) {
            if (primaryItem != null) {
                primaryItem.setMenuVisibility(false);
                primaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            primaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            // Runs the collected adds, attaches and detaches synchronously, even after state has
            // been saved, and clears the field so the next update begins a new transaction.
            transaction.commitNowAllowingStateLoss();
            transaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        // Returns no state, so the pager has nothing of this adapter to restore.
        return null;
    }
}
