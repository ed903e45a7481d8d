/*
 * Tests a KeyEvent's action and key code together. Enter counts only on key up, while the arrow
 * checks count only on key down.
 */
package com.miui.org.chromium.chrome.browser.external;

import android.view.KeyEvent;

public class KeyEventUtils {

    public static boolean isKeyDown(KeyEvent keyEvent) {
        return keyEvent.getAction() == KeyEvent.ACTION_DOWN;
    }

    public static boolean isKeyUp(KeyEvent keyEvent) {
        return keyEvent.getAction() == KeyEvent.ACTION_UP;
    }

    public static boolean isEnterKey(KeyEvent keyEvent) {
        return isKeyUp(keyEvent) && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER ||
                keyEvent.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER);
    }

    /**
     * Numpad 2, 6 and 8 count as down, right and up only with NumLock off, when those keys act as
     * arrows; the D-pad keys count in either state.
     */
    public static boolean isDownArrowKey(KeyEvent keyEvent) {
        return isKeyDown(keyEvent)&& (
                keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN ||
                !keyEvent.isNumLockOn() && keyEvent.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_2 );
    }



    public static boolean isRightArrowKey(KeyEvent keyEvent) {
        return isKeyDown(keyEvent) && (
                keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT ||
                !keyEvent.isNumLockOn()&& keyEvent.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_6 );
    }



    public static boolean isUpArrowKey(KeyEvent keyEvent) {
        return isKeyDown(keyEvent) && (
                keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP  ||
                !keyEvent.isNumLockOn() && keyEvent.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_8);
    }

}
