package com.dalmero.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

public class MainActivity extends Activity {
    static final int SURFACE = StudioUi.SURFACE, TEXT = StudioUi.TEXT, MUTED = StudioUi.MUTED, LIME = StudioUi.LIME;

    boolean ar, demo; int generation = 0; final ArrayList<LibraryDb.Item> visibleItems = new ArrayList<>(); int offset = 0; volatile int gridRequest; String kind = "", category = "", query = ""; String page = "home", detailCategory = "", detailQuery = ""; boolean detailCard, searchOpen; String detailShownPosition; Runnable detailSlow; int pendingPoster = -1, lastPoster = 0; boolean restorePoster, hasMore; Runnable pendingSearch;
    FrameLayout headerBar;
    TextView headerTitle, gridStatus, detailPlot;
    EditText titleSearch;
    LinearLayout titleSearchBox, detailButtonRow, detailEpisodeRows, body;
    Button detailFavorite, detailResume, detailRestart, catalogSearch, more;
    ImageView detailCover; GridView grid; LibraryDb db; BaseAdapter mediaAdapter;
    boolean loadingGrid; LivePanel livePanel;
    Api.Call detailCall; View detailCardView; LibraryDb.Item detailItem; int detailPoster; JSONArray detailQueue; ScrollView detailScroll; String detailSeason;
    final ExecutorService queries = Executors.newSingleThreadExecutor();
    final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Replacing loads always start, while appending is skipped while a load is running or a typed
     * search is still waiting. This keeps one page from being appended twice.
     */
    void loadGrid(boolean replace) {
        if (!replace && (loadingGrid || pendingSearch != null)) return;
        // Bumping the request number makes any earlier load that is still queued or running drop
        // its result.
        if (replace) gridRequest++;
        int request = gridRequest, screen = generation; String k = kind, c = category, q = query; int off = replace ? 0 : offset; loadingGrid = true;
        // While search is open, the old results stay on screen until the new rows arrive, instead
        // of flashing the loading text between keystrokes.
        if (replace) { offset = 0; hasMore = false; Images.clearPending(); if (!searchOpen) { visibleItems.clear(); mediaAdapter.notifyDataSetChanged(); gridStatus.setVisibility(View.VISIBLE); grid.setVisibility(View.INVISIBLE); gridStatus.setText(t("Loading…", "جارٍ التحميل…")); } }
        LibraryDb database = db;
        queries.execute(() -> {
        // This checks before the query so that stale requests skip the database work too.
        // gridRequest is volatile because it is read here on the query thread.
        if (request != gridRequest || screen != generation) return;
        List<LibraryDb.Item> rows = database.items(k, c, q, off);
            runOnUiThread(() -> {
                // This checks again on the UI thread because a newer request or screen may have
                // started while the query ran.
                if (request != gridRequest || screen != generation) return;
            loadingGrid = false;
            if (replace) visibleItems.clear();
                visibleItems.addAll(rows);
                offset = off + rows.size();
            // Only a full page of 96 rows allows another page. For example, offsets go 0, 96, 192
            // until a shorter page arrives. The "@added" category never pages.
            hasMore = rows.size() == 96 && !c.equals("@added");
                mediaAdapter.notifyDataSetChanged(); more.setVisibility(View.GONE);
            grid.setVisibility(visibleItems.isEmpty() ? View.INVISIBLE : View.VISIBLE);
            gridStatus.setVisibility(visibleItems.isEmpty() ? View.VISIBLE : View.GONE);
            gridStatus.setText(c.equals("@added") ? t("No provider dates available yet. Refresh the library in Settings.", "لا توجد تواريخ إضافة متاحة. حدّث المكتبة من الإعدادات.") : t("No matching content.", "لا يوجد محتوى مطابق."));
            // While the user is typing in the search field, the poster target is kept and focus is
            // not moved, so the field keeps focus.
            if (pendingPoster < 0 || (searchOpen && titleSearch != null && titleSearch.hasFocus())) return;
            // If the poster to restore is past the loaded rows, the next page is fetched and this
            // check runs again when it arrives.
            if (pendingPoster >= visibleItems.size() && hasMore) { loadGrid(false); return; }
            int target = pendingPoster; pendingPoster = -1; restorePoster = false; lastPoster = target; focusPoster(target);
        });
        });
    }

