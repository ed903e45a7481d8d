/*
 * Plain holder for a tab's restore data: public fields for the tab's placement and flags, plus an
 * optional SavedState whose title and URL back getUrl and getTitle. SavedState leaves the storage
 * of the bytes to subclasses, and BufferSavedState wraps a given ByteBuffer.
 */
package com.miui.org.chromium.chrome.browser;

import java.nio.ByteBuffer;

/**
 * What a tab keeps across a restart: the saved state of its pages, and where it stood among the
 * tabs. {@link #getUrl()} and {@link #getTitle()} are those of the saved page.
 */
public class TabState {
    /** The pages' saved state, or null when the tab had none to save. */
    public SavedState savedState;
    /** The id of the app that opened the tab. */
    public String appId;
    /**
     * Starts at -1 until a parent id is assigned.
     */
    public int parentId = -1;
    public boolean isIncognito;
    public long restoredIndex;
    public long lastShowTime;

    public String getUrl() {
        // Null when there is no saved state, so callers must handle a null URL even for a restored
        // tab.
        return savedState != null ? savedState.getUrl() : null;
    }

    public String getTitle() {
        return savedState != null ? savedState.getTitle() : null;
    }

    /**
     * The serialized pages of a tab, with the title and address of the one shown.
     */
    public abstract static class SavedState {
        private int version;
        private String title;
        private String url;

        public abstract ByteBuffer getBuffer();

        public int getVersion() {
            return version;
        }

        public void setVersion(int version) {
            this.version = version;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    /**
     * Saved state held in a buffer.
     */
    public static class BufferSavedState extends SavedState {
        /**
         * getBuffer returns this same buffer each time, so a reader that changes its position or
         * limit changes them for every later reader.
         */
        private final ByteBuffer buffer;

        public BufferSavedState(ByteBuffer buffer) {
            this.buffer = buffer;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }
}
