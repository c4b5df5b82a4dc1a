package com.dalmero.player;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A live channel row of the catalog grid. The grid's selector is transparent for live rows, so the
 * row draws its own state background (StudioUi.channelStates): it shows the focused look while it
 * is the grid's selected row and the grid has focus. The adapter adds the children.
 */
final class ChannelRow extends LinearLayout {
    ChannelRow(Context context) { super(context); }

    @Override protected int[] onCreateDrawableState(int extraSpace) {
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        // The grid marks its selected row selected; with the grid focused it looks focused. The grid
        // selects a row only while it has focus, and during layout before it attaches the row, so a
        // selected row without a parent is taken as focused too.
        if (isSelected() && (!(getParent() instanceof View) || ((View) getParent()).hasFocus()))
            mergeDrawableStates(state, new int[] {android.R.attr.state_focused});
        return state;
    }
}
