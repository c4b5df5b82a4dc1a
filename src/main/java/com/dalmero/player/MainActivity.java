package com.dalmero.player;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;

public class MainActivity extends Activity {
    static final long DETAIL_SLOW_MS = 10_000;

    static final long DETAIL_TIMEOUT_MS = 30_000;
    static final int BG = StudioUi.BG, SURFACE = StudioUi.SURFACE, RAISED = StudioUi.RAISED,
            TEXT = StudioUi.TEXT, MUTED = StudioUi.MUTED, LIME = StudioUi.LIME;

    LinearLayout root;

    LinearLayout body;

    LibraryDb db;

    boolean ar, tv;

    boolean demo;

    boolean brandPro;

    LivePanel livePanel;

    ImageView headerBrand;

    int brandWidth;

    final Runnable brandListener = () -> refreshBrand();

    Button catalogSearch;
    EditText categoryInput;
    LinearLayout categoryList;
    LinearLayout detailButtonRow;
    Api.Call detailCall;
    boolean detailCard;
    View detailCardView;
    ImageView detailCover;
    Runnable detailDeadline;
    LinearLayout detailEpisodeRows;
    int detailEpisodeStart;
    Button detailFavorite;
    LibraryDb.Item detailItem;
    TextView detailPlot;
    int detailPoster;
    JSONArray detailQueue;
    Button detailRestart;
    Button detailResume;
    ScrollView detailScroll;
    String detailSeason;
    String detailShownPosition;
    Runnable detailSlow;
    Source editingSource;
    int favoriteSelectionRevision;
    LinearLayout favoriteToolbar;
    GridView grid;
    /**
     * Volatile so a read off the UI thread sees the latest value written by shell().
     */
    volatile int gridRequest;
    TextView gridStatus;
    boolean hasMore;
    LinearLayout homeSections;
    long lastBackAt;
    ImageView livePreview;
    TextView liveTitle;
    boolean loadingGrid;
    BaseAdapter mediaAdapter;
    Button more;
    Runnable pendingSearch;
    Button refreshButton;
    boolean refreshFailed;
    TextView refreshTime;
    Button removeFavorites;
    boolean restorePoster;
    boolean searchOpen;
    boolean selectingFavorites;
    Button settingsRefreshButton;
    Button sourceBackButton;
    boolean sourceKeyboardVisible;
    Button sourceTypeButton;
    EditText titleSearch;
    LinearLayout titleSearchBox;
    Button updateButton;
    /**
     * Each of these executors runs one task at a time, in submission order.
     */
    final ExecutorService work = Executors.newSingleThreadExecutor();
    final MetadataCache metadata = new MetadataCache();

    // ---- Navigation state ----
    Source source;
    String kind = "", category = "", query = "";
    String page = "home";
    JSONArray episodeList = new JSONArray();
    final ArrayList<LibraryDb.Item> visibleItems = new ArrayList<>();
    // Bumped on every shell().
    int generation = 0;
    int offset = 0;
    final ExecutorService queries =
            Executors.newSingleThreadExecutor();
    final Handler ui = new Handler(Looper.getMainLooper());
    LibraryDb.Item liveSelection;
    int pendingPoster = -1;
    List<String[]> allCategories = new ArrayList<>();

    String detailQuery = "";

    // The currently selected category button.
    View selectedCategory;

    String detailCategory = "";

    final ArrayList<View> categoryButtons = new ArrayList<>();

    final Map<String, Integer> catalogFocus = new HashMap<>();

    int lastPoster = 0;

    final Runnable syncRefreshLabels = this::updateRefreshStatus;

    final ExecutorService details = Executors.newSingleThreadExecutor();

    // ---- Settings section ----
    String settingsSourceId = "";
    int settingsSection = -1;
    long lastLinkCheck;
    final Set<String> selectedFavorites = new HashSet<>();
    PlaylistForm playlistForm;

    void identify(View view) {
        // An existing id is kept, so focus links already made to it stay valid.
        if (view.getId() == android.view.View.NO_ID) {
            view.setId(android.view.View.generateViewId());
        }
    }

    void focusStyle(View view, boolean focused, int color) {
        // Category buttons get their own variant of the state background.
        view.setBackground(StudioUi.states(this, color, categoryButtons.contains(view)));
        // The running animation is cancelled first, so quick focus changes don't leave an old
        // elevation behind.
        view.animate().cancel();
        view.animate().translationZ(focused ? dp(3) : 0).setDuration(120).start();
    }

