/*
 * Saves one window's normal tabs as DataOutputStream files under the app's files/tabs directory.
 * loadState reads the list file into restoreQueue and reports each entry. restoreTabs then creates
 * the tabs in order from their own state files, and selectTab or openUrl can pull a single entry
 * forward. saveState writes every live tab's state and a new list, keeping entries that are still
 * waiting at the end, and close deletes a tab's file. Call loadState before restoreTabs, since
 * restoring works only from the queue. destroy stops both restoring and saving for good.
 */
package com.miui.org.chromium.chrome.browser.slots;

import android.content.Context;

import com.miui.org.chromium.chrome.browser.TabState;
import com.miui.org.chromium.chrome.browser.tab.Tab;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import miui.globalbrowser.common.util.LogUtil;

/**
 * Keeps a window's tabs on disk and reads them back after a restart. Each window (selector index)
 * has a list file naming its tabs in order with the selected one; each tab's own state sits in a
 * file of its id.
 */
public class ModelSelector {
    private static final String TAG = "ModelSelector";
    /**
     * Written first in the list file. A file with another version is read as an empty list.
     */
    private static final int LIST_VERSION = 1;

    /**
     * Told while the saved tabs are read and restored.
     */
    public interface Listener {
        /** One saved tab was read: its place, id, address, and whether it was the selected one. */
        void onTabUpdated(int index, int id, String url, boolean selected, boolean incognito);

        /** Restoring starts. */
        void onStart();

        /** Every saved tab has been restored. */
        void onContextReady(Context context);

        /** The list was read; the argument is the number of saved tabs. */
        void onIndexChanged(int count);
    }

    private static class SavedTab {
        final int id;
        final String url;

        SavedTab(int id, String url) {
            this.id = id;
            this.url = url;
        }
    }

    private final TabModelSelectorBase selector;
    private final int selectorIndex;
    private final Context context;
    private final TabCreatorManager tabCreatorManager;
    private final Listener listener;
    /**
     * Saved tabs that were read from the list but not yet created, in list order. An entry leaves
     * the queue when it is restored or its tab is closed.
     */
    private final List<SavedTab> restoreQueue = new ArrayList<>();
    /**
     * A LinkedHashSet keeps insertion order and ignores a tab that is added twice.
     */
    private final Set<Tab> saveQueue = new LinkedHashSet<>();
    /**
     * The selected tab's position in the list as read, or -1 when there is no selection or no
     * file.
     */
    private int savedIndex = -1;
    /**
     * The highest id seen in any list read. loadState does not reset it, so it only grows.
     */
    private int lastTabId = -1;
    /**
     * The number of entries read, fixed by loadState; restoring tabs does not lower it.
     */
    private int restoredCount;
    private boolean enabled = true;
    /**
     * Set only by destroy and never cleared, so the instance cannot be used again after that.
     */
    private boolean destroyed;

    public ModelSelector(TabModelSelectorBase selector, int selectorIndex, Context context,
                         TabCreatorManager tabCreatorManager, Listener listener) {
        this.selector = selector;
        this.selectorIndex = selectorIndex;
        this.context = context;
        this.tabCreatorManager = tabCreatorManager;
        this.listener = listener;
    }

    private File getStateDir() {
        // All windows share this directory: list files are named by selector index and tab files
        // by tab id, for example tab_list0 and tab12.
        File dir = new File(context.getFilesDir(), "tabs");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    private File getListFile() {
        return new File(getStateDir(), "tab_list" + selectorIndex);
    }

    private File getTabFile(int id) {
        return new File(getStateDir(), "tab" + id);
    }

    /**
     * Reads the list of saved tabs. Nothing is created yet; {@link #restoreTabs} does that.
     */
    public void loadState() {
        // Any earlier load is dropped first, so calling loadState twice does not duplicate
        // entries.
        restoreQueue.clear();
        savedIndex = -1;
        File file = getListFile();
        if (file.exists()) {
            // The list file holds the version, the count and the selected index, then count pairs
            // of tab id and UTF url.
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                int version = in.readInt();
                if (version == LIST_VERSION) {
                    int count = in.readInt();
                    savedIndex = in.readInt();
                    for (int i = 0; i < count; i++) {
                        int id = in.readInt();
                        String url = in.readUTF();
                        restoreQueue.add(new SavedTab(id, url));
                        lastTabId = Math.max(lastTabId, id);
                        // Each entry is reported as it is read, before any tab exists. incognito
                        // is always false because only the normal model is saved.
                        listener.onTabUpdated(i, id, url, i == savedIndex, false);
                    }
                }
            } catch (IOException e) {
                // A truncated or corrupt file drops every entry read so far, although the listener
                // was already told about them. onIndexChanged then reports 0.
                LogUtil.w(TAG, "Can't read the saved tab list: " + e);
                restoreQueue.clear();
            }
        }
        // Example: a list of three tabs gives restoredCount 3 and onIndexChanged(3); a missing
        // file gives 0.
        restoredCount = restoreQueue.size();
        listener.onIndexChanged(restoredCount);
    }

