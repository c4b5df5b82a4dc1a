/*
 * Builds AlertDialogs in the app's dark style: titles and custom views are wrapped in padded,
 * direction-aware views while building, and show() restyles the live dialog. show() colors the
 * window and styles the message and list. It then sizes the dialog from its buttons, title,
 * message lines and list items, and clamps that width. Finally it rebuilds the button bar as a
 * centered row that stacks vertically when the buttons do not fit. customContent and titleView are
 * set by the builder methods and read by show().
 */
package com.dalmero.player;

import android.app.AlertDialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.util.Arrays;

final class StudioDialog extends AlertDialog.Builder {
    /**
     * Custom title built by setTitle; show() measures its text when sizing the dialog.
     */
    TextView titleView;
    /**
     * Set by either setView; makes show() widen the dialog to at least 480dp and keeps the message
     * from being centered.
     */
    boolean customContent;

    StudioDialog(Context ctx) {
        super(ctx);
    }

    @Override
    public StudioDialog setTitle(CharSequence value) {
        // Replaces the platform title with a custom title view, so title text gets the app's
        // typography, direction and padding instead of the theme's.
        titleView = new LatinDigitsTextView(getContext(), null);
        titleView.setText(value);
        StudioUi.type(titleView, StudioUi.DIALOG, 700, StudioUi.TEXT);
        titleView.setLayoutDirection(StudioUi.arabic(getContext())
                ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        titleView.setPadding(px(24), px(20), px(24), px(8));
        titleView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        super.setCustomTitle(titleView);
        return this;
    }

    @Override
    public StudioDialog setTitle(int resId) {
        return setTitle(getContext().getText(resId));
    }

    @Override
    public StudioDialog setView(View content) {
        customContent = true;
        // Wraps content in a padded vertical layout at full width (-1, match parent) and
        // wrap-content height (-2).
        LinearLayout host = new LinearLayout(getContext());
        host.setOrientation(LinearLayout.VERTICAL);
        host.setPaddingRelative(px(24), px(6), px(24), px(4));
        host.addView(content, new LinearLayout.LayoutParams(-1, -2));
        super.setView(host);
        return this;
    }

    @Override
    public StudioDialog setView(int layoutResId) {
        // The inflated layout is passed through as is, without the padding host.
        customContent = true;
        super.setView(layoutResId);
        return this;
    }

    /**
     * Converts dp to pixels through StudioUi.dp for this builder's context.
     */
    int px(int value) {
        return StudioUi.dp(getContext(), value);
    }

    @Override
    public AlertDialog show() {
        // Styling follows super.show() because the window and the message, list and button views
        // only exist once the dialog is created; with no window the dialog is returned unstyled.
        AlertDialog dialog = super.show();
        Window window = dialog.getWindow();
        if (window == null) return dialog;
        View root = window.getDecorView();
        root.setLayoutDirection(StudioUi.arabic(getContext())
                ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        window.setBackgroundDrawable(StudioUi.surface(
                getContext(), StudioUi.SURFACE, false));
        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null) {
            StudioUi.type(message, StudioUi.BODY, 400, StudioUi.TEXT);
            message.setLayoutDirection(StudioUi.arabic(getContext())
                    ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
            message.setLineSpacing(px(4), 1f);
            message.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        }
        styleList(root);
        // Collects visible positive, negative and neutral buttons in that order, styling each;
        // host is the parent of the first, the platform button bar that gets replaced below.
        Button[] buttons = new Button[3];
        ViewGroup host = null;
        int[] ids = {AlertDialog.BUTTON_POSITIVE,
                AlertDialog.BUTTON_NEGATIVE,
                AlertDialog.BUTTON_NEUTRAL};
        // Focus is read before the buttons are moved, since detaching a focused view drops its
        // focus.
        View oldFocus = root.findFocus();
        int count = 0;
        for (int buttonId : ids) {
            Button button = dialog.getButton(buttonId);
            if (button == null
                    || button.getVisibility() != View.VISIBLE) continue;
            StudioUi.button(button);
            if (host == null && button.getParent() instanceof ViewGroup) {
                host = (ViewGroup) button.getParent();
            }
            buttons[count++] = button;
        }
        // Width is the largest need among: the buttons (each measured width plus 8dp, plus 32dp
        // overall), each title or message line plus 48dp, 480dp for custom content, and each list
        // item's text at BODY size plus 80dp.
        int width = getContext().getResources()
                .getDisplayMetrics().widthPixels;
        int buttonWidth = 0;
        for (int i = 0; i < count; i++) {
            buttons[i].measure(View.MeasureSpec.UNSPECIFIED,
                    View.MeasureSpec.UNSPECIFIED);
            buttonWidth += buttons[i].getMeasuredWidth() + px(8);
        }
        int contentWidth = buttonWidth + px(32);
        TextView[] text = {titleView, message};
        for (TextView view : text) {
            if (view == null) continue;
            // Each line is measured separately so a multi-line message is sized by its longest
            // line, not its whole text.
            for (String line : view.getText().toString().split("\n")) {
                contentWidth = Math.max(contentWidth, (int) Math.ceil(
                        view.getPaint().measureText(line)) + px(48));
            }
        }
        if (customContent) contentWidth = Math.max(contentWidth, px(480));
        ListView list = dialog.getListView();
        if (list != null && list.getAdapter() != null) {
            // Items are measured with a new Paint at BODY sp scaled by scaledDensity, using
            // String.valueOf of each adapter item rather than its row view.
            Paint paint = new Paint();
            paint.setTextSize(StudioUi.BODY * getContext().getResources()
                    .getDisplayMetrics().scaledDensity);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                contentWidth = Math.max(contentWidth, (int) Math.ceil(
                        paint.measureText(String.valueOf(
                                list.getAdapter().getItem(i)))) + px(80));
            }
        }
        // Clamps to at least 320dp and at most the smaller of 640dp and screen width minus 32dp;
        // the outer min wins, so narrow screens go below 320dp. Example at density 2 on 1080px:
        // content 500 rises to 640, under the cap min(1280, 1016), giving 640.
        int dialogWidth = Math.min(Math.max(px(320), contentWidth),
                Math.min(px(640), width - px(32)));
        // Short single-line messages (up to 100 chars) in a plain dialog are centered; custom
        // views and lists keep start alignment.
        if (!customContent && dialog.getListView() == null
                && message != null && message.getText().length() <= 100
                && message.getText().toString().indexOf('\n') < 0) {
            message.setGravity(Gravity.CENTER);
            message.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }
        // Replaces the platform button bar with a new row at the same index, keeping its id and
        // its layout params set to match-parent width and wrap-content height.
        if (host != null && host.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) host.getParent();
            int position = parent.indexOfChild(host);
            LinearLayout row = new LinearLayout(getContext());
            row.setId(host.getId());
            row.setLayoutDirection(root.getLayoutDirection());
            row.setGravity(Gravity.CENTER);
            row.setBaselineAligned(false);
            row.setPadding(px(16), px(12), px(16), px(16));
            // Buttons stack vertically when their summed width exceeds the dialog width less the
            // row's 32dp horizontal padding.
            row.setOrientation(buttonWidth > dialogWidth - px(32)
                    ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            row.setMinimumHeight(px(84));
            // Each button is detached from its current parent first, since a view can have only
            // one parent, then added with wrap size and 4dp margins.
            for (int i = 0; i < count; i++) {
                ((ViewGroup) buttons[i].getParent())
                        .removeView(buttons[i]);
                LinearLayout.LayoutParams params
                        = new LinearLayout.LayoutParams(-2, -2);
                params.gravity = Gravity.CENTER;
                params.setMargins(px(4), px(4), px(4), px(4));
                row.addView(buttons[i], params);
            }
            // Measuring at the final dialog width (height spec 0, unspecified) lets the minimum
            // height be pinned to the height actually needed, which is at least the 84dp set
            // above.
            row.measure(View.MeasureSpec.makeMeasureSpec(
                    dialogWidth, View.MeasureSpec.EXACTLY), 0);
            row.setMinimumHeight(row.getMeasuredHeight());
            ViewGroup.LayoutParams params = host.getLayoutParams();
            params.width = -1;
            params.height = -2;
            parent.removeView(host);
            parent.addView(row, position, params);
            // Restores focus only if it was on one of the moved buttons.
            if (oldFocus instanceof Button
                    && Arrays.asList(buttons).contains(oldFocus)) {
                oldFocus.requestFocus();
            }
        }
        // Applied last so the window takes the computed width; height wraps content.
        window.setLayout(dialogWidth, -2);
        return dialog;
    }

    /**
     * Walks the view tree depth first: ListViews get the surface selector, padding and a
     * StyledAdapter wrapper, and any TextView with id text1 gets body styling.
     */
    private void styleList(View view) {
        if (view instanceof ListView) {
            ((ListView) view).setSelector(StudioUi.states(getContext(), StudioUi.SURFACE));
            ((ListView) view).setDrawSelectorOnTop(false);
            ((ListView) view).setPadding(px(16), px(8), px(16), px(8));
            ((ListView) view).setClipToPadding(false);
            ListAdapter inner = ((ListView) view).getAdapter();
            // Wrapping is skipped when already wrapped, so repeated calls don't nest adapters.
            // setAdapter resets the list's checked and selected state, so both are saved first,
            // the checked array as a copy, and reapplied afterwards.
            if (inner != null && !(inner instanceof StyledAdapter)) {
                SparseBooleanArray checked = ((ListView) view)
                        .getCheckedItemPositions();
                if (checked != null) checked = checked.clone();
                int selected = ((ListView) view).getSelectedItemPosition();
                ((ListView) view).setAdapter(new StyledAdapter(inner,
                        StudioUi.arabic(getContext())));
                if (checked != null) {
                    for (int i = 0; i < checked.size(); i++) {
                        ((ListView) view).setItemChecked(checked.keyAt(i),
                                checked.valueAt(i));
                    }
                }
                if (selected >= 0) ((ListView) view).setSelection(selected);
            }
        }
        if (view instanceof TextView
                && view.getId() == android.R.id.text1) {
            StudioUi.type((TextView) view, StudioUi.BODY,
                    500, StudioUi.TEXT);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                styleList(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Forwards every data, enablement, view-type and observer call to source, so changes in the
     * wrapped adapter still reach the list; only getView differs, by styling each returned view.
     * getWrappedAdapter exposes source through WrapperListAdapter.
     */
    private static final class StyledAdapter
            extends BaseAdapter implements WrapperListAdapter {
        final ListAdapter source;
        final boolean ar;
        StyledAdapter(ListAdapter source, boolean ar) {
            this.source = source;
            this.ar = ar;
        }
        public ListAdapter getWrappedAdapter() { return source; }
        public int getCount() { return source.getCount(); }
        public Object getItem(int position) {
            return source.getItem(position);
        }
        public long getItemId(int position) {
            return source.getItemId(position);
        }
        public boolean hasStableIds() { return source.hasStableIds(); }
        public boolean isEmpty() { return source.isEmpty(); }
        public boolean areAllItemsEnabled() {
            return source.areAllItemsEnabled();
        }
        public boolean isEnabled(int position) {
            return source.isEnabled(position);
        }
        public int getViewTypeCount() {
            return source.getViewTypeCount();
        }
        public int getItemViewType(int position) {
            return source.getItemViewType(position);
        }
        public void registerDataSetObserver(DataSetObserver observer) {
            source.registerDataSetObserver(observer);
        }
        public void unregisterDataSetObserver(DataSetObserver observer) {
            source.unregisterDataSetObserver(observer);
        }
        public View getView(int position, View reuse, ViewGroup parent) {
            View view = source.getView(position, reuse, parent);
            style(view);
            return view;
        }
        /**
         * Applied recursively to each row view returned by getView, recycled ones included: sets
         * layout direction from ar and gives TextViews body type, start alignment, up to three
         * wrapped lines ending in an ellipsis, and a 48dp minimum height.
         */
        void style(View view) {
            view.setLayoutDirection(ar
                    ? View.LAYOUT_DIRECTION_RTL
                    : View.LAYOUT_DIRECTION_LTR);
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                StudioUi.type(text, StudioUi.BODY, 500, StudioUi.TEXT);
                text.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                text.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                text.setSingleLine(false);
                text.setMaxLines(3);
                text.setEllipsize(TextUtils.TruncateAt.END);
                text.setMinimumHeight(
                        StudioUi.dp(text.getContext(), 48));
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount();
                        i++) {
                    style(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
