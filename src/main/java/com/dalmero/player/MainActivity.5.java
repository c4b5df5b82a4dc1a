package com.dalmero.player;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends Activity {
    static final int SURFACE = StudioUi.SURFACE;
    static final int TEXT = StudioUi.TEXT;
    static final int MUTED = StudioUi.MUTED;
    static final int LIME = StudioUi.LIME;

    boolean tv, ar;
    boolean demo;
    EditText categoryInput;
    Button catalogSearch;
    LibraryDb db;
    LivePanel livePanel;
    LinearLayout categoryList;
    LinearLayout root;
    TextView headerTitle;
    GridView grid;
    BaseAdapter mediaAdapter;

    LinearLayout favoriteToolbar;
    Button removeFavorites;
    boolean restorePoster, searchOpen;
    boolean selectingFavorites;
    int favoriteSelectionRevision;
    int generation = 0;
    String kind = "";
    String category = "";
    String query = "";
    final ArrayList<LibraryDb.Item> visibleItems = new ArrayList<>();
    final ExecutorService queries = Executors.newSingleThreadExecutor();
    List<String[]> allCategories = new ArrayList<>();
    final ArrayList<View> categoryButtons = new ArrayList<>();
    View selectedCategory;
    int pendingPoster = -1;
    int lastPoster = 0;
    final Set<String> selectedFavorites = new HashSet<>();
    /**
     * Each entry is {key, label, count}. The key "" means all items, and "@"-prefixed keys are the
     * built-in lists. The counts are queried on the single query thread.
     */
    void loadCategories(int screen, String k, boolean initial) {
        // Focus is read before the async work because renderCategories rebuilds every row and the
        // old views lose focus.
        boolean categoryFocused = selectedCategory != null && selectedCategory.hasFocus();
        LibraryDb database = db;
        queries.execute(() -> {
            List<String[]> list = new ArrayList<>();
            list.add(new String[]{"", t("All", "الكل"), database.visibleCount(k) + ""});
            list.add(new String[]{"@favorites", t("Favourites", "المفضلة"), database.savedCount(k, true) + ""});
            list.add(new String[]{"@recent", t("Recently watched", "آخر المشاهدة"), database.savedCount(k, false) + ""});
            list.add(new String[]{"@added", t("Recently added", "أضيف مؤخرًا"), database.addedCount(k) + ""});
            list.addAll(database.categories(k));
            runOnUiThread(() -> {
                // Results from an earlier screen are dropped. Any change to generation makes this
                // whole batch stale.
                if (screen != generation) return;
                allCategories = list;
                renderCategories();
                // && binds tighter than ||, so this returns when a non-initial or poster-restoring
                // load found no focused category, when search is open, or when nothing is
                // selected. Focus returns to the selected category after the first load, or when a
                // category row had focus before the reload.
                if ((!initial || restorePoster) && !categoryFocused || searchOpen
                        || selectedCategory == null) return;
                selectedCategory.requestFocus();
            });
        });
    }

    void renderCategories() {
        View focused = root == null ? null : root.findFocus();
        // The key of the focused row is kept so focus can be restored to the same category after
        // the rows are rebuilt.
        Object focusedCategory = focused != null && categoryButtons.contains(focused) ? focused.getTag() : null;
        if (favoriteToolbar != null) favoriteActions();
        categoryList.removeAllViews();
        categoryButtons.clear();
        selectedCategory = null;
        // An empty filter matches every label. Locale.ROOT keeps case folding independent of the
        // device language.
        String filter = categoryInput.getText().toString().trim().toLowerCase(Locale.ROOT);
        for (String[] entry : allCategories) {
            if (!entry[1].toLowerCase(Locale.ROOT).contains(filter)) continue;
            LinearLayout cell = row();
            identify(cell);
            cell.setPaddingRelative(dp(wide() ? 14 : 12), 0, dp(12), 0);
            cell.setFocusable(true);
            cell.setFocusableInTouchMode(tv);
            cell.setClickable(true);
            TextView name = text(entry[1], wide() ? 15 : 14,
                    entry[0].equals(category) ? LIME : TEXT);
            name.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
            name.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            name.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setPaddingRelative(0, 0, dp(12), 0);
            Visuals.typography(name, 500);
            cell.addView(name, wide() ? new LinearLayout.LayoutParams(0, -1, 1)
                    : new LinearLayout.LayoutParams(-2, -1));
            String countLabel = entry[2];
            // The tag holds the category key. Focus restoration and the row lookups compare
            // against it.
            cell.setTag(entry[0]);
            TextView count = text(countLabel, 13, MUTED);
            count.setPadding(0, 0, 0, 0);
            // Counts always lay out left to right. In Arabic the gravity flips so the number still
            // sits at the row's end.
            count.setTextDirection(View.TEXT_DIRECTION_LTR);
            count.setGravity((ar ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL);
            if (!wide()) count.setPaddingRelative(dp(8), 0, 0, 0);
            cell.addView(count, new LinearLayout.LayoutParams(-2, -1));
            Visuals.typography(count, 500);
            count.setTypeface(Visuals.font(this, ar, 500));
            cell.setContentDescription(entry[1] + " " + countLabel);
            cell.setSelected(entry[0].equals(category));
            cell.setBackground(wide() ? StudioUi.navStates(this, 10) : StudioUi.states(this, SURFACE));
            // Only real categories get a long-press menu. "All" and the "@" lists have no
            // per-category actions.
            if (!entry[0].isEmpty() && !entry[0].startsWith("@"))
                cell.setOnLongClickListener(v -> {
                    categoryActions(entry);
                    return true;
                });
            cell.setOnClickListener(v -> {
                // Switching category ends any favourites selection. Bumping the revision makes a
                // pending "All" result discard itself.
                if (!entry[0].equals(category)) {
                    selectingFavorites = false;
                    favoriteSelectionRevision++;
                    selectedFavorites.clear();
                }
                closeSearch(false);
                if (livePanel != null) livePanel.stopSelection();
                category = entry[0];
                query = "";
                headerTitle.setText(label(kind) + " · " + entry[1]);
                lastPoster = 0;
                pendingPoster = -1;
                restorePoster = false;
                for (View row : categoryButtons)
                    ((TextView) ((ViewGroup) row).getChildAt(0))
                            .setTextColor(row == cell ? LIME : TEXT);
                selectedCategory = cell;
                // The rows are rebuilt, so the focus request uses the new cell chosen by the
                // category match, not the clicked view.
                renderCategories();
                if (selectedCategory != null) selectedCategory.requestFocus();
                loadGrid(true);
            });
            if (entry[0].equals(category)) selectedCategory = cell;
            LinearLayout.LayoutParams lp = wide() ? new LinearLayout.LayoutParams(-1, dp(40))
                    : new LinearLayout.LayoutParams(-2, -1);
            if (wide()) lp.bottomMargin = dp(1);
            else lp.setMarginEnd(dp(8));
            categoryList.addView(cell, lp);
            categoryButtons.add(cell);
        }
        ArrayList<View> chain = new ArrayList<>();
        chain.add(categoryInput);
        chain.addAll(categoryButtons);
        if (wide()) verticalChain(chain.toArray(new View[0]));
        if (wide()) for (View cell : categoryButtons) {
            cell.setOnKeyListener((v, key, e) -> {
                // The forward arrow (right, or left in Arabic) jumps to the last focused poster.
                // Both down and up events are consumed so default focus search never moves focus
                // as well.
                if (key == (ar ? KeyEvent.KEYCODE_DPAD_LEFT
                        : KeyEvent.KEYCODE_DPAD_RIGHT)) {
                    if (e.getAction() == KeyEvent.ACTION_DOWN) focusPoster(lastPoster);
                    return true;
                }
                // Up and down follow the next-focus ids set by verticalChain. The key is consumed
                // even without a target, so focus stays in the list at its ends.
                if (key != KeyEvent.KEYCODE_DPAD_UP
                    && key != KeyEvent.KEYCODE_DPAD_DOWN) return false;
                if (e.getAction() == KeyEvent.ACTION_DOWN) {
                    View target = root.findViewById(key == KeyEvent.KEYCODE_DPAD_UP
                            ? v.getNextFocusUpId() : v.getNextFocusDownId());
                    if (target != null) target.requestFocus();
                }
                return true;
            });
        }
        // When the filter hides the current category, the first visible row stands in as the
        // selection.
        if (selectedCategory == null && !categoryButtons.isEmpty())
            selectedCategory = categoryButtons.get(0);
        if (focusedCategory != null) {
            View again = null;
            for (View cell : categoryButtons)
                if (focusedCategory.equals(cell.getTag())) again = cell;
            // If the previously focused row was filtered out, focus falls back to the selection.
            if (again == null) again = selectedCategory;
            if (again != null) again.requestFocus();
        }
        if (!wide() && selectedCategory != null) {
            final View chip = selectedCategory;
            // This is posted so chip and container widths come from a finished layout. For
            // example, LTR with chip left 300 px and 8 dp = 16 px scrolls to 284, clamped to
            // 0..(content − viewport). Arabic lines up the chip's right edge with the viewport's
            // right edge instead.
            categoryList.post(() -> {
                HorizontalScrollView chips = (HorizontalScrollView)
                        categoryList.getParent();
                int x = ar
                        ? chip.getRight() - chips.getWidth() + dp(8)
                        : chip.getLeft() - dp(8);
                chips.scrollTo(Math.max(0, Math.min(x, categoryList.getWidth()
                        - chips.getWidth())), 0);
            });
        }
    }

    void addFavoriteButton(LinearLayout bar, Button b) {
        addBarButton(bar, b);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setEllipsize(TextUtils.TruncateAt.END);
        b.setSingleLine(true);
        b.setPaddingRelative(dp(8), 0, dp(8), 0);
        b.setCompoundDrawablePadding(dp(8));
        b.setTextSize(12);
        // Index 0 is the start drawable. Centering is only needed when a start icon exists.
        Drawable icon = b.getCompoundDrawablesRelative()[0];
        if (icon != null) b.addOnLayoutChangeListener((v, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            int labelWidth = (int) Math.ceil(
                    b.getPaint().measureText(b.getText().toString()));
            int contentWidth = labelWidth + b.getCompoundDrawablePadding()
                    + icon.getBounds().width();
            // Equal start and end padding centers icon plus label. For a 200 px button with a 60
            // px label, 8 px gap and 24 px icon, the content is 92 px and the inset is (200 − 92)
            // / 2 = 54. The inset never drops below 8 dp.
            int inset = Math.max(dp(8), (right - left - contentWidth) / 2);
            // Padding is only reset when it differs. Setting it triggers another layout, and this
            // check lets that pass settle.
            if (b.getPaddingStart() != inset) {
                b.setPaddingRelative(inset, 0, inset, 0);
            }
        });
        // This relies on addBarButton having already attached the button with LinearLayout params.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) b.getLayoutParams();
        lp.width = 0;
        lp.weight = 1;
        lp.setMargins(dp(2), dp(2), dp(2), dp(2));
    }

    void addSelectionButton(Button b) {
        if (favoritesOpen()) addFavoriteButton(favoriteToolbar, b);
        else addBarButton(favoriteToolbar, b);
    }

    void fitFavoriteButtons(LinearLayout bar, int available) {
        int count = bar.getChildCount(), gap = dp(8);
        if (count == 0) return;
        // The fixed width lets exactly two buttons and one gap fill the catalog rail.
        int equal = (catalogRailWidth() - dp(4) - gap) / 2;
        // Buttons share the width by weight only when fixed widths would overflow.
        boolean equalWeight = count * equal + (count - 1) * gap
                > available - bar.getPaddingStart();
        for (int i = 0; i < count; i++) {
            Button b = (Button) bar.getChildAt(i);
            b.setTextSize(13);
            LinearLayout.LayoutParams lp =
                    (LinearLayout.LayoutParams) b.getLayoutParams();
            lp.width = equalWeight ? 0 : equal;
            lp.weight = equalWeight ? 1 : 0;
            lp.height = dp(44);
            lp.setMargins(0, 0, 0, 0);
            lp.setMarginStart(i == 0 ? 0 : gap);
            b.setLayoutParams(lp);
        }
    }

    /**
     * Rebuilds the toolbar for the current category. The focused button's index is remembered so
     * focus lands on the same slot afterwards.
     */
    void favoriteActions() {
        if (favoriteToolbar == null) return;
        View ownFocus = favoriteToolbar.getFocusedChild();
        int focusedAction = ownFocus == null ? -1 : favoriteToolbar.indexOfChild(ownFocus);
        favoriteToolbar.removeAllViews();
        favoriteToolbar.setVisibility(FavoritesUi.favoriteScope(category)
                ? View.VISIBLE : View.GONE);
        // Outside favourites scope the toolbar is hidden and any selection is discarded.
        if (!FavoritesUi.favoriteScope(category)) {
            selectingFavorites = false;
            selectedFavorites.clear();
            return;
        }
        // Cleared so updateFavoriteCount does nothing while only "Select" is shown.
        removeFavorites = null;
        if (!selectingFavorites) {
            Button select = button(t("Select", "تحديد"), () -> {
                selectingFavorites = true;
                favoriteSelectionRevision++;
                selectedFavorites.clear();
                favoriteActions();
                mediaAdapter.notifyDataSetChanged();
                favoriteToolbar.getChildAt(0).requestFocus();
            });
            addSelectionButton(select);
            if (favoritesOpen()) {
                select.setMaxWidth(liveRailWidth() - dp(12));
            }
            fitFavoriteToolbar();
            wireFavoriteActions();
            if (focusedAction >= 0) select.requestFocus();
            return;
        }

        addSelectionButton(button(t("Cancel", "إلغاء"), () -> {
            selectingFavorites = false;
            favoriteSelectionRevision++;
            selectedFavorites.clear();
            favoriteActions();
            mediaAdapter.notifyDataSetChanged();
            favoriteToolbar.getChildAt(0).requestFocus();
        }));

        addSelectionButton(button(t("All", "الكل"), () -> {
            // The screen state is copied before going off-thread. The ids are only applied if the
            // same screen is still selecting and neither Cancel nor a category switch has bumped
            // the revision since.
            LibraryDb database = db;
            String section = kind;
            String selectedCategory = category;
            int screen = generation;
            int revision = favoriteSelectionRevision;
            queries.execute(() -> {
                Set<String> ids = FavoritesUi.selectionIds(database, section, selectedCategory);
                runOnUiThread(() -> {
                    if (screen != generation || !selectingFavorites
                            || revision != favoriteSelectionRevision) return;
                    selectedFavorites.addAll(ids);
                    mediaAdapter.notifyDataSetChanged();
                    updateFavoriteCount();
                });
            });
        }));

        if (favoritesOpen()) {
            removeFavorites = button(t("Action", "إجراء"),
                    this::selectedFavoriteActions);
            addSelectionButton(removeFavorites);
        } else {
            removeFavorites = button(t("Remove", "حذف"), this::confirmRemoveFavorites);
            addSelectionButton(removeFavorites);
        }
        updateFavoriteCount();
        fitFavoriteToolbar();
        wireFavoriteActions();
        // The index is clamped to the new button count. A disabled button, such as Remove with
        // nothing selected, sends focus to the first button instead.
        if (focusedAction >= 0) {
            View replacement = favoriteToolbar.getChildAt(
                    Math.min(focusedAction, favoriteToolbar.getChildCount() - 1));
            (replacement.isEnabled() ? replacement : favoriteToolbar.getChildAt(0))
                    .requestFocus();
        }
    }
    void fitFavoriteToolbar() {
        if (!favoritesOpen()) return;
        // Only live favourites are bound by the rail. Elsewhere a very large width means fixed
        // widths are never judged to overflow.
        int available = kind.equals("live")
                ? liveRailWidth() - dp(6) : Integer.MAX_VALUE / 2;
        fitFavoriteButtons(favoriteToolbar, available);
    }

    void wireFavoriteActions() {
        if (categoryInput == null || favoriteToolbar.getChildCount() == 0) return;
        // The search field's forward arrow enters the toolbar. The opposite side is cleared so it
        // uses default focus search.
        categoryInput.setNextFocusLeftId(ar
                ? favoriteToolbar.getChildAt(0).getId() : View.NO_ID);
        categoryInput.setNextFocusRightId(!ar
                ? favoriteToolbar.getChildAt(0).getId() : View.NO_ID);
        for (int position = 0; position < favoriteToolbar.getChildCount();
                position++) {
            View action = favoriteToolbar.getChildAt(position);
            action.getLayoutParams().height = dp(44);
            action.setMinimumHeight(0);
            final int index = position;
            action.setOnKeyListener((v, key, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (key == KeyEvent.KEYCODE_DPAD_DOWN) {
                    focusPoster(lastPoster);
                    return true;
                }
                if (key == KeyEvent.KEYCODE_DPAD_UP) {
                    catalogSearch.requestFocus();
                    return true;
                }
                // A value of +1 moves in reading direction and −1 against it. Any other key is
                // left to default handling.
                int direction = key == (ar ? KeyEvent.KEYCODE_DPAD_LEFT
                        : KeyEvent.KEYCODE_DPAD_RIGHT) ? 1
                        : key == (ar ? KeyEvent.KEYCODE_DPAD_RIGHT
                        : KeyEvent.KEYCODE_DPAD_LEFT) ? -1 : 0;
                if (direction == 0) return false;
                int target = index + direction;
                // Disabled buttons are skipped. Stepping past the start returns to the categories,
                // and past the end the key is consumed and focus stays.
                while (target >= 0 && target < favoriteToolbar.getChildCount()
                        && !favoriteToolbar.getChildAt(target).isEnabled()) {
                    target += direction;
                }
                if (target < 0) {
                    if (selectedCategory != null) selectedCategory.requestFocus();
                    else categoryInput.requestFocus();
                } else if (target < favoriteToolbar.getChildCount()) {
                    favoriteToolbar.getChildAt(target).requestFocus();
                }
                return true;
            });
        }
    }

    void updateFavoriteCount() {
        if (removeFavorites == null) return;
        // With favourites open the button keeps its "Action" label, so the selected count only
        // appears in the content description.
        if (favoritesOpen()) {
            removeFavorites.setContentDescription(t("Action · selected: ", "إجراء · عدد المحدد: ")
                    + selectedFavorites.size());
            removeFavorites.setEnabled(!selectedFavorites.isEmpty());
            return;
        }
        removeFavorites.setText(t("Remove", "حذف") + " ("
                + selectedFavorites.size() + ")");
        removeFavorites.setSingleLine(true);
        removeFavorites.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
        Visuals.typography(removeFavorites, 500);
        removeFavorites.setEnabled(!selectedFavorites.isEmpty());
    }

    void selectedFavoriteActions() {
        if (selectedFavorites.isEmpty()) return;
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        labels.add(t("Remove from favourites", "إزالة من المفضلة"));
        actions.add(this::confirmRemoveFavorites);
        new StudioDialog(this).setTitle(t("Selected favourites", "المفضلة المحددة"))
                .setItems(labels.toArray(new String[0]), (d, index) ->
                        actions.get(index).run())
                .setNegativeButton(t("Cancel", "إلغاء"), null).show();
    }

    void confirmRemoveFavorites() {
        // The selection is copied now so later taps while the dialog is open do not change what
        // gets removed.
        final Set<String> ids = new HashSet<>(selectedFavorites);
        final LibraryDb database = db;
        final String section = kind;
        final int screen = generation;
        if (ids.isEmpty()) return;
        new StudioDialog(this).setTitle(t("Remove favourites?", "إزالة من المفضلة؟"))
                .setMessage(t("Remove ", "إزالة ") + ids.size()
                        + t(" items from this section's favourites? Viewing progress and source data are kept.",
                                " عناصر من مفضلة هذا القسم؟ سيبقى تقدم المشاهدة وبيانات المصدر."))
                .setNegativeButton(t("Cancel", "إلغاء"), null)
                .setPositiveButton(t("Remove", "إزالة"), (d, w) -> queries.execute(() -> {
                    database.removeFavorites(section, ids);
                    // Demo mode never pushes viewing changes. The push runs on the query thread.
                    if (!demo) ViewingSync.push(this);
                    runOnUiThread(() -> {
                        if (screen != generation) return;
                        selectedFavorites.clear();
                        selectingFavorites = false;
                        // Only the favourites count changes after a removal, so it is patched in
                        // place instead of reloading every category.
                        for (String[] row : allCategories)
                            if (row[0].equals("@favorites"))
                                row[2] = String.valueOf(database.savedCount(section, true));
                        renderCategories();
                        loadGrid(true);
                        favoriteToolbar.getChildAt(0).requestFocus();
                    });
                })).show();
    }

    /**
     * The position is clamped to the last visible item. A live preview is scheduled only outside
     * favourites selection.
     */
    void focusPoster(int position) {
        if (visibleItems.isEmpty()) return;
        int target = Math.min(position, visibleItems.size() - 1);
        grid.requestFocus();
        grid.setSelection(target);
        lastPoster = target;
        if (livePanel != null && !selectingFavorites)
            livePanel.schedule(visibleItems.get(target));
    }

}
