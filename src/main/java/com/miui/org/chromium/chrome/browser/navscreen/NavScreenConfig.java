/*
 * Reads the overview's card spacing, title bar height, top inset and animation lengths from
 * resources once, in the constructor, and keeps them in final fields. NavStackLayoutAlgorithm
 * reads the margin, title height and peek share from it, so a change to these resources only takes
 * effect in a config made afterwards.
 */
package com.miui.org.chromium.chrome.browser.navscreen;

import android.content.Context;
import android.content.res.Resources;

import com.miui.org.chromium.chrome.R;

/**
 * Sizes and timings of the tab overview, read once from the resources when the screen is made.
 */
public class NavScreenConfig {
    /**
     * How far the stack may be dragged past either end, in scroll units (one unit is the distance
     * between two rows of cards). NavScreenTouchHandler damps a drag to nothing at this amount.
     */
    public static final float maxOverscroll = 0.5f;

    /** Space around the stack and between two cards, in pixels. */
    public final int cardMargin;
    /** Height of the bar above a card's page picture that holds its title and close button. */
    public final int cardTitleHeight;
    /** Space kept free above the stack for the overview's title, in pixels. */
    public final int stackTopInset;
    /**
     * In the stacked (vertical) layout each card covers the one before it but for this share of
     * the card's height.
     */
    public final float stackedPeekFraction;
    /** Length of the enter and exit transitions, in milliseconds. */
    public final int transitionDuration;
    /** Length of a swiped card's slide off or back, in milliseconds. */
    public final int swipeDuration;

    public NavScreenConfig(Context context) {
        Resources res = context.getResources();
        // getDimensionPixelSize rounds each dimension to whole pixels, and a nonzero dimension
        // never rounds down to zero.
        cardMargin = res.getDimensionPixelSize(R.dimen.nav_card_margin);
        cardTitleHeight = res.getDimensionPixelSize(R.dimen.nav_card_title_height);
        stackTopInset = res.getDimensionPixelSize(R.dimen.nav_stack_top_inset);
        // Fixed in code, so every screen gets the same share. For example, a 200-pixel card puts
        // its row (int)(200 * 0.3) = 60 pixels below the one before, unless the title bar is
        // taller than that.
        stackedPeekFraction = 0.3f;
        // getInteger returns the resource as it stands; nothing here checks its range.
        transitionDuration = res.getInteger(R.integer.nav_screen_transition_duration);
        swipeDuration = res.getInteger(R.integer.nav_screen_swipe_duration);
    }
}
