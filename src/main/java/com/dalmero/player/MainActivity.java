/*
 * Builds every screen of the player's main Android activity in code and swaps between them by
 * rebuilding the whole content view: a TV welcome page, the source login form, the home cards, a
 * catalog with a category rail and a paged poster or channel grid, and a movie or series detail
 * page. Each page method sets `page`, then calls shell(), which clears per-page state, bumps
 * `generation` and creates a fresh header and `body`. Library reads and writes go through the
 * per-profile LibraryDb on the single-thread `queries` executor, detail fetches run on `details`,
 * and connect, brand and account checks run on `work`. Each background task snapshots `generation`
 * or a request token and drops its UI update when that value has moved on. Playback launches
 * PlayerActivity with request code 41, and its result refreshes progress and counts on the page
 * the user returns to. D-pad focus between header, rail, toolbar and grid is wired by hand with
 * key listeners and next-focus ids.
 */
package com.dalmero.player;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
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
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Delay after which requestSeasons replaces its loading text with a "taking longer than usual"
     * message; the timer is removed by cancelDetails once the request ends.
     */
    static final long DETAIL_SLOW_MS = 10_000;

    /**
     * Deadline posted by loadDetails. When it fires while its call is still the current one, the
     * call is cancelled and the failure callback runs, as if the request had failed.
     */
    static final long DETAIL_TIMEOUT_MS = 30_000;
    /**
     * Palette values copied from StudioUi so the many view builders below can use them without
     * qualification.
     */
    static final int BG = StudioUi.BG, SURFACE = StudioUi.SURFACE, RAISED = StudioUi.RAISED,
            TEXT = StudioUi.TEXT, MUTED = StudioUi.MUTED, LIME = StudioUi.LIME;

    /**
     * Content view rebuilt by every shell() call. sideways() and renderCategories() look up focus
     * targets inside it, so ids must belong to views under this root.
     */
    LinearLayout root;

    /**
     * Column under the header that takes all remaining height (weight 1); each page adds its
     * content here after shell() or topBar() has created it.
     */
    LinearLayout body;

    /**
     * Library database of the active profile. replaceDatabase swaps it and closes the previous one
     * on the queries worker, so background tasks copy it into a local before they run.
     */
    LibraryDb db;

    /**
     * `ar` switches every t() call, the layout direction and the meaning of left and right D-pad
     * keys. `tv` is true when the leanback feature is present; it makes controls focusable in
     * touch mode and turns on the TV-only key handling of the source form.
     */
    boolean ar, tv;

    /**
     * Set by seedDemo and stored under the "demo" preference. While true, syncing, update checks
     * and playback are skipped and the "demo" database is used.
     */
    boolean demo;

    /**
     * Chooses between the two header logos and whether " · Pro" is appended in the long-press
     * menu; refreshBrand recomputes it off the UI thread.
     */
    boolean brandPro;

    /**
     * Only exists on live catalog pages; shell() and onDestroy close it and set it back to null.
     */
    LivePanel livePanel;

    ImageView headerBrand;

    /**
     * Width limit of the logo in dp-derived pixels; topBar and alignCatalogHeader start the title
     * after it.
     */
    int brandWidth;

    /**
     * Kept as one instance so onDestroy can compare it by identity with the listener registered in
     * ProfileAccess.
     */
    final Runnable brandListener = () -> refreshBrand();

    Button catalogSearch;
    EditText categoryInput;
    LinearLayout categoryList;
    LinearLayout detailButtonRow;
    /**
     * The detail request in flight. loadDetails captures its own call and ignores its result, its
     * deadline and its failure unless this field still points at that same call.
     */
    Api.Call detailCall;
    boolean detailCard;
    View detailCardView;
    ImageView detailCover;
    /**
     * Timeout and slow-message runnables of the current detail request; cancelDetails removes both
     * from the handler and clears them.
     */
    Runnable detailDeadline;
    LinearLayout detailEpisodeRows;
    /**
     * Index of the first episode shown on the current page of 40; refreshSeriesProgress and
     * showSeasons redraw from it so paging survives a refresh.
     */
    int detailEpisodeStart;
    Button detailFavorite;
    LibraryDb.Item detailItem;
    TextView detailPlot;
    /**
     * Grid position captured when a detail page is opened; back from the detail page restores
     * focus to it.
     */
    int detailPoster;
    /**
     * Episode array of the season being shown. A non-null value marks that the episode list is
     * already drawn, which showSeasons uses to patch in place and onActivityResult uses to refresh
     * progress instead of reopening the page.
     */
    JSONArray detailQueue;
    Button detailRestart;
    Button detailResume;
    ScrollView detailScroll;
    String detailSeason;
    /**
     * Saved position string shown when a movie page was built; refreshDetailProgress rebuilds the
     * page only when the stored position differs from it.
     */
    String detailShownPosition;
    Runnable detailSlow;
    Source editingSource;
    /**
     * Incremented whenever selection mode is entered, left or reset; the asynchronous "All"
     * selection compares it so a result arriving after a toggle is ignored.
     */
    int favoriteSelectionRevision;
    LinearLayout favoriteToolbar;
    GridView grid;
    /**
     * Token for grid loads, read on the queries thread. Replacing loads, shell() and every search
     * keystroke increment it, so older queued loads return without touching the UI.
     */
    volatile int gridRequest;
    TextView gridStatus;
    /**
     * True when the last page came back full; it enables prefetch on scroll and the move to the
     * next page on D-pad down at the bottom row.
     */
    boolean hasMore;
    LinearLayout homeSections;
    /**
     * Elapsed-realtime stamp of the first Back press on a top-level page; zero means no pending
     * press.
     */
    long lastBackAt;
    ImageView livePreview;
    TextView liveTitle;
    boolean loadingGrid;
    BaseAdapter mediaAdapter;
    Button more;
    /**
     * Debounced search task. While it is non-null, appending loads are refused so a page of the
     * old query cannot be added to new results.
     */
    Runnable pendingSearch;
    Button refreshButton;
    /**
     * Set by the last sync callback; it turns the refresh labels into "Retry" until a later sync
     * succeeds or the database is replaced.
     */
    boolean refreshFailed;
    TextView refreshTime;
    Button removeFavorites;
    /**
     * Set when returning from a detail page so catalog() focuses the remembered poster once the
     * grid has loaded, instead of the selected category.
     */
    boolean restorePoster;
    boolean searchOpen;
    boolean selectingFavorites;
    Button settingsRefreshButton;
    Button sourceBackButton;
    /**
     * Whether the soft keyboard is showing on the login page; sourceFieldKey reads it to decide if
     * D-pad keys belong to the keyboard.
     */
    boolean sourceKeyboardVisible;
    Button sourceTypeButton;
    EditText titleSearch;
    LinearLayout titleSearchBox;
    Button updateButton;
    /**
     * Each of the three executors runs its tasks one at a time in submission order, so a task queued
     * later only starts after the earlier ones on the same executor have finished.
     *
     * A single worker thread, so connect attempts run one at a time, in order.
     *
     * Each of these executors runs one task at a time, in submission order.
     */
    final ExecutorService work = Executors.newSingleThreadExecutor();
    /**
     * Cleared after a successful sync, on database replacement and on low-memory trims.
     */
    final MetadataCache metadata = new MetadataCache();

    // ---- Navigation state ----
    Source source;
    /**
     * Current catalog section ("live", "movies" or "series"), category key (empty for All, keys
     * starting with "@" for the built-in lists) and search text. Only kind and category are saved
     * across recreation, so the search text is lost.
     */
    String kind = "", category = "", query = "";
    /**
     * Screen name that drives back handling, destination() and saved state; set before shell() so
     * shell() can tell the login header apart.
     */
    String page = "home";
    /**
     * All episodes of the series on screen, flattened by Episodes.all; passed to the player as its
     * queue and searched for the resume episode.
     */
    JSONArray episodeList = new JSONArray();
    /**
     * Backing list of the grid adapter; loadGrid clears it for a replacing load and appends each
     * new page.
     */
    final ArrayList<LibraryDb.Item> visibleItems = new ArrayList<>();
    /**
     * Bumped whenever the screen changes, including in onDestroy. Background results compare it
     * against the snapshot they took and drop themselves if it has changed.
     *
     * The generation token lets connect drop results that arrive after the user has moved on.
     */
    // Bumped on every shell().
    int generation = 0;
    /**
     * Count of rows already loaded; the next appending load asks the database for rows starting
     * here.
     */
    int offset = 0;
    /**
     * Every library query and write from the catalog runs here one after another. That order lets
     * replaceDatabase queue the close of the old database behind work already using it.
     */
    final ExecutorService queries =
            Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler used for debounces, timeouts and polling; onDestroy removes everything
     * posted to it.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    LibraryDb.Item liveSelection;
    /**
     * Grid position to focus once the next load finishes; -1 means leave focus alone.
     */
    int pendingPoster = -1;
    /**
     * Category rows as {key, label, count}. loadCategories puts the four built-in entries first,
     * and count updates rewrite index 2 in place.
     */
    List<String[]> allCategories = new ArrayList<>();

    /**
     * Catalog query and category captured by open() so Back from the detail page can rebuild the
     * same list.
     */
    String detailQuery = "";

    // The currently selected category button.
    View selectedCategory;

    String detailCategory = "";

    /**
     * Cells currently drawn in the category rail; focusStyle passes whether a view is one of them
     * to StudioUi.states.
     */
    final ArrayList<View> categoryButtons = new ArrayList<>();

    /**
     * Last focused grid position per "kind:category" key, so returning to a list lands on the same
     * poster.
     */
    final Map<String, Integer> catalogFocus = new HashMap<>();

    int lastPoster = 0;

    /**
     * One fixed Runnable so updateRefreshStatus and shell() can remove a pending poll with
     * removeCallbacks.
     */
    final Runnable syncRefreshLabels = this::updateRefreshStatus;

    final ExecutorService details = Executors.newSingleThreadExecutor();

    // ---- Settings section ----
    String settingsSourceId = "";
    /**
     * Open settings section, -1 for none; on a narrow screen Back from an open section returns to
     * the settings list.
     */
    int settingsSection = -1;
    /**
     * Elapsed-realtime stamp of the last account check; checkAccountLink skips new checks within
     * 30 seconds of it.
     */
    long lastLinkCheck;
    /**
     * Ids picked while selecting favorites; the adapter draws a check state for members and
     * removal works on a copy of it.
     */
    final Set<String> selectedFavorites = new HashSet<>();
    PlaylistForm playlistForm;

    /**
     * Gives the view a generated id only when it has none, so next-focus links can refer to it;
     * ids already set are kept.
     */
    void identify(View view) {
        if (view.getId() == android.view.View.NO_ID) {
            view.setId(android.view.View.generateViewId());
        }
    }

    /**
     * The background is rebuilt on every focus change because StudioUi.states takes whether the
     * view is a category cell. The running animation is cancelled first so fast focus moves do not
     * leave a card raised.
     */
    void focusStyle(View view, boolean focused, int color) {
        view.setBackground(StudioUi.states(this, color, categoryButtons.contains(view)));
        view.animate().cancel();
        view.animate().translationZ(focused ? dp(3) : 0).setDuration(120).start();
    }

    /**
     * Links views into a wrap-free up/down chain: ends point at themselves, so with three views
     * the first one's up target is itself and the last one's down target is itself.
     */
    void verticalChain(android.view.View... views) {
        for (View view : views) {
            identify(view);
        }

        for (int i = 0; i < views.length; i++) {
            View up = views[Math.max(0, i - 1)];
            View down = views[Math.min(views.length - 1, i + 1)];
            views[i].setNextFocusUpId(up.getId());
            views[i].setNextFocusDownId(down.getId());
            views[i].setNextFocusForwardId(down.getId());
            // Replaces any key listener the view had; callers that need sideways moves set their
            // own listener afterwards. Edit fields route left and right through sideways() so
            // those keys change focus instead of moving the cursor.
            views[i].setOnKeyListener((view, code, event) -> {
                if (view instanceof EditText && sideways(view, code, event)) {
                    return true;
                }
                if (code != KeyEvent.KEYCODE_DPAD_DOWN && code != KeyEvent.KEYCODE_DPAD_UP) {
                    return false;
                }
                // Both the down and up events of a vertical key are consumed, but focus moves only
                // on ACTION_DOWN, so one press moves one step.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    (code == KeyEvent.KEYCODE_DPAD_DOWN ? down : up).requestFocus();
                }
                return true;
            });
        }
    }

    String t(String en, String arabic) {
        return ar ? arabic : en;
    }

    /**
     * Converts dp to pixels rounded to the nearest pixel: 4dp at density 2.625 gives 10.5 + 0.5,
     * truncated to 11.
     */
    int dp(float v) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (v * density + 0.5f);
    }

    /**
     * Reads the current configuration on each call; 700dp and wider selects two-pane layouts,
     * six-column grids and the header navigation.
     */
    boolean wide() {
        return getResources().getConfiguration().screenWidthDp >= 700;
    }

    /**
     * Order matters here: preferences set the language before any text is built, the profile
     * database opens before the demo switch may replace it, and the source loads before the first
     * page is chosen.
     */
    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setFlags(
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Without a stored choice, Arabic follows the device language; the toggle on the login and
        // welcome pages stores the choice.
        ar = prefs.getBoolean("ar", Locale.getDefault().getLanguage().equals("ar"));
        tv = getPackageManager().hasSystemFeature("android.software.leanback");
        // Each profile owns its own library database.
        db = openProfileDb(Vault.activeId(this));

        // In demo mode the profile database opened just above is swapped for the "demo" one;
        // replaceDatabase closes the first one on the queries worker.
        demo = prefs.getBoolean("demo", false);
        if (demo) {
            replaceDatabase("demo");
        }

        // Display-only plan mark; falls back to the regular logo on failure.
        try {
            brandPro = ProfileAccess.showsPro(this);
        } catch (RuntimeException ignored) {
            brandPro = false;
        }
        ProfileAccess.planListener = brandListener;

        // A failure leaves `source` null, so the code below falls through to the welcome or login
        // page while stored data stays untouched.
        try {
            source = Vault.load(this);
        } catch (Exception ignored) {
            info(t(
                    "Saved sources could not be opened. Your data has been kept.",
                    "تعذّر فتح المصادر المحفوظة. بياناتك محفوظة."));
        }

        // Defaults match a fresh start, so a bundle without these keys behaves like no bundle.
        if (saved != null) {
            kind = saved.getString("kind", "");
            category = saved.getString("category", "");
            page = saved.getString("page", "home");
        }

        // Restore a half-filled playlist form after the activity is recreated.
        if (saved != null && saved.containsKey("playlist_type") && page.equals("login")) {
            // The last stored source whose id matches the saved one is edited; when none matches
            // or reading fails, the form reopens as a new entry.
            Source edit = null;
            try {
                for (Source candidate : Vault.sources(this)) {
                    if (candidate.id.equals(saved.getString("playlist_edit", ""))) {
                        edit = candidate;
                    }
                }
            } catch (Exception ignored) {
                // The form proceeds without an edited source.
            }
            playlistForm = new PlaylistForm(this, edit, Source.M3U_FILE.equals(saved.getString("playlist_type")));
            playlistForm.show(saved);
        } else if (source == null && !demo) {
            // Without a source, a TV shows the welcome page unless the login page was on screen
            // before recreation; other devices go straight to login.
            if (tv && (saved == null || !page.equals("login"))) {
                welcome();
            } else {
                login();
            }
        } else if (page.equals("catalog")) {
            // Only the catalog is restored with its kind and category; any other saved page,
            // including detail and settings, reopens as home.
            catalog(kind, category);
        } else {
            home();
        }

        // Syncing is scheduled only for a real source; a refresh starts at once when the schedule
        // says it is due or the database reports stale categories.
        if (source != null && !demo) {
            ContentSync.schedule(this);
            if (ContentSync.due(this, System.currentTimeMillis()) || db.needsCategoryRefresh()) {
                refreshContent(false);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        // The playlist form's fields are stored only while the login page shows it, matching the
        // restore condition in onCreate.
        super.onSaveInstanceState(out);
        out.putString("kind", kind);
        out.putString("category", category);
        out.putString("page", page);
        if (page.equals("login") && playlistForm != null) {
            playlistForm.saveState(out);
        }
    }

    GradientDrawable bg(int color) {
        return StudioUi.surface(this, color, false);
    }

    /**
     * Text views use LatinDigitsTextView; sizes of 24sp and above get heading typography, and
     * every label starts with 8dp by 5dp padding that callers often reset.
     */
    TextView text(String value, int size, int color) {
        TextView view = new LatinDigitsTextView(this, null);
        view.setText(value);
        Visuals.typography(view, size >= 24);
        view.setTextSize(size);
        view.setGravity(Gravity.START);
        view.setTextColor(color);
        view.setPadding(dp(8), dp(5), dp(8), dp(5));
        return view;
    }

    /**
     * Chooses the logo from brandPro, so the header only changes after refreshBrand has updated
     * that flag.
     */
    int brandLogo() {
        return brandPro ? R.drawable.avocado_horizontal_pro : R.drawable.avocado_horizontal;
    }

    // Recompute the plan flag off the UI thread and swap the logo in place
    // when it changes.
    void refreshBrand() {
        if (isDestroyed()) {
            return;
        }
        try {
            work.execute(() -> {
                boolean value = ProfileAccess.showsPro(this);
                runOnUiThread(() -> {
                    if (isFinishing() || value == brandPro) {
                        return;
                    }
                    brandPro = value;
                    if (headerBrand != null) {
                        headerBrand.setImageResource(brandLogo());
                    }
                });
            });
        } catch (RejectedExecutionException ignored) {
            // The executor has already been shut down.
        }
    }

    /**
     * Icons are chosen by comparing the label with the localized "Home", "Search all" and
     * "Settings" texts, so renaming those strings drops their icons. Touch-mode focus is enabled
     * only on TV.
     */
    Button button(String value, Runnable onClick) {
        Button view = new Button(this);
        identify(view);
        view.setFocusableInTouchMode(tv);
        view.setText(Visuals.latinDigits(value));
        StudioUi.button(view);
        if (value.equals(t("Home", "الرئيسية"))) {
            Visuals.icon(view, ar ? R.drawable.ic_arrow : R.drawable.ic_back, 18, TEXT);
        } else if (value.equals(t("Search all", "بحث شامل"))) {
            Visuals.icon(view, R.drawable.ic_search, 18, TEXT);
        } else if (value.equals(t("Settings", "الإعدادات"))) {
            Visuals.icon(view, R.drawable.ic_settings, 18, TEXT);
        }
        view.setOnClickListener(ignored -> onClick.run());
        return view;
    }

    LinearLayout col() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * Adds a full-width, wrap-height child with 4dp margins on every side; the source form and the
     * welcome panel build on this default.
     */
    void add(LinearLayout parent, View child) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(dp(4), dp(4), dp(4), dp(4));
        parent.addView(child, params);
    }

    // The top bar: brand, title and actions. The login page keeps the classic
    // header; every other page uses topBar().
    FrameLayout headerBar;

    LinearLayout headerControls;

    TextView headerTitle;

    LinearLayout navBar;

    Button languageButton;

    Toast exitToast;

    /**
     * Runs at the start of every page. It cancels the pending search, closes the live panel,
     * cancels detail loads, invalidates grid and image requests and resets the double-Back timer
     * before any new view exists, so callbacks from the old page find changed tokens.
     */
    void shell(String title, boolean back) {
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (pendingSearch != null) {
            ui.removeCallbacks(pendingSearch);
        }
        pendingSearch = null;
        searchOpen = false;
        titleSearch = null;
        titleSearchBox = null;
        if (livePanel != null) {
            livePanel.close();
            livePanel = null;
        }
        // Incremented before the new views are created, so every background result started on the
        // previous page fails its generation check.
        generation++;
        cancelDetails();
        // Drop a pending refresh-label update of the previous page.
        ui.removeCallbacks(syncRefreshLabels);
        settingsRefreshButton = null;
        refreshButton = null;
        refreshTime = null;
        Images.clearPending();
        // Queued grid loads of the old page compare this token and return before querying.
        gridRequest++;
        loadingGrid = false;
        lastBackAt = 0;
        root = col();
        root.setBackgroundColor(BG);
        boolean modernHeader = !page.equals("login");
        // Side padding depends on TV and width; the insets listener below adds the system bar
        // sizes to these base values rather than replacing them.
        int sidePadding = StudioUi.pageInset(this, tv, wide());
        int topPadding = dp(8);
        int bottomPadding = dp(8);
        root.setPadding(sidePadding, topPadding, sidePadding, bottomPadding);
        // Track the soft keyboard on the login page only, and pad the root for
        // the system bars.
        sourceKeyboardVisible = false;
        // Keyboard visibility is recorded only on the login page (the page without the modern
        // header); other pages always store false.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            sourceKeyboardVisible = !modernHeader && insets.isVisible(WindowInsetsCompat.Type.ime());
            Insets system = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(
                    system.left + sidePadding,
                    system.top + topPadding,
                    system.right + sidePadding,
                    system.bottom + bottomPadding);
            return insets;
        });
        root.setLayoutDirection(ar ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        setContentView(root);
        // Cleared here because only the page methods that follow set a header-down action or
        // bottom bar again; a stale one would point at removed views.
        headerDown = null;
        navBar = null;

        // All pages except login return here with the modern top bar; the rest of this method
        // builds the login header only.
        if (modernHeader) {
            languageButton = null;
            topBar(title);
            return;
        }

        FrameLayout header = new FrameLayout(this);
        headerBar = header;

        ImageView brand = new ImageView(this);
        headerBrand = brand;
        brand.setImageResource(brandLogo());
        refreshBrand();
        brand.setScaleType(ImageView.ScaleType.FIT_CENTER);
        brand.setAdjustViewBounds(true);
        brand.setContentDescription(getString(R.string.app_name));
        brandWidth = dp(wide() ? 156 : 112);
        brand.setMaxWidth(brandWidth);
        brand.setMaxHeight(dp(wide() ? 32 : 26));
        header.addView(brand, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL | Gravity.START));

        // When the title starts with the app name, that prefix is cut and the rest trimmed, so a
        // title equal to the app name leaves the header text empty beside the logo.
        headerTitle = text(title.startsWith(getString(R.string.app_name)) ? title.substring(getString(R.string.app_name).length()).trim() : title,
                wide() ? 18 : 16, TEXT);
        headerTitle.setGravity(Gravity.CENTER);
        headerTitle.setSingleLine(true);
        headerTitle.setEllipsize(TextUtils.TruncateAt.END);
        // Wide screens put a 48dp title at the top with 224dp side margins to clear logo and
        // controls; narrow screens put a 28dp title at the bottom with 8dp margins.
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                dp(wide() ? 48 : 28),
                wide() ? Gravity.TOP : Gravity.BOTTOM);
        titleParams.setMarginStart(dp(wide() ? 224 : 8));
        titleParams.setMarginEnd(dp(wide() ? 224 : 8));
        header.addView(headerTitle, titleParams);

        LinearLayout controls = row();
        headerControls = controls;
        languageButton = null;
        if (page.equals("login")) {
            // The label shows the other language's name. The toggle stores the choice, then
            // rebuilds the current page: a catalog reruns its search, the login page reshows the
            // playlist form from a saved bundle or rebuilds the credentials form for the source
            // being edited, and any other page goes home.
            languageButton = button(t("العربية", "Language"), () -> {
                ar = !ar;
                getPreferences(MODE_PRIVATE).edit().putBoolean("ar", ar).apply();
                if (page.equals("catalog")) {
                    String prior = query;
                    catalog(kind, category);
                    if (!prior.isEmpty()) {
                        applySearch(prior);
                    }
                } else if (page.equals("login")) {
                    if (playlistForm != null) {
                        Bundle state = new Bundle();
                        playlistForm.saveState(state);
                        playlistForm.show(state);
                    } else {
                        login(editingSource);
                    }
                } else {
                    home();
                }
            });
            headerPill(languageButton, R.drawable.ic_globe);
            addNav(controls, languageButton);
        }

        if (page.equals("login")) {
            // A version code already known to be newer posts offerUpdate so it runs once the
            // header is attached; otherwise an automatic check starts, except in demo mode.
            if (Updater.available > BuildConfig.VERSION_CODE) {
                root.post(this::offerUpdate);
            } else if (!demo) {
                // Background update check; demo mode skips it.
                Updater.checkAutomatic(this, ar);
            }
        }

        FrameLayout.LayoutParams controlsParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                dp(48), Gravity.CENTER_VERTICAL | Gravity.END);
        header.addView(controls, controlsParams);

        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(StudioUi.TOP_BAR_HEIGHT));
        headerParams.bottomMargin = dp(8);
        root.addView(header, headerParams);

        // Weight 1 with zero height makes the body take all height left under the header.
        body = col();
        root.addView(body, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

    }

    /**
     * Header for every page except login. Wide screens place Home and Settings in the header;
     * narrow screens add a bottom bar with all five destinations instead.
     */
    void topBar(String title) {
        FrameLayout header = new FrameLayout(this);
        headerBar = header;

        ImageView brand = new ImageView(this);
        headerBrand = brand;
        brand.setImageResource(brandLogo());
        refreshBrand();
        brand.setScaleType(ImageView.ScaleType.FIT_CENTER);
        brand.setAdjustViewBounds(true);
        brand.setContentDescription(getString(R.string.app_name));
        brandWidth = dp(wide() ? 156 : 112);
        brand.setMaxWidth(brandWidth);
        brand.setMaxHeight(dp(wide() ? 32 : 26));
        header.addView(brand, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL | Gravity.START));

        headerTitle = text(title.startsWith(getString(R.string.app_name)) ? title.substring(getString(R.string.app_name).length()).trim() : title,
                18, TEXT);
        StudioUi.type(headerTitle, wide() ? 18 : 16, 700, TEXT);
        headerTitle.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        headerTitle.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        headerTitle.setSingleLine(true);
        headerTitle.setHorizontallyScrolling(false);
        headerTitle.setEllipsize(TextUtils.TruncateAt.END);
        headerTitle.setPadding(0, 0, 0, 0);
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                dp(48),
                Gravity.CENTER_VERTICAL);
        // The title starts after the logo plus 24dp; alignCatalogHeader later moves it to the rail
        // edge on wide catalog pages.
        titleParams.setMarginStart(brandWidth + dp(24));
        header.addView(headerTitle, titleParams);

        LinearLayout controls = row();
        headerControls = controls;
        String active = destination();
        if (wide()) {
            for (String[] item : destinations()) {
                if (item[0].equals("home") || item[0].equals("settings")) {
                    addNav(controls, navItem(item[1], icon(item[0]), item[0].equals(active),
                            () -> go(item[0])));
                }
            }
        }
        FrameLayout.LayoutParams controlsParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                dp(48), Gravity.CENTER_VERTICAL | Gravity.END);
        header.addView(controls, controlsParams);
        // Only a width change of the controls (for example the search item being inserted)
        // realigns the title, which keeps layout passes from looping.
        controls.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if ((right - left) != (oldRight - oldLeft)) {
                alignCatalogHeader();
            }
        });

        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(StudioUi.TOP_BAR_HEIGHT));
        headerParams.bottomMargin = dp(wide() ? 0 : 4);
        root.addView(header, headerParams);

        body = col();
        root.addView(body, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        // The bottom bar gives each destination equal weight; the current one is drawn in lime
        // with a lime icon and the rest are muted.
        if (!wide()) {
            LinearLayout bar = row();
            navBar = bar;
            bar.setBackground(StudioUi.rounded(this, SURFACE, 16, 0));
            bar.setPadding(dp(4), dp(4), dp(4), dp(4));
            for (String[] item : destinations()) {
                boolean current = item[0].equals(active);
                Button destinationButton = button(item[1], () -> go(item[0]));
                destinationButton.setSelected(current);
                destinationButton.setTextSize(12);
                destinationButton.setSingleLine(true);
                destinationButton.setHorizontallyScrolling(false);
                destinationButton.setPadding(0, dp(6), 0, dp(4));
                destinationButton.setMinimumWidth(0);
                destinationButton.setMinimumHeight(0);
                destinationButton.setCompoundDrawablePadding(dp(2));
                destinationButton.setBackground(StudioUi.navStates(this, 12, false));
                destinationButton.setTextColor(current ? LIME : MUTED);
                destinationButton.setCompoundDrawablesRelative(null,
                        Visuals.icon(this, icon(item[0]), 22, current ? LIME : MUTED), null, null);
                bar.addView(destinationButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            }
            LinearLayout.LayoutParams navParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(StudioUi.NAV_BAR_HEIGHT));
            navParams.topMargin = dp(8);
            root.addView(bar, navParams);
        }
    }

    /**
     * Pairs of navigation key and label; go() and icon() both switch on the keys.
     */
    String[][] destinations() {
        return new String[][]{
                {"home", t("Home", "الرئيسية")},
                {"live", label("live")},
                {"movies", label("movies")},
                {"series", label("series")},
                {"settings", t("Settings", "الإعدادات")}
        };
    }

    /**
     * Maps the page to a navigation key: a catalog uses its kind, a detail page its item's kind,
     * settings pages "settings", and other pages return their own name, which matches no
     * destination.
     */
    String destination() {
        if (page.equals("catalog")) {
            return kind;
        }
        if (page.equals("detail") && detailItem != null) {
            return detailItem.kind;
        }
        return page.equals("settings") || page.equals("source-detail") ? "settings" : page;
    }

    int icon(String destination) {
        return switch (destination) {
            case "home" -> R.drawable.ic_home;
            case "live" -> R.drawable.ic_live;
            case "movies" -> R.drawable.ic_film;
            case "series" -> R.drawable.ic_series;
            default -> R.drawable.ic_settings;
        };
    }

    /**
     * Choosing the catalog already open does nothing; Home on a TV without a source or demo leads
     * to the welcome page.
     */
    void go(String destination) {
        if (destination.equals("home")) {
            if (tv && source == null && !demo) {
                welcome();
            } else {
                home();
            }
        } else if (destination.equals("settings")) {
            settings();
        } else if (!page.equals("catalog") || !kind.equals(destination)) {
            catalog(destination, "");
        }
    }

    void addNav(LinearLayout bar, Button button) {
        addNav(bar, button, -1);
    }

    /**
     * Position -1 appends; catalog() passes 0 to put its search item first.
     */
    void addNav(LinearLayout bar, Button button, int position) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                dp(StudioUi.NAV_HEIGHT));
        params.setMarginStart(dp(4));
        bar.addView(button, position, params);
    }

    /**
     * D-pad down from a header item runs the page's headerDown action instead of the default focus
     * search, so focus lands on a chosen card, poster or button.
     */
    Button navItem(String label, int icon, boolean active, Runnable action) {
        Button button = button(label, action);
        button.setContentDescription(label);
        button.setSelected(active);
        button.setSingleLine(true);
        button.setHorizontallyScrolling(false);
        button.setMinWidth(0);
        button.setMinimumWidth(dp(44));
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(dp(14), 0, dp(16), 0);
        button.setBackground(StudioUi.navStates(this, 22, false));
        button.setTextSize(14);
        Visuals.typography(button, 500);
        button.setTextColor(active ? LIME : TEXT);
        button.setCompoundDrawablePadding(dp(8));
        button.setCompoundDrawablesRelative(
                Visuals.icon(this, icon, 20, active ? LIME : TEXT),
                null, null, null);
        button.setOnKeyListener((view, code, event) -> {
            if (code == KeyEvent.KEYCODE_DPAD_DOWN && headerDown != null) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    headerDown.run();
                }
                return true;
            }
            return false;
        });
        return button;
    }

    /**
     * Page-specific target for D-pad down from header items; shell() clears it and each page sets
     * its own.
     */
    Runnable headerDown;

    /**
     * Restyles an existing button as a header pill with a leading icon; the click action is left
     * unchanged.
     */
    void headerPill(Button b,int icon){b.setSingleLine(true);b.setHorizontallyScrolling(false);b.setMinWidth(0);b.setMinimumWidth(dp(44));b.setMinHeight(0);b.setMinimumHeight(0);b.setPadding(dp(14),0,dp(16),0);b.setBackground(StudioUi.navStates(this,22,false));b.setTextSize(14);Visuals.typography(b,500);b.setCompoundDrawablePadding(dp(8));b.setCompoundDrawablesRelative(Visuals.icon(this,icon,20,TEXT),null,null,null);}
    Button headerIcon(String label,int icon,Runnable action){Button b=button(label,action);b.setContentDescription(label);b.setMinWidth(0);b.setMinimumWidth(0);b.setMinHeight(0);b.setMinimumHeight(0);b.setPadding(dp(12),dp(6),dp(12),dp(6));b.setGravity(Gravity.CENTER);b.setSingleLine(true);b.setHorizontallyScrolling(false);b.setCompoundDrawablePadding(dp(8));b.setCompoundDrawablesRelative(Visuals.icon(this,icon,20,TEXT),null,null,null);return b;}
    /**
     * Category rail width: 24% of the screen on wide screens, so 1280dp gives 307.2dp, and a fixed
     * 120dp otherwise.
     */
    int catalogRailWidth(){return dp(wide()?getResources().getConfiguration().screenWidthDp*.24f:120);}
    /**
     * Live channel rail width: 70% of 24%, about 16.8% of the screen, so 1280dp gives about 215dp.
     */
    int liveRailWidth(){return dp(getResources().getConfiguration().screenWidthDp*.24f*.7f);}
    /**
     * Title start margin is the rail width plus 7dp on a wide catalog, else logo width plus 24dp
     * or 12dp; end margin is the controls width plus 12dp. When the search box is open it gets a
     * copy of these params so it occupies the title's slot.
     */
    void alignCatalogHeader(){if(page.equals("login")||headerTitle==null||headerControls==null)return;FrameLayout.LayoutParams lp=(FrameLayout.LayoutParams)headerTitle.getLayoutParams();int leading=page.equals("catalog")&&wide()?catalogRailWidth()+dp(7):brandWidth+dp(wide()?24:12),trailing=headerControls.getWidth()+dp(12);if(lp.getMarginStart()==leading&&lp.getMarginEnd()==trailing&&titleSearchBox==null)return;lp.setMarginStart(leading);lp.setMarginEnd(trailing);headerTitle.setLayoutParams(lp);if(titleSearchBox!=null)titleSearchBox.setLayoutParams(new FrameLayout.LayoutParams(lp));}
    void primary(Button b){StudioUi.button(b);}

    /**
     * Adds the update pill once, only on the login page and only after its header and language
     * button exist; a pill already in the controls stops a second one.
     */
    void offerUpdate(){if(!page.equals("login")||headerControls==null||languageButton==null||updateButton!=null&&updateButton.getParent()==headerControls)return;
        updateButton=button(t("Update available","تحديث متاح"),()->Updater.check(this,ar));StudioUi.primaryAction(updateButton);updateButton.setTextSize(14);updateButton.setPadding(dp(16),0,dp(16),0);addNav(headerControls,updateButton);identify(updateButton);identify(languageButton);
        // The update pill shares the language button's down target and the two are linked side by side.
        updateButton.setNextFocusDownId(languageButton.getNextFocusDownId());if(ar){languageButton.setNextFocusLeftId(updateButton.getId());updateButton.setNextFocusRightId(languageButton.getId());}else{languageButton.setNextFocusRightId(updateButton.getId());updateButton.setNextFocusLeftId(languageButton.getId());}}
    void addBarButton(LinearLayout bar,Button b){addBarButton(bar,b,-1);}
    void addBarButton(LinearLayout bar,Button b,int index){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-2,dp(44));lp.setMargins(dp(6),dp(2),dp(6),dp(2));b.setTextSize(14);if(b.getText().length()==0)lp.width=dp(48);bar.addView(b,index,lp);} // Icon-only controls get a fixed 48dp slot
    /**
     * Shows a message dialog with a single OK button.
     */
    void info(String s){new StudioDialog(this).setMessage(s).setPositiveButton(t("OK","موافق"),null).show();}

    /**
     * Builds a labelled row with a 118dp caption and an edit field; the row takes its pressed and
     * focused states from the field so the whole row lights up. Password fields get the password
     * variation, a masking transformation and a reveal toggle.
     */
    EditText field(LinearLayout p,String hint,String value,boolean pass){LinearLayout group=row();group.setAddStatesFromChildren(true);group.setBackground(StudioUi.states(this,SURFACE));TextView caption=text(hint,13,TEXT);caption.setPadding(dp(12),0,dp(12),0);caption.setGravity(Gravity.CENTER_VERTICAL|Gravity.START);group.setMinimumHeight(dp(48));group.addView(caption,new LinearLayout.LayoutParams(dp(118),-1));EditText e=new EditText(this);identify(e);e.setFocusable(true);e.setFocusableInTouchMode(true);e.setOnFocusChangeListener((v,f)->focusStyle(group,f,SURFACE));e.setText(value);e.setHint(hint.equals(t("Server URL","رابط السيرفر"))?"https://example.com":"");e.setTextColor(0xffffffff);e.setHintTextColor(0x80ffffff);e.setSingleLine(true);e.setTextSize(15);e.setPadding(dp(12),0,dp(12),0);e.setBackgroundColor(Color.TRANSPARENT);e.setInputType(InputType.TYPE_CLASS_TEXT|(pass?InputType.TYPE_TEXT_VARIATION_PASSWORD:0));e.setTextDirection(View.TEXT_DIRECTION_LTR);e.setGravity(Gravity.CENTER_VERTICAL|Gravity.START);Visuals.typography(e,false);if(pass)e.setTransformationMethod(PasswordTransformationMethod.getInstance());group.addView(e,new LinearLayout.LayoutParams(0,-1,1));if(pass)revealToggle(group,e);add(p,group);return e;}
    /**
     * The toggle is tagged "reveal" so the login form can find it for focus links. Clicking swaps
     * masking, puts the cursor back at the end and repaints the icon; the icon tint also follows
     * focus.
     */
    void revealToggle(LinearLayout group,EditText password){View divider=new View(this);divider.setBackgroundColor(BG);group.addView(divider,new LinearLayout.LayoutParams(dp(2),-1));ImageView reveal=new ImageView(this);identify(reveal);reveal.setTag("reveal");reveal.setFocusable(true);reveal.setScaleType(ImageView.ScaleType.CENTER);Runnable paint=()->{boolean hidden=password.getTransformationMethod()instanceof PasswordTransformationMethod;reveal.setImageResource(hidden?R.drawable.ic_eye_off:R.drawable.ic_eye);reveal.setImageTintList(ColorStateList.valueOf(reveal.hasFocus()?LIME:MUTED));reveal.setContentDescription(t(hidden?"Show password":"Hide password",hidden?"إظهار كلمة المرور":"إخفاء كلمة المرور"));};reveal.setOnClickListener(v->{boolean hidden=password.getTransformationMethod()instanceof PasswordTransformationMethod;password.setTransformationMethod(hidden?null:PasswordTransformationMethod.getInstance());password.setSelection(password.length());paint.run();});reveal.setOnFocusChangeListener((v,f)->{paint.run();focusStyle(group,f,SURFACE);});group.addView(reveal,new LinearLayout.LayoutParams(dp(52),-1));paint.run();}

    /**
     * TV landing page. The language button reassigns the field while welcome() rebuilds, so the
     * requestFocus after the rebuild reaches the new button rather than the removed one.
     */
    void welcome(){page="welcome";shell(getString(R.string.app_name),false);languageButton=button(t("العربية","English"),()->{ar=!ar;getPreferences(MODE_PRIVATE).edit().putBoolean("ar",ar).apply();welcome();languageButton.requestFocus();});headerPill(languageButton,R.drawable.ic_globe);addNav(headerControls,languageButton);LinearLayout panel=col();panel.setGravity(Gravity.CENTER);body.addView(panel,new LinearLayout.LayoutParams(-1,0,1));TextView title=text(t("Start watching","ابدأ المشاهدة"),32,TEXT);title.setGravity(Gravity.CENTER);add(panel,title);
        Button account=button(t("I have an Avocado account","عندي حساب Avocado"),()->new AccountUi(this).show(true));
        Button phone=button(t("Add using your phone","أضف باستخدام الموبايل"),()->new TvSourceTransfer(this).show());
        Button remote=button(t("Add with the remote","أضف بالريموت"),this::login);
        Button demoButton=button(t("Try the demo","جرّب النسخة التجريبية"),this::seedDemo);
        // Each action gets a fixed 325dp by 48dp slot with a 10dp gap above it.
        for(Button action:new Button[]{account,phone,remote,demoButton}){LinearLayout.LayoutParams size=new LinearLayout.LayoutParams(dp(325),dp(48));size.topMargin=dp(10);panel.addView(action,size);}
        // Actions form a vertical focus chain, and D-pad down from the header lands on the first
        // action.
        verticalChain(account,phone,remote,demoButton);headerDown=account::requestFocus;
    account.requestFocus();}

    /**
     * One imported source opens its settings directly, several open the source list, and none
     * shows a message.
     */
    void openImportedSources(){try{List<Source> imported=Vault.sources(this);if(imported.size()==1)new SettingsPanel(this).select(imported.get(0));else if(imported.size()>1)new SettingsPanel(this).show(0);else info(t("Your account has no transferable sources. Add one to start watching.","مفيش مصادر قابلة للنقل في حسابك. أضف مصدر عشان تبدأ المشاهدة."));}catch(Exception ignored){info(t("Could not open your sources.","تعذّر فتح مصادرك."));}
    }

    void login(){login(null);}

    /**
     * Playlist sources open the playlist form instead; everything else gets the server, user and
     * password form.
     */
    void login(Source edit){if(edit!=null&&edit.isPlaylist()){loginPlaylist(edit,Source.M3U_FILE.equals(edit.type));return;}
        playlistForm=null;
        // The Source constructor validates input, so any exception shows the "valid server"
        // message. Focus links are set so D-pad movement follows the visual grid in both
        // directions, and each keyboard action moves to the next field, ending at Connect. On
        // success connect() saves the source, switches to its database and opens home.
        editingSource=edit;page="login";shell(getString(R.string.app_name),false);ScrollView scroll=new ScrollView(this);body.addView(scroll,new LinearLayout.LayoutParams(-1,-1));LinearLayout form=col();form.setPadding(0,dp(4),0,dp(8));attachSourceForm(scroll,form);sourceFormHeading(form,edit,Source.XTREAM);LinearLayout fields=col();LinearLayout first=gridRow(fields);gridCell(first,sourceTypeButton);EditText sourceName=gridField(first,t("Source name","اسم المصدر"),edit==null?"":edit.name,false);EditText url=gridField(gridRow(fields),t("Server URL","رابط السيرفر"),edit==null?"":edit.base,false);LinearLayout last=gridRow(fields);EditText user=gridField(last,t("Username","اسم المستخدم"),edit==null?"":edit.user,false);EditText pass=gridField(last,t("Password","كلمة المرور"),edit!=null?edit.password:"",true);View reveal=((View)pass.getParent()).findViewWithTag("reveal");url.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI);url.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);user.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);pass.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);Button connect=button(t(edit==null?"Connect":"Save source",edit==null?"اتصال":"حفظ المصدر"),()->{});primary(connect);StudioUi.primaryAction(connect);connect.setOnClickListener(v->{
            // Plain HTTP sources need an explicit confirmation before credentials are sent.
            try{Source candidate=new Source(url.getText().toString(),user.getText().toString(),pass.getText().toString(),edit==null?UUID.randomUUID().toString():edit.id,sourceName.getText().toString());Runnable start=()->connect(candidate,connect);if(candidate.base.startsWith("http:"))new StudioDialog(this).setMessage(t("This source uses HTTP. Your provider and network can see your credentials and streams. Continue?","هذا السيرفر يستخدم HTTP غير المشفّر. يمكن للمزوّد والشبكة الاطلاع على بيانات الدخول والبث. هل تريد المتابعة؟")).setPositiveButton(t("Continue","متابعة"),(d,w)->start.run()).setNegativeButton(t("Cancel","إلغاء"),null).show();else start.run();}catch(Exception e){info(t("Enter a valid http(s) server URL, username and password.","أدخل رابط سيرفر صحيحًا يبدأ بـ http أو https وبيانات الحساب."));}});sourceGrid(form,fields,connect);sourceLink(sourceBackButton,sourceBackButton,sourceName,sourceBackButton,languageButton);sourceLink(languageButton,languageButton,sourceName,sourceBackButton,languageButton);sourceLink(sourceTypeButton,sourceBackButton,url,sourceTypeButton,sourceName);sourceLink(sourceName,sourceBackButton,url,sourceTypeButton,sourceName);sourceLink(url,sourceName,user,url,url);sourceLink(user,url,user,user,pass);sourceLink(pass,url,pass,user,reveal);sourceLink(reveal,url,reveal,pass,connect);sourceLink(connect,sourceBackButton,connect,reveal,connect);sourceEditorAction(sourceName,EditorInfo.IME_ACTION_NEXT,url);sourceEditorAction(url,EditorInfo.IME_ACTION_NEXT,user);sourceEditorAction(user,EditorInfo.IME_ACTION_NEXT,pass);sourceEditorAction(pass,EditorInfo.IME_ACTION_DONE,connect);sourceName.requestFocus();}

    // Authenticates and syncs off the UI thread; results are dropped once the generation changes
    // or the activity is finishing. An existing source with the same type, server and user keeps its id.
    void connect(Source candidate,Button b){b.setEnabled(false);b.setText(t("Connecting…","جارٍ الاتصال…"));int token=generation;work.execute(()->{try{if(!candidate.isPlaylist())Api.authenticate(candidate);if(isFinishing()||token!=generation)return;Source resolved=candidate;for(Source existing:Vault.sources(this))if(existing.type.equals(candidate.type)&&existing.base.equals(candidate.base)&&existing.user.equals(candidate.user)){resolved=candidate.withId(existing.id);break;}else if(existing.id.equals(candidate.id)&&(!existing.isPlaylist()||!candidate.isPlaylist()))resolved=candidate.withId(UUID.randomUUID().toString());sync(resolved);if(isFinishing()||token!=generation)return;Source connected=resolved;runOnUiThread(()->{if(token!=generation||isFinishing())return;try{Vault.save(this,connected);source=connected;demo=false;getPreferences(MODE_PRIVATE).edit().putBoolean("demo",false).apply();replaceDatabase(connected.id);home();}catch(Exception e){b.setEnabled(true);restoreConnectLabel(candidate,b);info(t("Could not save this source. Existing data is kept.","تعذّر حفظ المصدر. بياناتك الحالية محفوظة."));}});}catch(Exception e){runOnUiThread(()->{if(token==generation){b.setEnabled(true);restoreConnectLabel(candidate,b);info(candidate.isPlaylist()?t("Could not read a valid M3U channel list. Existing sources are kept. Check the link or re-select the file.","تعذّر قراءة قائمة قنوات M3U صالحة. مصادرك الحالية محفوظة. راجع الرابط أو أعد اختيار الملف."):t("Could not connect or load the library. Check your source details and connection.","تعذّر الاتصال أو تحميل المكتبة. راجع بيانات السيرفر والاتصال بالإنترنت."));}});}});}

    /**
     * Runs a full sync of the source, then schedules periodic syncs. connect() calls it on its
     * worker, and an exception here turns into the connection error message there.
     */
    void sync(Source target)throws Exception{ContentSync.perform(this,target,true,false);ContentSync.schedule(this);}

    /**
     * Hands the whole form to PlaylistForm; a null bundle starts it empty or from the edited
     * source.
     */
    void loginPlaylist(Source edit,boolean file){playlistForm=new PlaylistForm(this,edit,file);playlistForm.show(null);}
    /**
     * Wide screens keep the window size fixed while typing; narrow screens leave fullscreen so the
     * window can resize for the keyboard.
     */
    void attachSourceForm(ScrollView scroll,LinearLayout form){scroll.setLayoutDirection(ar?View.LAYOUT_DIRECTION_RTL:View.LAYOUT_DIRECTION_LTR);form.setLayoutDirection(scroll.getLayoutDirection());scroll.addView(form,new FrameLayout.LayoutParams(-1,-2,Gravity.TOP));if(wide())getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);}

    /**
     * Sets up, down and side neighbours; "first" is the neighbour on the start side and "second"
     * on the end side, so left and right swap in RTL. Edit fields also get sourceFieldKey.
     */
    void sourceLink(View view, View top, View bottom, View first, View second) {
        for (View point : new View[]{view, top, bottom, first, second}) identify(point);
        view.setNextFocusUpId(top.getId());
        view.setNextFocusDownId(bottom.getId());
        view.setNextFocusLeftId((ar ? second : first).getId());
        view.setNextFocusRightId((ar ? first : second).getId());
        if (view instanceof EditText) view.setOnKeyListener(this::sourceFieldKey);
    }

    /**
     * On TV, with the keyboard open, arrow keys are swallowed so focus stays in the field. Center
     * or Enter opens the keyboard on key release when it is closed, and both events are consumed.
     * Left and right otherwise go to sideways().
     */
    private boolean sourceFieldKey(View view, int code, KeyEvent event) {
        if (tv && event.hasNoModifiers()) {
            if (sourceKeyboardVisible && (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT
                    || code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN)) return true;
            if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                    || code == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                if (!sourceKeyboardVisible && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                    InputMethodManager imm = getSystemService(InputMethodManager.class);
                    if (imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                }
                return true;
            }
        }
        return sideways(view, code, event);
    }

    /**
     * Left and right are always consumed, even without a target, so focus never jumps by the
     * default search; a target is looked up under root and ignored when it is the view itself.
     */
    boolean sideways(View view, int code, KeyEvent event) {
        if (code != KeyEvent.KEYCODE_DPAD_LEFT && code != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int nextFocusId = code == KeyEvent.KEYCODE_DPAD_LEFT
                    ? view.getNextFocusLeftId() : view.getNextFocusRightId();
            View target = nextFocusId == View.NO_ID ? null : root.findViewById(nextFocusId);
            if (target != null && target != view) target.requestFocus();
        }
        return true;
    }

    /**
     * Keeps the keyboard from taking over the screen with its own edit box.
     */
    void sourceImeOptions(EditText field, int action) {
        field.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | action | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    }

    /**
     * On TV only the configured action without a key event moves on, so the Enter key event does
     * not advance twice; other devices advance on any action. The action is always consumed.
     */
    void sourceEditorAction(EditText field, int action, View target) {
        sourceImeOptions(field, action);
        field.setOnEditorActionListener((view, id, event) -> {
            if (view.hasFocus() && (!tv || id == action && event == null)) target.requestFocus();
            return true;
        });
    }

    /**
     * Puts the accent button in its own full-width 48dp row.
     */
    void sourceActions(LinearLayout form, Button accent) {
        LinearLayout actions = row();
        actions.addView(accent, new LinearLayout.LayoutParams(0, dp(48), 1));
        add(form, actions);
    }

    String sourceTitle(Source current) {
        return current == null ? t("Add viewing source", "إضافة مصدر مشاهدة")
                : t("Edit viewing source", "تعديل مصدر المشاهدة");
    }

    /**
     * The cancel pill goes first in the header controls. It returns to welcome on a TV when
     * nothing is configured and this is a new source, otherwise to settings.
     */
    void sourceFormHeading(LinearLayout form, Source current, String type) {
        sourceBackButton = button(t("Cancel", "إلغاء"), () -> {
            if (tv && source == null && current == null) welcome();
            else settings();
        });
        headerPill(sourceBackButton, R.drawable.ic_close);
        LinearLayout.LayoutParams cancel = new LinearLayout.LayoutParams(-2, dp(44));
        cancel.setMarginStart(dp(4));
        headerControls.addView(sourceBackButton, 0, cancel);
        TextView heading = text(sourceTitle(current), 26, TEXT);
        StudioUi.type(heading, 26, 700, TEXT);
        heading.setPadding(0, 0, 0, 0);
        LinearLayout.LayoutParams headingParams = new LinearLayout.LayoutParams(-1, -2);
        headingParams.bottomMargin = dp(16);
        form.addView(heading, headingParams);

        // The demo entry appears only when there is no source, no edited source and no demo; index
        // 0 reopens the credentials form, 1 and 2 the playlist form as a link or a file.
        sourceTypeButton = button(Source.M3U_URL.equals(type) ? t("M3U link", "رابط M3U")
                : Source.M3U_FILE.equals(type) ? t("M3U file", "ملف M3U") : "Xtream",
                () -> new StudioDialog(this).setTitle(t("Source type", "نوع المصدر"))
                        .setItems(java.util.Arrays.copyOf(new String[]{"Xtream", t("M3U link", "رابط M3U"), t("M3U file", "ملف M3U"),
                                        t("Try the demo", "جرّب النسخة التجريبية")}, source == null && current == null && !demo ? 4 : 3),
                                (d, index) -> {
                                    if (index == 3) { seedDemo(); return; }
                                    if (index == 0) login(current != null && !current.isPlaylist() ? current : null);
                                    else loginPlaylist(current != null && current.isPlaylist() ? current : null, index == 2);
                                })
                        .show());
        sourceTypeButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        sourceTypeButton.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        sourceTypeButton.setCompoundDrawablesRelative(null, null,
                Visuals.icon(this, R.drawable.ic_down, 16, LIME), null);
    }

    /**
     * Wide screens place fields and button side by side in a 567 to 234 ratio; narrow screens
     * stack each row's cells at 48dp with 8dp gaps and put the button below.
     */
    void sourceGrid(LinearLayout form, LinearLayout grid, Button connect) {
        if (wide()) {
            LinearLayout split = row();
            split.setGravity(Gravity.BOTTOM);
            split.addView(grid, new LinearLayout.LayoutParams(0, -2, 567));
            LinearLayout.LayoutParams action = new LinearLayout.LayoutParams(0, dp(48), 234);
            action.setMarginStart(dp(24));
            split.addView(connect, action);
            form.addView(split);
        } else {
            for (int r = 0; r < grid.getChildCount(); r++) {
                if (!(grid.getChildAt(r) instanceof LinearLayout)) continue;
                LinearLayout cells = (LinearLayout) grid.getChildAt(r);
                cells.setOrientation(LinearLayout.VERTICAL);
                for (int c = 0; c < cells.getChildCount(); c++) {
                    LinearLayout.LayoutParams cell = new LinearLayout.LayoutParams(-1, dp(48));
                    if (c > 0) cell.topMargin = dp(8);
                    cells.getChildAt(c).setLayoutParams(cell);
                }
            }
            form.addView(grid);
            sourceActions(form, connect);
        }
    }

    /**
     * Every row after the first gets an 8dp top gap.
     */
    LinearLayout gridRow(LinearLayout grid) {
        LinearLayout row = row();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        if (grid.getChildCount() > 0) params.topMargin = dp(8);
        grid.addView(row, params);
        return row;
    }

    /**
     * The view is detached first because field() has already added its group to this row through
     * add(); adding a view that still has a parent would throw.
     */
    void gridCell(LinearLayout cells, View view) {
        if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(48), 1);
        if (cells.getChildCount() > 0) params.setMarginStart(dp(8));
        cells.addView(view, params);
    }

    EditText gridField(LinearLayout cells, String hint, String value, boolean password) {
        EditText input = field(cells, hint, value, password);
        gridCell(cells, (View) input.getParent());
        return input;
    }

    /**
     * While editing, the button reads "Save source"; for a new source it depends on whether it is
     * a playlist.
     */
    void restoreConnectLabel(Source current, Button connect) {
        connect.setText(editingSource != null ? t("Save source", "حفظ المصدر")
                : t(current.isPlaylist() ? "Import playlist" : "Connect",
                current.isPlaylist() ? "استيراد القائمة" : "اتصال"));
    }

    void confirmHttp(Runnable continueAction) {
        new StudioDialog(this)
                .setMessage(t("This source uses unencrypted HTTP. Continue?", "هذا المصدر يستخدم HTTP غير المشفّر. هل تريد المتابعة؟"))
                .setPositiveButton(t("Continue", "متابعة"), (d, w) -> continueAction.run())
                .setNegativeButton(t("Cancel", "إلغاء"), null).show();
    }

    /**
     * In demo mode only the last-success time is stamped, so the label updates without a sync. A
     * real source asks ContentSync, and the callback rebuilds home or reloads the catalog's rail
     * and grid.
     */
    void refreshContent(boolean manual) {
        if (demo) {
            getSharedPreferences("content-sync", MODE_PRIVATE).edit()
                    .putLong("last-success-" + Vault.activeId(this), System.currentTimeMillis()).apply();
            updateRefreshStatus();
            if (manual) Toast.makeText(this, t("Updated", "تم التحديث"), Toast.LENGTH_SHORT).show();
            return;
        }
        if (source == null) return;
        ContentSync.request(this, manual, success -> {
            if (isFinishing() || isDestroyed()) return;
            refreshFailed = !success;
            // Cached metadata only belongs to the previous content, so it is dropped after new
            // data arrives.
            if (success) metadata.clear();
            if (page.equals("home")) home();
            else {
                updateRefreshStatus();
                // After a successful sync the grid reloads; focus returns to the last poster only
                // when the grid held focus.
                if (success && page.equals("catalog")) {
                    loadCategories(generation, kind, false);
                    pendingPoster = grid.hasFocus() ? lastPoster : -1;
                    loadGrid(true);
                }
            }
            if (manual) Toast.makeText(this, success
                    ? (ContentSync.lastResult(this) == 3
                    ? t("Updated", "تم التحديث")
                    : t("Some content could not update", "تعذّر تحديث بعض المحتوى"))
                    : t("Couldn't refresh. Your content is kept.", "تعذّر التحديث، والمحتوى الحالي محفوظ"),
                    Toast.LENGTH_SHORT).show();
        });
        // Called right after the request so the buttons switch to "Refreshing…" without waiting
        // for the first poll.
        updateRefreshStatus();
    }

    /**
     * While a sync runs and a refresh button is on screen, it reposts itself every 750ms to keep
     * the labels current; the button stays visible but stops taking clicks meanwhile.
     */
    void updateRefreshStatus() {
        ui.removeCallbacks(syncRefreshLabels);
        boolean running = ContentSync.running();
        if (running && (settingsRefreshButton != null || refreshButton != null)) {
            ui.postDelayed(syncRefreshLabels, 750);
        }
        if (settingsRefreshButton != null) {
            settingsRefreshButton.setClickable(!running);
            settingsRefreshButton.setText(running ? t("Refreshing…", "جارٍ التحديث…")
                    : refreshFailed ? t("Retry", "إعادة المحاولة")
                    : t("Refresh now", "تحديث الآن"));
        }
        if (refreshButton == null || refreshTime == null) return;
        refreshButton.setClickable(!running);
        refreshButton.setText(running ? t("Refreshing…", "جارٍ التحديث…")
                : refreshFailed ? t("Retry", "إعادة المحاولة")
                : t("Refresh content", "تحديث المحتوى"));
        Visuals.typography(refreshButton, true);
        long last = ContentSync.lastSuccess(this);
        // Clamped at zero in case the clock is behind the stored time.
        long minutes = Math.max(0, (System.currentTimeMillis() - last) / 60000);
        // Example: 125 minutes gives 125 / 60 = "2 h ago"; 3000 minutes gives 3000 / 1440 = "2 d
        // ago".
        String ago = last == 0 ? t("Not yet", "لم يحدث بعد")
                : minutes == 0 ? t("Just now", "الآن")
                : minutes < 60 ? t(minutes + " min ago", "منذ " + minutes + " دقيقة")
                : minutes < 1440 ? t(minutes / 60 + " h ago", "منذ " + (minutes / 60) + " ساعة")
                : t(minutes / 1440 + " d ago", "منذ " + (minutes / 1440) + " يوم");
        refreshTime.setText(t("Last update: ", "آخر تحديث: ") + ago);
        Visuals.typography(refreshTime, false);
    }

    /**
     * A locked profile shows the lock screen instead. Non-demo runs also start an update check and
     * a ViewingSync pull before the page is built.
     */
    void home() {
        if (ProfileAccess.locked(this)) {
            new ProfilesUi(this).locked();
            return;
        }
        page = "home";
        if (!demo) Updater.checkAutomatic(this, ar);
        if (!demo) ViewingSync.pull(this, 300_000);
        kind = "";
        category = "";
        shell(getString(R.string.app_name) + (demo ? t(" · Demo", " · تجريبي") : ""), false);
        boolean wide = wide();
        LinearLayout home = col();
        // Wide screens lay the cards in a row inside the body; narrow screens stack them in a
        // scroll view that fills the viewport.
        if (wide) body.addView(home, new LinearLayout.LayoutParams(-1, 0, 1));
        else {
            ScrollView shortScroll = new ScrollView(this);
            shortScroll.setFillViewport(true);
            shortScroll.setVerticalScrollBarEnabled(false);
            shortScroll.addView(home);
            body.addView(shortScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        }
        // Wide layouts put weighted spacers of 1 above and 1.4 below, which places the cards
        // slightly above the vertical center.
        if (wide) home.addView(new View(this), new LinearLayout.LayoutParams(-1, 0, 1));
        TextView greeting = text(t("What would you like to watch?", "تحب تتفرّج على إيه؟"), wide ? 32 : 26, TEXT);
        StudioUi.type(greeting, wide ? 32 : 26, 700, TEXT);
        greeting.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        greeting.setPadding(dp(4), dp(wide ? 0 : 8), dp(4), dp(16));
        home.addView(greeting, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout shortcuts = wide ? row() : col();
        homeSections = shortcuts;
        if (wide) {
            shortcuts.setClipToPadding(false);
            // Card padding grows with width: max(6, ceil(0.5% of width)) dp, so 1920dp gives
            // ceil(9.6) = 10dp.
            int dynamicGap = dp(Math.max(6, (float) Math.ceil(getResources()
                    .getConfiguration().screenWidthDp * 0.005f)));
            shortcuts.setPadding(dynamicGap, dp(4), dynamicGap, dp(4));
        }
        // Remembers the last focused card so focus can return to it from the header or the refresh row.
        View[] lastSection = new View[1];
        home.addView(shortcuts, wide ? new LinearLayout.LayoutParams(-1, dp(198))
                : new LinearLayout.LayoutParams(-1, 0, 1));
        int index = 0;
        for (String key : new String[]{"live", "movies", "series"}) {
            LinearLayout card = col();
            card.setPadding(dp(22), dp(20), dp(22), dp(20));
            card.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            card.setBackground(StudioUi.states(this, SURFACE));
            card.setFocusable(true);
            card.setFocusableInTouchMode(tv);
            card.setClickable(true);
            identify(card);
            // Counts are read on the UI thread, once per card, each time home is built.
            int count = db.visibleCount(key);
            String unit = t(key.equals("live") ? "channels" : key.equals("movies") ? "movies" : "series",
                    key.equals("live") ? "قناة" : key.equals("movies") ? "فيلم" : "مسلسل");
            card.setContentDescription(label(key) + " " + count);
            ImageView marker = new ImageView(this);
            marker.setImageDrawable(Visuals.icon(this, icon(key), 32, LIME));
            marker.setScaleType(ImageView.ScaleType.CENTER);
            marker.setBackground(StudioUi.rounded(this, BG, 28, 0));
            card.addView(marker, new LinearLayout.LayoutParams(dp(56), dp(56)));
            TextView title = text(label(key), 28, TEXT);
            StudioUi.type(title, 28, 700, TEXT);
            title.setPadding(0, dp(16), 0, dp(6));
            card.addView(title, new LinearLayout.LayoutParams(-1, -2));
            TextView detail = text(count + " " + unit, 15, MUTED);
            detail.setPadding(0, 0, 0, 0);
            card.addView(detail, new LinearLayout.LayoutParams(-1, -2));
            card.setOnClickListener(v -> catalog(key, ""));
            card.setOnFocusChangeListener((v, focused) -> {
                v.animate().cancel();
                v.animate().scaleX(focused ? 1.03f : 1f).scaleY(focused ? 1.03f : 1f)
                        .setDuration(120).start();
                if (focused) lastSection[0] = v;
            });
            // On wide screens D-pad down from any card goes to the refresh button.
            card.setOnKeyListener((v, code, event) -> {
                if (!wide() || code != KeyEvent.KEYCODE_DPAD_DOWN) return false;
                if (event.getAction() == KeyEvent.ACTION_DOWN) refreshButton.requestFocus();
                return true;
            });
            LinearLayout.LayoutParams cardParams = wide
                    ? new LinearLayout.LayoutParams(0, -1, 1)
                    : new LinearLayout.LayoutParams(-1, 0, 1);
            if (wide) {
                // Cards after the first get a gap: at the start edge in a row, on top in a column.
                if (index++ > 0) cardParams.setMarginStart(dp(16));
            } else {
                card.setMinimumHeight(dp(116));
                if (index++ > 0) cardParams.topMargin = dp(12);
            }
            shortcuts.addView(card, cardParams);
        }
        if (wide) home.addView(new View(this), new LinearLayout.LayoutParams(-1, 0, 1.4f));
        LinearLayout refreshRow = row();
        refreshRow.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        // The minimum width covers the widest of the three labels plus padding, a 20dp icon and
        // its gap, so the button keeps one width while the label changes.
        refreshButton = button(t("Refresh content", "تحديث المحتوى"), () -> refreshContent(true));
        Visuals.icon(refreshButton, R.drawable.ic_refresh, 20, LIME);
        refreshButton.setPadding(dp(16), 0, dp(20), 0);
        refreshButton.setTextSize(16);
        TextPaint refreshPaint = refreshButton.getPaint();
        float refreshLabelWidth = 0;
        for (String refreshState : new String[]{
                t("Refresh content", "تحديث المحتوى"),
                t("Refreshing…", "جارٍ التحديث…"),
                t("Retry", "إعادة المحاولة")}) {
            refreshLabelWidth = Math.max(refreshLabelWidth, refreshPaint.measureText(refreshState));
        }
        refreshButton.setMinWidth((int) Math.ceil(refreshLabelWidth)
                + refreshButton.getPaddingStart() + refreshButton.getPaddingEnd()
                + dp(20) + refreshButton.getCompoundDrawablePadding() + dp(4));
        refreshRow.addView(refreshButton, new LinearLayout.LayoutParams(-2, dp(48)));
        refreshTime = text("", 14, MUTED);
        refreshTime.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        refreshTime.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        refreshTime.setPaddingRelative(dp(12), 0, 0, 0);
        refreshRow.addView(refreshTime, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams refreshParams = new LinearLayout.LayoutParams(-1, -2);
        refreshParams.topMargin = dp(16);
        home.addView(refreshRow, refreshParams);
        // Until a card gains focus, the header and refresh button return to the first card.
        lastSection[0] = shortcuts.getChildAt(0);
        headerDown = () -> lastSection[0].requestFocus();
        refreshButton.setOnKeyListener((v, code, event) -> {
            if (!wide() || code != KeyEvent.KEYCODE_DPAD_UP) return false;
            if (event.getAction() == KeyEvent.ACTION_DOWN) lastSection[0].requestFocus();
            return true;
        });
        updateRefreshStatus();
        shortcuts.getChildAt(0).requestFocus();
    }

    /**
     * Any key other than "live" and "movies" gets the Series label.
     */
    String label(String k) {
        return k.equals("live") ? t("Live TV", "البث المباشر") : k.equals("movies")
                ? t("Movies", "الأفلام") : t("Series", "المسلسلات");
    }
    /**
     * The favorites toolbar gets the wide, rail-sized layout only when the screen is wide and the
     * category is a favorites scope.
     */
    boolean favoritesOpen() { return wide() && FavoritesUi.favoriteScope(category); }

    /**
     * Kids profiles reopen the database for the current source before the page is built; a failure
     * stops with a message. The rest resets rail state, builds header, rail, grid and toolbar,
     * then queues the category and grid loads.
     */
    void catalog(String k, String c) {
        if (ProfileAccess.locked(this)) { new ProfilesUi(this).locked(); return; }
        try {
            JSONObject active = ProfileAccess.selected(this);
            if (active != null && active.optBoolean("kids")) replaceDatabase(demo ? "demo" : source == null ? Vault.activeId(this) : source.id);
        } catch (Exception error) { info(t("Could not open this profile. Try again.", "تعذّر فتح الملف. حاول تاني.")); return; }
        if (!demo) ViewingSync.pull(this, 5 * 60_000L);
        // Restores the remembered poster of this kind and category; it is focused only when
        // returning from a detail page.
        String focusKey = k + ":" + c;
        lastPoster = catalogFocus.containsKey(focusKey) ? catalogFocus.get(focusKey) : 0;
        pendingPoster = restorePoster ? lastPoster : -1;
        allCategories = new ArrayList<>(); categoryButtons.clear(); selectedCategory = null;
        page = "catalog"; kind = k; category = c; query = "";
        shell(label(k), true);
        LinearLayout controls = headerControls;
        catalogSearch = navItem(t("Search", "بحث"), R.drawable.ic_search, false, this::search);
        catalogSearch.setContentDescription(t("Search ", "البحث في ") + label(k));
        // Narrow screens show the search item as an icon only, with equal padding.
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
        // Done closes the keyboard and moves to the selected category.
        sourceImeOptions(categoryInput, EditorInfo.IME_ACTION_DONE); categoryInput.setOnEditorActionListener((v, id, e) -> { hideKeyboard(v); if (selectedCategory != null) selectedCategory.requestFocus(); return true; }); Visuals.typography(categoryInput, false);
        side.addView(categoryInput, new LinearLayout.LayoutParams(-1, dp(wide() ? 40 : 44)));
        // Wide screens list categories vertically beside the grid; narrow screens show a 40dp row
        // of chips above it.
        if (wide()) { ScrollView sideScroll = new ScrollView(this); sideScroll.setSmoothScrollingEnabled(false); sideScroll.setVerticalScrollBarEnabled(false); categoryList = col(); sideScroll.addView(categoryList); LinearLayout.LayoutParams sideLp = new LinearLayout.LayoutParams(-1, 0, 1); sideLp.topMargin = dp(8); side.addView(sideScroll, sideLp); }
        else { HorizontalScrollView chips = new HorizontalScrollView(this); chips.setHorizontalScrollBarEnabled(false); categoryList = row(); chips.addView(categoryList); LinearLayout.LayoutParams chipsLp = new LinearLayout.LayoutParams(-1, dp(40)); chipsLp.setMargins(0, dp(8), 0, dp(8)); side.addView(chips, chipsLp); }
        // Filtering is debounced by 140ms, and each keystroke replaces the pending render; a
        // render from a page that has since been replaced is skipped.
        int screen = generation; categoryInput.addTextChangedListener(new TextWatcher() { Runnable pending; public void beforeTextChanged(CharSequence v, int a, int b, int c) {} public void onTextChanged(CharSequence v, int a, int b, int c) { if (pending != null) ui.removeCallbacks(pending); pending = () -> { if (screen == generation) renderCategories(); }; ui.postDelayed(pending, 140); } public void afterTextChanged(Editable e) {} });

        // Wide live pages put the channel list in a narrow rail with the live panel filling the
        // rest; narrow live pages give the panel a width of the screen minus 132dp.
        LinearLayout media = col(); if (k.equals("live") && wide()) { content.addView(media, new LinearLayout.LayoutParams(liveRailWidth(), -1)); livePanel = new LivePanel(this, 0); content.addView(livePanel.root, new LinearLayout.LayoutParams(0, -1, 1)); } else { content.addView(media, wide() ? new LinearLayout.LayoutParams(0, -1, 1) : new LinearLayout.LayoutParams(-1, 0, 1));
            // Narrow screens keep the live panel above the browse grid.
            if (k.equals("live")) { livePanel = new LivePanel(this, getResources().getConfiguration().screenWidthDp - 132); media.addView(livePanel.root, new LinearLayout.LayoutParams(-1, -2)); }
        }
        LinearLayout.LayoutParams toolbarLp = new LinearLayout.LayoutParams(-1, -2); if (favoritesOpen()) { favoriteToolbar.setPaddingRelative(k.equals("live") ? 0 : dp(4), 0, 0, 0); toolbarLp.bottomMargin = dp(8); } media.addView(favoriteScroll, toolbarLp);
        gridStatus = text(t("Loading…", "جارٍ التحميل…"), 15, MUTED); gridStatus.setPadding(dp(8), dp(16), dp(8), 0); media.addView(gridStatus, new LinearLayout.LayoutParams(-1, -2));
        // Live uses one column of rows; posters use six columns on wide screens and three on
        // narrow ones, with smaller gaps on wide screens.
        grid = new GridView(this); identify(grid); grid.setFocusableInTouchMode(tv); grid.setNumColumns(columns()); grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH); grid.setHorizontalSpacing(dp(k.equals("live") ? 0 : wide() ? 8 : 12)); grid.setVerticalSpacing(dp(k.equals("live") ? 2 : wide() ? 8 : 16)); media.setPaddingRelative(wide() ? dp(6) : 0,0,0,0); grid.setPadding(dp(4),dp(4),dp(4),dp(4)); grid.setClipToPadding(false); grid.setVerticalScrollBarEnabled(false); if (k.equals("live") && wide()) grid.setBackground(StudioUi.rounded(this, SURFACE, 12, 0)); grid.setDrawSelectorOnTop(!k.equals("live"));
        // Posters get a lime outline when focused or pressed; live rows use a transparent selector
        // because their own backgrounds carry the states. Focus changes refresh every child's
        // drawable state so the outline follows.
        GradientDrawable selector = StudioUi.surface(this, Color.TRANSPARENT, false); selector.setStroke(dp(3), LIME); StateListDrawable selectorStates = new StateListDrawable(); selectorStates.addState(new int[]{android.R.attr.state_focused}, selector); selectorStates.addState(new int[]{android.R.attr.state_pressed}, selector); selectorStates.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT)); grid.setSelector(k.equals("live") ? new ColorDrawable(Color.TRANSPARENT) : selectorStates); grid.setOnFocusChangeListener((view, hasFocus) -> { for (int index = 0; index < grid.getChildCount(); index++) grid.getChildAt(index).refreshDrawableState(); });
        media.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
        // Item ids are positions, so they only hold until the list is replaced.
        mediaAdapter = new BaseAdapter() { @Override public int getCount() { return visibleItems.size(); } @Override public Object getItem(int p) { return visibleItems.get(p); } @Override public long getItemId(int p) { return p; }
            // Recycled rows are reused as they are; new ones hold the image at child 0 and the
            // title at child 1, and the binding below relies on that order.
            @Override public View getView(int p, View convertView, ViewGroup parent) { LinearLayout card = convertView instanceof LinearLayout ? (LinearLayout)convertView : (kind.equals("live") ? new ChannelRow(MainActivity.this) : col());
                if (!(convertView instanceof LinearLayout)) { card.setPadding(0,0,0,0); if (kind.equals("live")) { card.setOrientation(LinearLayout.HORIZONTAL); card.setGravity(Gravity.CENTER_VERTICAL); card.setBackground(bg(SURFACE)); } ImageView imageView = new PosterImageView(MainActivity.this); imageView.setScaleType(kind.equals("live") ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP); imageView.setBackground(null); if (kind.equals("live")) imageView.setVisibility(View.GONE); imageView.setOutlineProvider(new ViewOutlineProvider() { @Override public void getOutline(View v, Outline outline) { outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), dp(12)); } }); imageView.setClipToOutline(true); card.addView(imageView, new LinearLayout.LayoutParams(kind.equals("live") ? dp(28) : -1, kind.equals("live") ? dp(24) : posterHeight()));
                    boolean channel = kind.equals("live"); boolean wideTitle = !channel && wide(); TextView title = text("", channel ? 14 : wideTitle ? 12 : 11, TEXT); title.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG); title.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START); title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); title.setSingleLine(true); title.setMaxLines(1); title.setEllipsize(TextUtils.TruncateAt.END); int titlePad = dp(channel ? 12 : 4); title.setPaddingRelative(titlePad, 0, titlePad, 0); card.addView(title, channel ? new LinearLayout.LayoutParams(0, dp(44), 1) : new LinearLayout.LayoutParams(-1, dp(wideTitle ? 30 : 22))); card.setLayoutParams(new AbsListView.LayoutParams(-1, -2)); }
                // Recycled posters get the current poster height, which changes with column width.
                // Selection mode marks picked posters on the image and picked channels with a
                // badge before the name.
                LibraryDb.Item item = visibleItems.get(p); if (!kind.equals("live")) { View imageChild = card.getChildAt(0); int h = posterHeight(); if (imageChild.getLayoutParams().height != h) { imageChild.getLayoutParams().height = h; imageChild.setLayoutParams(imageChild.getLayoutParams()); } Images.load((ImageView) imageChild, item.image); } TextView nameView = (TextView) card.getChildAt(1); nameView.setText(item.name); Visuals.typography(nameView, false); boolean picked = selectingFavorites && selectedFavorites.contains(item.id); card.setBackground(kind.equals("live") ? StudioUi.channelStates(MainActivity.this) : null); ((PosterImageView) card.getChildAt(0)).selection(selectingFavorites && !kind.equals("live"), picked); nameView.setCompoundDrawablePadding(dp(10)); nameView.setCompoundDrawablesRelative(selectingFavorites && kind.equals("live") ? new SelectionBadge(MainActivity.this, 22, picked) : null, null, null, null); card.setContentDescription(item.name + (picked ? t(" selected", " محدد") : "")); return card; } };
        grid.setAdapter(mediaAdapter);
        // In selection mode a click toggles the id: add returns false when it is already present,
        // and the id is then removed.
        grid.setOnItemClickListener((parent, view, pos, id) -> { if (pos < 0 || pos >= visibleItems.size()) return; lastPoster = pos; if (selectingFavorites) { String selected = visibleItems.get(pos).id; if (!selectedFavorites.add(selected)) selectedFavorites.remove(selected); mediaAdapter.notifyDataSetChanged(); updateFavoriteCount(); } else open(visibleItems.get(pos)); });
        grid.setOnItemLongClickListener((parent, view, pos, id) -> { if (pos >= 0 && pos < visibleItems.size()) itemActions(visibleItems.get(pos)); return true; });
        // Focus moves are remembered only when no restore is pending, so a load that is restoring
        // focus cannot overwrite the target.
        grid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { public void onItemSelected(AdapterView<?> p, View v, int pos, long id) { if (livePanel != null && !selectingFavorites && grid.hasFocus() && pos >= 0 && pos < visibleItems.size()) livePanel.schedule(visibleItems.get(pos)); if (pendingPoster < 0 && grid.hasFocus()) { lastPoster = pos; catalogFocus.put(kind + ":" + category, pos); } } public void onNothingSelected(AdapterView<?> p) {} });
        // Menu opens the item actions. On live lists, a held Up at the first row and Down at the
        // last row without more pages are swallowed so focus stays in the list.
        grid.setOnKeyListener((view, keyCode, event) -> { if (keyCode == KeyEvent.KEYCODE_MENU) { if (event.getAction() == KeyEvent.ACTION_DOWN && grid.getSelectedItemPosition() >= 0) itemActions(visibleItems.get(grid.getSelectedItemPosition())); return true; } int selected = Math.max(0, grid.getSelectedItemPosition()); int columns = columns(); if (kind.equals("live") && event.getAction() == KeyEvent.ACTION_DOWN) { if (keyCode == KeyEvent.KEYCODE_DPAD_UP && selected == 0 && event.getRepeatCount() > 0) return true; if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && selected + 1 >= visibleItems.size() && !hasMore) return true; }
                // Every key release records the selected position as the remembered poster.
                if (event.getAction() == KeyEvent.ACTION_UP) { lastPoster = selected; catalogFocus.put(kind + ":" + category, selected); return false; }
                // Start-edge column (left, or right in RTL) hands focus to the selected category.
                if (keyCode == (ar ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT) && selected % columns == 0) { if (event.getAction() == KeyEvent.ACTION_DOWN && selectedCategory != null) selectedCategory.requestFocus(); return true; }
                // Up from the top row goes to the favorites toolbar when shown, else to search.
                // Down from the bottom row loads the next page when one exists.
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP && selected < columns) { if (event.getAction() == KeyEvent.ACTION_DOWN) { if (FavoritesUi.favoriteScope(category) && favoriteToolbar.getChildCount() > 0) favoriteToolbar.getChildAt(0).requestFocus(); else catalogSearch.requestFocus(); } return true; } if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && selected + columns >= visibleItems.size() && hasMore) { if (event.getAction() == KeyEvent.ACTION_DOWN) { lastPoster = selected; loadGrid(false); } return true; } return false; });
        // Loads the next page once the last visible row is within 12 items of the end.
        grid.setOnScrollListener(new AbsListView.OnScrollListener() { public void onScrollStateChanged(AbsListView v, int state) {} public void onScroll(AbsListView v, int first, int count, int total) { if (count > 0 && total > 0 && first + count >= total - 12 && hasMore && !loadingGrid) loadGrid(false); } });
        // Kept hidden; loadGrid hides it again after each load.
        more = button(t("Load more", "عرض المزيد"), () -> loadGrid(false)); more.setVisibility(View.GONE); add(media, more);
        catalogSearch.setOnKeyListener((view, keyCode, event) -> { if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN) return false; if (event.getAction() == KeyEvent.ACTION_DOWN) focusPoster(lastPoster); return true; });
        // Both loads are queued on the queries worker, so the category list is built before the
        // first grid page.
        loadCategories(screen, k, true); loadGrid(true);
    }

    /**
     * One column for live, six wide, three narrow.
     */
    int columns() { return kind.equals("live") ? 1 : wide() ? 6 : 3; }
    /**
     * Wide: (screen height - 78) / 2.5 - 28 dp, at least 100, so 720dp gives 228dp. Narrow: 1.5
     * times the column width; before layout it estimates width minus 56dp and gaps, so 400dp at
     * density 1 gives (400 - 56 - 24) / 3 = 106, height 159.
     */
    int posterHeight() { if (wide()) return dp(Math.max(100, (int)((getResources().getConfiguration().screenHeightDp - 78) / 2.5f) - 28)); int width = grid == null ? 0 : grid.getColumnWidth(); if (width <= 0) { int available = dp(getResources().getConfiguration().screenWidthDp) - (wide() ? catalogRailWidth() + dp(32) : dp(56)) - (columns() - 1) * dp(wide() ? 8 : 12); width = Math.max(dp(48), available / columns()); } return width * 3 / 2; }
    /**
     * Builds the four built-in entries with live counts, then the database's categories, all off
     * the UI thread using a copy of the database reference.
     */
    void loadCategories(int screen, String k, boolean initial) {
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
                if (screen != generation) return;
                allCategories = list;
                renderCategories();
                // Focus moves to the selected category on the first load of a page unless a poster
                // is being restored, and on later loads only when a category had focus; an open
                // search or no cell skips it.
                if ((!initial || restorePoster) && !categoryFocused || searchOpen
                        || selectedCategory == null) return;
                selectedCategory.requestFocus();
            });
        });
    }

    /**
     * Redraws the rail from allCategories and the filter text and remembers which category key had
     * focus so it can be refocused afterwards.
     */
    void renderCategories() {
        View focused = root == null ? null : root.findFocus();
        Object focusedCategory = focused != null && categoryButtons.contains(focused) ? focused.getTag() : null;
        if (favoriteToolbar != null) favoriteActions();
        categoryList.removeAllViews();
        categoryButtons.clear();
        selectedCategory = null;
        String filter = categoryInput.getText().toString().trim().toLowerCase(Locale.ROOT);
        for (String[] entry : allCategories) {
            // Case-insensitive substring match on the label; an empty filter keeps every entry.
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
            cell.setTag(entry[0]);
            TextView count = text(countLabel, 13, MUTED);
            count.setPadding(0, 0, 0, 0);
            count.setTextDirection(View.TEXT_DIRECTION_LTR);
            count.setGravity((ar ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL);
            if (!wide()) count.setPaddingRelative(dp(8), 0, 0, 0);
            cell.addView(count, new LinearLayout.LayoutParams(-2, -1));
            Visuals.typography(count, 500);
            count.setTypeface(Visuals.font(this, ar, 500));
            cell.setContentDescription(entry[1] + " " + countLabel);
            cell.setSelected(entry[0].equals(category));
            cell.setBackground(wide() ? StudioUi.navStates(this, 10) : StudioUi.states(this, SURFACE));
            // Built-in entries and All have no long-press actions.
            if (!entry[0].isEmpty() && !entry[0].startsWith("@"))
                cell.setOnLongClickListener(v -> {
                    categoryActions(entry);
                    return true;
                });
            // Switching to another category leaves favorites selection mode; a search is closed
            // and the live preview stopped before the grid reloads from position 0.
            cell.setOnClickListener(v -> {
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
                // The rail is redrawn to restyle the selection, which reassigns selectedCategory
                // to the new cell before focus goes there.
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
        // On wide screens the filter field and the cells form one vertical chain.
        ArrayList<View> chain = new ArrayList<>();
        chain.add(categoryInput);
        chain.addAll(categoryButtons);
        if (wide()) verticalChain(chain.toArray(new View[0]));
        // Replaces the chain's listener to add the move into the grid (right, or left in RTL)
        // while keeping up and down along the chain.
        if (wide()) for (View cell : categoryButtons) {
            cell.setOnKeyListener((v, key, e) -> {
                if (key == (ar ? KeyEvent.KEYCODE_DPAD_LEFT
                        : KeyEvent.KEYCODE_DPAD_RIGHT)) {
                    if (e.getAction() == KeyEvent.ACTION_DOWN) focusPoster(lastPoster);
                    return true;
                }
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
        // When the current category is filtered out, the first visible cell stands in as the
        // selection.
        if (selectedCategory == null && !categoryButtons.isEmpty())
            selectedCategory = categoryButtons.get(0);
        // Focus returns to the cell with the same key; when that cell is filtered out, to the
        // selection.
        if (focusedCategory != null) {
            View again = null;
            for (View cell : categoryButtons)
                if (focusedCategory.equals(cell.getTag())) again = cell;
            if (again == null) again = selectedCategory;
            if (again != null) again.requestFocus();
        }
        // After layout, the chip row scrolls so the selected chip shows 8dp from the start edge
        // (its right edge in RTL), clamped between 0 and the content width minus the viewport.
        if (!wide() && selectedCategory != null) {
            final View chip = selectedCategory;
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

    /**
     * Buttons share the toolbar by equal weight; a layout listener centers icon and label by
     * padding, at least 8dp: 200px wide with 120px of content gives 40px each side.
     */
    void addFavoriteButton(LinearLayout bar, Button b) {
        addBarButton(bar, b);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setEllipsize(TextUtils.TruncateAt.END);
        b.setSingleLine(true);
        b.setPaddingRelative(dp(8), 0, dp(8), 0);
        b.setCompoundDrawablePadding(dp(8));
        b.setTextSize(12);
        Drawable icon = b.getCompoundDrawablesRelative()[0];
        if (icon != null) b.addOnLayoutChangeListener((v, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            int labelWidth = (int) Math.ceil(
                    b.getPaint().measureText(b.getText().toString()));
            int contentWidth = labelWidth + b.getCompoundDrawablePadding()
                    + icon.getBounds().width();
            int inset = Math.max(dp(8), (right - left - contentWidth) / 2);
            if (b.getPaddingStart() != inset) {
                b.setPaddingRelative(inset, 0, inset, 0);
            }
        });
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) b.getLayoutParams();
        lp.width = 0;
        lp.weight = 1;
        lp.setMargins(dp(2), dp(2), dp(2), dp(2));
    }

    void addSelectionButton(Button b) {
        if (favoritesOpen()) addFavoriteButton(favoriteToolbar, b);
        else addBarButton(favoriteToolbar, b);
    }

    /**
     * Each button would get half the rail minus 4dp and an 8dp gap: a 300dp rail gives 144dp. When
     * all buttons with gaps would not fit beside the padding, they switch to equal weights.
     */
    void fitFavoriteButtons(LinearLayout bar, int available) {
        int count = bar.getChildCount(), gap = dp(8);
        if (count == 0) return;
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
     * Rebuilds the toolbar for the current mode and keeps focus at the same index. Outside a
     * favorites scope the toolbar is hidden and selection mode ends.
     */
    void favoriteActions() {
        if (favoriteToolbar == null) return;
        View ownFocus = favoriteToolbar.getFocusedChild();
        int focusedAction = ownFocus == null ? -1 : favoriteToolbar.indexOfChild(ownFocus);
        favoriteToolbar.removeAllViews();
        favoriteToolbar.setVisibility(FavoritesUi.favoriteScope(category)
                ? View.VISIBLE : View.GONE);
        if (!FavoritesUi.favoriteScope(category)) {
            selectingFavorites = false;
            selectedFavorites.clear();
            return;
        }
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
                // In the wide favorites layout, the Select button is capped at the live rail width
                // minus 12dp.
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

        // Selecting all is asynchronous, so the result is applied only if the page, mode and
        // revision are unchanged when it arrives.
        addSelectionButton(button(t("All", "الكل"), () -> {
            LibraryDb database = db;
            String section = kind;
            String categoryKey = category;
            int screen = generation;
            int revision = favoriteSelectionRevision;
            queries.execute(() -> {
                Set<String> ids = FavoritesUi.selectionIds(database, section, categoryKey);
                runOnUiThread(() -> {
                    if (screen != generation || !selectingFavorites
                            || revision != favoriteSelectionRevision) return;
                    selectedFavorites.addAll(ids);
                    mediaAdapter.notifyDataSetChanged();
                    updateFavoriteCount();
                });
            });
        }));

        // The wide layout opens an action menu for the selection; the other layout removes
        // directly and shows the count on the button.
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
        // Focus goes to the action at the same index, clamped to the last one; a disabled button
        // falls back to the first.
        if (focusedAction >= 0) {
            View replacement = favoriteToolbar.getChildAt(
                    Math.min(focusedAction, favoriteToolbar.getChildCount() - 1));
            (replacement.isEnabled() ? replacement : favoriteToolbar.getChildAt(0))
                    .requestFocus();
        }
    }
    /**
     * For non-live sections the limit is effectively unbounded, so buttons keep their fixed
     * widths.
     */
    void fitFavoriteToolbar() {
        if (!favoritesOpen()) return;
        int available = kind.equals("live")
                ? liveRailWidth() - dp(6) : Integer.MAX_VALUE / 2;
        fitFavoriteButtons(favoriteToolbar, available);
    }

    /**
     * Links the filter field sideways to the first action and gives every action D-pad handling:
     * down to the grid, up to search, sideways across enabled actions.
     */
    void wireFavoriteActions() {
        if (categoryInput == null || favoriteToolbar.getChildCount() == 0) return;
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
                // Direction is +1 toward the end side and -1 toward the start side, swapping keys
                // in RTL; other keys fall through.
                int direction = key == (ar ? KeyEvent.KEYCODE_DPAD_LEFT
                        : KeyEvent.KEYCODE_DPAD_RIGHT) ? 1
                        : key == (ar ? KeyEvent.KEYCODE_DPAD_RIGHT
                        : KeyEvent.KEYCODE_DPAD_LEFT) ? -1 : 0;
                if (direction == 0) return false;
                int target = index + direction;
                // Disabled actions are skipped; moving past the start edge goes to the selected
                // category or the filter field, and past the end nothing happens.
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

    /**
     * Enabled only with at least one selection; the wide layout carries the count in the
     * description, the other in the label.
     */
    void updateFavoriteCount() {
        if (removeFavorites == null) return;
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

    /**
     * The selected-favorites menu has one entry, removal.
     */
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
        // The ids, database, section and page token are captured before the dialog so a later
        // change cannot alter what gets removed.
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
                    // Removal, push and recount run on the queries worker; the UI update is
                    // skipped if the page has changed meanwhile.
                    database.removeFavorites(section, ids);
                    if (!demo) ViewingSync.push(this);
                    // Counted here on the query thread, not on the UI thread below.
                    final int favorites = database.savedCount(section, true);
                    runOnUiThread(() -> {
                        if (screen != generation) return;
                        selectedFavorites.clear();
                        selectingFavorites = false;
                        for (String[] row : allCategories)
                            if (row[0].equals("@favorites"))
                                row[2] = String.valueOf(favorites);
                        renderCategories();
                        loadGrid(true);
                        favoriteToolbar.getChildAt(0).requestFocus();
                    });
                })).show();
    }

    /**
     * Clamps to the last item: 50 with 30 loaded focuses 29. The live panel previews the target
     * unless favorites are being selected.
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

    /**
     * Replacing loads start at offset 0 and invalidate older requests; appending loads continue
     * from offset. Both check the request and page tokens before querying and again before
     * applying rows.
     */
    void loadGrid(boolean replace) {
        // Appends are refused during a load or while a typed search waits, so pages are never
        // loaded twice or mixed across queries.
        if (!replace && (loadingGrid || pendingSearch != null)) return;
        if (replace) gridRequest++;
        int request = gridRequest, screen = generation; String k = kind, c = category, q = query; int off = replace ? 0 : offset; loadingGrid = true;
        // With search open, current results stay on screen until new ones arrive instead of
        // flashing the loading state.
        if (replace) { offset = 0; hasMore = false; Images.clearPending(); if (!searchOpen) { visibleItems.clear(); mediaAdapter.notifyDataSetChanged(); gridStatus.setVisibility(View.VISIBLE); grid.setVisibility(View.INVISIBLE); gridStatus.setText(t("Loading…", "جارٍ التحميل…")); } }
        LibraryDb database = db;
        queries.execute(() -> {
        if (request != gridRequest || screen != generation) return;
        List<LibraryDb.Item> rows = database.items(k, c, q, off);
            runOnUiThread(() -> {
                if (request != gridRequest || screen != generation) return;
            loadingGrid = false;
            if (replace) visibleItems.clear();
                visibleItems.addAll(rows);
                offset = off + rows.size();
            // A full page of 96 rows means more may follow; the recently added list never pages.
            hasMore = rows.size() == 96 && !c.equals("@added");
                mediaAdapter.notifyDataSetChanged(); more.setVisibility(View.GONE);
            grid.setVisibility(visibleItems.isEmpty() ? View.INVISIBLE : View.VISIBLE);
            gridStatus.setVisibility(visibleItems.isEmpty() ? View.VISIBLE : View.GONE);
            gridStatus.setText(c.equals("@added") ? t("No provider dates available yet. Refresh the library in Settings.", "لا توجد تواريخ إضافة متاحة. حدّث المكتبة من الإعدادات.") : t("No matching content.", "لا يوجد محتوى مطابق."));
            // Focus is not moved while the user is typing in the search box.
            if (pendingPoster < 0 || (searchOpen && titleSearch != null && titleSearch.hasFocus())) return;
            // A target beyond the loaded rows fetches the next page first; loadingGrid is already
            // false, so the append proceeds. A target of 150 with 96 rows loaded takes one more
            // page.
            if (pendingPoster >= visibleItems.size() && hasMore) { loadGrid(false); return; }
            int target = pendingPoster; pendingPoster = -1; restorePoster = false; lastPoster = target; focusPoster(target);
        });
        });
    }

    void hideKeyboard(View view) {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Searching always covers the whole section, so the category is reset. The first result gets
     * focus unless the search field has it.
     */
    void applySearch(String value) {
        boolean categoryChanged = !category.isEmpty();
        category = ""; query = value.trim(); lastPoster = 0; pendingPoster = searchOpen && titleSearch != null && titleSearch.hasFocus() ? -1 : 0; restorePoster = pendingPoster >= 0; if (categoryChanged) renderCategories();
        if (!searchOpen) headerTitle.setText(label(kind) + (query.isEmpty() ? "" : " · " + t("Search", "بحث")));
        loadGrid(true);
    }

    /**
     * Cancels the debounced search and runs it at once with the current text after moving focus to
     * the search item.
     */
    void finishSearchInput() {
        if (titleSearch == null) return;
        if (pendingSearch != null) ui.removeCallbacks(pendingSearch);
        pendingSearch = null;
        hideKeyboard(titleSearch);
        catalogSearch.requestFocus();
        applySearch(titleSearch.getText().toString());
    }

    /**
     * Removes the search box and restores the title; with refreshAll the query is cleared and the
     * full list reloads.
     */
    void closeSearch(boolean refreshAll) {
        if (!searchOpen) return;
        if (pendingSearch != null) ui.removeCallbacks(pendingSearch);
        pendingSearch = null;
        hideKeyboard(titleSearch);
        headerBar.removeView(titleSearchBox);
        searchOpen = false; titleSearch = null; titleSearchBox = null;
        headerTitle.setVisibility(View.VISIBLE);
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (refreshAll) { query = ""; headerTitle.setText(label(kind)); catalogSearch.requestFocus(); loadGrid(true); }
    }

    /**
     * A second press refocuses the open box and shows the keyboard. Otherwise the search box takes
     * the title's header slot, and the live preview's pending selection is cancelled.
     */
    void search() {
        if (!page.equals("catalog") || kind.isEmpty()) return;
        if (searchOpen) { titleSearch.requestFocus(); ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(titleSearch, InputMethodManager.SHOW_IMPLICIT); return; }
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
        // The clear button is kept square: its width follows the box height, and padding centers
        // the 18dp icon.
        titleSearchBox.addOnLayoutChangeListener((panel, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> { int side = bottom - top; if (side > 0 && clearParams.width != side) { clearParams.width = side; int pad = Math.max(0, (side - dp(18)) / 2); clear.setPadding(pad,0,pad,0); clear.post(clear::requestLayout); } });
        FrameLayout.LayoutParams searchParams = new FrameLayout.LayoutParams((FrameLayout.LayoutParams) headerTitle.getLayoutParams());
        headerBar.addView(titleSearchBox, searchParams);
        titleSearch.setOnEditorActionListener((v, a, e) -> { finishSearchInput(); return true; });
        // Every DPAD_DOWN event is consumed, but only the down action submits, so one press runs
        // one search.
        titleSearch.setOnKeyListener((v, k, e) -> { if (k != KeyEvent.KEYCODE_DPAD_DOWN) return false; if (e.getAction() == KeyEvent.ACTION_DOWN) finishSearchInput(); return true; });
        int screen = generation;
        titleSearch.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int st, int c, int a) {} public void afterTextChanged(Editable s) {} public void onTextChanged(CharSequence s, int st, int b, int c) {
            // Each keystroke invalidates in-flight loads and any pending focus restore, then waits
            // 150ms before searching.
            if (pendingSearch != null) ui.removeCallbacks(pendingSearch); gridRequest++; pendingPoster = -1; restorePoster = false;
            pendingSearch = () -> { pendingSearch = null; if (screen == generation && searchOpen) applySearch(titleSearch.getText().toString()); };
            ui.postDelayed(pendingSearch, 150);
        }});
        titleSearch.requestFocus(); titleSearch.setSelection(titleSearch.length());
        getWindow().setSoftInputMode(wide() ? android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING : android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Opening search runs the current query at once, so the grid matches the box before any
        // typing.
        applySearch(query);
        // The keyboard is requested after the view is laid out, and only if the page and box are
        // still current.
        titleSearch.post(() -> { if (screen == generation && searchOpen && titleSearch.hasFocus()) ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(titleSearch, InputMethodManager.SHOW_IMPLICIT); });
    }

    /**
     * Live items play in the live panel and keep the catalog page; movies and series open a detail
     * page. The catalog state is stored first for the Back press.
     */
    void open(LibraryDb.Item item) {
        if (!demo) ViewingSync.pull(this, 10000);
        detailItem = item; detailCategory = category; detailQuery = query; detailPoster = lastPoster;
        if (item.kind.equals("live")) { if (livePanel != null) { livePanel.tune(item); livePanel.expand(); } return; }
        page = "detail"; shell(label(item.kind), true); detailRestart = null; detailResume = null; detailEpisodeRows = null; detailQueue = null; detailSeason = null; detailPlot = null; detailCard = wide() && item.kind.equals("series"); detailCardView = null;
        ScrollView scroll = new ScrollView(this); scroll.setVerticalScrollBarEnabled(false); detailScroll = scroll; LinearLayout details = col(); scroll.addView(details);
        detailCover = new ImageView(this); detailCover.setScaleType(ImageView.ScaleType.CENTER_CROP); detailCover.setBackground(bg(SURFACE)); detailCover.setClipToOutline(true);
        LinearLayout heading = col();
        if (detailCard) {
            Configuration cfg = getResources().getConfiguration();
            // Card width is 30% of the screen, clamped to 260–340dp; the cover is screen height
            // minus 330dp clamped to 150–240dp, and its width is height / 1.5.
            int cardWidthDp = (int) Math.max(260, Math.min(340, cfg.screenWidthDp * .30f));
            int coverHeightDp = Math.max(150, Math.min(240, cfg.screenHeightDp - 330));
            LinearLayout splitView = row(); splitView.setGravity(Gravity.TOP);
            body.addView(splitView, new LinearLayout.LayoutParams(-1, -1));
            ScrollView cardScroll = new ScrollView(this); cardScroll.setVerticalScrollBarEnabled(false);
            LinearLayout card = col(); card.setBackground(StudioUi.group(this));
            card.setPadding(dp(16), dp(16), dp(16), dp(8));
            cardScroll.addView(card, new FrameLayout.LayoutParams(-1, -2));
            LinearLayout.LayoutParams cardWrap = new LinearLayout.LayoutParams(dp(cardWidthDp), -1); cardWrap.topMargin = dp(8); splitView.addView(cardScroll, cardWrap); detailCardView = card;
            LinearLayout.LayoutParams detailWrap = new LinearLayout.LayoutParams(0, -1, 1); detailWrap.setMarginStart(dp(24));
            splitView.addView(scroll, detailWrap);
            LinearLayout.LayoutParams coverP = new LinearLayout.LayoutParams(dp(coverHeightDp / 1.5f), dp(coverHeightDp)); coverP.gravity = Gravity.START; coverP.bottomMargin = dp(12); card.addView(detailCover, coverP);
            card.addView(heading, new LinearLayout.LayoutParams(-1, -2));
        } else {
            body.addView(scroll, new LinearLayout.LayoutParams(-1, -1));
            LinearLayout top = row(); top.setPadding(0, dp(8), 0, dp(8)); top.setGravity(Gravity.TOP); details.addView(top, new LinearLayout.LayoutParams(-1, -2));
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
        // Index 0 holds the saved position in milliseconds as a string; it is parsed for each
        // check below.
        String[] progress = db.progress(item); detailShownPosition = progress[0];
        if (item.kind.equals("movies")) {
            Button play = button(t("Play from beginning", "تشغيل من البداية"), () -> play(item, item.id, "", 0, new JSONArray()));
            // With no saved position, "Play from beginning" is the primary action and gets focus;
            // otherwise "Resume" is added before it and takes focus.
            if (Long.parseLong(progress[0]) <= 0) primary(play);
            Visuals.icon(play, R.drawable.ic_play, 20, LIME); play.setCompoundDrawablePadding(dp(8));
            if (Long.parseLong(progress[0]) > 0) {
                Button resume = button(t("Resume", "استئناف") + " · " + time(Long.parseLong(progress[0])), () -> play(item, item.id, "", Long.parseLong(progress[0]), new JSONArray())); primary(resume);
                Visuals.icon(resume, R.drawable.ic_play, 20, LIME); resume.setCompoundDrawablePadding(dp(8)); detailButton(buttons, resume, -1); resume.requestFocus();
            } else play.requestFocus();
            detailButton(buttons, play, -1); detailButton(buttons, favorite, -1);
            if (!demo) {
                // Stored details show at once; a network load starts when there are none or they
                // are not fresh, and shows only if the result differs.
                LibraryDb.Details saved = savedDetails(item); if (saved != null) showMoviePlot(heading, saved.data);
                if (saved == null || !saved.fresh) loadDetails(item, saved == null ? null : saved.data, data -> showMoviePlot(heading, data), null);
            }
        } else {
            detailButton(buttons, favorite, -1);
            LinearLayout episodeParent = wide() && !detailCard ? heading : details; LinearLayout episodes = col(); episodeParent.addView(episodes, new LinearLayout.LayoutParams(-1, -2));
            // Demo series use generated episodes and never fetch.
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

    /**
     * Read errors count as no stored details, so the page falls back to fetching.
     */
    LibraryDb.Details savedDetails(LibraryDb.Item item) {
        try { return db.details(item, System.currentTimeMillis()); }
        catch (RuntimeException ignored) { return null; }
    }

    /**
     * The retry button is added once, found by its tag, and retries only when no request is in
     * flight. loadDetails clears any older slow timer before the new one is posted.
     */
    void requestSeasons(LinearLayout episodes, LibraryDb.Item item, TextView status) {
        status.setText(t("Loading seasons…", "جارٍ تحميل المواسم…"));
        loadDetails(item, null, data -> showSeasons(episodes, item, data), () -> {
            status.setText(t("Unable to load seasons", "تعذّر تحميل المواسم"));
            if (episodes.findViewWithTag("retry") != null) return;
            Button retry = button(t("Retry", "إعادة المحاولة"), () -> { if (detailCall == null) requestSeasons(episodes, item, status); });
            retry.setTag("retry"); retry.setTextSize(16);
            Visuals.icon(retry, R.drawable.ic_refresh, 20, LIME); retry.setCompoundDrawablePadding(dp(8));
            LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(wide() ? -2 : -1, dp(48)); retryParams.topMargin = dp(8); retryParams.setMarginStart(dp(4)); episodes.addView(retry, retryParams);
        });
        detailSlow = () -> status.setText(t("Loading is taking longer than usual…", "التحميل يستغرق وقتًا أطول من المعتاد…")); ui.postDelayed(detailSlow, DETAIL_SLOW_MS);
    }

    interface DetailsShown { void show(JSONObject data); }

    /**
     * Starts the details request for one item: cancels the previous request, marks the new one as
     * foreground for ContentSync, arms the timeout, then fetches and stores the compacted response
     * on the details worker.
     */
    void loadDetails(LibraryDb.Item it, JSONObject cached, DetailsShown show, Runnable failed) {
        cancelDetails();
        Api.Call call = new Api.Call();
        detailCall = call;
        Source src = source; LibraryDb library = db; boolean series = it.kind.equals("series");
        ContentSync.foreground(call, true);
        detailDeadline = () -> { if (detailCall != call) return; cancelDetails(); if (failed != null) failed.run(); };
        ui.postDelayed(detailDeadline, DETAIL_TIMEOUT_MS);
        // If the worker has been shut down, the request is cancelled at once and nothing is shown.
        try { details.execute(() -> {
            JSONObject loaded = null; boolean ok = false; long stamp = 0;
            try {
                try { stamp = library.detailsStamp(it); } catch (RuntimeException ignored) { }
                JSONObject response = Api.object(src, series ? "get_series_info" : "get_vod_info",
                        series ? "series_id" : "vod_id", it.id, call);
                loaded = LibraryDb.compactDetails(it.kind, response);
                // Compacted data is saved with the stamp read before the fetch; a series with no
                // data and no stored copy gets an empty episode map so the page shows "No
                // episodes".
                if (loaded != null) {
                    try { loaded = library.saveDetails(it, stamp, loaded, System.currentTimeMillis()); }
                    catch (RuntimeException ignored) { }
                } else if (series && cached == null) loaded = new JSONObject().put("episodes", new JSONObject());
                ok = true;
            } catch (Exception ignored) { } finally { ContentSync.foreground(call, false); }
            final JSONObject result = loaded; final boolean success = ok;
            runOnUiThread(() -> { if (detailCall != call) return; cancelDetails();
                if (!success) { if (failed != null) failed.run(); return; }
                // A result identical to the stored copy is not shown again, which avoids redrawing
                // a page the user may be moving through.
                if (result != null && (cached == null || !result.toString().equals(cached.toString()))) show.show(result);
            });
        }); } catch (RejectedExecutionException ignored) { cancelDetails(); }
    }
    /**
     * Cancels the call, drops its foreground mark and removes both timers; it is also called when
     * a request finishes, to clear them.
     */
    void cancelDetails() {
        if (detailCall != null) { detailCall.cancel(); ContentSync.foreground(detailCall, false); }
        detailCall = null; if (detailDeadline != null) ui.removeCallbacks(detailDeadline);
        if (detailSlow != null) ui.removeCallbacks(detailSlow); detailSlow = detailDeadline = null;
    }
    /**
     * When episodes are already drawn, the redraw keeps the season, episode page, focused tag and
     * scroll position, so an update does not move the user.
     */
    void showSeasons(LinearLayout body, LibraryDb.Item it, JSONObject data) {
        boolean patch = detailQueue != null;
        View focused = body.findFocus(), rootFocus = patch && focused == null && root != null ? root.findFocus() : null;
        Object focusTag = focused == null ? null : focused.getTag();
        String season = detailSeason; int episodeStart = detailEpisodeStart;
        int y = detailScroll == null ? 0 : detailScroll.getScrollY();
        // Focus is parked on the favorite button before views are removed, so it does not fall to
        // an arbitrary view.
        if (focused != null && detailFavorite != null) detailFavorite.requestFocus();
        body.removeAllViews();
        body.addView(seasonsTitle());
        renderSeasons(body, it, data);
        // Restores the episode page only for the same season and a start still inside the new
        // list.
        if (patch && season != null && season.equals(detailSeason) && episodeStart > 0
                && detailQueue != null && episodeStart < detailQueue.length())
            renderEpisodePage(detailEpisodeRows, it, detailQueue, episodeStart);
        if (rootFocus != null && rootFocus.isAttachedToWindow()) rootFocus.requestFocus();
        if (focused == null) return;
        View target = focusTag == null ? null : body.findViewWithTag(focusTag);
        if (target == null) target = body.findViewWithTag("season:" + detailSeason);
        if (target != null) target.requestFocus();
        if (patch && detailScroll != null)
            detailScroll.post(() -> detailScroll.scrollTo(0, y));
    }
    /**
     * Wide detail buttons wrap their width in a row; the card layout makes them full width; narrow
     * ones stack full width with start-aligned text.
     */
    void detailButton(LinearLayout row, Button b, int index) {
        b.setTextSize(16); b.setMaxLines(1); b.setHorizontallyScrolling(false);
        b.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(wide() ? -2 : -1, dp(48));
        if (detailCard) {
            lp.width = -1;
            lp.bottomMargin = dp(8);
        } else if (wide()) lp.setMarginEnd(dp(12));
        else { lp.bottomMargin = dp(8); b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            b.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START); b.setPadding(dp(16), 0, dp(16), 0);
            b.setCompoundDrawablePadding(dp(12)); }
        row.addView(b, index, lp);
    }
    TextView seasonsTitle() {
        TextView title = groupTitle(t("Seasons & episodes", "المواسم والحلقات"));
        if (detailCard) title.setPadding(dp(4), dp(8), dp(4), dp(8));
        return title;
    }
    /**
     * Arabic uses separate forms for one, two, three to ten, and more than ten episodes;
     * everything after the season number is muted at 13sp.
     */
    CharSequence seasonLabel(String season, int count) {
        String unit = t("Season ", "الموسم ") + season;
        String episodes = ar ? (count == 1 ? "حلقة واحدة" : count == 2 ? "حلقتان" : count <= 10 ? count + " حلقات" : count + " حلقة")
                : count + (count == 1 ? " episode" : " episodes");
        SpannableStringBuilder out = new SpannableStringBuilder(unit);
        int start = out.length(); out.append("  |  ").append(episodes);
        out.setSpan(new ForegroundColorSpan(MUTED), start, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        out.setSpan(new AbsoluteSizeSpan(13, true), start, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return out;
    }

    TextView groupTitle(String s) {
        TextView v = text(s, 17, TEXT); StudioUi.type(v, 17, 700, TEXT);
        v.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START); v.setPadding(dp(4), dp(20), dp(4), dp(8)); return v;
    }
    /**
     * Minutes are not wrapped into hours: 3,725,000 ms is 3725 s, shown as "62:05".
     */
    static String time(long ms) {
        long s=ms/1000; return String.format(Locale.ROOT,"%d:%02d",s/60,s%60);
    }
    /**
     * Any earlier plot view is removed first, so a newer load replaces it; missing or empty plots
     * show nothing.
     */
    void showMoviePlot(LinearLayout body, JSONObject data) {
        if (detailPlot!=null) body.removeView(detailPlot); detailPlot=null;
        JSONObject info=data.optJSONObject("info"); if (info==null) return;
        String plot=info.optString("plot","").trim(); if (plot.isEmpty()) return;
        detailPlot=text(plot,wide()?16:14,MUTED); detailPlot.setPadding(0,dp(12),0,0);
        detailPlot.setLineSpacing(dp(3),1); detailPlot.setMaxLines(wide()?4:3);
        detailPlot.setEllipsize(TextUtils.TruncateAt.END); detailPlot.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        detailPlot.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START); body.addView(detailPlot,new LinearLayout.LayoutParams(wide()?dp(640):-1,-2));
    }
    /**
     * Index 1 of the stored progress is the episode id; when it is found in episodeList with a
     * positive position, Resume and Restart buttons are inserted at the front of the button row.
     */
    void updateSeriesResume(LibraryDb.Item it) {
        boolean hadFocus=detailResume!=null&&detailResume.hasFocus();
        if (detailResume!=null) detailButtonRow.removeView(detailResume);
        if (detailRestart!=null) detailButtonRow.removeView(detailRestart); detailRestart=null; detailResume=null;
        String[] saved=db.progress(it); if (saved[1].isEmpty() || Long.parseLong(saved[0])<=0) return;
        for (int n=0;n<episodeList.length();n++) {
            JSONObject ep=episodeList.optJSONObject(n); if (ep==null||!ep.optString("id").equals(saved[1])) continue;
            int sequence=Episodes.number(ep); detailResume=button(t("Resume S ","استئناف م ")+ep.optString("season")+t(" - E "," - ح ")+(sequence>0?sequence:n+1), () -> playEpisode(it,ep,Long.parseLong(saved[0]),episodeList));
            Visuals.icon(detailResume,R.drawable.ic_play,20,LIME); detailResume.setCompoundDrawablePadding(dp(8)); detailButton(detailButtonRow,detailResume,0);
            detailRestart=button(t("Episode from beginning","الحلقة من البداية"), () -> playEpisode(it,ep,0,episodeList)); detailButton(detailButtonRow,detailRestart,1);
            if (hadFocus||(detailFavorite!=null&&detailFavorite.hasFocus())) detailResume.requestFocus(); break;
        }
    }

    /**
     * Series refresh in place only once episodes are drawn; movies reopen when the stored position
     * changed.
     */
    void refreshDetailProgress() {
        if (detailItem.kind.equals("series")) { if (detailQueue!=null) refreshSeriesProgress(); }
        else if (detailItem.kind.equals("movies") && !db.progress(detailItem)[0].equals(detailShownPosition)) open(detailItem);
    }
    /**
     * Redraws progress bars and buttons, then restores focus by tag and the scroll position after
     * layout.
     */
    void refreshSeriesProgress() {
        int y=detailScroll==null?0:detailScroll.getScrollY(); View focused=getCurrentFocus();
        Object tag=focused==null?null:focused.getTag(); updateSeriesResume(detailItem);
        if (detailEpisodeRows!=null&&detailQueue!=null) {
            renderEpisodePage(detailEpisodeRows,detailItem,detailQueue,detailEpisodeStart);
            if (tag instanceof String) {View saved=detailEpisodeRows.findViewWithTag(tag); if (saved!=null) saved.requestFocus();}
        }
        if (detailFavorite!=null) { boolean favorite=db.favorite(detailItem); detailFavorite.setText(favorite?t("In favourites","في المفضلة"):t("Add to favourites","أضف للمفضلة")); Visuals.icon(detailFavorite,favorite?R.drawable.ic_heart_filled:R.drawable.ic_heart,20,LIME); }
        if (detailScroll!=null) detailScroll.post(()->detailScroll.scrollTo(0,y));
    }

    /**
     * Season keys sort numerically so "2" comes before "10"; when either key is not a number, the
     * pair compares as strings.
     */
    void renderSeasons(LinearLayout body, LibraryDb.Item it, JSONObject data) {
        JSONObject episodes=data.optJSONObject("episodes");
        if (episodes==null||episodes.length()==0) {add(body,text(t("No episodes available","لا توجد حلقات متاحة"),18,MUTED));return;}
        ArrayList<String> keys=new ArrayList<>(); Iterator<String> seasonKeys=episodes.keys();
        while(seasonKeys.hasNext())keys.add(seasonKeys.next());
        Collections.sort(keys,(a,b)->{try{return Integer.compare(Integer.parseInt(a),Integer.parseInt(b));}catch(Exception ignored){return a.compareTo(b);}});
        try{episodeList=Episodes.all(episodes);}catch(Exception e){episodeList=new JSONArray();}
        updateSeriesResume(it);
        HorizontalScrollView tabScroll=new HorizontalScrollView(this); tabScroll.setHorizontalScrollBarEnabled(false); tabScroll.setClipToPadding(false);
        LinearLayout tabs=row(); tabScroll.addView(tabs); body.addView(tabScroll,new LinearLayout.LayoutParams(-1,-2));
        LinearLayout episodePanel=col(); LinearLayout.LayoutParams panelLp=new LinearLayout.LayoutParams(-1,-2); panelLp.topMargin=dp(8); body.addView(episodePanel,panelLp);
        for(String season:keys){
            Button tab=button(t("Season ","الموسم ")+season, () -> {
                for(int n=0;n<tabs.getChildCount();n++)((Button)tabs.getChildAt(n)).setTextColor(TEXT);
                try{renderEpisodeRows(episodePanel,it,Episodes.ordered(episodes.optJSONArray(season),season));}catch(Exception err){episodePanel.removeAllViews();}
            });
            tab.setTag("season:"+season);
            // Clicking a tab records the season, highlights it and draws its episodes from the
            // first page; a failure clears the panel.
            tab.setOnClickListener(v -> {detailSeason=season;
                for(int n=0;n<tabs.getChildCount();n++){View item=tabs.getChildAt(n);item.setSelected(item==tab);((Button)item).setTextColor(item==tab?LIME:TEXT);}
                try{renderEpisodeRows(episodePanel,it,Episodes.ordered(episodes.optJSONArray(season),season));}catch(Exception err){episodePanel.removeAllViews();}
            });
            tab.setText(seasonLabel(season,episodes.optJSONArray(season)==null?0:episodes.optJSONArray(season).length())); tab.setBackground(StudioUi.navStates(this,22,false)); tab.setPadding(dp(16),0,dp(16),0); tab.setMinimumWidth(0); tab.setMinimumHeight(0); tab.setTextSize(15);
            LinearLayout.LayoutParams tabLp=new LinearLayout.LayoutParams(-2,dp(44)); tabLp.setMarginEnd(dp(4)); tabs.addView(tab,tabLp);
        }
        // The previously chosen season is reselected when it still exists, otherwise the first
        // tab.
        View selectedTab = detailSeason == null ? null : tabs.findViewWithTag("season:" + detailSeason);
        (selectedTab != null ? selectedTab : tabs.getChildAt(0)).performClick();
    }
    void renderEpisodeRows(LinearLayout parent, LibraryDb.Item show, JSONArray episodes) { renderEpisodePage(parent, show, episodes, 0); }
    /**
     * Shows 40 episodes from `start`. Progress entries are read as {position, duration, finished};
     * finished episodes replay from 0 with a full bar.
     */
    void renderEpisodePage(LinearLayout parent, LibraryDb.Item show, JSONArray episodes, int start) {
        detailEpisodeRows = parent; detailQueue = episodes; detailEpisodeStart = start;
        parent.removeAllViews(); if (episodes == null) return;
        Map<String,long[]> saved=db.episodeProgress(show); LinearLayout group=col();
        group.setBackground(StudioUi.group(this)); group.setPadding(dp(4), dp(4), dp(4), dp(4));
        parent.addView(group, new LinearLayout.LayoutParams(-1,-2));
        final int pageSize = 40;
        for (int i=start;i<Math.min(start+pageSize, episodes.length());i++) {
            JSONObject ep = episodes.optJSONObject(i);
            if (ep == null) continue;
            long[] progress=saved.get(ep.optString("id")); if (progress==null) progress=new long[]{0,0,0};
            final long[] episodeProgress=progress;
            Button b=button(Episodes.title(ep,ar,i+1), () -> playEpisode(show,ep,episodeProgress[2]==1?0:episodeProgress[0],episodeList));
            b.setTag("episode:"+ep.optString("id"));
            b.setGravity(Gravity.START|Gravity.CENTER_VERTICAL); b.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START); b.setTextSize(15); b.setMinimumHeight(0); b.setPadding(dp(12),0,dp(12),0); b.setBackground(StudioUi.navStates(this,10));
            b.setCompoundDrawablesRelative(Visuals.numbered(this,String.valueOf(i+1),String.valueOf(episodes.length()).length(),Visuals.icon(this,R.drawable.ic_play,18,LIME),ar),null,null,null); b.setCompoundDrawablePadding(dp(12));
            LinearLayout episodeRow=col();
            episodeRow.addView(b,new LinearLayout.LayoutParams(-1,dp(48))); group.addView(episodeRow,new LinearLayout.LayoutParams(-1,-2)); if (progress[0]>0||progress[2]==1) {
                // Bar on a 1000 scale: 600,000 of 2,400,000 ms gives 250; unfinished values cap at
                // 999, and an unknown duration shows 1.
                ProgressBar progressBar=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal); progressBar.setMax(1000); progressBar.setProgress(progress[2]==1?1000:progress[1]>0?(int)Math.min(999,progress[0]*1000/progress[1]):1); progressBar.setProgressTintList(ColorStateList.valueOf(LIME));
                LinearLayout.LayoutParams barLp=new LinearLayout.LayoutParams(-1,dp(2)); barLp.setMargins(dp(12),0,dp(12),dp(4)); episodeRow.addView(progressBar,barLp); }
        }
        LinearLayout nav=row(); LinearLayout.LayoutParams navLp=new LinearLayout.LayoutParams(-1,-2); navLp.topMargin=dp(8); parent.addView(nav,navLp);
        // Paging buttons rebuild the panel and focus its first child, the episode group.
        if(start>0){Button previousPage=button(t("Previous episodes","الحلقات السابقة"),() -> {renderEpisodePage(parent,show,episodes,Math.max(0,start-pageSize));parent.getChildAt(0).requestFocus();});addBarButton(nav,previousPage);}
        if(start+pageSize<episodes.length()){Button nextPage=button(t("More episodes","حلقات أخرى"),() -> {renderEpisodePage(parent,show,episodes,start+pageSize);parent.getChildAt(0).requestFocus();});addBarButton(nav,nextPage);} }
    /**
     * An episode without an extension is played as "mp4".
     */
    void playEpisode(LibraryDb.Item series, JSONObject episode, long position, JSONArray queue) { play(series,episode.optString("id"),episode.optString("container_extension","mp4"),position,queue); }
  /**
   * Checks lock, demo mode and profile access before building the stream URL; an invalid
   * identifier stops with a message.
   */
  void play(LibraryDb.Item item, String id, String ext, long pos, JSONArray queue) {
    if (ProfileAccess.locked(this)) { new ProfilesUi(this).locked(); return; }
    if (demo) { info(t(
        "Demo contains no streams. Connect your own source to play.",
        "الوضع التجريبي لا يتضمن بثًا. أضف مصدرك للتشغيل.")); return; }
    if (source == null || !ProfileAccess.allowedCurrent(
        this, source.id, item.kind, item.id)) { info(t("This item is unavailable in this profile.",
        "المحتوى ده مش متاح في الملف ده.")); return; }
    final String streamId = item.kind.equals("series") ? id : item.id;
    final String url;
    try {
      String type = item.kind.equals("movies") ? "movie"
          : (item.kind.equals("series") ? "series" : "live");
      // An empty extension falls back to the item's own extension.
      url = source.stream(type, streamId, ext.isEmpty() ? item.ext : ext);
    } catch (Exception invalid) {
      info(t("This source returned an invalid media identifier.",
          "السيرفر أعاد بيانات تشغيل غير صالحة."));
      return;
    }
    Intent i = new Intent(this, PlayerActivity.class);
    try {
      // Hand the episode list to the player as plain values, never stream URLs.
      JSONArray compact = new JSONArray();
      for (int n = 0; n < queue.length(); n++) {
        JSONObject ep = queue.optJSONObject(n);
        if (ep != null) compact.put(new JSONObject()
            .put("id", ep.optString("id"))
            .put("container_extension", ep.optString("container_extension", "mp4"))
            .put("season", ep.optString("season"))
            .put("episode_num", Episodes.number(ep)));
      }
      // The queue goes to one fixed file in the cache directory, overwritten on every play; the
      // extra "queue_file" tells the player to read it.
      File queueFile = new File(getCacheDir(), "episode-queue.json");
      try (FileOutputStream out = new FileOutputStream(queueFile)) {
        out.write(compact.toString().getBytes(StandardCharsets.UTF_8));
      }
      i.putExtra("ar", ar).putExtra("url", url)
          .putExtra("kind", item.kind)
          .putExtra("id", item.id)
          .putExtra("title", item.name)
          .putExtra("episode", item.kind.equals("series") ? streamId : "")
          .putExtra("position", pos)
          .putExtra("source_id", source.id)
          .putExtra("queue_file", true);
      startActivityForResult(i, 41);
    } catch (Exception queueError) {
      info(t("This source returned an invalid media identifier.",
          "السيرفر أعاد بيانات تشغيل غير صالحة."));
      return;
    }
  }

  /**
   * Wraps any open failure in an unchecked exception, so callers in onCreate and replaceDatabase
   * do not catch it.
   */
  LibraryDb openProfileDb(String sourceId) {
    try {
      return ProfileAccess.openDb(this, sourceId);
    } catch (Exception failure) {
      throw new IllegalStateException("Could not open viewing profile", failure);
    }
  }

  /**
   * Kids profiles need parent verification and land on the profiles screen; an error reading the
   * profile opens nothing.
   */
  void settings() {
    try {
      JSONObject active = ProfileAccess.selected(this);
      if (active != null && active.optBoolean("kids")) {
        new ParentUi(this).verify(proof -> new ProfilesUi(this, proof.token).show());
        return;
      }
    } catch (Exception ignored) { return; }
    new SettingsPanel(this).open();
  }

  /**
   * Also resets state tied to the old database: cached metadata, the refresh failure flag and
   * remembered grid positions.
   */
  void replaceDatabase(String sourceId) {
    LibraryDb previous = db;
    db = openProfileDb(sourceId);
    // Favorite/progress actions can already be running on the query worker.
    // Close after that earlier task instead of invalidating SQLite underneath it.
    if (previous != null) queries.execute(previous::close);
    metadata.clear();
    refreshFailed = false;
    catalogFocus.clear();
    lastPoster = 0;
  }

  /**
   * Without child-content support, long-press goes straight to hiding.
   */
  void itemActions(LibraryDb.Item item) {
    if (!ChildContentUi.available(this)) hideItem(item);
    else longPressMenu(item.name, () -> hideItem(item),
        () -> new ChildContentUi(this).item(item));
  }

  void categoryActions(String[] entry) {
    if (!ChildContentUi.available(this)) hideCategory(entry);
    else {
      String section = kind;
      longPressMenu(entry[1], () -> hideCategory(entry),
          () -> new ChildContentUi(this).category(section, entry));
    }
  }

  /**
   * Entry 0 hides; entry 1 adds to a child profile, marked " · Pro" when brandPro is false.
   */
  void longPressMenu(String title, Runnable hide, Runnable child) {
    new StudioDialog(this).setTitle(title).setItems(new String[] {t("Hide", "إخفاء"),
        t("Add to child profile", "إضافة لملف طفل") + (brandPro ? "" : " · Pro")},
        (d, n) -> { if (n == 0) hide.run(); else child.run(); })
        .setNegativeButton(t("Cancel", "إلغاء"), null).show();
  }

  /**
   * After hiding, the catalog is rebuilt so the item disappears.
   */
  void hideItem(LibraryDb.Item item) {
    new StudioDialog(this).setMessage(t("Hide this item?", "إخفاء هذا المحتوى؟"))
        .setPositiveButton(t("Hide", "إخفاء"), (d, w) -> {
          db.hide(item.kind, item.id, item.name, false, true);
          if (!demo) ViewingSync.push(this);
          if (livePanel != null) livePanel.stopSelection();
          catalog(kind, category);
        }).setNegativeButton(t("Cancel", "إلغاء"), null).show();
  }

  void hideCategory(String[] entry) {
    new StudioDialog(this).setMessage(t("Hide this category?", "إخفاء هذا التصنيف؟"))
        .setPositiveButton(t("Hide", "إخفاء"), (d, w) -> {
          db.hide(kind, entry[0], entry[1], true, true);
          catalog(kind, "");
        }).setNegativeButton(t("Cancel", "إلغاء"), null).show();
  }

  /**
   * Fills the demo database with 18 categories and 240 items per section; item n goes to category
   * (n % 18) + 1, so 18 lands in 1 and 17 in 18.
   */
  void seedDemo() {
    replaceDatabase("demo");
    db.clear();
    try {
      String[] kinds = {"live", "movies", "series"};
      for (int i = 0; i < 3; i++) {
        String k = kinds[i]; JSONArray cats = new JSONArray(); JSONArray items = new JSONArray();
        for (int c = 1; c <= 18; c++) {
          JSONObject j = new JSONObject();
          j.put("category_id", "" + c);
          j.put("category_name", t("Category ", "تصنيف ") + c);
          cats.put(j);
        }
        for (int n = 1; n <= 240; n++) {
          JSONObject j = new JSONObject();
          j.put("stream_id", "" + n);
          j.put("series_id", "" + n);
          j.put("name", label(k) + " " + n);
          j.put("category_id", "" + ((n % 18) + 1));
          // Fixed, increasing timestamps for the demo items.
          j.put("added", 1_700_000_000L + n);
          items.put(j);
        }
        db.replace(k, cats, items);
      }
      // Demo mode clears the active source, so guards that check `source` treat the app as having
      // none.
      demo = true; source = null;
      getPreferences(MODE_PRIVATE).edit().putBoolean("demo", true).apply();
      home();
    } catch (Exception e) { info("Demo could not be created"); }
  }

  /**
   * Three seasons of eight episodes with ids of season * 100 + episode, so season 2 episode 3 has
   * id "203".
   */
  JSONObject demoEpisodes() throws Exception {
    JSONObject all = new JSONObject();
    for (int s = 1; s <= 3; s++) {
      JSONArray eps = new JSONArray();
      for (int e = 1; e <= 8; e++) {
        JSONObject j = new JSONObject(); j.put("id", "" + (s * 100 + e));
        j.put("title", t("Episode ", "الحلقة ") + e); eps.put(j);
      }
      all.put("" + s, eps);
    }
    return new JSONObject().put("episodes", all);
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // PICK_FILE is the playlist picker and only counts while the login form is still shown. 41 is the
    // player returning.
    if (request == PlaylistForm.PICK_FILE) {
      if (result == RESULT_OK && data != null && playlistForm != null
          && page.equals("login")) playlistForm.picked(data);
    } else if (request == 41 && page.equals("detail") && detailItem != null) {
      // Series with drawn episodes refresh in place; other detail pages are reopened to show new
      // progress.
      if (detailItem.kind.equals("series") && detailQueue != null) {
        refreshSeriesProgress();
      } else {
        open(detailItem);
      }
    } else if (request == 41 && page.equals("catalog")) {
      refreshViewingState(false);
    }
  }

  /**
   * Recounts favorites and recently watched off the UI thread, rewrites those rail counts and
   * redraws the rail. Lists that depend on viewing state reload, keeping grid focus; other lists
   * only refocus.
   */
  void refreshViewingState(boolean synced) {
    if (!page.equals("catalog") || selectingFavorites || kind.isEmpty()) return;
    int screen = generation;
    String section = kind;
    queries.execute(() -> {
      int favorites = db.savedCount(section, true);
      int watched = db.savedCount(section, false);
      runOnUiThread(() -> {
        if (screen != generation) return;
        for (String[] entry : allCategories) {
          if (entry[0].equals("@favorites")) entry[2] = String.valueOf(favorites);
          else if (entry[0].equals("@recent")) entry[2] = String.valueOf(watched);
        }
        boolean restoreGridFocus = grid.hasFocus();
        renderCategories();
        if (FavoritesUi.favoriteScope(category) || category.equals("@recent")) {
          pendingPoster = restoreGridFocus ? lastPoster : -1;
          loadGrid(true);
        } else if (synced && !section.equals("live")) {
          pendingPoster = restoreGridFocus ? lastPoster : -1;
          loadGrid(true);
        } else if (restoreGridFocus) {
          focusPoster(lastPoster);
        }
      });
    });
  }

  /**
   * Handled in order: leave selection, leave source detail or a settings section, close search,
   * leave the login form, then the top-level double press, grid-to-rail, and detail-to-catalog.
   * Anything else goes home.
   */
  @Override public void onBackPressed() {
    if (page.equals("catalog") && selectingFavorites) {
      selectingFavorites = false;
      favoriteSelectionRevision++;
      selectedFavorites.clear();
      favoriteActions();
      mediaAdapter.notifyDataSetChanged();
    } else if (page.equals("source-detail")) {
      new SettingsPanel(this).show(0);
    } else if (page.equals("settings") && !wide() && settingsSection >= 0) {
      settings();
    } else if (page.equals("catalog") && searchOpen) {
      closeSearch(true);
    } else if (page.equals("login") && source != null) {
      if (editingSource != null) {
        SettingsPanel panel = new SettingsPanel(this);
        panel.show(0);
        panel.sourceActions(editingSource);
      } else settings();
    } else if (page.equals("login") && tv && source == null) {
      welcome();
    }
    else if (page.equals("home") || page.equals("login") || page.equals("welcome")) {
      // Exit needs a second press within 2 seconds; the stamp is at least 1 because 0 means no
      // press is pending.
      long now = SystemClock.elapsedRealtime();
      if (lastBackAt > 0 && now - lastBackAt < 2000) {
        if (exitToast != null) exitToast.cancel();
        finish(); return;
      }
      lastBackAt = Math.max(1, now);
      if (exitToast != null) exitToast.cancel();
      exitToast = Toast.makeText(this,
          t("Press Back again to exit", "اضغط رجوع مرة أخرى للخروج"), Toast.LENGTH_SHORT);
      exitToast.show();
    }
    else if (page.equals("catalog") && grid != null && grid.hasFocus() && selectedCategory != null) {
      // Back from the grid moves to the category rail before leaving the page.
      selectedCategory.requestFocus();
    }
    else if (page.equals("detail") && detailItem != null) {
      // Returns to the detail page's catalog with its poster remembered; a saved search is
      // reapplied with that poster pending.
      String savedCat = detailCategory, savedQuery = detailQuery;
      int savedPoster = detailPoster;
      catalogFocus.put(detailItem.kind + ":" + savedCat, savedPoster);
      restorePoster = true; catalog(detailItem.kind, savedCat);
      if (!savedQuery.isEmpty()) {
        query = savedQuery; pendingPoster = savedPoster; loadGrid(true);
      }
    }
    else home();
  }

  @Override protected void onStart() {
    super.onStart();
    // Sync notices are posted to the main thread. An ended account resets the app; changes to the
    // current source refresh the detail page or the catalog counts.
    ViewingSync.listener = sources -> ui.post(() -> {
      if (isFinishing() || isDestroyed()) return;
      if (sources.contains("@account-ended")) { accountEnded(); return; }
      if (source != null && sources.contains(source.id)) {
        if (page.equals("detail") && detailItem != null) refreshDetailProgress();
        // Only refresh when the changed sources include the current one.
        else refreshViewingState(true);
      }
    });
    if (!demo) ViewingSync.resume(this);
    if (livePanel != null) livePanel.resume();
    // Refreshes on return when a sync is due and none is running.
    if (source != null && !demo && !ContentSync.running()
        && ContentSync.due(this, System.currentTimeMillis())) refreshContent(false);
  }

  /**
   * Clears the ended flag, closes the live panel and reopens the profile database before going
   * home.
   */
  void accountEnded() {
    getSharedPreferences("account-state", MODE_PRIVATE).edit().remove("ended").apply();
    if (livePanel != null) { livePanel.close(); livePanel = null; }
    // Reopen the TV's own selected profile database.
    replaceDatabase(Vault.activeId(this));
    home();
    info(t(
        "This TV is no longer linked to the account. Link an account to use account features. Your local sources are kept.",
        "التلفزيون لم يعد مرتبطًا بالحساب. اربط حسابًا لاستخدام مميزاته. مصادرك المحلية محفوظة."));
  }

  /**
   * Checks at most every 30 seconds on the work thread; a stored ended flag applies immediately.
   * Only an "account_not_linked" answer ends the link, and the UI reset runs only if endLink
   * reports that it ended it.
   */
  void checkAccountLink() {
    if (demo) return;
    if (getSharedPreferences("account-state", MODE_PRIVATE).getBoolean("ended", false)) {
      accountEnded();
      return;
    }
    long now = SystemClock.elapsedRealtime();
    if (lastLinkCheck != 0 && now - lastLinkCheck < 30_000) return;
    lastLinkCheck = now;
    work.execute(() -> {
      String token = "";
      try {
        JSONObject state = AccountVault.read(this);
        token = state.optString("token");
        if (token.isEmpty()) return;
        // A verified account refreshes the stored account data and the remembered plan.
        JSONObject verified = AccountClient.account(token);
        AccountVault.refresh(this, token, verified);
        ProfileAccess.remember(PlanPolicy.Plan.read(verified.getJSONObject("plan"),
            state.getJSONObject("account").getString("owner")));
      } catch (Exception failure) {
        // Any failure other than an "account_not_linked" answer keeps the link.
        if (!(failure instanceof AccountClient.Failure) || !((AccountClient.Failure) failure)
            .code.equals("account_not_linked")) return;
        try {
          if (AccountVault.endLink(this, token)) runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            accountEnded();
          });
        } catch (Exception ignored) {}
      }
    });
  }

  /**
   * Resumes any pending update install, then checks the account link.
   */
  @Override protected void onResume() {
    super.onResume();
    Updater.resumeInstall(this, ar);
    checkAccountLink();
  }

  /**
   * Local viewing state is pushed before the activity stops; the live panel is suspended and
   * restarted by onStart.
   */
  @Override protected void onStop() {
    if (!demo) ViewingSync.push(this);
    if (ViewingSync.listener != null) ViewingSync.listener = null;
    if (livePanel != null) livePanel.suspend();
    super.onStop();
  }

  @Override public void onTrimMemory(int level) {
    super.onTrimMemory(level);
    // Give back memory held by cached images and metadata.
    Images.trimMemory(level);
    // Cached metadata is dropped once the trim level reaches running-low or above.
    if (level >= TRIM_MEMORY_RUNNING_LOW) metadata.clear();
  }

  @Override protected void onDestroy() {
    // Clear the shared plan listener only if it is still this activity's.
    if (ProfileAccess.planListener == brandListener) ProfileAccess.planListener = null;
    if (livePanel != null) { livePanel.close(); livePanel = null; }
    // Done before the executors stop, so callbacks already posted find a changed page token.
    generation++;
    cancelDetails();
    // shutdownNow stops queued tasks and interrupts running ones.
    work.shutdownNow();
    details.shutdownNow();
    queries.shutdownNow();
    // Closed here, since the worker runs no queued close now; a query still running keeps its own
    // reference until it ends.
    if (db != null) db.close();
    ui.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

}