    /**
     * Creates every saved tab in order. With setActiveTab the tab that was selected is selected
     * again; otherwise the selection is left as it is.
     */
    public void restoreTabs(boolean setActiveTab) {
        listener.onStart();
        TabModel model = selector.getModel(false);
        // The selected id is taken before restoring, because the queue empties as the tabs are
        // created.
        int selectedId = savedIndex >= 0 && savedIndex < restoreQueue.size()
                ? restoreQueue.get(savedIndex).id : -1;
        // restoreTab removes the head each time, so the loop ends even when a tab's file cannot be
        // read. destroy stops it early.
        while (!restoreQueue.isEmpty() && !destroyed) {
            restoreTab(restoreQueue.get(0));
        }
        if (setActiveTab && selectedId != -1) {
            // The tab is found by id because tabs whose state failed to load leave gaps, so list
            // positions no longer match the model.
            int index = TabUtils.indexOfTabId(model, selectedId);
            if (index != -1) {
                TabUtils.selectTabAt(model, index);
            }
        }
        listener.onContextReady(context);
    }

    private Tab restoreTab(SavedTab saved) {
        // The entry is removed before reading, so a missing or unreadable state file drops it
        // instead of being tried again forever.
        restoreQueue.remove(saved);
        TabState state = readTabState(saved.id);
        if (state == null) {
            return null;
        }
        TabModel model = selector.getModel(false);
        // The tab is appended at the model's current end, which keeps list order while tabs are
        // restored front to back.
        return tabCreatorManager.getTabCreator(false).restoreTab(state, saved.id, model.getCount());
    }

    /**
     * Restores now the saved tab with this id, if it is still waiting.
     */
    public void selectTab(int id) {
        // Returns right after the restore, because restoreTab changed the queue being iterated.
        for (SavedTab saved : restoreQueue) {
            if (saved.id == id) {
                restoreTab(saved);
                return;
            }
        }
    }

    /**
     * Restores now the saved tab with this address, if one is still waiting.
     */
    public void openUrl(String url) {
        for (SavedTab saved : restoreQueue) {
            // The first entry with an equal address wins, and an entry with a null address never
            // matches.
            if (saved.url != null && saved.url.equals(url)) {
                restoreTab(saved);
                return;
            }
        }
    }

    /**
     * Marks a tab to be written at the next save.
     */
    public void addTab(Tab tab) {
        saveQueue.add(tab);
    }

    /**
     * Forgets a closed tab: it is no longer restored and its file is deleted.
     */
    public void close(Tab tab) {
        saveQueue.remove(tab);
        // Breaking right after the removal ends the loop before the iterator sees the changed
        // list.
        for (SavedTab saved : restoreQueue) {
            if (saved.id == tab.getTabId()) {
                restoreQueue.remove(saved);
                break;
            }
        }
        // The file is deleted even if the tab never had one; delete then just returns false.
        getTabFile(tab.getTabId()).delete();
    }

