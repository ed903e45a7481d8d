/*
 * Declares an empty abstract base class with no members of its own.
 */
package com.miui.org.chromium.chrome.browser.stack.base;

public abstract class StackBase {
}
