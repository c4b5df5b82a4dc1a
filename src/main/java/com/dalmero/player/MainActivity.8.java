package com.dalmero.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * Each of the three executors runs its tasks one at a time in submission order, so a task queued
   * later only starts after the earlier ones on the same executor have finished.
   */
  final ExecutorService work = Executors.newSingleThreadExecutor();
  final MetadataCache metadata = new MetadataCache();
  final ExecutorService queries = Executors.newSingleThreadExecutor();
  final Handler ui = new Handler(Looper.getMainLooper());
  final Map<String, Integer> catalogFocus = new HashMap<>();
  final ExecutorService details = Executors.newSingleThreadExecutor();

  final Runnable brandListener = () -> refreshBrand();
  final Set<String> selectedFavorites = new HashSet<>();
  LibraryDb db;
  Source source;
  boolean tv;
  boolean ar;
  boolean brandPro;
  boolean demo;
  boolean refreshFailed;
  /**
   * Bumped whenever the screen changes, including in onDestroy. Background results compare it
   * against the snapshot they took and drop themselves if it has changed.
   */
  int generation = 0;
  String kind = "", category = "", query = "", page = "home";
  Source editingSource;
  GridView grid;
  View selectedCategory;
  BaseAdapter mediaAdapter;
  boolean searchOpen;
  /**
   * -1 means no poster should get focus after the grid reloads.
   */
  int pendingPoster = -1;
  List<String[]> allCategories = new ArrayList<>();
  LibraryDb.Item detailItem;
  String detailCategory = "", detailQuery = "";
  int detailPoster;
  JSONArray detailQueue;
  boolean restorePoster;
  int lastPoster;
  /**
   * 0 means no earlier Back press, which is why a press is stored as at least 1.
   */
  long lastBackAt;
  LivePanel livePanel;
  Toast exitToast;
  int favoriteSelectionRevision;
  boolean selectingFavorites;
  PlaylistForm playlistForm;
  long lastLinkCheck;
  int settingsSection = -1;
  void play(LibraryDb.Item item, String id, String ext, long pos, JSONArray queue) {
    // Checks run in order: profile lock, demo mode, then source and profile permission. Demo mode
    // clears source, so it must be caught before the null-source check.
    if (ProfileAccess.locked(this)) { new ProfilesUi(this).locked(); return; }
    if (demo) { info(t(
        "Demo contains no streams. Connect your own source to play.",
        "الوضع التجريبي لا يتضمن بثًا. أضف مصدرك للتشغيل.")); return; }
    if (source == null || !ProfileAccess.allowedCurrent(
        this, source.id, item.kind, item.id)) { info(t("This item is unavailable in this profile.",
        "المحتوى ده مش متاح في الملف ده.")); return; }
    // For series the episode id passed in is the stream; otherwise the item's own id is.
    final String streamId = item.kind.equals("series") ? id : item.id;
    final String url;
    try {
      // Any kind other than movies or series is treated as live.
      String type = item.kind.equals("movies") ? "movie"
          : (item.kind.equals("series") ? "series" : "live");
      url = source.stream(type, id, ext.isEmpty() ? item.ext : ext);
    } catch (Exception invalid) {
      info(t("This source returned an invalid media identifier.",
          "السيرفر أعاد بيانات تشغيل غير صالحة."));
      return;
    }
    Intent i = new Intent(this, PlayerActivity.class);
    try {
      // Hand the episode list to the player as plain values, never stream URLs.
      JSONArray compact = new JSONArray();
      // A null queue throws here and lands in the catch below, so the player is never started
      // without a queue file.
      for (int n = 0; n < queue.length(); n++) {
        JSONObject ep = queue.optJSONObject(n);
        if (ep != null) compact.put(new JSONObject()
            .put("id", ep.optString("id"))
            .put("container_extension", ep.optString("container_extension", "mp4"))
            .put("season", ep.optString("season"))
            .put("episode_num", Episodes.number(ep)));
      }
      // The queue travels as a cache file rather than an extra; the player is told only that the
      // file exists.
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
      // Request code 41 is matched in onActivityResult to refresh progress when the player
      // returns.
      startActivityForResult(i, 41);
    } catch (Exception queueError) {
      info(t("This source returned an invalid media identifier.",
          "السيرفر أعاد بيانات تشغيل غير صالحة."));
      return;
    }
  }

  LibraryDb openProfileDb(String sourceId) {
    try {
      // Checked failures are rethrown unchecked, so callers such as replaceDatabase need no try
      // block.
      return ProfileAccess.openDb(this, sourceId);
    } catch (Exception failure) {
      throw new IllegalStateException("Could not open viewing profile", failure);
    }
  }

  void settings() {
    try {
      JSONObject active = ProfileAccess.selected(this);
      // A kids profile never reaches settings; it needs parent verification and then shows
      // profiles. Failing to read the profile opens nothing.
      if (active != null && active.optBoolean("kids")) {
        new ParentUi(this).verify(proof -> new ProfilesUi(this, proof.token).show());
        return;
      }
    } catch (Exception ignored) { return; }
    new SettingsPanel(this).open();
  }

  void replaceDatabase(String sourceId) {
    LibraryDb previous = db;
    db = openProfileDb(sourceId);
    // Favorite/progress actions can already be running on the query worker.
    // Close after that earlier task instead of invalidating SQLite underneath it.
    if (previous != null) queries.execute(previous::close);
    // These caches and focus positions belong to the old database and would point at stale rows.
    metadata.clear();
    refreshFailed = false;
    catalogFocus.clear();
    lastPoster = 0;
  }

  void itemActions(LibraryDb.Item item) {
    if (!ChildContentUi.available(this)) hideItem(item);
    else longPressMenu(item.name, () -> hideItem(item),
        () -> new ChildContentUi(this).item(item));
  }

  void categoryActions(String[] entry) {
    if (!ChildContentUi.available(this)) hideCategory(entry);
    else {
      // Captured now so the child-profile action uses the section shown when the menu opened, even
      // if kind changes before the tap.
      String section = kind;
      longPressMenu(entry[1], () -> hideCategory(entry),
          () -> new ChildContentUi(this).category(section, entry));
    }
  }

  void longPressMenu(String title, Runnable hide, Runnable child) {
    new StudioDialog(this).setTitle(title).setItems(new String[] {t("Hide", "إخفاء"),
        t("Add to child profile", "إضافة لملف طفل") + (brandPro ? "" : " · Pro")},
        (d, n) -> { if (n == 0) hide.run(); else child.run(); })
        .setNegativeButton(t("Cancel", "إلغاء"), null).show();
  }

  void hideItem(LibraryDb.Item item) {
    new StudioDialog(this).setMessage(t("Hide this item?", "إخفاء هذا المحتوى؟"))
        .setPositiveButton(t("Hide", "إخفاء"), (d, w) -> {
          db.hide(item.kind, item.id, item.name, false, true);
          if (!demo) ViewingSync.push(this);
          // Selection is stopped before the catalog reloads without the hidden item.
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

  void seedDemo() {
    replaceDatabase("demo");
    db.clear();
    try {
      String[] ss = {"live", "movies", "series"};
      for (int i = 0; i < 3; i++) {
        String k = ss[i]; JSONArray cats = new JSONArray(); JSONArray items = new JSONArray();
        // 18 categories and 240 items per section. The category id wraps as (n % 18) + 1, so item
        // 17 goes to category 18 and item 18 to category 1.
        for (int c = 1; c <= 18; c++) {
          JSONObject j = new JSONObject();
          j.put("category_id", "" + c);
          j.put("category_name", t("Category ", "تصنيف ") + c);
          cats.put(j);
        }
        for (int n = 1; n <= 240; n++) {
          JSONObject j = new JSONObject();
          j.put("stream_id", "" + n);
          // Both ids are set so the same records work for live, movies and series.
          j.put("series_id", "" + n);
          j.put("name", label(k) + " " + n);
          j.put("category_id", "" + ((n % 18) + 1));
          // Fixed, increasing timestamps for the demo items.
          j.put("added", 1_700_000_000L + n);
          items.put(j);
        }
        db.replace(k, cats, items);
      }
      // Set only after all three sections are written. If writing fails, the demo database has
      // already been cleared but demo stays false.
      demo = true; source = null;
      getPreferences(MODE_PRIVATE).edit().putBoolean("demo", true).apply();
      home();
    } catch (Exception e) { info("Demo could not be created"); }
  }

  JSONObject demoEpisodes() throws Exception {
    JSONObject all = new JSONObject();
    for (int s = 1; s <= 3; s++) {
      JSONArray eps = new JSONArray();
      for (int e = 1; e <= 8; e++) {
        // Ids are season * 100 + episode, so season 2 episode 3 is "203". They stay unique because
        // there are at most 8 episodes.
        JSONObject j = new JSONObject(); j.put("id", "" + (s * 100 + e));
        j.put("title", t("Episode ", "الحلقة ") + e); eps.put(j);
      }
      all.put("" + s, eps);
    }
    return new JSONObject().put("episodes", all);
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // 73 is the playlist picker and only counts while the login form is still shown. 41 is the
    // player returning.
    if (request == 73) {
      if (result == RESULT_OK && data != null && playlistForm != null
          && page.equals("login")) playlistForm.picked(data);
    } else if (request == 41 && page.equals("detail") && detailItem != null) {
      if (detailItem.kind.equals("series") && detailQueue != null) {
        refreshSeriesProgress();
      } else {
        open(detailItem);
      }
    } else if (request == 41 && page.equals("catalog")) {
      refreshViewingState(false);
    }
  }

  void refreshViewingState(boolean synced) {
    if (!page.equals("catalog") || selectingFavorites || kind.isEmpty()) return;
    // Snapshots of screen and section. The counts are read on the query worker and applied only if
    // the screen has not changed since.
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
        // Favorites and recent lists change with every play, so they always reload. Other non-live
        // categories reload only after a sync.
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
      long now = SystemClock.elapsedRealtime();
      // A second Back within 2 seconds exits. Otherwise a toast is shown, replacing any earlier
      // toast.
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
      selectedCategory.requestFocus();
    }
    else if (page.equals("detail") && detailItem != null) {
      String savedCat = detailCategory, savedQuery = detailQuery;
      int savedPoster = detailPoster;
      // Stores the poster position under "kind:category" so the catalog can restore focus when it
      // reopens.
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
    // Sync callbacks are posted to the main thread and ignored once the activity is finishing.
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
    if (source != null && !demo && !ContentSync.running()
        && ContentSync.due(this, System.currentTimeMillis())) refreshContent(false);
  }

  void accountEnded() {
    // The flag is removed first so checkAccountLink does not call this again on the next resume.
    getSharedPreferences("account-state", MODE_PRIVATE).edit().remove("ended").apply();
    if (livePanel != null) { livePanel.close(); livePanel = null; }
    // Reopen the TV's own selected profile database.
    replaceDatabase(Vault.activeId(this));
    home();
    info(t(
        "This TV is no longer linked to the account. Link an account to use account features. Your local sources are kept.",
        "التلفزيون لم يعد مرتبطًا بالحساب. اربط حسابًا لاستخدام مميزاته. مصادرك المحلية محفوظة."));
  }

  void checkAccountLink() {
    if (demo) return;
    if (getSharedPreferences("account-state", MODE_PRIVATE).getBoolean("ended", false)) {
      accountEnded();
      return;
    }
    long now = SystemClock.elapsedRealtime();
    // Checks at most once every 30 seconds. It uses elapsedRealtime, so wall-clock changes do not
    // affect the interval.
    if (lastLinkCheck != 0 && now - lastLinkCheck < 30_000) return;
    lastLinkCheck = now;
    work.execute(() -> {
      String token = "";
      try {
        JSONObject state = AccountVault.read(this);
        token = state.optString("token");
        if (token.isEmpty()) return;
        JSONObject verified = AccountClient.account(token);
        AccountVault.refresh(this, token, verified);
        ProfileAccess.remember(PlanPolicy.Plan.read(verified.getJSONObject("plan"),
            state.getJSONObject("account").getString("owner")));
      } catch (Exception failure) {
        // Any failure other than an "account_not_linked" answer keeps the link.
        if (!(failure instanceof AccountClient.Failure) || !((AccountClient.Failure) failure)
            .code.equals("account_not_linked")) return;
        try {
          // The link is ended on the UI only if endLink reports that it actually removed the link
          // for this token.
          if (AccountVault.endLink(this, token)) runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            accountEnded();
          });
        } catch (Exception ignored) {}
      }
    });
  }

  @Override protected void onResume() {
    super.onResume();
    Updater.resumeInstall(this, ar);
    checkAccountLink();
  }

  @Override protected void onStop() {
    // Progress is pushed before the listener is cleared.
    if (!demo) ViewingSync.push(this);
    if (ViewingSync.listener != null) ViewingSync.listener = null;
    if (livePanel != null) livePanel.suspend();
    super.onStop();
  }

  @Override public void onTrimMemory(int level) {
    super.onTrimMemory(level);
    // Give back memory held by cached images and metadata.
    Images.trimMemory(level);
    // Metadata is dropped only at TRIM_MEMORY_RUNNING_LOW or more severe levels.
    if (level >= TRIM_MEMORY_RUNNING_LOW) metadata.clear();
  }

  @Override protected void onDestroy() {
    // Clear the shared plan listener only if it is still this activity's.
    if (ProfileAccess.planListener == brandListener) ProfileAccess.planListener = null;
    if (livePanel != null) { livePanel.close(); livePanel = null; }
    // Invalidates the snapshots held by pending UI callbacks before the workers are stopped.
    generation++;
    cancelDetails();
    work.shutdownNow();
    details.shutdownNow();
    queries.shutdownNow();
    ui.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  interface DetailsShown { void show(JSONObject info); }
}
