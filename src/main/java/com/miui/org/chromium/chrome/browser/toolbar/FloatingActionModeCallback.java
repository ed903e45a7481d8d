/*
 * Shows the top controls when a non-floating action mode starts and hides them when it ends,
 * through the TopControlsAnimator given to setController. A mode counts as floating when
 * ActionMode.getType(), called by reflection, returns the value of ActionMode.TYPE_FLOATING. Both
 * lookups run once and are cached in static fields; if either fails, every mode is treated as
 * non-floating. Item clicks are not handled here.
 */
package com.miui.org.chromium.chrome.browser.toolbar;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The callback that is used to show/hide top controls.
 */
public class FloatingActionModeCallback implements ActionMode.Callback {
    /**
     * Set before the lookups run, so a failed lookup is never retried.
     */
    private static boolean initialized;
    /**
     * Stays null unless both the method and the constant were found; null makes isFloatingMode
     * always return false.
     */
    private static Method typeMethod;
    private static int floatingType;

    // Looks up ActionMode.getType() and TYPE_FLOATING by reflection, once.
    private static void initReflection() {
        if (initialized) return;
        // Marking first means the early returns below still count as a finished lookup.
        initialized = true;

        // The locals are copied to the static fields only after both lookups succeed, so
        // typeMethod is never published without a matching floatingType.
        Method typeMethod;
        int floatingType;
        try {
            typeMethod = ActionMode.class.getMethod("getType");
        } catch (NoSuchMethodException e) {
            return;
        }
        try {
            Object primitiveOneRef = ActionMode.class.getField("TYPE_FLOATING").get(null);
            if (!(primitiveOneRef instanceof Integer)) return;
            floatingType = ((Integer) primitiveOneRef).intValue();
        } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
            return;
        }
        FloatingActionModeCallback.typeMethod = typeMethod;
        FloatingActionModeCallback.floatingType = floatingType;
    }

    private static boolean isFloatingMode(ActionMode mode) {
        initReflection();
        // With no reflection data, onCreateActionMode always shows the controls and
        // onDestroyActionMode always hides them.
        if (typeMethod == null) return false;

        Object primitiveOne;
        try {
            primitiveOne = typeMethod.invoke(mode);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            return false;
        }
        if (!(primitiveOne instanceof Integer)) return false;
        // Any reflection failure or non-Integer result yields false, which takes the show/hide
        // path.
        return ((Integer) primitiveOne).intValue() == floatingType;
    }

    /**
     * Must be set before a non-floating mode is created or destroyed, because both callbacks call
     * it directly.
     */
    private TopControlsAnimator controller;

    public FloatingActionModeCallback() { }

    public void setController(TopControlsAnimator controller) {
        this.controller = controller;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // A floating action mode leaves the top controls alone.
        if (isFloatingMode(mode)) return true;
        controller.show();
        // Returning true lets the action mode be created in both branches.
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Floating modes skip the hide, matching the skipped show in onCreateActionMode.
        if (isFloatingMode(mode)) return;
        controller.hide();
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }
}