    void verticalChain(android.view.View... views) {
        // Ids must exist before the second pass, because the next-focus links below are set by id.
        for (View view : views) {
            identify(view);
        }

        for (int i = 0; i < views.length; i++) {
            // The ends clamp to themselves: the first view's "up" and the last view's "down" point
            // back at the same view, so focus stays inside the chain.
            View up = views[Math.max(0, i - 1)];
            View down = views[Math.min(views.length - 1, i + 1)];
            views[i].setNextFocusUpId(up.getId());
            views[i].setNextFocusDownId(down.getId());
            views[i].setNextFocusForwardId(down.getId());
            // Consume both press and release of up/down so the platform's own focus search never
            // moves focus a second time; focus moves only on ACTION_DOWN.
            views[i].setOnKeyListener((view, code, event) -> {
                // An EditText first gets a chance to handle left/right keys itself; anything
                // sideways() consumes stops here.
                if (view instanceof EditText && sideways(view, code, event)) {
                    return true;
                }
                if (code != KeyEvent.KEYCODE_DPAD_DOWN && code != KeyEvent.KEYCODE_DPAD_UP) {
                    return false;
                }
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

    int dp(float v) {
        float density = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 3dp at density 2.625 gives 7.875 + 0.5 = 8.375, so 8px.
        return (int) (v * density + 0.5f);
    }

    boolean wide() {
        // 700dp and wider counts as wide; the header, title and nav layout switch on it.
        return getResources().getConfiguration().screenWidthDp >= 700;
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setFlags(
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Without a stored choice, Arabic is used when the device language is Arabic.
        ar = prefs.getBoolean("ar", Locale.getDefault().getLanguage().equals("ar"));
        tv = getPackageManager().hasSystemFeature("android.software.leanback");
        // Each profile owns its own library database.
        db = openProfileDb(Vault.activeId(this));

        demo = prefs.getBoolean("demo", false);
        if (demo) {
            // The profile database is opened first and replaced only when demo mode is on.
            replaceDatabase("demo");
        }

        // Display-only plan mark; falls back to the regular logo on failure.
        try {
            // A failure only costs the plan mark, so the regular logo is used.
            brandPro = ProfileAccess.showsPro(this);
        } catch (RuntimeException ignored) {
            brandPro = false;
        }
        ProfileAccess.planListener = brandListener;

        try {
            source = Vault.load(this);
        } catch (Exception ignored) {
            info(t(
                    "Saved sources could not be opened. Your data has been kept.",
                    "تعذّر فتح المصادر المحفوظة. بياناتك محفوظة."));
        }

        if (saved != null) {
            kind = saved.getString("kind", "");
            category = saved.getString("category", "");
            page = saved.getString("page", "home");
        }

        // Restore a half-filled playlist form after the activity is recreated.
        if (saved != null && saved.containsKey("playlist_type") && page.equals("login")) {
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
            playlistForm = new PlaylistForm(this, edit, "m3u_file".equals(saved.getString("playlist_type")));
            playlistForm.show(saved);
        } else if (source == null && !demo) {
            // TV shows the welcome page, except when it is being recreated while on the login
            // page.
            if (tv && (saved == null || !page.equals("login"))) {
                welcome();
            } else {
                login();
            }
        } else if (page.equals("catalog")) {
            catalog(kind, category);
        } else {
            home();
        }

        // Background sync is scheduled only for a real source; demo mode never refreshes.
        if (source != null && !demo) {
            ContentSync.schedule(this);
            if (ContentSync.due(this, System.currentTimeMillis()) || db.needsCategoryRefresh()) {
                refreshContent(false);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putString("kind", kind);
        out.putString("category", category);
        out.putString("page", page);
        // Form state is saved only while the login page is showing.
        if (page.equals("login") && playlistForm != null) {
            playlistForm.saveState(out);
        }
    }

    GradientDrawable bg(int color) {
        return StudioUi.surface(this, color, false);
    }

    TextView text(String value, int size, int color) {
        TextView view = new LatinDigitsTextView(this, null);
        view.setText(value);
        // Sizes of 24 and up get the heading typography.
        Visuals.typography(view, size >= 24);
        view.setTextSize(size);
        view.setGravity(Gravity.START);
        view.setTextColor(color);
        view.setPadding(dp(8), dp(5), dp(8), dp(5));
        return view;
    }

    int brandLogo() {
        return brandPro ? R.drawable.avocado_horizontal_pro : R.drawable.avocado_horizontal;
    }

    // Recompute the plan flag off the UI thread and swap the logo in place
    // when it changes.
    void refreshBrand() {
        // Also checked because the listener can fire after the activity is gone.
        if (isDestroyed()) {
            return;
        }
        try {
            work.execute(() -> {
                boolean value = ProfileAccess.showsPro(this);
                runOnUiThread(() -> {
                    // The result comes back on the UI thread; a finishing activity or an unchanged
                    // flag leaves the logo alone.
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

    Button button(String value, Runnable onClick) {
        Button view = new Button(this);
        identify(view);
        view.setFocusableInTouchMode(tv);
        view.setText(Visuals.latinDigits(value));
        StudioUi.button(view);
        // Icons are picked by comparing the label with the translated strings for the current
        // language, so a label with other text gets no icon.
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
     * Rebuilds the whole content view for a new page. Everything tied to the previous page is
     * cancelled or cleared first, so late callbacks from it find nothing to update.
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
        // Work started for the previous page can compare against this counter and drop its result
        // once it no longer matches.
        generation++;
        cancelDetails();
        // Drop a pending refresh-label update of the previous page.
        ui.removeCallbacks(syncRefreshLabels);
        settingsRefreshButton = null;
        refreshButton = null;
        refreshTime = null;
        Images.clearPending();
        // The grid request counter is bumped for the same reason, so a pending grid load no longer
        // matches and is ignored.
        gridRequest++;
        loadingGrid = false;
        lastBackAt = 0;
        root = col();
        root.setBackgroundColor(BG);
        boolean modernHeader = !page.equals("login");
        int sidePadding = StudioUi.pageInset(this, tv, wide());
        int topPadding = dp(8);
        int bottomPadding = dp(8);
        root.setPadding(sidePadding, topPadding, sidePadding, bottomPadding);
        // Track the soft keyboard on the login page only, and pad the root for
        // the system bars.
        sourceKeyboardVisible = false;
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            // Keyboard visibility is only tracked on the login page; every other page always
            // reports it as hidden.
            sourceKeyboardVisible = !modernHeader && insets.isVisible(WindowInsetsCompat.Type.ime());
            Insets system = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // The padding is recomputed from the base values each time, so repeated inset passes
            // never add the system bars twice.
            view.setPadding(
                    system.left + sidePadding,
                    system.top + topPadding,
                    system.right + sidePadding,
                    system.bottom + bottomPadding);
            return insets;
        });
        root.setLayoutDirection(ar ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        setContentView(root);
        headerDown = null;
        navBar = null;

        // Every page except login gets the modern top bar, which also creates body, so nothing
        // below runs for those pages.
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

        // A title that starts with the app name is left blank, since the logo already shows it.
        headerTitle = text(title.startsWith(getString(R.string.app_name)) ? "" : title,
                wide() ? 18 : 16, TEXT);
        headerTitle.setGravity(Gravity.CENTER);
        headerTitle.setSingleLine(true);
        headerTitle.setEllipsize(TextUtils.TruncateAt.END);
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
            // The button shows the language you would switch to: the Arabic word while the UI is
            // in English, and "Language" while it is in Arabic.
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
                    // The form's entries are saved into a bundle and shown again, so a language
                    // switch does not lose what was typed.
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
            if (Updater.available > 32) {
                // Posted so the offer runs after shell() has finished building the page.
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
                LinearLayout.LayoutParams.MATCH_PARENT, dp(52));
        headerParams.bottomMargin = dp(8);
        root.addView(header, headerParams);

        body = col();
        root.addView(body, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

    }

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

        headerTitle = text(title.startsWith(getString(R.string.app_name)) ? "" : title,
                wide() ? 18 : 18, TEXT);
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
        // brandWidth is set a few lines above, so the title always starts 24dp past the widest the
        // logo can be.
        titleParams.setMarginStart(brandWidth + dp(24));
        header.addView(headerTitle, titleParams);

        LinearLayout controls = row();
        headerControls = controls;
        String active = destination();
        // Wide screens show only Home and Settings in the header; narrow screens get the bottom
        // bar with all five destinations instead.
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
        // The catalog header is realigned only when the controls' width changes, not on every
        // layout pass.
        controls.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if ((right - left) != (oldRight - oldLeft)) {
                alignCatalogHeader();
            }
        });

        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(wide() ? 52 : 52));
        headerParams.bottomMargin = dp(wide() ? 0 : 4);
        root.addView(header, headerParams);

        body = col();
        root.addView(body, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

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
                // Zero width with weight 1 splits the bottom bar evenly among the destinations.
                bar.addView(destinationButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            }
            LinearLayout.LayoutParams navParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(64));
            navParams.topMargin = dp(8);
            root.addView(bar, navParams);
        }
    }

    String[][] destinations() {
        return new String[][]{
                {"home", t("Home", "الرئيسية")},
                {"live", label("live")},
                {"movies", label("movies")},
                {"series", label("series")},
                {"settings", t("Settings", "الإعدادات")}
        };
    }

    String destination() {
        if (page.equals("catalog")) {
            return kind;
        }
        // A detail page highlights the tab of the shown item's kind.
        if (page.equals("detail") && detailItem != null) {
            return detailItem.kind;
        }
        // Source details belong to the Settings destination for nav highlighting; other pages map
        // to their own name.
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

    void addNav(LinearLayout bar, Button button, int position) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                dp(44));
        params.setMarginStart(dp(4));
        // A position of -1 appends the button at the end of the bar.
        bar.addView(button, position, params);
    }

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
        // When a page sets headerDown, pressing down on a header item hands focus to it and the
        // key is consumed; otherwise normal focus search applies.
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
     * Reset to null by shell(); a page sets it to say where focus goes below the header.
     */
    Runnable headerDown;

}
