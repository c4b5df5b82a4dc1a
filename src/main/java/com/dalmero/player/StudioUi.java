/*
 * Holds the app's shared palette, text sizes and spacing, and builds the drawables and button
 * styles that screens and dialogs apply. Sizes are kept in dp or sp and converted through dp()
 * when a drawable or padding is built. The state drawables are StateListDrawables whose entries
 * are checked in insertion order with the first match used, so specific states are added before
 * broader ones and the empty state set comes last as the default. arabic() decides text direction
 * from the hosting activity when one can be found.
 */
package com.dalmero.player;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

final class StudioUi {
    /**
     * Opaque dark-theme colors; LIME is the accent used for every focus stroke and selection mark
     * here.
     */
    static final int BG = Color.rgb(13, 18, 15);
    static final int SURFACE = Color.rgb(23, 30, 25);
    static final int RAISED = Color.rgb(42, 56, 40);
    static final int TEXT = Color.rgb(242, 245, 238);
    static final int MUTED = Color.rgb(163, 175, 163);
    static final int LIME = Color.rgb(206, 243, 108);
    static final int SELECTED = Color.rgb(35, 48, 28);

    /**
     * Text sizes in sp, as type() passes them to TextView.setTextSize.
     */
    static final int PAGE = 28;
    static final int SETTINGS_TITLE = 26;
    static final int SECTION = 20;
    static final int RAIL = 15;
    static final int BODY = 16;
    static final int CAPTION = 14;
    static final int OVERLINE = 13;
    static final int BUTTON = 16;
    static final int DIALOG = 22;

    /**
     * Spacing and heights in dp, converted with dp() where used.
     */
    static final int SPACE_XS = 4;
    static final int SPACE_S = 8;
    static final int SPACE_M = 12;
    static final int SPACE_L = 16;
    static final int INSET = 16;
    static final int SPACE_XL = 24;
    static final int SPACE_XXL = 32;
    static final int GAP = 8;
    static final int NAV_BAR_HEIGHT = 64;
    static final int TOP_BAR_HEIGHT = 52;
    static final int RAIL_ROW = 40;
    static final int ACTION_HEIGHT = 48;
    static final int ROW_HEIGHT = 52;
    static final int HEADER_HEIGHT = 44;
    static final int NAV_HEIGHT = 44;
    static final int GROUP = 17;
    static final int RADIUS = 12;

    /**
     * Pressed and focused share one drawable: a dark green fill with a 2dp lime stroke, replacing
     * rounded's SURFACE color. Selected alone gets a plain darker fill, and every other state the
     * SURFACE card, all with 10dp corners.
     */
    static StateListDrawable channelStates(Context ctx) {
        StateListDrawable result = new StateListDrawable();
        GradientDrawable active = rounded(ctx, SURFACE, 10, 0);
        active.setColor(0xFF243620);
        active.setStroke(dp(ctx, 2), LIME);
        result.addState(new int[] {android.R.attr.state_pressed}, active);
        result.addState(new int[] {android.R.attr.state_focused}, active);
        result.addState(new int[] {android.R.attr.state_selected},
                rounded(ctx, 0xFF20301B, 10, 0));
        result.addState(new int[0], rounded(ctx, SURFACE, 10, 0));
        return result;
    }

    /**
     * 12dp on TV or wide layouts, 16dp otherwise.
     */
    static int pageInset(Context ctx, boolean tv, boolean wide) {
        return dp(ctx, !tv && !wide ? INSET : SPACE_M);
    }

    static StateListDrawable navStates(Context ctx, float topRadius) {
        // Defaults to the navigation bar style with the side mark.
        return navStates(ctx, topRadius, true);
    }

    static StateListDrawable navStates(Context ctx, float topRadius,
            boolean navigationBar) {
        // Disabled comes first so a disabled item shows transparent even when focused. Selected
        // plus focused precedes focused alone so the current item keeps its mark while focused;
        // with navigationBar false the selected states use the plain fills.
        StateListDrawable result = new StateListDrawable();
        result.addState(new int[] {-android.R.attr.state_enabled},
                rounded(ctx, Color.TRANSPARENT, topRadius, 0));
        result.addState(new int[] {android.R.attr.state_pressed},
                rounded(ctx, RAISED, topRadius, 2));
        Drawable currentFocus = rounded(ctx, RAISED, topRadius, 2);
        result.addState(new int[] {android.R.attr.state_selected,
                android.R.attr.state_focused}, navigationBar
                ? marked(ctx, currentFocus) : currentFocus);
        result.addState(new int[] {android.R.attr.state_focused},
                rounded(ctx, RAISED, topRadius, 2));
        Drawable current = rounded(ctx, SELECTED, topRadius, 0);
        result.addState(new int[] {android.R.attr.state_selected},
                navigationBar ? marked(ctx, current) : current);
        result.addState(new int[0],
                rounded(ctx, Color.TRANSPARENT, topRadius, 0));
        return result;
    }