    void hideKeyboard(View view) {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    void applySearch(String value) {
        boolean categoryChanged = !category.isEmpty();
        // The poster target is -1 when the search field has focus, so results do not take focus
        // from the keyboard. Otherwise it is 0, which focuses the first poster.
        category = ""; query = value.trim(); lastPoster = 0; pendingPoster = searchOpen && titleSearch != null && titleSearch.hasFocus() ? -1 : 0; restorePoster = pendingPoster >= 0; if (categoryChanged) renderCategories();
        if (!searchOpen) headerTitle.setText(label(kind) + (query.isEmpty() ? "" : " · " + t("Search", "بحث")));
        loadGrid(true);
    }

    void finishSearchInput() {
        if (titleSearch == null) return;
        // Cancelling the waiting search stops it from running a second time after the one below.
        if (pendingSearch != null) ui.removeCallbacks(pendingSearch);
        pendingSearch = null;
        hideKeyboard(titleSearch);
        // Focus leaves the field before applySearch, so that call sets the first poster as the
        // target instead of -1.
        catalogSearch.requestFocus();
        applySearch(titleSearch.getText().toString());
    }

    void closeSearch(boolean refreshAll) {
        if (!searchOpen) return;
        if (pendingSearch != null) ui.removeCallbacks(pendingSearch);
        pendingSearch = null;
        hideKeyboard(titleSearch);
        headerBar.removeView(titleSearchBox);
        searchOpen = false; titleSearch = null; titleSearchBox = null;
        headerTitle.setVisibility(View.VISIBLE);
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // When refreshAll is false, the query stays applied and the grid is not reloaded.
        if (refreshAll) { query = ""; headerTitle.setText(label(kind)); catalogSearch.requestFocus(); loadGrid(true); }
    }

    void search() {
        if (!page.equals("catalog") || kind.isEmpty()) return;
        // Calling this again while search is open only refocuses the field and shows the keyboard.
        if (searchOpen) { titleSearch.requestFocus(); ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(titleSearch, 1); return; }
        searchOpen = true;
        if (livePanel != null) livePanel.cancelPendingSelection();
        headerTitle.setVisibility(View.GONE);
        titleSearchBox = row(); titleSearchBox.setBackground(bg(SURFACE));
        titleSearch = new EditText(this);
        identify(titleSearch); titleSearch.setSingleLine(true); titleSearch.setText(query); titleSearch.setTextSize(wide() ? 16 : 14); titleSearch.setTextColor(TEXT); titleSearch.setHintTextColor(MUTED); titleSearch.setHint(t("Search ", "البحث في ") + label(kind)); titleSearch.setBackgroundColor(Color.TRANSPARENT);
        titleSearch.setPadding(dp(10), 0, dp(10), 0);
        titleSearch.setImeOptions(android.view.inputmethod.EditorInfo.IME_FLAG_NO_EXTRACT_UI | android.view.inputmethod.EditorInfo.IME_FLAG_NO_FULLSCREEN | android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        Visuals.typography(titleSearch, false);
        titleSearchBox.addView(titleSearch, new LinearLayout.LayoutParams(0, -1, 1));
        Button clear = button("", () -> closeSearch(true));
        Visuals.icon(clear, R.drawable.ic_close, 18, TEXT); clear.setPadding(dp(11),0,dp(11),0); clear.setCompoundDrawablePadding(0); clear.setContentDescription(t("Close search", "إغلاق البحث")); clear.setMinWidth(0); clear.setMinimumWidth(0); clear.setMinHeight(0); clear.setMinimumHeight(0);
        LinearLayout.LayoutParams clearParams = new LinearLayout.LayoutParams(dp(40), -1); titleSearchBox.addView(clear, clearParams);
        // This keeps the close button square at the box height. For a 120 px box with an 18 dp
        // icon of 54 px, the padding is (120 - 54) / 2 = 33 px. The relayout is posted because it
        // cannot be requested during the layout pass.
        titleSearchBox.addOnLayoutChangeListener((panel, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> { int side = bottom - top; if (side > 0 && clearParams.width != side) { clearParams.width = side; int pad = Math.max(0, (side - dp(18)) / 2); clear.setPadding(pad,0,pad,0); clear.post(clear::requestLayout); } });
        FrameLayout.LayoutParams searchParams = new FrameLayout.LayoutParams((FrameLayout.LayoutParams) headerTitle.getLayoutParams());
        headerBar.addView(titleSearchBox, searchParams);
        titleSearch.setOnEditorActionListener((v, a, e) -> { finishSearchInput(); return true; });
        // Every event for key 20 is consumed, but only the down action submits, so one press runs
        // one search.
        titleSearch.setOnKeyListener((v, k, e) -> { if (k != 20) return false; if (e.getAction() == 0) finishSearchInput(); return true; });
        int screen = generation;
        titleSearch.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int st, int c, int a) {} public void afterTextChanged(Editable s) {} public void onTextChanged(CharSequence s, int st, int b, int c) {
            // Each keystroke invalidates any load in flight at once and drops the poster target.
            // The search itself waits 150 ms after the last change.
            if (pendingSearch != null) ui.removeCallbacks(pendingSearch); gridRequest++; pendingPoster = -1; restorePoster = false;
            // The generation and searchOpen checks stop a delayed search from running after the
            // screen changed or search was closed.
            pendingSearch = () -> { pendingSearch = null; if (screen == generation && searchOpen) applySearch(titleSearch.getText().toString()); };
            ui.postDelayed(pendingSearch, 150);
        }});
        titleSearch.requestFocus(); titleSearch.setSelection(titleSearch.length());
        // On wide screens the layout is not resized for the keyboard.
        getWindow().setSoftInputMode(wide() ? android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING : android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        applySearch(query);
        // The keyboard is requested after a post so the field is attached and focused first. It is
        // skipped if the screen changed in the meantime.
        titleSearch.post(() -> { if (screen == generation && searchOpen && titleSearch.hasFocus()) ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(titleSearch, 1); });
    }

    void open(LibraryDb.Item item) {
        if (!demo) ViewingSync.pull(this, 10000);
        // Category, query and poster are saved so that leaving the detail page can restore the
        // catalog position.
        detailItem = item; detailCategory = category; detailQuery = query; detailPoster = lastPoster;
        // Live items play in the live panel and never switch to the detail page.
        if (item.kind.equals("live")) { if (livePanel != null) { livePanel.tune(item); livePanel.expand(); } return; }
        // References from a previous detail page are cleared so later callbacks do not update
        // views that are gone.
        page = "detail"; shell(label(item.kind), true); detailRestart = null; detailResume = null; detailEpisodeRows = null; detailQueue = null; detailSeason = null; detailPlot = null; detailCard = wide() && item.kind.equals("series"); detailCardView = null;
        ScrollView scroll = new ScrollView(this); scroll.setVerticalScrollBarEnabled(false); detailScroll = scroll; LinearLayout details = col(); scroll.addView(details);
        detailCover = new ImageView(this); detailCover.setScaleType(ImageView.ScaleType.CENTER_CROP); detailCover.setBackground(bg(SURFACE)); detailCover.setClipToOutline(true);
        LinearLayout heading = col();
        if (detailCard) {
            Configuration cfg = getResources().getConfiguration();
            // The card width is 30% of the screen width, clamped to 260–340 dp. For example, 960
            // dp gives 288 dp.
            int posterDp = (int) Math.max(260, Math.min(340, cfg.screenWidthDp * .30f));
            // The cover height is the screen height minus 330, clamped to 150–240 dp. For example,
            // 540 dp gives 210 dp and a 140×210 cover (2:3).
            int heightDp = Math.max(150, Math.min(240, cfg.screenHeightDp - 330));
            LinearLayout splitView = row(); splitView.setGravity(Gravity.TOP);
            body.addView(splitView, new LinearLayout.LayoutParams(-1, -1));
            ScrollView cardScroll = new ScrollView(this); cardScroll.setVerticalScrollBarEnabled(false);
            LinearLayout card = col(); card.setBackground(StudioUi.group(this));
            card.setPadding(dp(16), dp(16), dp(16), dp(8));
            cardScroll.addView(card, new FrameLayout.LayoutParams(-1, -2));
            LinearLayout.LayoutParams cardWrap = new LinearLayout.LayoutParams(dp(posterDp), -1); cardWrap.topMargin = dp(8); splitView.addView(cardScroll, cardWrap); detailCardView = card;
            LinearLayout.LayoutParams detailWrap = new LinearLayout.LayoutParams(0, -1, 1); detailWrap.setMarginStart(dp(24));
            splitView.addView(scroll, detailWrap);
            LinearLayout.LayoutParams coverP = new LinearLayout.LayoutParams(dp(heightDp / 1.5f), dp(heightDp)); coverP.gravity = Gravity.START; coverP.bottomMargin = dp(12); card.addView(detailCover, coverP);
            card.addView(heading, new LinearLayout.LayoutParams(-1, -2));
        } else {
            body.addView(scroll, new LinearLayout.LayoutParams(-1, -1));
            LinearLayout top = row(); top.setPadding(0, dp(8), 0, dp(8)); top.setGravity(Gravity.TOP); details.addView(top, new LinearLayout.LayoutParams(-1, -2));
            // On wide screens the poster is 18% of the width, capped at 160 dp. For example, 800
            // dp gives 144×216 dp. Narrow screens use a fixed 112 dp.
            int posterDp = wide() ? (int) Math.min(160, getResources().getConfiguration().screenWidthDp * .18f) : 112;
            LinearLayout.LayoutParams coverP = new LinearLayout.LayoutParams(dp(posterDp), dp(posterDp * 1.5f)); coverP.setMarginEnd(dp(wide() ? 24 : 16)); top.addView(detailCover, coverP);
            top.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
        }
        int titleDp = detailCard ? 22 : (wide() ? 28 : 22); TextView name = text(item.name, titleDp, TEXT); StudioUi.type(name, titleDp, 700, TEXT); name.setPadding(0, 0, 0, dp(8)); name.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG); name.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START); name.setLayoutDirection(ar ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR); name.setGravity(Gravity.START); name.setMaxLines(3); name.setEllipsize(TextUtils.TruncateAt.END); heading.addView(name, new LinearLayout.LayoutParams(-1, -2));
        Images.load(detailCover, item.image);
        Button favorite = button(db.favorite(item) ? t("In favourites", "في المفضلة") : t("Add to favourites", "أضف للمفضلة"), () -> {});
        favorite.setOnClickListener(v -> { db.favorite(item, !db.favorite(item)); if (!demo) ViewingSync.push(this); favorite.setText(db.favorite(item) ? t("In favourites", "في المفضلة") : t("Add to favourites", "أضف للمفضلة")); Visuals.icon(favorite, db.favorite(item) ? R.drawable.ic_heart_filled : R.drawable.ic_heart, 20, LIME); });
        Visuals.icon(favorite, db.favorite(item) ? R.drawable.ic_heart_filled : R.drawable.ic_heart, 20, LIME); detailFavorite = favorite; favorite.requestFocus();
        LinearLayout buttons = wide() && !detailCard ? new StudioActions(this) : col(); if (detailCard) { LinearLayout.LayoutParams actionWrap = new LinearLayout.LayoutParams(-1, -2); actionWrap.topMargin = dp(4); heading.addView(buttons, actionWrap); } else if (wide()) heading.addView(buttons, new LinearLayout.LayoutParams(-1, -2)); else { LinearLayout.LayoutParams actionWrap = new LinearLayout.LayoutParams(-1, -2); actionWrap.topMargin = dp(8); details.addView(buttons, actionWrap); } detailButtonRow = buttons;
        // progress[0] must be a decimal number of milliseconds, because it is parsed as a long
        // below.
        String[] progress = db.progress(item); detailShownPosition = progress[0];
        if (item.kind.equals("movies")) {
            Button play = button(t("Play from beginning", "تشغيل من البداية"), () -> play(item, item.id, "", 0, new JSONArray()));
            // The "from beginning" button is primary only when there is no saved position.
            // Otherwise Resume is primary and takes focus.
            if (Long.parseLong(progress[0]) <= 0) primary(play);
            Visuals.icon(play, R.drawable.ic_play, 20, LIME); play.setCompoundDrawablePadding(dp(8));
            if (Long.parseLong(progress[0]) > 0) {
                Button resume = button(t("Resume", "استئناف") + " · " + time(Long.parseLong(progress[0])), () -> play(item, item.id, "", Long.parseLong(progress[0]), new JSONArray())); primary(resume);
                Visuals.icon(resume, R.drawable.ic_play, 20, LIME); resume.setCompoundDrawablePadding(dp(8)); detailButton(buttons, resume, -1); resume.requestFocus();
            } else play.requestFocus();
            detailButton(buttons, play, -1); detailButton(buttons, favorite, -1);
            if (!demo) {
                LibraryDb.Details saved = savedDetails(item); if (saved != null) showMoviePlot(heading, saved.data);
                // Cached details show at once. A network refresh runs only when there is no cache
                // or it is no longer fresh.
                if (saved == null || !saved.fresh) loadDetails(item, saved == null ? null : saved.data, data -> showMoviePlot(heading, data), null);
            }
        } else {
            detailButton(buttons, favorite, -1);
            LinearLayout episodeParent = wide() && !detailCard ? heading : details; LinearLayout episodes = col(); episodeParent.addView(episodes, new LinearLayout.LayoutParams(-1, -2));
            // Demo mode uses built-in episodes and never calls the network. Errors there leave the
            // section empty.
            if (demo) { try { showSeasons(episodes, item, demoEpisodes()); } catch (Exception ignored) {} return; }
            LibraryDb.Details saved = savedDetails(item);
            if (saved != null) {
                showSeasons(episodes, item, saved.data);
                if (!saved.fresh) loadDetails(item, saved.data, data -> showSeasons(episodes, item, data), null);
            } else {
                TextView status = text("", 15, MUTED); status.setPadding(0, dp(16), 0, 0); add(episodes, status); requestSeasons(episodes, item, status);
            }
        }
    }

    LibraryDb.Details savedDetails(LibraryDb.Item item) {
        // A failing cache read counts as no cache, so the details are fetched again.
        try { return db.details(item, System.currentTimeMillis()); }
        catch (RuntimeException ignored) { return null; }
    }

    void requestSeasons(LinearLayout episodes, LibraryDb.Item item, TextView status) {
        status.setText(t("Loading seasons…", "جارٍ تحميل المواسم…"));
        loadDetails(item, null, data -> showSeasons(episodes, item, data), () -> {
            status.setText(t("Unable to load seasons", "تعذّر تحميل المواسم"));
            // The tag keeps repeated failures from adding more than one retry button.
            if (episodes.findViewWithTag("retry") != null) return;
            // Retry does nothing while another details call is still in flight.
            Button retry = button(t("Retry", "إعادة المحاولة"), () -> { if (detailCall == null) requestSeasons(episodes, item, status); });
            retry.setTag("retry"); retry.setTextSize(16);
            Visuals.icon(retry, R.drawable.ic_refresh, 20, LIME); retry.setCompoundDrawablePadding(dp(8));
            LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(wide() ? -2 : -1, dp(48)); retryParams.topMargin = dp(8); retryParams.setMarginStart(dp(4)); episodes.addView(retry, retryParams);
        });
        // After 10 s without a result, the status switches to a slow-loading message.
        detailSlow = () -> status.setText(t("Loading is taking longer than usual…", "التحميل يستغرق وقتًا أطول من المعتاد…")); ui.postDelayed(detailSlow, 10000L);
    }

}
