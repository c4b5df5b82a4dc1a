package com.dalmero.player;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;

public class MainActivity extends Activity {
    static final int SURFACE = StudioUi.SURFACE;
    static final int TEXT = StudioUi.TEXT;
    static final int MUTED = StudioUi.MUTED;
    static final int LIME = StudioUi.LIME;
    Source source;
    boolean demo;
    boolean tv;
    boolean ar;
    LinearLayout root, body, headerControls;
    int generation = 0;
    String kind = "", category = "", query = "", page = "home";
    LinearLayout categoryList;
    GridView grid;
    BaseAdapter mediaAdapter;
    TextView gridStatus;
    View selectedCategory;
    EditText categoryInput;
    LinearLayout favoriteToolbar;
    final ArrayList<LibraryDb.Item> visibleItems = new ArrayList<>();
    final Handler ui = new Handler(Looper.getMainLooper());
    Runnable headerDown;
    Button more;
    Button catalogSearch;
    int pendingPoster = -1;
    List<String[]> allCategories = new ArrayList<>();
    final ArrayList<View> categoryButtons = new ArrayList<>();
    boolean loadingGrid;
    boolean hasMore;
    final Map<String, Integer> catalogFocus = new HashMap<>();
    int lastPoster = 0;
    boolean restorePoster;
    final Set<String> selectedFavorites = new HashSet<>();
    boolean selectingFavorites;
    LivePanel livePanel;

    String label(String k) {
        return k.equals("live") ? t("Live TV", "البث المباشر") : k.equals("movies")
                ? t("Movies", "الأفلام") : t("Series", "المسلسلات");
    }
    boolean favoritesOpen() { return wide() && FavoritesUi.favoriteScope(category); }

