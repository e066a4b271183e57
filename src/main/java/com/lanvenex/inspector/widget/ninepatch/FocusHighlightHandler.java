package com.lanvenex.inspector.widget.ninepatch;

import android.view.View;

/**
 * Handles animation for a card when an item is focused or defocused.
 */
public interface FocusHighlightHandler {
    /**
     * Animates the view to create highlight when the view is focused or defocused.
     */
    public void onItemFocused(View view, boolean focused);

    /**
     * Handles the initialization of the card view for the animation before it is displayed.
     */
    public void onInitializeView(View view);
}
