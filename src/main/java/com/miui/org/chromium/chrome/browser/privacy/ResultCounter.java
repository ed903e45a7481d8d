/*
 * Tallies per-identity outcomes of a privacy sync on the UI thread. It calls onResult once the
 * handled count reaches the total set by setTotal. Subclasses override onStarted and onResult, and
 * isAllAgreed compares the agreements with the total.
 */
package com.miui.org.chromium.chrome.browser.privacy;

import miui.globalbrowser.common.util.ThreadUtils;

public class ResultCounter {
    static final int STATE_START = 0;
    static final int STATE_AGREE = 1;
    static final int STATE_COMPLETE = 2;
    static final int STATE_REFUSED = 3;

    private int totalCount;
    private int handledCount;
    private int agreeCount;

    void setTotal(int totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * Every state change is handled on the UI thread, and handleState is reached only from here,
     * so the counts are touched only there.
     */
    void post(int state) {
        ThreadUtils.runOnUiThread(() -> handleState(state));
    }

    private void handleState(int state) {
        switch (state) {
            // STATE_START invokes onStarted, not onResult.
            case STATE_START:
                onStarted();
                break;
            case STATE_AGREE:
                agreeCount++;
                onItemHandled();
                break;
            case STATE_REFUSED:
                onItemHandled();
                break;
            case STATE_COMPLETE:
                onResult(isAllAgreed());
                break;
            default:
                break;
        }
    }

    private void onItemHandled() {
        handledCount++;
        // With a total of 3, two agrees and one refusal bring handledCount to 3. COMPLETE is then
        // posted, and onResult receives false because agreeCount is 2.
        if (handledCount == totalCount) {
            post(ResultCounter.STATE_COMPLETE);
        }
    }

    public void onResult(boolean agree) {
    }

    public void onStarted() {
    }

    public boolean isAllAgreed() {
        return agreeCount == totalCount;
    }
}
