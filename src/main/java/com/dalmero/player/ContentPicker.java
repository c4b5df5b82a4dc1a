/*
 * Shows a dialog for browsing a library by kind tab, category and search text, with paged checkbox
 * rows; selected items are collected across pages and passed to complete when the positive button
 * is tapped. show builds the views and must run before choose, categories or load, which use the
 * buttons and containers it creates. Queries run on host.queries and results return on the UI
 * thread. load, typing and dismissal all bump revision, and callbacks drop results whose ticket or
 * kind no longer matches. Selection survives page, tab and filter changes, and on dismiss the
 * database is closed when closeDb is set.
 */
package com.dalmero.player;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

final class ContentPicker {
    /**
     * The order must match the tab buttons, since choose indexes KINDS by tab position.
     */
    static final String[] KINDS = {"live", "movies", "series"};
    interface Complete { void accept(List<LibraryDb.Item> items); }

    final MainActivity host;
    final LibraryDb db;
    final boolean closeDb;
    final Complete complete;
    /**
     * Selection keyed by item.key(), in the order items were checked; it is the list handed to
     * complete.
     */
    final LinkedHashMap<String, LibraryDb.Item> selected = new LinkedHashMap<>();
    /**
     * Main-thread handler used to debounce search reloads.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    AlertDialog dialog;
    LinearLayout rows;
    LinearLayout tabs;
    Button filter;
    Button previous;
    Button next;
    Button done;
    String kind = "live";
    String category = "";
    String search = "";
    /**
     * When non-null, replaces the positive button text, including the counted label shown after
     * each toggle.
     */
    String confirmLabel;
    int offset;
    /**
     * Incremented by each load, keystroke and dismissal; a load result applies only if its ticket
     * still equals this.
     */
    int revision;
    boolean closed;
    /**
     * A single Runnable instance so removeCallbacks can cancel a pending debounced reload.
     */
    final Runnable reload = () -> load(true);

    ContentPicker(MainActivity host, LibraryDb db, boolean closeDb, Complete complete) {
        this.host = host; this.db = db; this.closeDb = closeDb; this.complete = complete;
    }

    String t(String en, String ar) { return host.t(en, ar); }

