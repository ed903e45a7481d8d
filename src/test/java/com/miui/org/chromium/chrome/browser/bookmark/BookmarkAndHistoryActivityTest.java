/*
 * Drives the bookmarks and history screen end to end in Robolectric with a paused main looper.
 * Lists load off the main thread, so waitFor idles the looper and polls a condition. The screen is
 * opened again after each step because a tap that opens a page finishes the activity. Helpers read
 * the provider directly, so the stored rows can be checked apart from what the list shows. row
 * lays a list out so that it has child views to click, and findMenu finds the action mode's menu.
 * Screens this one starts are checked through their intents, then built from those intents and
 * driven directly.
 */
package com.miui.org.chromium.chrome.browser.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.ChromeTabbedActivity;
import com.miui.org.chromium.chrome.browser.external.BookmarkDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import miui.globalbrowser.common_business.constants.BrowserContract;
import miui.globalbrowser.common_business.provider.KvPrefs;

/**
 * The bookmarks and history screen: a page added from its menu is listed and opens in the browser,
 * it is edited and deleted, a folder is made, a page picked in its folder opens; the visited pages
 * are listed by day, one opens, one is deleted and all are cleared.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class BookmarkAndHistoryActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Preferences are set up against this test's Application before any screen reads them.
        KvPrefs.initPrefs(app);
    }

    /** Loaders, save threads and the history thread work off the main thread: wait for them. */
    private static void waitFor(BooleanSupplier done) {
        // Allows 200 rounds of about 10 ms, roughly 2 seconds. The looper is idled before each
        // check so that results posted back to the main thread, such as loader deliveries, become
        // visible.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt is turned into a test failure, because the supplier interface
                // cannot throw checked exceptions.
                throw new AssertionError(e);
            }
        }
        // Reached only if the condition never held within the rounds allowed.
        throw new AssertionError("timed out");
    }

    /**
     * Every call builds a new activity taken through setup, so its lists reload from the provider
     * rather than reuse an earlier screen's state.
     */
    private BookmarkAndHistoryActivity open() {
        ActivityController<BookmarkAndHistoryActivity> c = Robolectric.buildActivity(
                BookmarkAndHistoryActivity.class, new Intent(app, BookmarkAndHistoryActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    private int count(android.net.Uri uri, String where) {
        try (Cursor c = app.getContentResolver().query(uri, null, where, null, null)) {
            // A null cursor counts as zero rows, so a missing result fails on the count rather
            // than with an exception.
            return c == null ? 0 : c.getCount();
        }
    }

    private String bookmarkTitle(String url) {
        // folder = 0 limits the match to pages, so a folder with a matching url cannot answer.
        try (Cursor c = app.getContentResolver().query(BrowserContract.BookmarksContract.uri,
                new String[]{"title"}, "url = ? AND folder = 0", new String[]{url}, null)) {
            // Returns null when no page has that url; the delete step waits for exactly that.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The bookmark editor the screen starts, filled in and saved. */
    private void saveInEditor(Intent editorIntent, String title, String url) {
        // The editor is built from the intent the screen started, so it receives that intent's
        // extras, such as the url that the edit intent carries.
        AddQuickLinkOrBookmarkActivity editor = Robolectric.buildActivity(
                AddQuickLinkOrBookmarkActivity.class, editorIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) editor.findViewById(R.id.title_edit)).setText(title);
        ((EditText) editor.findViewById(R.id.url_edit)).setText(url);
        // The test treats button2 as the editor's save button.
        editor.findViewById(android.R.id.button2).performClick();
        // Saving completes when the editor finishes, and that may happen after the click returns.
        waitFor(editor::isFinishing);
    }

    private static ListView bookmarkList(android.app.Activity activity) {
        return activity.findViewById(R.id.bookmark_list);
    }

    /**
     * A ListView makes child rows only after it is measured and laid out. A fixed 720 by 1280 area
     * is used for that here.
     */
    private static View row(ListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        // getChildAt counts only the visible children, so the adapter position is shifted by the
        // first visible one; at position 0 in an unscrolled list the index is 0.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * Searches the view tree depth first and returns the menu of the first ActionMenuView it
     * finds, or null when there is none.
     */
    private static android.view.Menu findMenu(View v) {
        if (v instanceof androidx.appcompat.widget.ActionMenuView) {
            return ((androidx.appcompat.widget.ActionMenuView) v).getMenu();
        }
        // For a view that is not a ViewGroup the loop condition fails at once, so a leaf view
        // gives null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            android.view.Menu m = findMenu(((ViewGroup) v).getChildAt(i));
            if (m != null) return m;
        }
        return null;
    }

    @Test
    public void aBookmarkIsAddedOpenedEditedAndDeleted() {
        BookmarkAndHistoryActivity activity = open();
        // clickMenuItem returns true only when the activity handled the item, which makes the
        // assertion prove the item exists.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.add_bookmark_item));
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddQuickLinkOrBookmarkActivity.class.getName(), add.getComponent().getClassName());
        saveInEditor(add, "Example", "http://example.com/page");
        assertEquals("Example", bookmarkTitle("http://example.com/page"));

        // The list shows it; a tap opens it in the browser and closes the screen.
        activity = open();
        ListView list = bookmarkList(activity);
        // The list has an adapter only after the loader delivers, so both the adapter's presence
        // and its count are waited for.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.performItemClick(row(list, 0), 0, list.getItemIdAtPosition(0));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChromeTabbedActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.com/page", view.getDataString());
        // Opening a page also finishes the screen, so the next step has to open a fresh one.
        assertTrue(activity.isFinishing());

        // Edit mode: the row's edit button opens the editor on that bookmark.
        activity = open();
        ListView list2 = bookmarkList(activity);
        waitFor(() -> list2.getAdapter() != null && list2.getAdapter().getCount() == 1);
        shadowOf(activity).clickMenuItem(R.id.edit_bookmarks_item);
        // Idling lets the switch to edit mode redraw the rows, so each row's edit button exists
        // before it is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        row(list2, 0).findViewById(R.id.edit_button).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        // The edit intent names the bookmark by its url.
        assertEquals("http://example.com/page", edit.getStringExtra("url"));
        saveInEditor(edit, "Renamed", "http://example.com/page");
        assertEquals("Renamed", bookmarkTitle("http://example.com/page"));

        // Still in edit mode: the row is checked and deleted.
        waitFor(() -> list2.getAdapter().getCount() == 1);
        // In edit mode a tap checks the row instead of opening it.
        list2.performItemClick(row(list2, 0), 0, list2.getItemIdAtPosition(0));
        // Delete sits in the action mode's menu (its overflow on a narrow screen).
        android.view.Menu modeMenu = findMenu(activity.findViewById(R.id.action_context_bar));
        assertTrue(modeMenu.findItem(R.id.action_delete_selected).isEnabled());
        assertTrue(modeMenu.performIdentifierAction(R.id.action_delete_selected, 0));
        // The delete completes off the main thread, so the test polls until the provider no longer
        // holds the page.
        waitFor(() -> bookmarkTitle("http://example.com/page") == null);
        // Once the selection is deleted, the adapter leaves selection mode.
        assertFalse(((BookmarkCursorAdapter) list2.getAdapter()).isSelectionMode());
    }

    @Test
    public void aPagePickedInAFolderOpensInTheBrowser() {
        // Parent 1 is the root folder, so the new folder is listed at the top level.
        BookmarkDatabase.addBookmark(app, true, null, "Reading", null, 1L);
        long folder;
        try (Cursor c = app.getContentResolver().query(BrowserContract.BookmarksContract.uri, new String[]{"_id"},
                "folder = 1 AND title = 'Reading'", null, null)) {
            assertTrue(c.moveToFirst());
            folder = c.getLong(0);
        }
        // The page goes inside the folder, so the root list holds only the folder, which gives the
        // count of 1 waited for below.
        BookmarkDatabase.addBookmark(app, false, "http://example.com/news", "News", null, folder);

        // A tap on the folder opens the folder screen for a result.
        BookmarkAndHistoryActivity activity = open();
        ListView list = bookmarkList(activity);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.performItemClick(row(list, 0), 0, list.getItemIdAtPosition(0));
        // Opening a folder starts its screen for a result, and the request code tells the two
        // flows apart.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BookmarkContentActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(BookmarkDatabase.REQUEST_OPEN_FOLDER, asked.requestCode);

        // A tap on the page there answers it, and the bookmarks screen opens it in the browser.
        BookmarkContentActivity folderScreen = Robolectric.buildActivity(BookmarkContentActivity.class, asked.intent).setup().get();
        ListView pages = bookmarkList(folderScreen);
        waitFor(() -> pages.getAdapter() != null && pages.getAdapter().getCount() == 1);
        pages.performItemClick(row(pages, 0), 0, pages.getItemIdAtPosition(0));
        // A tap on a page sets the result and finishes the folder screen instead of opening the
        // page itself.
        assertTrue(folderScreen.isFinishing());
        // The folder screen's result code and intent are passed back to the bookmarks screen,
        // which handles them as if the folder screen had returned, and then opens the page.
        shadowOf(activity).receiveResult(asked.intent, shadowOf(folderScreen).getResultCode(), shadowOf(folderScreen).getResultIntent());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChromeTabbedActivity.class.getName(), view.getComponent().getClassName());
        assertEquals("http://example.com/news", view.getDataString());
    }

    @Test
    public void aFolderIsMadeOnceByName() {
        BookmarkAndHistoryActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.new_folder_item);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.folder_name_edit);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An empty name is refused with an error on the field, and no folder is made.
        assertEquals(app.getString(R.string.folder_name_empty), name.getError().toString());

        name.setText("Reading");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog closes only after the save, and that can come after the click.
        waitFor(() -> !dialog.isShowing());
        assertEquals(1, count(BrowserContract.BookmarksContract.uri, "folder = 1 AND title = 'Reading'"));

        // A second folder of the same name is refused.
        shadowOf(activity).clickMenuItem(R.id.new_folder_item);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name2 = again.findViewById(R.id.folder_name_edit);
        name2.setText("Reading");
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A name that is already used is refused with the same kind of field error, and the dialog
        // stays open for another try.
        assertEquals(app.getString(R.string.folder_name_exists), name2.getError().toString());
        assertTrue(again.isShowing());
    }

    @Test
    public void visitedPagesAreListedOpenedDeletedAndCleared() {
        DataController history = DataController.getInstance(app);
        // Three visits to two addresses: a.example twice and b.example once, with a.example
        // visited last.
        history.updateVisitedHistory("https://a.example/");
        history.updateVisitedHistory("https://b.example/");
        history.updateVisitedHistory("https://a.example/");
        // Writes go through the history thread, so the test waits for one row at 2 visits and two
        // rows with visits.
        waitFor(() -> count(BrowserContract.HistoryContract.uri, "visits = 2") == 1
                && count(BrowserContract.HistoryContract.uri, "visits > 0") == 2);

        BookmarkAndHistoryActivity activity = open();
        ExpandableListView list = activity.findViewById(R.id.history_list);
        // Both visits were made today, so there is one day group.
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 1);
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
        assertEquals(app.getString(R.string.history_today),
                ((android.widget.TextView) list.getExpandableListAdapter()
                        .getGroupView(0, true, null, list).findViewById(R.id.group_title)).getText().toString());

        // Newest first: a tap on the first page opens it in the browser.
        View first = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        // Flat position 1 is the first child, since position 0 is the day header.
        assertTrue(list.performItemClick(first, 1, list.getExpandableListAdapter().getChildId(0, 0)));
        Intent view = shadowOf(activity).getNextStartedActivity();
        // The first child is a.example, the page visited most recently.
        assertEquals("https://a.example/", view.getDataString());

        // A long press on a page offers to delete it.
        activity = open();
        ExpandableListView list1 = activity.findViewById(R.id.history_list);
        waitFor(() -> list1.getExpandableListAdapter().getGroupCount() == 1);
        list1.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list1.layout(0, 0, 720, 1280);
        // After layout the children are the header at 0, a.example at 1 and b.example at 2, so
        // index 2 is the b.example row.
        assertTrue(list1.showContextMenuForChild(list1.getChildAt(2)));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        // Position 1 in the context menu is the delete entry, as the removal of b.example shows.
        items.performItemClick(null, 1, items.getItemIdAtPosition(1));
        waitFor(() -> list1.getExpandableListAdapter().getChildrenCount(0) == 1);
        assertEquals(1, count(BrowserContract.HistoryContract.uri, "url = 'https://a.example/'"));
        assertEquals(0, count(BrowserContract.HistoryContract.uri, "url = 'https://b.example/'"));

        // Clear all, through the menu's confirmation.
        activity = open();
        ExpandableListView list2 = activity.findViewById(R.id.history_list);
        waitFor(() -> list2.getExpandableListAdapter().getGroupCount() == 1);
        // The history page's menu works while its tab is shown.
        activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(1));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(R.id.history_clear_all);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clearing happens off the main thread; the list reaches zero groups once the provider has
        // no visits left.
        waitFor(() -> list2.getExpandableListAdapter().getGroupCount() == 0);
        assertEquals(0, count(BrowserContract.HistoryContract.uri, "visits > 0"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.history_empty_view).getVisibility());
    }
}
