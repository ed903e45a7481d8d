/*
 * Keeps the pages in memory in an ordered list. addNewPage appends, the lookup clamps the page
 * number into range, and clearData empties the list for a new session.
 */
package com.miui.org.chromium.chrome.browser.readmode;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of one reading session in the order they were appended. Page numbers count from 1,
 * as the reader page reports them; 0 (nothing reported yet) means the first page.
 */
public class ReadModeBookMarksManager {
    private final List<ReadModeBookMarksInfo> pages = new ArrayList<>();

    public void addNewPage(String title, String url) {
        pages.add(new ReadModeBookMarksInfo(title, url));
    }

    /**
     * A number past the last page gives the last page; null only when no page was added.
     */
    public ReadModeBookMarksInfo getReadModeBookMarksByPageNum(int pageNum) {
        if (pages.isEmpty()) {
            return null;
        }
        // Clamps the number to 1..size, then moves to a 0-based index; with 3 pages, 0 gives index
        // 0, 2 gives 1 and 7 gives 2.
        int index = Math.min(Math.max(pageNum, 1), pages.size()) - 1;
        return pages.get(index);
    }

    public void clearData() {
        pages.clear();
    }
}
