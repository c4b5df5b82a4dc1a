/*
 * Runs the live TV preview and its full-screen mode around one ExoPlayer and one PlayerView.
 * Selection is debounced in schedule. tune then builds an ordered list of stream URLs and prepares
 * them one at a time, moving to the next when playback fails, while loadEpg fetches a programme
 * summary on a single worker, caches it and refreshes it on a timer. expand moves the same view
 * into a full-screen dialog with auto-hiding controls, a channel picker, aspect, track, volume and
 * sleep menus, and a check that runs before a second channel starts. Fields change only on the
 * main thread, and nullable fields such as player, selected, fullscreen and channelPicker mark
 * what is active. A generation counter and the disposed flag let late async results be dropped,
 * suspend and resume bracket the player's lifetime, and close must be the final call.
 */
package com.dalmero.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class LivePanel {
    /**
     * Callback the channel picker runs with the chosen row after dismissing itself; it either
     * retunes full screen or starts the second-channel check.
     */
    interface ChannelChoice { void select(LibraryDb.Item item); }

    final MainActivity host;
    final LinearLayout root;
    final TextView title, status, epg;
    TextView liveBadge;
    final FrameLayout preview;
    final PlayerView view;
    Button previewExpand, previewFavorite; Button fullscreenFavorite;
    /**
     * pending holds the debounced tune so a newer selection can cancel it. recorded limits the
     * host.db.progress call to once per tune: tune resets it and the first READY sets it.
     */
    ExoPlayer player; Runnable pending; boolean recorded;
    /**
     * Set when the sleep timer stops playback; it blocks schedule until an explicit tune clears
     * it.
     */
    final SleepTimer sleepTimer; boolean sleeping;
    /**
     * One worker thread with a one-slot queue and DiscardOldestPolicy. At most one guide fetch
     * runs and one waits, and a newer submission replaces the waiting one, so rapid channel
     * changes never pile up requests.
     */
    final ExecutorService epgWork = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(1), new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * epgGeneration rises on every loadEpg, stopSelection and close. Async guide results keep the
     * value they started with and are dropped if it no longer matches. disposed is set only by
     * close and makes later callbacks return early.
     */
    int epgGeneration; boolean disposed;
    /**
     * The third constructor argument makes the map access-ordered, so get moves an entry to the
     * end and the first key is the least recently used; loadEpg evicts that key once the size
     * passes 16.
     */
    final LinkedHashMap<String, EpgEntry> epgCache = new LinkedHashMap<>(16, .75f, true);
    /**
     * Guide response paired with an expiry instant on the elapsedRealtime clock, so changes to the
     * wall clock do not move the expiry.
     */
    static final class EpgEntry {
        final JSONObject data; final long expires;
        EpgEntry(JSONObject data, long expires) { this.data = data; this.expires = expires; }
    }
    /**
     * Main-thread handler for the tune debounce, the guide refresh, control auto-hide and posting
     * guide results back.
     */
    final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Periodic guide refresh; it does nothing once the selection is cleared or suspend has
     * released the player, which ends the refresh chain.
     */
    final Runnable epgRefresh = () -> { if (this.selected != null && player != null) loadEpg(this.selected); };
    /**
     * Stream URLs for the selected channel in try order; candidate is the index now prepared, and
     * onPlayerError advances it.
     */
    ArrayList<String> candidates = new ArrayList<>();
    int candidate; LibraryDb.Item selected;

    /**
     * Builds the preview column: a header with the live badge and title, the 16:9 player area, the
     * status line, the full-screen and favourite buttons, and a hidden guide line.
     */
    LivePanel(MainActivity host, int width) {
        this.host = host;
        sleepTimer = new SleepTimer(this::stopForSleep);
        root = host.col(); root.setPadding(host.dp(12), host.dp(8), host.dp(8), 0);
        title = host.text(host.t("Choose a channel", "اختر قناة"), 18, MainActivity.TEXT);
        LinearLayout head = host.row();
        liveBadge = host.text("●  " + host.t("LIVE", "مباشر"), 11, 0xFFFFFFFF);
        liveBadge.setBackground(StudioUi.rounded(host, 0xFFC40D16, 6, 0));
        liveBadge.setPaddingRelative(host.dp(8), host.dp(4), host.dp(8), host.dp(4));
        liveBadge.setVisibility(View.GONE); head.addView(liveBadge, new LinearLayout.LayoutParams(-2, -2));
        title.setSingleLine(true); title.setEllipsize(android.text.TextUtils.TruncateAt.END);
        title.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        head.addView(title, new LinearLayout.LayoutParams(0, host.dp(38), 1));
        root.addView(head);
        preview = new FrameLayout(host); preview.setBackgroundColor(0xFF000000);
        view = new PlayerView(host); view.setUseController(false);
        view.setKeepContentOnPlayerReset(false);
        preview.addView(view, new FrameLayout.LayoutParams(-1, -1));
        // Reserve a 16:9 preview height; with no known width, follow the laid-out width instead.
        root.addView(preview, new LinearLayout.LayoutParams(-1,
                host.dp(Math.max(125f, (width - 20) * 9f / 16f))));
        // With width 0 the reserved value is max(125, -20 * 9 / 16) = 125, so the real height
        // comes from this listener. Setting the height starts another layout pass, and the
        // inequality check makes that pass a no-op so it does not loop. For example, 640 px of
        // content width gives 640 * 9 / 16 = 360 px, unless that is below the host.dp(125) floor.
        if (width == 0) root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            int available = r - l - root.getPaddingLeft() - root.getPaddingRight();
            int height = Math.max(host.dp(125), available * 9 / 16);
            if (preview.getLayoutParams().height != height) {
                preview.getLayoutParams().height = height; preview.requestLayout();
            }
        });
        status = host.text(host.t("Select a channel to preview live TV",
                "قف على قناة لعرض البث المباشر"), 12, MainActivity.MUTED);
        // On wide layouts the status shares a row with the buttons and is capped at two lines.
        // Otherwise it gets its own row, and the watcher hides it while it is empty, which is its
        // state after READY.
        boolean wide = host.wide(); LinearLayout line = host.row();
        if (wide) {
            status.setMaxLines(2); status.setEllipsize(android.text.TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            params.setMarginStart(host.dp(4)); line.addView(status, params);
        } else {
            host.add(root, status);
            status.addTextChangedListener(new android.text.TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
                @Override public void afterTextChanged(android.text.Editable s) {
                    status.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
                }
            });
        }
        // Enabled only after tune selects a channel; the null check matches that disabled state.
        previewExpand = host.button(host.t("Full screen", "ملء الشاشة"), () -> {
            if (selected != null) expand();
        });
        Visuals.icon(previewExpand, R.drawable.ic_expand, 18, MainActivity.LIME);
        LinearLayout controls = host.row();
        host.addBarButton(controls, previewExpand); previewExpand.setEnabled(false);
        // Toggles the stored favourite flag, refreshes this button, pushes the change through
        // ViewingSync outside demo mode and tells the grid adapter to rebind.
        previewFavorite = host.button(host.t("Add to favourites",
                "أضف للمفضلة"), () -> {
            if (selected == null) return;
            host.db.favorite(selected, !host.db.favorite(selected));
            updateFavorite(previewFavorite); if (!host.demo) ViewingSync.push(host);
            if (host.mediaAdapter != null) host.mediaAdapter.notifyDataSetChanged();
        });
        updateFavorite(previewFavorite); host.addBarButton(controls, previewFavorite);
        if (wide) { line.addView(controls, new LinearLayout.LayoutParams(-2, -2)); host.add(root, line); }
        else host.add(root, controls);
        epg = host.text("", 12, MainActivity.MUTED);
        epg.setMaxLines(4); epg.setVisibility(View.GONE); host.add(root, epg);
        // Tapping the video opens full screen, the same as the button.
        view.setOnClickListener(v -> { if (selected != null) expand(); });
    }

    /**
     * Each call cancels the previous pending tune and schedules this one 500 ms later, so moving
     * quickly across several channels tunes only the last one. Ignored while full screen is open,
     * after the sleep timer fires, or after close.
     */
    void schedule(LibraryDb.Item item) {
        if (disposed || fullscreen != null || sleeping) return;
        if (pending != null) handler.removeCallbacks(pending);
        pending = () -> tune(item); handler.postDelayed(pending, 500);
    }
    /**
     * Drops any pending tune, so a tune queued from the grid cannot fire behind the channel
     * picker.
     */
    void cancelPendingSelection() {
        if (pending != null) handler.removeCallbacks(pending);
        pending = null;
    }

    /**
     * Picking the channel that is already playing without error only resumes it. Any other channel
     * resets the badge, favourite buttons, guide and titles, then builds the URL list and prepares
     * the first URL. Demo mode and a missing source return after the labels change and leave the
     * player as it was.
     */
    void tune(LibraryDb.Item item) {
        if (disposed) return;
        // An explicit tune ends the sleep state, so schedule works again afterwards.
        sleeping = false;
        if (pending != null) handler.removeCallbacks(pending);
        if (selected != null && selected.key().equals(item.key()) && player != null
                && player.getPlayerError() == null) { player.play(); return; }
        selected = item; previewExpand.setEnabled(true);
        liveBadge.setVisibility(View.GONE); updateFavorite(previewFavorite);
        if (fullscreenFavorite != null) updateFavorite(fullscreenFavorite);
        loadEpg(item); title.setText(item.name); Visuals.typography(title, true);
        if (fullTitle != null) fullTitle.setText(item.name + " · " + host.t("LIVE", "مباشر"));
        // Cleared here so that the first READY for this channel makes the progress call exactly
        // once.
        recorded = false;
        if (host.demo) { status.setText(host.t("Demo has no streams", "الوضع التجريبي لا يتضمن بثاً")); return; }
        if (host.source == null) return;
        candidates.clear(); candidates.addAll(streamCandidates(item)); candidate = 0;
        // With no usable URL, the stream from the previous channel is stopped and the channel is
        // reported as invalid.
        if (candidates.isEmpty()) {
            if (player != null) { player.stop(); player.clearMediaItems(); }
            ContentSync.foreground(this, false);
            status.setText(host.t("Invalid channel identifier", "بيانات القناة غير صالحة"));
            return;
        }
        // ContentSync.foreground is set true before preparing, and false when every URL fails and
        // in the empty-list case, stopSelection and suspend.
        ContentSync.foreground(this, true);
        ensurePlayer(); prepare();
    }

    /**
     * Builds the ordered URL list: the stored direct URL first when PlayerActivity.remoteUrl
     * accepts it, then the source-built ts and m3u8 URLs. Duplicates are skipped, and an extension
     * whose build throws IllegalArgumentException is left out, so the list can be empty. If the
     * direct URL equals the built ts URL, the list has two entries, not three.
     */
    List<String> streamCandidates(LibraryDb.Item item) {
        List<String> result = new ArrayList<>(); String direct = host.db.direct(item);
        if (PlayerActivity.remoteUrl(direct)) result.add(direct);
        for (String ext : new String[]{"ts", "m3u8"}) try {
            String built = host.source.stream("live", item.id, ext);
            if (!result.contains(built)) result.add(built);
        } catch (IllegalArgumentException ignored) {}
        return result;
    }

    /**
     * Creates the player once and reuses it across tunes until suspend releases it. The load
     * control aims for 15 to 50 s of buffer, starts playback after 1 s and resumes after a
     * rebuffer once 2 s are buffered.
     */
    void ensurePlayer() {
        if (player != null) return;
        // Short live buffers; decoder fallback lets playback try another decoder if one fails.
        player = new ExoPlayer.Builder(host, new DefaultRenderersFactory(host)
                .setEnableDecoderFallback(true)).setMediaSourceFactory(PlayerActivity.sourceFactory(host))
                .setLoadControl(new DefaultLoadControl.Builder()
                        .setBufferDurationsMs(15_000, 50_000, 1_000, 2_000).build()).build();
        view.setPlayer(player);
        player.addListener(new Player.Listener() {
            @Override public void onPlayerError(PlaybackException error) {
                if (disposed) return;
                // Falling behind the live window can be recovered on the same URL: seek to the
                // default live position and prepare again without using up a candidate.
                if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                    player.seekToDefaultPosition(); player.prepare(); player.play();
                    return;
                }
                // Any other error tries the next URL. With three candidates, errors on index 0 and
                // 1 move on, and only an error on index 2 reaches the message below.
                if (candidate + 1 < candidates.size()) { candidate++; prepare(); return; }
                ContentSync.foreground(LivePanel.this, false); liveBadge.setVisibility(View.GONE);
                status.setText(host.t("Unable to play", "تعذّر التشغيل")
                        + " · " + error.getErrorCodeName()); Visuals.typography(status, false);
                syncFullTitle();
                // In full screen the error must stay readable, so the pending auto-hide is
                // cancelled and the overlay is forced visible.
                if (fullOverlay != null) {
                    handler.removeCallbacks(hideControls);
                    fullOverlay.setVisibility(View.VISIBLE);
                }
            }
            @Override public void onPlaybackStateChanged(int state) {
                if (disposed) return;
                // READY shows the badge and empties the status, which on narrow layouts also hides
                // it through the watcher.
                if (state == Player.STATE_READY) {
                    liveBadge.setVisibility(View.VISIBLE); status.setText("");
                    status.setTextColor(MainActivity.LIME);
                    // Runs once per tune, not on every return to READY after buffering.
                    if (!recorded && selected != null) {
                        host.db.progress(selected, 0, ""); ViewingSync.playback(host); recorded = true;
                    }
                } else if (state == Player.STATE_BUFFERING)
                    status.setText(host.t("Loading live stream…", "جارٍ تحميل البث…"));
                // Every state change rewrites the full-screen title so it follows the badge or the
                // current status.
                syncFullTitle();
            }
        });
    }

    /**
     * The full-screen title is the channel name plus either the live label (badge visible) or the
     * status text, such as a loading or error message.
     */
    void syncFullTitle() {
        if (fullTitle != null && selected != null) fullTitle.setText(selected.name + " · "
                + (liveBadge.getVisibility() == View.VISIBLE ? host.t("LIVE", "مباشر")
                : status.getText()));
    }

    /**
     * candidate is always in range here: tune starts at 0, and the error handler increments it
     * only while candidate + 1 < size. The old stream is stopped before its media item is
     * replaced.
     */
    void prepare() {
        player.stop(); String url = candidates.get(candidate);
        MediaItem.Builder item = new MediaItem.Builder().setUri(url);
        // Only .m3u8 paths are flagged as HLS; other URLs are left to content detection.
        String path = Uri.parse(url).getPath();
        // getPath leaves out the query, so a URL ending .../1.m3u8?x=1 is still marked as HLS,
        // while .../1.ts gets no MIME type.
        if (path != null && path.endsWith(".m3u8")) item.setMimeType(MimeTypes.APPLICATION_M3U8);
        player.setMediaItem(item.build()); player.prepare(); player.play();
    }

    /**
     * Returns the panel to its empty state but keeps the player instance. The generation bump
     * makes any guide fetch still in flight discard its result.
     */
    void stopSelection() {
        if (pending != null) handler.removeCallbacks(pending); ContentSync.foreground(this, false);
        selected = null; previewExpand.setEnabled(false); liveBadge.setVisibility(View.GONE);
        updateFavorite(previewFavorite);
        epgGeneration++; epg.setText(""); epg.setVisibility(View.GONE);
        if (player != null) { player.stop(); player.clearMediaItems(); }
        title.setText(host.t("Choose a channel", "اختر قناة"));
        status.setText(host.t("Select a channel to preview live TV", "قف على قناة لعرض البث المباشر"));
    }

    /**
     * Non-null only while full screen is open and reset in its dismiss listener; other methods
     * test fullscreen != null to mean full screen is showing.
     */
    FrameLayout fullCanvas; Dialog fullscreen; TextView fullTitle;
    /**
     * controls is the top bar: child 0 is the title cell and child 1 the Back button, which is why
     * focus goes to index 1.
     */
    LinearLayout fullOverlay, controls; Runnable hideControls;
    /**
     * At most one picker exists at a time; its own dismiss listener clears this field, but only if
     * it is still the current picker.
     */
    Dialog channelPicker;

    /**
     * Moves the single PlayerView out of the preview into a full-screen dialog, so the same player
     * keeps playing without being prepared again; the dismiss listener moves it back. Needs a
     * selected channel and does nothing if full screen is already open.
     */
    void expand() {
        if (fullscreen != null || selected == null || disposed) return;
        FrameLayout container = new FrameLayout(host);
        fullCanvas = container;
        container.setBackgroundColor(0xFF000000);
        ((ViewGroup) view.getParent()).removeView(view);
        container.addView(view, new FrameLayout.LayoutParams(-1, -1));
        // Control bar overlaid at the bottom of the video, laid out in the app's language direction.
        LinearLayout overlay = host.col();
        fullOverlay = overlay; overlay.setPadding(host.dp(16), host.dp(6), host.dp(16), host.dp(8));
        overlay.setBackgroundColor(0xDD0D120F);
        overlay.setLayoutDirection(host.ar ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        LinearLayout bar = host.row(); controls = bar; host.add(overlay, bar);
        // Starts from the current status, so opening full screen while loading shows that message;
        // syncFullTitle replaces it on the next state change.
        fullTitle = host.text(selected.name + " · " + status.getText().toString()
                .replace("● ", ""), 16, MainActivity.TEXT);
        fullTitle.setSingleLine(true);
        fullTitle.setHorizontallyScrolling(false);
        fullTitle.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        fullTitle.setGravity((host.ar ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
        fullTitle.setEllipsize(android.text.TextUtils.TruncateAt.END);
        FrameLayout titleCell = new FrameLayout(host);
        titleCell.addView(fullTitle, new FrameLayout.LayoutParams(-2, -2,
                Gravity.CENTER_VERTICAL | (host.ar ? Gravity.RIGHT : Gravity.LEFT)));
        bar.addView(titleCell, new LinearLayout.LayoutParams(0, -2, 1));
        host.addBarButton(bar, host.button(host.t("Back", "رجوع"), () -> fullscreen.dismiss()));
        // The listener is set afterwards because it refers to the button itself; refreshing both
        // buttons keeps preview and full screen in step.
        Button favorite = host.button(host.t("Favourites", "المفضلة"), () -> {});
        fullscreenFavorite = favorite; updateFavorite(favorite);
        favorite.setOnClickListener(v -> {
            host.db.favorite(selected, !host.db.favorite(selected));
            if (!host.demo) ViewingSync.push(host);
            updateFavorite(favorite); updateFavorite(previewFavorite);
        });
        host.addBarButton(bar, favorite);
        // Same pattern: the button is also the focus target when the picker closes.
        Button channels = host.button(host.t("Channels", "القنوات"), () -> {});
        channels.setOnClickListener(v -> showChannelPicker(channels, false,
                this::tuneFromFullscreen));
        host.addBarButton(bar, channels);
        host.addBarButton(bar, host.button(host.t("More", "المزيد"), this::options));
        // Index 0 is the title cell, so only the buttons shrink to a 38 height with 12 sp text.
        for (int i = 1; i < bar.getChildCount(); i++) {
            View child = bar.getChildAt(i);
            child.setMinimumHeight(0); child.getLayoutParams().height = host.dp(38);
            if (child instanceof TextView) ((TextView) child).setTextSize(12);
        }
        container.addView(overlay, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        fullscreen = new Dialog(host, android.R.style.Theme_Material_NoActionBar_Fullscreen);
        fullscreen.setContentView(container);
        // Undoes everything expand set up: stops the hide timer and any second channel, puts the
        // view back in the preview, closes the picker and drops the full-screen references so the
        // guards elsewhere see full screen as closed.
        fullscreen.setOnDismissListener(d -> {
            handler.removeCallbacks(hideControls);
            endDualPlayback();
            container.removeView(view); preview.addView(view, new FrameLayout.LayoutParams(-1, -1));
            fullscreen = null; closeChannelPicker();
            fullTitle = null; fullscreenFavorite = null; fullOverlay = null;
            fullCanvas = null; this.controls = null;
            // Return focus to the remembered poster, loading more of the grid if it is not loaded yet.
            if (host.grid != null && !sleeping) {
                // If the remembered index is beyond the loaded items and more pages exist, it is
                // kept as pending while the grid loads further. After the sleep timer fires, focus
                // is left alone.
                if (host.lastPoster >= host.visibleItems.size() && host.hasMore) {
                    host.pendingPoster = host.lastPoster; host.loadGrid(false);
                } else host.focusPoster(host.lastPoster);
            }
            // The host is notified through onActivityResult unless the panel has been closed.
            if (!disposed) host.onActivityResult(41, 0, null);
        });
        // Assigned before show because the key listener and the picker callbacks post it.
        hideControls = () -> overlay.setVisibility(View.GONE);
        fullscreen.setOnKeyListener((dialog, key, event) -> {
            // Transport keys are consumed so they never seek or pause the live stream.
            if (key == KeyEvent.KEYCODE_MEDIA_REWIND || key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
                    || key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || key == KeyEvent.KEYCODE_MEDIA_PAUSE)
                return true;
            // While two channels play, keys go to that session, and gamepad buttons are consumed
            // even when the session does not handle them.
            if (dualPlayback != null) return dualPlayback.key(key, event) || android.view.KeyEvent.isGamepadButton(key);
            // Back is left to the dialog, which dismisses it.
            if (key == KeyEvent.KEYCODE_BACK) return false;
            // The first key down while the overlay is hidden only reveals it and is consumed, so
            // it cannot also press a button. The overlay hides again after 5 s without input.
            if (event.getAction() == KeyEvent.ACTION_DOWN && overlay.getVisibility() != View.VISIBLE) {
                overlay.setVisibility(View.VISIBLE);
                controls.getChildAt(1).requestFocus(); // first action, not the title
                handler.postDelayed(hideControls, 5000); return true;
            }
            // Any other key restarts the 5 s countdown and passes through for normal focus
            // movement.
            handler.removeCallbacks(hideControls); handler.postDelayed(hideControls, 5000);
            return false;
        });
        // The layout is set after show so the window fills the screen.
        fullscreen.show(); fullscreen.getWindow().setLayout(-1, -1);
        controls.getChildAt(1).requestFocus(); handler.postDelayed(hideControls, 5000);
    }

    /**
     * Moves the remembered grid index to the new channel's position among the loaded items, if it
     * is there, so dismissing full screen focuses that poster.
     */
    void tuneFromFullscreen(LibraryDb.Item item) {
        // Keep the remembered grid position on the newly tuned channel.
        for (int i = 0; i < host.visibleItems.size(); i++)
            if (host.visibleItems.get(i).key().equals(item.key())) { host.lastPoster = i; break; }
        tune(item);
    }

    /**
     * Opens a side list of live channels for the current category and query. With addSecond the
     * playing channel is hidden and the grid index is left alone. Works only in full screen, with
     * a channel selected and no picker already open.
     */
    void showChannelPicker(View restore, boolean addSecond, ChannelChoice choose) {
        if (fullscreen == null || channelPicker != null || selected == null) return;
        handler.removeCallbacks(hideControls); cancelPendingSelection();
        // Database, category, query and the selected key are captured now, so the background query
        // and its result use the state at the moment the picker opened.
        LibraryDb database = host.db; String category = host.category;
        String query = host.query; String selectedKey = selected.key();
        Dialog picker = new Dialog(host); channelPicker = picker;
        LinearLayout panel = host.col(); panel.setLayoutDirection(host.ar ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR); panel.setPadding(host.dp(16), host.dp(16), host.dp(16), host.dp(12));
        panel.setBackgroundColor(MainActivity.BG);
        host.add(panel, host.text(addSecond ? host.t("Add a channel", "أضف قناة ثانية")
                : host.t("Browse channels", "تصفّح القنوات"), 20, MainActivity.TEXT));
        TextView loading = host.text(host.t("Loading…", "جارٍ التحميل…"), 14, MainActivity.MUTED);
        host.add(panel, loading);
        android.widget.ListView list = new android.widget.ListView(host);
        list.setBackground(StudioUi.rounded(host, MainActivity.SURFACE, 12, 0));
        list.setDivider(null); list.setPadding(host.dp(4), host.dp(4), host.dp(4), host.dp(4));
        list.setSelector(StudioUi.channelStates(host));
        panel.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        picker.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        picker.setContentView(panel);
        picker.setOnDismissListener(d -> {
            // Only the current picker clears the field, so a late dismiss of an older picker
            // cannot unregister a newer one.
            if (channelPicker == picker) channelPicker = null;
            if (fullscreen != null && !disposed) {
                // Return focus to the control that opened the picker while the overlay is shown.
                if (fullOverlay.getVisibility() == View.VISIBLE) restore.requestFocus();
                // Auto-hide was cancelled when the picker opened and restarts once it closes.
                handler.postDelayed(hideControls, 5000);
            }
        });
        // Side panel without dimming, so the live video stays visible while choosing.
        picker.show();
        android.view.Window window = picker.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent); window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setGravity((host.ar ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP);
        // The width is capped at the display width, the height fills the screen, and the gravity
        // places it on the start side.
        window.setLayout(Math.min(host.dp(238), host.getResources().getDisplayMetrics().widthPixels), -1);
        // Loads on host.queries. An IllegalStateException from the query gives an empty list,
        // which shows the no-channels text.
        host.queries.execute(() -> {
            List<LibraryDb.Item> items = Collections.emptyList();
            try { items = database.liveChannels(category, query); } catch (IllegalStateException ignored) {}
            List<LibraryDb.Item> loaded = items;
            host.runOnUiThread(() -> {
                // The result is discarded if this picker was closed or replaced, the database
                // object was swapped, or the panel was closed.
                if (channelPicker != picker || host.db != database || disposed) return;
                ArrayList<LibraryDb.Item> displayed = new ArrayList<>();
                int selectedIndex = 0;
                for (LibraryDb.Item item : loaded) {
                    // For loaded channels A, B, C with B playing, all three are shown with B
                    // preselected at 1; with addSecond only A and C are shown, preselected at 0.
                    if (item.key().equals(selectedKey)) { if (addSecond) continue; selectedIndex = displayed.size(); }
                    displayed.add(item);
                }
                if (displayed.isEmpty()) { loading.setText(host.t("No channels available", "لا توجد قنوات متاحة")); return; }
                loading.setVisibility(View.GONE);
                list.setAdapter(new android.widget.BaseAdapter() {
                    public int getCount() { return displayed.size(); }
                    public LibraryDb.Item getItem(int index) { return displayed.get(index); }
                    public long getItemId(int index) { return index; }
                    // Each row view is created or reused and then has every property set again, so
                    // nothing from a previous row carries over.
                    public View getView(int index, View reuse, ViewGroup parent) {
                        TextView text = reuse == null ? host.text("", 15, MainActivity.TEXT) : (TextView) reuse;
                        text.setMinimumHeight(host.dp(44));
                        text.setPaddingRelative(host.dp(12), 0, host.dp(12), 0);
                        text.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                        text.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG); text.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                        text.setSingleLine(true); text.setEllipsize(android.text.TextUtils.TruncateAt.END);
                        text.setText(getItem(index).name); return text;
                    }
                });
                list.setDrawSelectorOnTop(false);
                list.setOnItemClickListener((parent, row, index, id) -> {
                    LibraryDb.Item item = displayed.get(index);
                    // Clicks are ignored while the profile is locked or when the channel is not
                    // allowed for the current source; demo mode skips the allow check. The picker
                    // is dismissed before the callback runs.
                    if (ProfileAccess.locked(host) || !(host.demo || ProfileAccess.allowedCurrent(host,
                            host.source == null ? "" : host.source.id, item.kind, item.id))) return;
                    // index is the position in the picker list; tuneFromFullscreen then replaces
                    // it with the grid index when the channel is among the loaded grid items.
                    if (!addSecond) host.lastPoster = index;
                    picker.dismiss(); choose.select(item);
                });
                // Focus lands on the playing channel, so the list opens at the current viewing
                // position.
                list.requestFocus(); list.setSelection(selectedIndex);
            });
        });
    }

    void closeChannelPicker() { if (channelPicker != null) channelPicker.dismiss(); }
    /**
     * Disabled when no channel is selected. The label and heart icon follow the stored favourite
     * flag, and the icon is muted with no channel, lime when the channel is a favourite and plain
     * text colour when it is not.
     */
    void updateFavorite(Button button) {
        button.setEnabled(selected != null);
        boolean active = selected != null && host.db.favorite(selected);
        button.setText(host.t(active ? "Remove from favourites" : "Add to favourites",
                active ? "إزالة من المفضلة" : "أضف للمفضلة"));
        Visuals.icon(button, active ? R.drawable.ic_heart_filled : R.drawable.ic_heart, 18,
                selected == null ? MainActivity.MUTED : active ? MainActivity.LIME : MainActivity.TEXT);
    }

    /**
     * Auto-hide stays cancelled while the menu is open. Rows map by index: 0 aspect, 1 tracks, 2
     * volume, 3 sleep timer, and anything else opens the second-channel picker.
     */
    void options() {
        handler.removeCallbacks(hideControls);
        AlertDialog menu = new StudioDialog(host)
                .setTitle(host.t("More", "المزيد")).setItems(new String[]{host.t("Aspect ratio", "نسبة العرض"),
                host.t("Audio / subtitles", "الصوت والترجمة"), host.t("Volume", "مستوى الصوت"),
                host.t("Sleep timer", "مؤقت إيقاف المشاهدة"), host.t("Add a second channel · Pro", "أضف قناة ثانية · Pro")},
                (dialog, which) -> {
                    if (which == 0) aspect(); else if (which == 1) tracks();
                    else if (which == 2) volume(); else if (which == 3) sleepTimer.show(host); else pickSecondChannel();
                }).setNegativeButton(host.t("Close", "إغلاق"), null).show();
        // Resume auto-hide once the menu closes, unless the channel picker has taken over.
        menu.setOnDismissListener(d -> { if (fullOverlay != null && channelPicker == null) handler.postDelayed(hideControls, 5000); });
    }

    /**
     * The chosen index picks from a parallel array: Fit shows the whole picture, Fill (crop)
     * zooms, and Stretch fills the frame without keeping proportions.
     */
    void aspect() { new StudioDialog(host).setTitle(host.t("Aspect ratio", "نسبة العرض"))
            .setItems(new String[]{host.t("Fit", "احتواء"), host.t("Fill (crop)", "ملء مع قص"),
                    host.t("Stretch", "تمديد")},
                    (dialog, which) -> view.setResizeMode(new int[]{AspectRatioFrameLayout.RESIZE_MODE_FIT,
                            AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
                            AspectRatioFrameLayout.RESIZE_MODE_FILL}[which])).show(); }

    /**
     * Shows the guide for a channel, first from the cache and then from the network, and schedules
     * the next refresh. The new generation value makes earlier fetches discard their results.
     */
    void loadEpg(LibraryDb.Item item) {
        handler.removeCallbacks(epgRefresh);
        int generation = ++epgGeneration;
        com.dalmero.player.Source source = host.source;
        // Playlist sources, demo mode and a missing source show no guide and schedule no refresh.
        if (source == null || host.demo || source.isPlaylist()) { showEpg(""); return; }
        String key = source.id + ":" + item.id;
        EpgEntry cached = epgCache.get(key);
        // The summary is rebuilt from the cached data at the current time, so an expired entry
        // still shows something while the fetch runs.
        String current = cached == null ? "" : Epg.summary(cached.data, System.currentTimeMillis() / 1000L, host.ar);
        showEpg(current);
        // A fresh entry needs no fetch, and the refresh fires exactly when it expires.
        if (cached != null && cached.expires > android.os.SystemClock.elapsedRealtime()) {
            handler.postDelayed(epgRefresh, cached.expires - android.os.SystemClock.elapsedRealtime());
            return;
        }
        // The worker may drop this task if a newer one arrives while it waits; the newer task
        // carries a higher generation either way.
        epgWork.execute(() -> {
            try {
                org.json.JSONObject data = new org.json.JSONObject(Api.get(source.api("get_short_epg",
                        "stream_id", item.id) + "&limit=12"));
                // When the short guide yields no current summary, the data table is tried; if that
                // call fails, the first response is kept.
                if (Epg.summary(data, System.currentTimeMillis() / 1000L, host.ar).isEmpty()) {
                    try { data = Api.object(source, "get_simple_data_table", "stream_id", item.id); }
                    catch (Exception ignored) {}
                }
                String summary = Epg.summary(data, System.currentTimeMillis() / 1000L, host.ar);
                org.json.JSONObject result = data;
                handler.post(() -> {
                    if (disposed || generation != epgGeneration) return;
                    // Empty guides are refreshed less often than guides with programme data.
                    long delay = summary.isEmpty() ? 5 * 60_000L : 60_000L;
                    // Responses whose JSON text is over 32768 characters are shown but not cached.
                    // An entry cached at time T with a non-empty summary expires at T + 60 s.
                    if (result.toString().length() <= 32 * 1024) {
                        epgCache.put(key, new EpgEntry(result, android.os.SystemClock.elapsedRealtime() + delay));
                        // Evicts the least recently used key, because the map is access-ordered.
                        if (epgCache.size() > 16) epgCache.remove(epgCache.keySet().iterator().next());
                    }
                    showEpg(summary);
                    // The refresh chain continues only while a player exists.
                    if (player != null) handler.postDelayed(epgRefresh, delay);
                });
            } catch (Exception ignored) {
                // A failed fetch leaves the shown text as it was and retries in 5 minutes if this
                // is still the current request.
                handler.post(() -> {
                    if (!disposed && generation == epgGeneration && player != null)
                        handler.postDelayed(epgRefresh, 5 * 60_000L);
                });
            }
        });
    }

    /**
     * Hides the guide line whenever the summary is empty.
     */
    void showEpg(String summary) {
        epg.setText(summary);
        Visuals.typography(epg, false); epg.setVisibility(summary.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Maps player volume 0..1 to a 0..100 slider and back, so 0.35 shows as 35 and position 80
     * sets 0.8. Changes apply while dragging.
     */
    void volume() { if (player == null) return;
        SeekBar slider = new SeekBar(host); slider.setMax(100); slider.setProgress(Math.round(player.getVolume() * 100));
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean user) { if (player != null) player.setVolume(p / 100f); }
            public void onStartTrackingTouch(SeekBar s) {} public void onStopTrackingTouch(SeekBar s) {} });
        new StudioDialog(host).setTitle(host.t("Volume", "الصوت")).setView(slider)
                .setPositiveButton(host.t("Done", "تم"), null).show(); }

    /**
     * names and actions are filled in step, so the tapped index runs the matching action. The
     * first entry turns text tracks off. Each supported audio or text track is listed by its
     * label, else its language, else its 1-based position in its group, and choosing one turns
     * that type back on and overrides it to that track.
     */
    void tracks() { if (player == null) return;
        ArrayList<String> names = new ArrayList<>();
        ArrayList<Runnable> actions = new ArrayList<>();
        names.add(host.t("Subtitles off", "إيقاف الترجمة"));
        actions.add(() -> player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                .buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()));
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            int type = group.getType();
            if (type != C.TRACK_TYPE_AUDIO && type != C.TRACK_TYPE_TEXT) continue;
            for (int i = 0; i < group.length; i++) {
                if (!group.isTrackSupported(i)) continue; int index = i; Format format = group.getTrackFormat(i);
                names.add((type == C.TRACK_TYPE_AUDIO ? host.t("Audio", "صوت") : host.t("Subtitles", "ترجمة"))
                        + " · " + (format.label != null ? format.label : format.language != null
                        ? format.language : String.valueOf(i + 1)));
                actions.add(() -> player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                        .buildUpon().setTrackTypeDisabled(type, false)
                        .setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), index)).build()));
            }
        }
        new StudioDialog(host).setTitle(host.t("Audio / subtitles", "الصوت والترجمة"))
                .setItems(names.toArray(new String[0]), (dialog, which) -> actions.get(which).run())
                .setNegativeButton(host.t("Close", "إغلاق"), null).show(); }

    /**
     * dualPlayback is the active second-channel session or null; checkingSecondChannel blocks
     * repeated checks while one runs.
     */
    DualLivePlayback dualPlayback; boolean checkingSecondChannel;
    /**
     * Opened from the More menu; the last bar button, More, gets focus back when the picker
     * closes.
     */
    void pickSecondChannel() {
        if (fullscreen == null || dualPlayback != null || checkingSecondChannel) return;
        showChannelPicker(controls.getChildAt(controls.getChildCount() - 1), true,
                this::checkSecondChannel);
    }

    void checkSecondChannel(LibraryDb.Item secondary) {
        // Only one check at a time, and never a second session on top of an existing one.
        if (checkingSecondChannel || fullscreen == null || dualPlayback != null
                || host.source == null || player == null || player.getPlaybackState() != Player.STATE_READY)
            return;
        // The dialog, source and first channel are snapshotted so the result can be dropped if any
        // of them changed during the check; the flag is cleared on the main thread on every result
        // path.
        checkingSecondChannel = true; com.dalmero.player.Source source = host.source;
        android.app.Dialog session = fullscreen; String firstKey = selected.key();
        android.widget.Toast.makeText(host, host.t("Checking your provider…", "جارٍ التحقق من المزوّد…"),
                android.widget.Toast.LENGTH_SHORT).show();
        host.work.execute(() -> {
            String reason;
            // No saved token leads straight to the Pro message. Otherwise the plan is fetched and
            // must pass pro(0) with the token unchanged; only xtream sources get a connection
            // check, other sources give "unknown", and any exception also gives "unknown".
            try { org.json.JSONObject credentials = AccountVault.read(host); String token = credentials.optString("token");
                if (token.isEmpty()) { host.runOnUiThread(() -> { checkingSecondChannel = false;
                    if (fullscreen == session) host.info(host.t("Two channels requires an active Pro account.", "مشاهدة قناتين تتطلب حساب Pro نشط.")); }); return; }
                String owner = credentials.getJSONObject("account").getString("owner");
                if (PlanPolicy.Plan.read(AccountClient.account(token).getJSONObject("plan"), owner).pro(0)
                        && token.equals(AccountVault.read(host).optString("token"))) {
                    if (!"xtream".equals(source.type)) reason = "unknown";
                    else {
                        reason = SourceAccount.additionalConnection(SourceAccount.read(source));
                        // The signed-in account may have changed while the provider was queried.
                        if (!token.equals(AccountVault.read(host).optString("token"))) reason = "pro";
                    }
                } else reason = "pro";
            } catch (Exception ignored) { reason = "unknown"; }
            // An empty reason is the only result that opens a second session. "pro", "full" and
            // "single" each get their own message, and anything else gets the generic one.
            String result = reason; host.runOnUiThread(() -> {
                    checkingSecondChannel = false;
                    if (disposed || fullscreen != session || host.source != source
                            || selected == null || !firstKey.equals(selected.key())
                            || ProfileAccess.locked(host)) return;
                    switch (result) {
                        case "":
                            // Even then, the second channel needs at least one URL, the main
                            // player must still be playing, and the profile must allow it; only
                            // the first candidate URL is used.
                            List<String> urls = streamCandidates(secondary);
                            if (!urls.isEmpty() && player != null && player.isPlaying()
                                    && ProfileAccess.allowedCurrent(host, source.id,
                                    secondary.kind, secondary.id)) {
                                if (channelPicker != null) closeChannelPicker();
                                dualPlayback = new DualLivePlayback(LivePanel.this, secondary, urls.get(0));
                                break;
                            }
                            host.info(host.t("Could not verify an available connection for this source.",
                                    "تعذّر التحقق من وجود اتصال إضافي متاح لهذا المصدر."));
                            break;
                        case "pro": host.info(host.t("Two channels requires an active Pro account.",
                                "مشاهدة قناتين تتطلب حساب Pro نشط.")); break;
                        case "full": host.info(host.t("All source connections are in use. Stop a stream on another device and try again.",
                                "كل اتصالات المصدر مستخدمة. اقفل بث على جهاز تاني وحاول مرة تانية.")); break;
                        case "single": host.info(host.t("Your source allows one connection at a time.",
                                "مصدر المشاهدة يسمح بقناة واحدة في نفس الوقت.")); break;
                        default: host.info(host.t("Could not verify an available connection for this source.",
                                "تعذّر التحقق من وجود اتصال إضافي متاح لهذا المصدر."));
                    }
                });
        });
    }

    /**
     * The field is cleared before close, so anything triggered during close sees no session.
     */
    void endDualPlayback() {
        if (dualPlayback == null) return;
        DualLivePlayback session = dualPlayback; dualPlayback = null; session.close();
    }

    // Sleep timer expiry: close any picker and full screen, then stop the preview.
    void stopForSleep() { sleeping = true; closeChannelPicker();
        // sleeping stays true until the next tune, so the dismiss listener leaves grid focus alone
        // and schedule ignores selections.
        if (fullscreen != null) fullscreen.dismiss(); stopSelection(); }

    /**
     * Releases the player and everything tied to it but keeps selected, so resume can tune the
     * same channel again.
     */
    void suspend() { ContentSync.foreground(this, false); sleepTimer.cancel(); endDualPlayback();
        handler.removeCallbacks(epgRefresh);
        if (pending != null) handler.removeCallbacks(pending); if (player != null) {
        view.setPlayer(null); player.release(); player = null; } }

    /**
     * Acts only after suspend (no player) with a remembered channel. The channel goes back through
     * tune, which creates a new player and starts again from the first candidate.
     */
    void resume() { if (disposed || selected == null || player != null) return;
        LibraryDb.Item item = selected; selected = null; tune(item); }

    /**
     * Final teardown. disposed is set first so every callback guard returns early. The generation
     * bump and shutdownNow stop guide work, suspend releases the player, and
     * removeCallbacksAndMessages clears everything still posted to this handler.
     */
    void close() { disposed = true; closeChannelPicker(); epgGeneration++; epgWork.shutdownNow();
        suspend(); if (fullscreen != null) fullscreen.dismiss();
        handler.removeCallbacksAndMessages(null); }
}
