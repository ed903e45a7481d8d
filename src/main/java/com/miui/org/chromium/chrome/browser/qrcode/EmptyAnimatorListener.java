/*
 * Animator listener that keeps the adapter's empty callbacks and adds nothing.
 */
package com.miui.org.chromium.chrome.browser.qrcode;

import android.animation.AnimatorListenerAdapter;

class EmptyAnimatorListener extends AnimatorListenerAdapter {
}