    /**
     * Radius is in dp; a stroke, always LIME, is added only when strokeDp is positive.
     */
    static GradientDrawable rounded(Context ctx, int color, float radius,
            int strokeDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(ctx, radius));
        if (strokeDp > 0) drawable.setStroke(dp(ctx, strokeDp), LIME);
        return drawable;
    }

    static Drawable marked(Context ctx, Drawable background) {
        // Layer 1 is a 3dp by 20dp lime bar, vertically centered at the start edge and inset 4dp
        // from it; start follows layout direction, so the bar moves to the right under RTL.
        GradientDrawable mark = new GradientDrawable();
        mark.setColor(LIME);
        mark.setCornerRadius(dp(ctx, 2));
        LayerDrawable result = new LayerDrawable(
                new Drawable[] {background, mark});
        result.setLayerGravity(1, Gravity.START | Gravity.CENTER_VERTICAL);
        result.setLayerWidth(1, dp(ctx, 3));
        result.setLayerHeight(1, dp(ctx, 20));
        result.setLayerInsetStart(1, dp(ctx, 4));
        return result;
    }

    static GradientDrawable group(Context ctx) {
        return rounded(ctx, SURFACE, RADIUS, 0);
    }

    /**
     * Builds on button() and then overrides its gravity, height, padding and background for a list
     * row. leading 0 means no icon; the end chevron uses ic_back in Arabic and ic_arrow otherwise,
     * and the relative drawables keep it on the end side either way.
     */
    static void row(Button button, int leading) {
        Context ctx = button.getContext();
        button(button);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setMinimumHeight(dp(ctx, ROW_HEIGHT));
        button.setPadding(dp(ctx, INSET), 0, dp(ctx, INSET), 0);
        button.setCompoundDrawablePadding(dp(ctx, SPACE_M));
        button.setBackground(navStates(ctx, 10));
        button.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        Drawable icon = leading == 0 ? null
                : Visuals.icon(ctx, leading, 20, LIME);
        Drawable chevron = Visuals.icon(ctx, arabic(ctx)
                ? R.drawable.ic_back
                : R.drawable.ic_arrow, 16, MUTED);
        button.setCompoundDrawablesRelative(icon, null, chevron, null);
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. Example: density 1.5 and 3dp
     * give 4.5 + 0.5 = 5px.
     */
    static int dp(Context ctx, float value) {
        return (int) (ctx.getResources().getDisplayMetrics().density * value
                + 0.5f);
    }

    /**
     * Walks the ContextWrapper chain so a themed or dialog context still finds a MainActivity or
     * PlayerActivity and uses its ar flag. Stops when getBaseContext returns the same context or a
     * non-wrapper, then falls back to the configuration's RTL layout direction.
     */
    static boolean arabic(Context ctx) {
        Context current = ctx;
        while (current instanceof ContextWrapper) {
            if (current instanceof MainActivity) {
                return ((MainActivity) current).ar;
            }
            if (current instanceof PlayerActivity) {
                return ((PlayerActivity) current).ar;
            }
            Context next = ((ContextWrapper) current).getBaseContext();
            if (next == current) break;
            current = next;
        }
        return ctx.getResources().getConfiguration().getLayoutDirection()
                == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * 12dp rounded fill, with a 2dp lime stroke only when focused.
     */
    static GradientDrawable surface(Context ctx, int color, boolean focused) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(ctx, RADIUS));
        if (focused) drawable.setStroke(dp(ctx, 2), LIME);
        return drawable;
    }

    /**
     * weight goes only to Visuals.typography; size and color are set directly.
     */
    static void type(TextView text, int sp, int weight, int color) {
        text.setTextSize(sp);
        text.setTextColor(color);
        Visuals.typography(text, weight);
    }

    static StateListDrawable states(Context ctx, int base) {
        return states(ctx, base, false);
    }

    /**
     * framed squares the corners of the surface.
     */
    static GradientDrawable stateSurface(Context ctx, int color, boolean focused,
            boolean framed) {
        GradientDrawable drawable = surface(ctx, color, focused);
        if (framed) drawable.setCornerRadius(0f);
        return drawable;
    }

    /**
     * base colors only the default state; pressed, selected-and-focused and focused use brighter
     * fills with a 2dp lime stroke, and selected alone a 1dp lime outline. Unframed disabled and
     * default states get a 1dp grey-green outline.
     */
    static StateListDrawable states(Context ctx, int base, boolean framed) {
        StateListDrawable result = new StateListDrawable();
        GradientDrawable disabled = stateSurface(ctx, SURFACE, false, framed);
        if (!framed) {
            disabled.setStroke(dp(ctx, 1), Color.rgb(53, 65, 54));
        }
        result.addState(new int[] {-android.R.attr.state_enabled}, disabled);
        result.addState(new int[] {android.R.attr.state_pressed},
                stateSurface(ctx, 0xFF45582C, true, framed));
        result.addState(new int[] {android.R.attr.state_selected,
                        android.R.attr.state_focused},
                stateSurface(ctx, 0xFF354A25, true, framed));
        result.addState(new int[] {android.R.attr.state_focused},
                stateSurface(ctx, RAISED, true, framed));
        GradientDrawable selected = stateSurface(ctx, SELECTED, false, framed);
        selected.setStroke(dp(ctx, 1), LIME);
        result.addState(new int[] {android.R.attr.state_selected}, selected);
        GradientDrawable normal = stateSurface(ctx, base, false, framed);
        if (!framed) {
            normal.setStroke(dp(ctx, 1), Color.rgb(53, 65, 54));
        }
        result.addState(new int[0], normal);
        return result;
    }

    /**
     * Focused fills with LIME, so its text turns BG for contrast; the default shows LIME text on
     * SURFACE inside a 1dp lime outline. Color entries are matched in order, so the disabled color
     * wins over focus.
     */
    static void primaryAction(Button button) {
        Context ctx = button.getContext();
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {-android.R.attr.state_enabled},
                surface(ctx, RAISED, false));
        states.addState(new int[] {android.R.attr.state_pressed},
                surface(ctx, 0xFF8FB835, false));
        GradientDrawable focused = surface(ctx, LIME, false);
        focused.setStroke(dp(ctx, 3), LIME);
        states.addState(new int[] {android.R.attr.state_focused}, focused);
        GradientDrawable normal = surface(ctx, SURFACE, false);
        normal.setStroke(dp(ctx, 1), LIME);
        states.addState(new int[0], normal);
        button.setBackground(states);
        button.setTextColor(new ColorStateList(new int[][] {
                {-android.R.attr.state_enabled},
                {android.R.attr.state_focused},
                {android.R.attr.state_pressed},
                new int[0]
        }, new int[] {MUTED, BG, BG, LIME}));
    }

    /**
     * Clears the state list animator, elevation and translationZ so the button draws flat with no
     * shadow.
     */
    static void button(Button button) {
        Context ctx = button.getContext();
        button.setStateListAnimator(null);
        button.setElevation(0f);
        button.setTranslationZ(0f);
        button.setAllCaps(false);
        // setMinHeight and setMinWidth clear TextView's own minimums, leaving the View minimums
        // below, 48dp tall and 80dp wide, as the floor.
        button.setMinHeight(0);
        button.setMinWidth(0);
        button.setMinimumHeight(dp(ctx, ACTION_HEIGHT));
        button.setMinimumWidth(dp(ctx, 80));
        button.setPadding(dp(ctx, 16), dp(ctx, 8), dp(ctx, 16), dp(ctx, 8));
        button.setGravity(Gravity.CENTER);
        button.setCompoundDrawablePadding(dp(ctx, 8));
        // Labels stay on one line, ending in an ellipsis when too long; text turns MUTED when
        // disabled.
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        type(button, BUTTON, 500, TEXT);
        button.setBackground(states(ctx, SURFACE));
        button.setTextColor(new ColorStateList(new int[][] {
                {-android.R.attr.state_enabled}, new int[0]
        }, new int[] {MUTED, TEXT}));
    }
}