    /**
     * Writes the window's normal tabs, in order, with the selected one.
     */
    public void saveState() {
        // setEnabled(false) or destroy makes this do nothing, and the files last written stay as
        // they are.
        if (!enabled || destroyed) {
            return;
        }
        TabModel model = selector.getModel(false);
        List<Integer> ids = new ArrayList<>();
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < model.getCount(); i++) {
            Tab tab = model.getTabAt(i);
            TabState state = tab.saveState();
            // A tab with no state is left out of the list, and its old file, if any, stays on
            // disk.
            if (state == null) {
                continue;
            }
            writeTabState(tab.getTabId(), state);
            ids.add(tab.getTabId());
            urls.add(tab.getUrl());
        }
        // Tabs restored from disk but not created yet keep their place after the live ones.
        for (SavedTab saved : restoreQueue) {
            ids.add(saved.id);
            urls.add(saved.url);
        }
        saveQueue.clear();
        int index = model.getIndex();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(getListFile()))) {
            out.writeInt(LIST_VERSION);
            out.writeInt(ids.size());
            // An index past the written list is stored as -1, so a later restore selects nothing.
            // Example: two written tabs with the selected index 1 store 1.
            out.writeInt(index < ids.size() ? index : -1);
            for (int i = 0; i < ids.size(); i++) {
                out.writeInt(ids.get(i));
                // writeUTF cannot take null, so a missing address is stored as an empty string,
                // and loadState reads it back as empty rather than null.
                out.writeUTF(urls.get(i) == null ? "" : urls.get(i));
            }
        } catch (IOException e) {
            LogUtil.w(TAG, "Can't write the tab list: " + e);
        }
    }

    private void writeTabState(int id, TabState state) {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(getTabFile(id)))) {
            // The tab file holds a presence flag, then the version, title, url and length-prefixed
            // buffer bytes, then appId, parentId, the incognito flag, restoredIndex and
            // lastShowTime.
            TabState.SavedState saved = state.savedState;
            out.writeBoolean(saved != null);
            if (saved != null) {
                // duplicate gives an independent position and limit, so copying the bytes out does
                // not move the saved state's own buffer.
                ByteBuffer buffer = saved.getBuffer().duplicate();
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                out.writeInt(saved.getVersion());
                writeString(out, saved.getTitle());
                writeString(out, saved.getUrl());
                // The length is written before the bytes, so readTabState can size its array and
                // read them with readFully.
                out.writeInt(bytes.length);
                out.write(bytes);
            }
            writeString(out, state.appId);
            out.writeInt(state.parentId);
            out.writeBoolean(state.isIncognito);
            out.writeLong(state.restoredIndex);
            out.writeLong(state.lastShowTime);
        } catch (IOException e) {
            LogUtil.w(TAG, "Can't write tab " + id + ": " + e);
        }
    }

    private TabState readTabState(int id) {
        File file = getTabFile(id);
        if (!file.exists()) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            TabState state = new TabState();
            // Fields are read in exactly the order writeTabState writes them. Changing one side
            // without the other misreads every file.
            if (in.readBoolean()) {
                int version = in.readInt();
                String title = readString(in);
                String url = readString(in);
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                TabState.SavedState saved = new TabState.BufferSavedState(ByteBuffer.wrap(bytes));
                saved.setVersion(version);
                saved.setTitle(title);
                saved.setUrl(url);
                state.savedState = saved;
            }
            state.appId = readString(in);
            state.parentId = in.readInt();
            state.isIncognito = in.readBoolean();
            state.restoredIndex = in.readLong();
            state.lastShowTime = in.readLong();
            return state;
        } catch (IOException e) {
            LogUtil.w(TAG, "Can't read tab " + id + ": " + e);
            return null;
        }
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        // The leading flag lets null survive the round trip, which writeUTF alone cannot do.
        out.writeBoolean(value != null);
        if (value != null) {
            out.writeUTF(value);
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    /**
     * Saves the window's tabs now, so they come back after the switch to incognito.
     */
    public void suspend() {
        // Behaves exactly like saveState, including doing nothing when disabled or destroyed.
        saveState();
    }

    /**
     * Drops the saved tabs that were not restored yet.
     */
    public void release() {
        // Unlike destroy, this leaves the instance usable: a later loadState refills the queue,
        // and saving still works.
        restoreQueue.clear();
        saveQueue.clear();
    }

    /** The number of tabs read from disk by {@link #loadState}. */
    public int getSize() {
        return restoredCount;
    }

    /** The highest tab id read from disk, or -1. */
    public int getLastTabId() {
        return lastTabId;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void destroy() {
        destroyed = true;
        restoreQueue.clear();
        saveQueue.clear();
    }
}