    void catalog(String k, String c) {
        // A locked profile shows the lock screen and builds nothing.
        if (ProfileAccess.locked(this)) { new ProfilesUi(this).locked(); return; }
        try {
            JSONObject active = ProfileAccess.selected(this);
            // A kids profile reloads the database for the demo, the vault's active id, or the
            // current source, in that order.
            if (active != null && active.optBoolean("kids")) replaceDatabase(demo ? "demo" : source == null ? Vault.activeId(this) : source.id);
        } catch (Exception error) { info(t("Could not open this profile. Try again.", "تعذّر فتح الملف. حاول تاني.")); return; }
        // 5 * 60,000 ms is five minutes.
        if (!demo) ViewingSync.pull(this, 5 * 60_000L);
        String focusKey = k + ":" + c;
        // Focus is remembered per kind:category key; an unseen key starts at poster 0.
        lastPoster = catalogFocus.containsKey(focusKey) ? catalogFocus.get(focusKey) : 0;
        // -1 means no restore is pending.
        pendingPoster = restorePoster ? lastPoster : -1;
        // These are reset because a catalog opened again must not keep buttons from the previous
        // screen.
        allCategories = new ArrayList<>(); categoryButtons.clear(); selectedCategory = null;
        page = "catalog"; kind = k; category = c; query = "";
        shell(label(k), true);
        LinearLayout controls = headerControls;
        catalogSearch = navItem(t("Search", "بحث"), R.drawable.ic_search, false, this::search);
        catalogSearch.setContentDescription(t("Search ", "البحث في ") + label(k));
        // Narrow screens show an icon only; the label survives in the content description set
        // above.
        if (!wide()) { catalogSearch.setText(""); catalogSearch.setCompoundDrawablePadding(0); catalogSearch.setPadding(dp(12), 0, dp(12), 0); }
        addNav(controls, catalogSearch, 0);
        headerDown = () -> focusPoster(lastPoster);
        alignCatalogHeader();
        selectingFavorites = false; selectedFavorites.clear();
        favoriteToolbar = row();
        HorizontalScrollView favoriteScroll = new HorizontalScrollView(this); favoriteScroll.addView(favoriteToolbar, new FrameLayout.LayoutParams(
                wide() ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)); favoriteScroll.setFillViewport(wide()); favoriteScroll.setHorizontalScrollBarEnabled(false); favoriteActions();
        LinearLayout content = wide() ? row() : col();
        body.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout side = col(); side.setPaddingRelative(0, 0, wide() ? dp(4) : 0, 0);
        content.addView(side, wide() ? new LinearLayout.LayoutParams(catalogRailWidth(), -1) : new LinearLayout.LayoutParams(-1, -2));
        categoryInput = new EditText(this); identify(categoryInput); categoryInput.setSingleLine(true); categoryInput.setTextSize(14); categoryInput.setTextColor(TEXT); categoryInput.setHintTextColor(MUTED);
        categoryInput.setHint(t("Search categories", "البحث في الفئات")); categoryInput.setBackground(StudioUi.states(this, SURFACE)); categoryInput.setPadding(dp(12), 0, dp(12), 0);
        categoryInput.setCompoundDrawablePadding(dp(8));
        categoryInput.setCompoundDrawablesRelative(Visuals.icon(this, R.drawable.ic_search, 16, MUTED), null, null, null);
        // Done hides the keyboard and returns focus to the selected category, consuming the
        // action.
        sourceImeOptions(categoryInput, EditorInfo.IME_ACTION_DONE); categoryInput.setOnEditorActionListener((v, id, e) -> { hideKeyboard(v); if (selectedCategory != null) selectedCategory.requestFocus(); return true; }); Visuals.typography(categoryInput, false);
        side.addView(categoryInput, new LinearLayout.LayoutParams(-1, dp(wide() ? 40 : 44)));
        if (wide()) { ScrollView sideScroll = new ScrollView(this); sideScroll.setSmoothScrollingEnabled(false); sideScroll.setVerticalScrollBarEnabled(false); categoryList = col(); sideScroll.addView(categoryList); LinearLayout.LayoutParams sideLp = new LinearLayout.LayoutParams(-1, 0, 1); sideLp.topMargin = dp(8); side.addView(sideScroll, sideLp); }
        else { HorizontalScrollView ch = new HorizontalScrollView(this); ch.setHorizontalScrollBarEnabled(false); categoryList = row(); ch.addView(categoryList); LinearLayout.LayoutParams chLp = new LinearLayout.LayoutParams(-1, dp(40)); chLp.setMargins(0, dp(8), 0, dp(8)); side.addView(ch, chLp); }
        // The token captures this screen's generation, so a delayed re-render is dropped once
        // another screen has been built. Each keystroke cancels the previous pending run, so
        // categories re-render only after 140 ms without typing.
        int screen = generation; categoryInput.addTextChangedListener(new TextWatcher() { Runnable pending; public void beforeTextChanged(CharSequence v, int a, int b, int c) {} public void onTextChanged(CharSequence v, int a, int b, int c) { if (pending != null) ui.removeCallbacks(pending); pending = () -> { if (screen == generation) renderCategories(); }; ui.postDelayed(pending, 140); } public void afterTextChanged(Editable e) {} });

        // On wide live screens the list keeps a fixed rail width and the preview panel takes the
        // rest.
        LinearLayout media = col(); if (k.equals("live") && wide()) { content.addView(media, new LinearLayout.LayoutParams(liveRailWidth(), -1)); livePanel = new LivePanel(this, 0); content.addView(livePanel.root, new LinearLayout.LayoutParams(0, -1, 1)); } else { content.addView(media, wide() ? new LinearLayout.LayoutParams(0, -1, 1) : new LinearLayout.LayoutParams(-1, 0, 1));
            // Narrow screens keep the live panel above the browse grid.
            if (k.equals("live")) { livePanel = new LivePanel(this, getResources().getConfiguration().screenWidthDp - 132); media.addView(livePanel.root, new LinearLayout.LayoutParams(-1, -2)); }
        }
        LinearLayout.LayoutParams toolbarLp = new LinearLayout.LayoutParams(-1, -2); if (favoritesOpen()) { favoriteToolbar.setPaddingRelative(k.equals("live") ? 0 : dp(4), 0, 0, 0); toolbarLp.bottomMargin = dp(8); } media.addView(favoriteScroll, toolbarLp);
        gridStatus = text(t("Loading…", "جارٍ التحميل…"), 15, MUTED); gridStatus.setPadding(dp(8), dp(16), dp(8), 0); media.addView(gridStatus, new LinearLayout.LayoutParams(-1, -2));
        grid = new GridView(this); identify(grid); grid.setFocusableInTouchMode(tv); grid.setNumColumns(columns()); grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH); grid.setHorizontalSpacing(dp(k.equals("live") ? 0 : wide() ? 8 : 12)); grid.setVerticalSpacing(dp(k.equals("live") ? 2 : wide() ? 8 : 16)); media.setPaddingRelative(wide() ? dp(6) : 0,0,0,0); grid.setPadding(dp(4),dp(4),dp(4),dp(4)); grid.setClipToPadding(false); grid.setVerticalScrollBarEnabled(false); if (k.equals("live") && wide()) grid.setBackground(StudioUi.rounded(this, SURFACE, 12, 0)); grid.setDrawSelectorOnTop(!k.equals("live"));
        // Live rows draw their own state background, so they get a transparent selector. Posters
        // get a lime stroke on focus or press only. Children refresh their state when grid focus
        // changes so the stroke follows.
        GradientDrawable selector = StudioUi.surface(this, Color.TRANSPARENT, false); selector.setStroke(dp(3), LIME); StateListDrawable selectorStates = new StateListDrawable(); selectorStates.addState(new int[]{android.R.attr.state_focused}, selector); selectorStates.addState(new int[]{android.R.attr.state_pressed}, selector); selectorStates.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT)); grid.setSelector(k.equals("live") ? new ColorDrawable(Color.TRANSPARENT) : selectorStates); grid.setOnFocusChangeListener((view, hasFocus) -> { for (int index = 0; index < grid.getChildCount(); index++) grid.getChildAt(index).refreshDrawableState(); });
        media.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
        mediaAdapter = new BaseAdapter() { @Override public int getCount() { return visibleItems.size(); } @Override public Object getItem(int p) { return visibleItems.get(p); } @Override public long getItemId(int p) { return p; }
            // A recycled view is reused only when it is a LinearLayout; anything else is rebuilt
            // from scratch.
            @Override public View getView(int p, View rc, ViewGroup parent) { LinearLayout card = rc instanceof LinearLayout ? (LinearLayout)rc : (kind.equals("live") ? new ChannelRow(MainActivity.this) : col());
                // Live rows keep a hidden image view so that index 0 is still the image for the
                // later casts.
                if (!(rc instanceof LinearLayout)) { card.setPadding(0,0,0,0); if (kind.equals("live")) { card.setOrientation(LinearLayout.HORIZONTAL); card.setGravity(Gravity.CENTER_VERTICAL); card.setBackground(bg(SURFACE)); } ImageView imageView = new PosterImageView(MainActivity.this); imageView.setScaleType(kind.equals("live") ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP); imageView.setBackground(null); if (kind.equals("live")) imageView.setVisibility(View.GONE); imageView.setOutlineProvider(new ViewOutlineProvider() { @Override public void getOutline(View v, Outline outline) { outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), dp(12)); } }); imageView.setClipToOutline(true); card.addView(imageView, new LinearLayout.LayoutParams(kind.equals("live") ? dp(28) : -1, kind.equals("live") ? dp(24) : posterHeight()));
                    boolean channel = kind.equals("live"); boolean teleTitle = !channel && wide(); TextView title = text("", channel ? 14 : teleTitle ? 12 : 11, TEXT); title.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG); title.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START); title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); title.setSingleLine(true); title.setMaxLines(1); title.setEllipsize(TextUtils.TruncateAt.END); int titlePad = dp(channel ? 12 : 4); title.setPaddingRelative(titlePad, 0, titlePad, 0); card.addView(title, channel ? new LinearLayout.LayoutParams(0, dp(44), 1) : new LinearLayout.LayoutParams(-1, dp(teleTitle ? 30 : 22))); card.setLayoutParams(new AbsListView.LayoutParams(-1, -2)); }
                // Children are read by index: 0 is the poster image and 1 is the title, so getView
                // must keep that build order. Height is reset only when it differs, because
                // posterHeight can change once the grid measures its columns.
                LibraryDb.Item item = visibleItems.get(p); if (!kind.equals("live")) { View imageChild = card.getChildAt(0); int h = posterHeight(); if (imageChild.getLayoutParams().height != h) { imageChild.getLayoutParams().height = h; imageChild.setLayoutParams(imageChild.getLayoutParams()); } Images.load((ImageView) imageChild, item.image); } TextView nameView = (TextView) card.getChildAt(1); nameView.setText(item.name); Visuals.typography(nameView, false); boolean picked = selectingFavorites && selectedFavorites.contains(item.id); card.setBackground(kind.equals("live") ? StudioUi.channelStates(MainActivity.this) : null); ((PosterImageView) card.getChildAt(0)).selection(selectingFavorites && !kind.equals("live"), picked); nameView.setCompoundDrawablePadding(dp(10)); nameView.setCompoundDrawablesRelative(selectingFavorites && kind.equals("live") ? new SelectionBadge(MainActivity.this, 22, picked) : null, null, null, null); card.setContentDescription(item.name + (picked ? t(" selected", " محدد") : "")); return card; } };
        grid.setAdapter(mediaAdapter);
        // Out-of-range positions are ignored. In selection mode a second tap on the same item
        // removes it, because add returns false for an id already present.
        grid.setOnItemClickListener((parent, item, pos, id) -> { if (pos < 0 || pos >= visibleItems.size()) return; lastPoster = pos; if (selectingFavorites) { String selected = visibleItems.get(pos).id; if (!selectedFavorites.add(selected)) selectedFavorites.remove(selected); mediaAdapter.notifyDataSetChanged(); updateFavoriteCount(); } else open(visibleItems.get(pos)); });
        grid.setOnItemLongClickListener((parent, item, pos, id) -> { if (pos >= 0 && pos < visibleItems.size()) itemActions(visibleItems.get(pos)); return true; });
        // Focus is recorded only when no poster restore is pending, so the restore target is not
        // overwritten by intermediate selections. The live preview is scheduled only while
        // browsing, not while picking favorites.
        grid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { public void onItemSelected(AdapterView<?> p, View v, int pos, long id) { if (livePanel != null && !selectingFavorites && grid.hasFocus() && pos >= 0 && pos < visibleItems.size()) livePanel.schedule(visibleItems.get(pos)); if (pendingPoster < 0 && grid.hasFocus()) { lastPoster = pos; catalogFocus.put(kind + ":" + category, pos); } } public void onNothingSelected(AdapterView<?> p) {} });
        // MENU is consumed on both down and up, but actions open only on down with a real
        // selection. With no selection, -1 is treated as position 0. For live lists, a held UP at
        // the first row and DOWN past the last row with no more pages are swallowed.
        grid.setOnKeyListener((view, keyCode, event) -> { if (keyCode == KeyEvent.KEYCODE_MENU) { if (event.getAction() == KeyEvent.ACTION_DOWN && grid.getSelectedItemPosition() >= 0) itemActions(visibleItems.get(grid.getSelectedItemPosition())); return true; } int selected = Math.max(0, grid.getSelectedItemPosition()); int columns = columns(); if (kind.equals("live") && event.getAction() == KeyEvent.ACTION_DOWN) { if (keyCode == KeyEvent.KEYCODE_DPAD_UP && selected == 0 && event.getRepeatCount() > 0) return true; if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && selected + 1 >= visibleItems.size() && !hasMore) return true; }
                // Key-up stores the position for this kind and category and lets the grid handle
                // the event.
                if (event.getAction() == KeyEvent.ACTION_UP) { lastPoster = selected; catalogFocus.put(kind + ":" + category, selected); return false; }
                // The leading-edge column (right under RTL, left otherwise) sends focus back to
                // the selected category.
                if (keyCode == (ar ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT) && selected % columns == 0) { if (event.getAction() == KeyEvent.ACTION_DOWN && selectedCategory != null) selectedCategory.requestFocus(); return true; }
                // From the top row, UP goes to the first favorites action when it is shown, else
                // to search. DOWN from the last row fetches the next page instead of leaving the
                // grid.
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP && selected < columns) { if (event.getAction() == KeyEvent.ACTION_DOWN) { if (FavoritesUi.favoriteScope(category) && favoriteToolbar.getChildCount() > 0) favoriteToolbar.getChildAt(0).requestFocus(); else catalogSearch.requestFocus(); } return true; } if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && selected + columns >= visibleItems.size() && hasMore) { if (event.getAction() == KeyEvent.ACTION_DOWN) { lastPoster = selected; loadGrid(false); } return true; } return false; });
        // Prefetch starts within 12 items of the end. The loadingGrid flag stops a repeated scroll
        // callback from starting a second page load.
        grid.setOnScrollListener(new AbsListView.OnScrollListener() { public void onScrollStateChanged(AbsListView v, int state) {} public void onScroll(AbsListView v, int first, int count, int total) { if (count > 0 && total > 0 && first + count >= total - 12 && hasMore && !loadingGrid) loadGrid(false); } });
        more = button(t("Load more", "عرض المزيد"), () -> loadGrid(false)); more.setVisibility(View.GONE); add(media, more);
        // DOWN from search always lands on the last focused poster; both key phases are consumed.
        catalogSearch.setOnKeyListener((view, keyCode, event) -> { if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN) return false; if (event.getAction() == KeyEvent.ACTION_DOWN) focusPoster(lastPoster); return true; });
        loadCategories(screen, k, true); loadGrid(true);
    }

    /**
     * Live lists use one column, wide screens 6 and narrow ones 3.
     */
    int columns() { return kind.equals("live") ? 1 : wide() ? 6 : 3; }
    /**
     * On wide screens the height follows screen height, e.g. 540 dp gives (540 - 78) / 2.5 = 184,
     * minus 28 = 156 dp, never below 100 dp. Otherwise the height is 3/2 of the column width,
     * estimated from screen width while the grid has no measured column yet.
     */
    int posterHeight() { if (wide()) return dp(Math.max(100, (int)((getResources().getConfiguration().screenHeightDp - 78) / 2.5f) - 28)); int width = grid == null ? 0 : grid.getColumnWidth(); if (width <= 0) { int available = dp(getResources().getConfiguration().screenWidthDp) - (wide() ? catalogRailWidth() + dp(32) : dp(56)) - (columns() - 1) * dp(wide() ? 8 : 12); width = Math.max(dp(48), available / columns()); } return width * 3 / 2; }

}
