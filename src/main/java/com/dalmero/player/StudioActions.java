/*
 * Lays out a row of action views that turns into a vertical stack when their combined natural
 * width does not fit, and keeps D-pad focus moving consistently in either arrangement.
 * connectAbove records the view that sits above the actions and installs key listeners on it and
 * on each current child. onMeasure then picks the orientation and rewrites each child's next-focus
 * ids to match. Both read the shared above field and the current orientation, so the listeners
 * follow whichever layout the last measure chose.
 */
package com.dalmero.player;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

final class StudioActions extends LinearLayout {
    /**
     * The view focus returns to when moving up out of the actions; null until connectAbove runs,
     * and onMeasure skips focus-id wiring while it is null.
     */
    private View above;

    StudioActions(Context ctx) {
        super(ctx);
        setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        setBaselineAligned(false);
    }

    /**
     * Must run after the action views are added: only children present now get a key listener.
     * Handlers move focus on ACTION_DOWN but return true for both down and up, so the matching up
     * event is consumed too.
     */
    void connectAbove(View view, View firstAction) {
        above = view;
        view.setNextFocusDownId(firstAction.getId());
        // D-pad down from the view above always lands on firstAction, overriding the framework's
        // geometric focus search.
        view.setOnKeyListener((v, code, event) -> {
            if (code != KeyEvent.KEYCODE_DPAD_DOWN) return false;
            if (event.getAction() == KeyEvent.ACTION_DOWN) firstAction.requestFocus();
            return true;
        });
        for (int i = 0; i < getChildCount(); i++) {
            final int index = i;
            getChildAt(i).setOnKeyListener((v, code, event) -> {
                if (getOrientation() == HORIZONTAL
                        && (code == KeyEvent.KEYCODE_DPAD_LEFT
                        || code == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                    // Right is +1 and left is -1 in child order, flipped under RTL; disabled
                    // children are skipped, and running off either end returns false so the
                    // framework handles the key. Example: RTL, index 2, LEFT gives delta +1 and
                    // target 3.
                    int delta = code == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1;
                    if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) delta = -delta;
                    int target = index + delta;
                    while (target >= 0 && target < getChildCount()
                            && !getChildAt(target).isEnabled()) target += delta;
                    if (target < 0 || target >= getChildCount()) return false;
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        getChildAt(target).requestFocus();
                    }
                    return true;
                }
                if (code != KeyEvent.KEYCODE_DPAD_UP
                        && code != KeyEvent.KEYCODE_DPAD_DOWN) return false;
                // Horizontal: up goes to above and down targets the child itself, which keeps
                // focus in the row. Vertical: up goes to the previous child (above for the first)
                // and down to the next, clamped so the last child targets itself.
                View target = code == KeyEvent.KEYCODE_DPAD_UP
                        ? (getOrientation() == HORIZONTAL || index == 0
                        ? above : getChildAt(index - 1))
                        : (getOrientation() == HORIZONTAL ? v
                        : getChildAt(Math.min(index + 1, getChildCount() - 1)));
                // When the chosen target is disabled, scan from this child in the key's direction
                // for an enabled one; if none exists, focus falls back to above even for down.
                // Example: vertical, index 1, UP with child 0 disabled scans 0 then -1 and lands
                // on above.
                if (!target.isEnabled()) {
                    int direction = code == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1;
                    int enabled = index + direction;
                    while (enabled >= 0 && enabled < getChildCount()
                            && !getChildAt(enabled).isEnabled()) enabled += direction;
                    target = enabled >= 0 && enabled < getChildCount()
                            ? getChildAt(enabled) : above;
                }
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    target.requestFocus();
                }
                return true;
            });
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Measures every non-GONE child without constraints and adds its margins; if the total
        // exceeds the width left inside padding, the row becomes vertical. Example: 600px
        // available and three 220px children sum to 660, so VERTICAL.
        int available = MeasureSpec.getSize(widthSpec)
                - getPaddingLeft() - getPaddingRight();
        int natural = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            child.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            LayoutParams p = (LayoutParams) child.getLayoutParams();
            // Resolving direction first makes start/end margins show up in leftMargin and
            // rightMargin.
            p.resolveLayoutDirection(getLayoutDirection());
            natural += child.getMeasuredWidth() + p.leftMargin + p.rightMargin;
        }
        setOrientation(natural > available ? VERTICAL : HORIZONTAL);
        // Mirrors the key listener rules in next-focus ids so focus search agrees with them;
        // left/right neighbours swap under RTL and are set to NO_ID when vertical.
        if (above != null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                View before = getOrientation() == HORIZONTAL || i == 0
                        ? above : getChildAt(i - 1);
                child.setNextFocusUpId(before.getId());
                View after = getOrientation() == HORIZONTAL ? child
                        : getChildAt(Math.min(i + 1, getChildCount() - 1));
                child.setNextFocusDownId(after.getId());
                int previous = i + (getLayoutDirection()
                        == View.LAYOUT_DIRECTION_RTL ? 1 : -1);
                int next = i + (getLayoutDirection()
                        == View.LAYOUT_DIRECTION_RTL ? -1 : 1);
                child.setNextFocusLeftId(getOrientation() == HORIZONTAL
                        && previous >= 0 && previous < getChildCount()
                        ? getChildAt(previous).getId() : View.NO_ID);
                child.setNextFocusRightId(getOrientation() == HORIZONTAL
                        && next >= 0 && next < getChildCount()
                        ? getChildAt(next).getId() : View.NO_ID);
            }
        }
        // Runs last so LinearLayout measures with the orientation chosen above.
        super.onMeasure(widthSpec, heightSpec);
    }
}
