/*
 * Turns the overview's size, insets, column count, layout mode and tab count into a card size, a
 * row step and a maximum scroll. update works all of these out and keeps them in fields. The
 * getters then place card i in column i % columns and row i / columns, and move the row's top up
 * by the scroll times the row step. update must run whenever any of its inputs changes, and before
 * positions or scroll bounds are asked for.
 */
package com.miui.org.chromium.chrome.browser.navscreen;

/**
 * Works out where each card of the tab overview sits for a given stack scroll. Cards are laid out
 * in rows of one or more columns, top to bottom in tab order. The scroll is counted in rows: at
 * scroll s the first row starts s rows above the top of the stack area. In the stacked layout the
 * rows overlap, each card leaving only a strip of the one before it in view.
 */
public class NavStackLayoutAlgorithm {
    private final NavScreenConfig config;
    private int columns = 1;
    private int cardWidth;
    private int cardHeight;
    /**
     * Starts at 1 and is never set below 1, because scroll and pixel conversions divide by it.
     */
    private int rowStep = 1;
    private int firstLeft;
    private int firstTop;
    private int areaHeight;
    private int count;
    private float maxScroll;

    public NavStackLayoutAlgorithm(NavScreenConfig config) {
        this.config = config;
    }

    /**
     * Recomputes the card size and positions.
     *
     * @param width       Width of the overview, in pixels.
     * @param height      Height of the overview, in pixels.
     * @param topInset    Space kept free at the top (title, hints).
     * @param bottomInset Space kept free at the bottom (bottom bar).
     * @param columnCount Cards per row.
     * @param stacked     Whether the rows overlap.
     * @param tabCount    Number of cards.
     */
    public void update(int width, int height, int topInset, int bottomInset, int columnCount,
                       boolean stacked, int tabCount) {
        int margin = config.cardMargin;
        // A column count below one is treated as one.
        columns = Math.max(1, columnCount);
        count = tabCount;
        firstTop = topInset + margin;
        // The height the stack may use, between the top margin and the bottom inset; it is never
        // less than 1 pixel.
        areaHeight = Math.max(1, height - bottomInset - margin - firstTop);
        int availableWidth = Math.max(1, width - 2 * margin);
        // Integer division. For example, a width of 1080, a margin of 20 and 2 columns give (1040
        // - 20) / 2 = 510. Any leftover pixel is split to the sides by the centring below.
        cardWidth = Math.max(1, (availableWidth - (columns - 1) * margin) / columns);
        // The page picture keeps the overview's own proportions, under the card's title bar.
        float aspect = width > 0 ? (float) height / width : 1f;
        // For example, a 510-pixel card on a 1080 by 1920 overview gets a 906-pixel picture, and
        // with a 48-pixel title bar the card is 954 pixels tall.
        cardHeight = (int) (cardWidth * aspect) + config.cardTitleHeight;
        // Caps the card height at a share of the stack area: three quarters when stacked, half
        // with several columns, nine tenths with one column. The cap never goes below the title
        // bar height, but it can leave no room for the picture.
        int maxCardHeight = (int) (areaHeight * (stacked ? 0.75f : (columns > 1 ? 0.5f : 0.9f)));
        if (cardHeight > maxCardHeight) {
            cardHeight = Math.max(config.cardTitleHeight, maxCardHeight);
        }
        // Cards of a row are centred in the width.
        int rowWidth = columns * cardWidth + (columns - 1) * margin;
        firstLeft = (width - rowWidth) / 2;
        // Stacked rows move down by the peek share of the card, but never by less than the title
        // bar, so every title stays visible. Flat rows move down by a whole card plus the margin.
        rowStep = stacked ? Math.max(config.cardTitleHeight, (int) (cardHeight * config.stackedPeekFraction))
                : cardHeight + margin;
        rowStep = Math.max(1, rowStep);
        // Ceiling division: 5 cards in 2 columns make 3 rows.
        int rows = (count + columns - 1) / columns;
        int contentHeight = rows == 0 ? 0 : (rows - 1) * rowStep + cardHeight;
        // The scroll that brings the last row's bottom to the area's bottom. For example, 3 rows
        // with a 200-pixel step and a 180-pixel card give a 580-pixel content height; in a
        // 500-pixel area the maximum is 80 / 200 = 0.4. It is zero when everything fits.
        maxScroll = Math.max(0f, (float) (contentHeight - areaHeight) / rowStep);
    }

    public int getCardWidth() {
        return cardWidth;
    }

    public int getCardHeight() {
        return cardHeight;
    }

    /** Pixels between the tops of two rows: the length of one scroll unit. */
    public int getRowStep() {
        return rowStep;
    }

    public int getCardLeft(int index) {
        return firstLeft + (index % columns) * (cardWidth + config.cardMargin);
    }

    public int getCardTop(int index, float stackScroll) {
        // Integer division picks the row, and rounding comes only after scaling, so a fractional
        // scroll still moves the cards by whole pixels.
        return firstTop + Math.round(((index / columns) - stackScroll) * rowStep);
    }

    /** The scroll that a finger at y pixels stands for: y counted in rows. */
    public float getScrollForY(int y) {
        return (float) y / rowStep;
    }

    public float getMinScroll() {
        return 0f;
    }

    public float getMaxScroll() {
        return maxScroll;
    }

    /**
     * The scroll, within bounds, that puts the card at index in the middle of the stack area.
     */
    public float getScrollToCenter(int index) {
        if (index < 0) {
            return getMinScroll();
        }
        // For example, row 4 with a 200-pixel step, a 180-pixel card and a 500-pixel area gives
        // (800 + 90 - 250) / 200 = 3.2. The result is then clamped to the scroll range.
        float scroll = ((index / columns) * rowStep + cardHeight / 2f - areaHeight / 2f) / rowStep;
        return Math.max(getMinScroll(), Math.min(getMaxScroll(), scroll));
    }
}