    void show() {
        LinearLayout view = host.col();
        view.setPadding(host.dp(12), 0, host.dp(12), 0);
        tabs = host.row();
        for (String candidate : KINDS) {
            Button tab = host.button(host.label(candidate), () -> choose(candidate));
            tab.setSelected(candidate.equals(kind));
            tabs.addView(tab, spaced());
        }
        view.addView(tabs);
        filter = host.button(t("All categories", "كل التصنيفات"), this::categories);
        LinearLayout filters = host.row(); filters.addView(filter, spaced()); view.addView(filters);
        EditText query = new EditText(host);
        query.setSingleLine(true); query.setTextColor(MainActivity.TEXT); query.setHintTextColor(MainActivity.MUTED);
        query.setHint(t("Search source library", "ابحث في مكتبة المصدر")); Visuals.typography(query, false);
        query.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_SEARCH);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, host.dp(48));
        lp.setMargins(host.dp(4), host.dp(4), host.dp(4), host.dp(4));
        view.addView(query, lp);
        ScrollView scroll = new ScrollView(host);
        rows = host.col(); scroll.addView(rows);
        view.addView(scroll, new LinearLayout.LayoutParams(-1, host.dp(190)));
        LinearLayout pages = host.row();
        // Previous clamps at offset 0; Next is enabled only when load found a following page.
        previous = host.button(t("Previous page", "الصفحة السابقة"), () -> { offset = Math.max(0, offset - 96); load(false); });
        next = host.button(t("Next page", "الصفحة التالية"), () -> { offset += 96; load(false); });
        pages.addView(previous, spaced()); pages.addView(next, spaced()); view.addView(pages);
        dialog = new StudioDialog(host).setTitle(t("Choose content", "اختيار المحتوى"))
                .setView(view).setPositiveButton(t("Add selected", "إضافة المحدد"), null)
                .setNegativeButton(t("Cancel", "إلغاء"), null).show();
        done = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        done.setEnabled(!selected.isEmpty());
        if (confirmLabel != null) done.setText(confirmLabel);
        // The listener is set on the button itself after show; the selection is copied before
        // dismiss, whose listener may close the database.
        done.setOnClickListener(v -> {
            List<LibraryDb.Item> result = new ArrayList<>(selected.values()); dialog.dismiss(); complete.accept(result);
        });
        dialog.setOnDismissListener(d -> {
            // Bumping revision and cancelling the debounce makes any query still running discard
            // its result.
            closed = true; revision++; handler.removeCallbacks(reload);
            if (closeDb) host.queries.execute(db::close);
        });
        query.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
                // Each keystroke cancels the pending reload and reposts it 250 ms later, so only a
                // pause in typing triggers a query.
                search = s.toString(); revision++; handler.removeCallbacks(reload); handler.postDelayed(reload, 250);
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        load(true);
    }

    LinearLayout.LayoutParams spaced() {
        LinearLayout.LayoutParams value = new LinearLayout.LayoutParams(0, host.dp(48), 1);
        value.setMargins(host.dp(4), host.dp(4), host.dp(4), host.dp(4)); return value;
    }

    /**
     * Switching tabs clears the category, because categories belong to a kind, and reloads from
     * offset 0; tapping the current tab does nothing.
     */
    void choose(String candidate) {
        if (candidate.equals(kind)) return;
        kind = candidate; category = "";
        for (int i = 0; i < tabs.getChildCount(); i++) tabs.getChildAt(i).setSelected(KINDS[i].equals(kind));
        filter.setText(t("All categories", "كل التصنيفات"));
        Visuals.typography(filter, 500);
        load(true);
    }

    /**
     * Loads the categories for the kind shown at tap time and drops the result if the dialog
     * closed or the tab changed meanwhile. "All categories" is prepended with an empty id, and ids
     * starting with "@" are left out.
     */
    void categories() {
        String expected = kind;
        host.queries.execute(() -> {
            List<String[]> values = db.categories(expected);
            host.runOnUiThread(() -> {
                if (closed || !kind.equals(expected)) return;
                List<String[]> safe = new ArrayList<>();
                safe.add(new String[]{"", t("All categories", "كل التصنيفات")});
                for (String[] value : values) if (!value[0].startsWith("@")) safe.add(value);
                String[] names = new String[safe.size()];
                for (int i = 0; i < names.length; i++) names[i] = safe.get(i)[1];
                new StudioDialog(host).setTitle(t("Categories", "التصنيفات"))
                        .setItems(names, (d, which) -> {
                            category = safe.get(which)[0]; filter.setText(safe.get(which)[1]);
                            Visuals.typography(filter, 500); load(true);
                        }).show();
            });
        });
    }

    /**
     * The filter state and offset are snapshotted so the worker queries the values at call time. A
     * second query at pageOffset + 96 decides whether Next is enabled; at offset 192 it probes
     * 288.
     */
    void load(boolean reset) {
        if (closed) return;
        if (reset) offset = 0;
        int ticket = ++revision;
        int pageOffset = offset;
        String expectedKind = kind, expectedCategory = category, expectedSearch = search;
        // Paging buttons stay disabled until a current result arrives, so repeated taps cannot
        // step past a pending page.
        previous.setEnabled(false); next.setEnabled(false);
        host.queries.execute(() -> {
            try {
                List<LibraryDb.Item> items = db.items(expectedKind, expectedCategory, expectedSearch, pageOffset);
                boolean more = !db.items(expectedKind, expectedCategory, expectedSearch, pageOffset + 96).isEmpty();
                host.runOnUiThread(() -> {
                    if (closed || ticket != revision) return;
                    rows.removeAllViews();
                    previous.setEnabled(pageOffset > 0); next.setEnabled(more);
                    if (items.isEmpty()) rows.addView(host.text(t("No matching content", "لا يوجد محتوى مطابق"), 14, MainActivity.MUTED));
                    for (LibraryDb.Item item : items) {
                        CheckBox box = new CheckBox(host);
                        box.setText(item.name); box.setTextColor(MainActivity.TEXT); box.setTextSize(14); Visuals.typography(box, false);
                        // The default check mark is removed and a SelectionBadge is drawn instead;
                        // the listener keeps it in sync.
                        box.setButtonDrawable(null);
                        SelectionBadge badge = new SelectionBadge(host, 22, selected.containsKey(item.key()));
                        box.setCompoundDrawablePadding(host.dp(12));
                        box.setCompoundDrawablesRelative(badge, null, null, null);
                        box.setPadding(host.dp(12), 0, host.dp(12), 0);
                        box.setBackground(StudioUi.states(host, MainActivity.SURFACE, true));
                        box.setChecked(selected.containsKey(item.key()));
                        box.setOnCheckedChangeListener((v, value) -> {
                            if (value) {
                                // At the cap the box is unchecked again; that re-enters this
                                // listener with false, which removes nothing and refreshes the
                                // badge and button.
                                if (selected.size() >= ChildContentUi.LIMIT) { box.setChecked(false); host.info(t("Choose up to 1000 items", "اختار حتى 1000 عنصر")); return; }
                                selected.put(item.key(), item);
                            } else selected.remove(item.key());
                            badge.checked = box.isChecked(); badge.invalidateSelf();
                            done.setEnabled(!selected.isEmpty());
                            done.setText((confirmLabel == null ? t("Add selected", "إضافة المحدد") : confirmLabel) + " (" + selected.size() + ")");
                        });
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, host.dp(48));
                        params.setMargins(host.dp(4), host.dp(2), host.dp(4), host.dp(2));
                        rows.addView(box, params);
                    }
                });
            } catch (Exception e) {
                host.runOnUiThread(() -> {
                    if (closed || ticket != revision) return;
                    // The retry button reloads the same page rather than resetting to the first.
                    rows.removeAllViews(); rows.addView(host.button(t("Try again", "حاول مرة تانية"), () -> load(false)));
                });
            }
        });
    }
}
