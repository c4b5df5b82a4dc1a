/*
 * Plays one library item full screen with ExoPlayer, resumes from a saved position and keeps
 * saving progress while it plays. onCreate looks up the item, builds its list of stream addresses,
 * reads the episode queue and builds the overlay buttons and their D-pad focus chain. onStart
 * creates the player and prepares the current stream candidate, and onStop saves progress and
 * releases the player. A live item moves to the next candidate when playback fails, while a series
 * uses the JSON queue to step between episodes and can start the next one once an episode ends.
 * progressTick saves every five seconds, and save() closes the screen when ProfileAccess refuses
 * the item.
 */
package com.dalmero.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.TimeBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Native ExoPlayer surface with automatic resume and episode progress. */
public class PlayerActivity extends Activity {
    PlayerView view;
    LinearLayout tools;
    /**
     * Opened in onCreate for sourceId and closed in onDestroy. The kind of item ("live", "series"
     * or anything else) decides most branches below.
     */
    LibraryDb db;
    LibraryDb.Item item;

    /**
     * url is the main stream address and episode is the id of the current queue entry. Both are
     * restored from saved state, so an episode switch survives recreation. sourceId picks the
     * database and the Source used to build episode addresses.
     */
    String url, episode, sourceId;

    /**
     * One JSON object per episode, matched by its "id" string. It is an empty array whenever the
     * intent data is missing or cannot be parsed, so every queue loop then finds nothing.
     */
    JSONArray queue;
    ExoPlayer player;
    /**
     * Resume point in milliseconds, applied by prepareCandidate for items that are not live.
     * save() sets it to 0 once playback has completed, and moveEpisode sets it to 0 when the
     * episode changes.
     */
    long position;
    /**
     * preparing stays true from a prepare until STATE_READY, so the seek issued while preparing is
     * not taken for a user seek. completed marks an end that was reached without suppressAutoNext
     * set.
     */
    boolean ar, preparing, completed;
    AlertDialog playbackError;
    Button nextEpisodeButton;
    /**
     * Main-thread handler shared by progressTick and automaticNext. onStop clears every callback
     * on it.
     */
    final Handler progressHandler = new Handler(Looper.getMainLooper());
    final PlaybackPolicy policy = new PlaybackPolicy();
    /**
     * Runs after offerNext posts it and checks the conditions again: the user may seek, or the
     * activity may finish, between the post and the run. The auto_next preference defaults to
     * true.
     */
    final Runnable automaticNext = () -> {
        JSONObject currentEpisode = currentEpisode();
        JSONObject nextEpisode = followingEpisode();
        if (player != null && player.getPlaybackState() == Player.STATE_ENDED && !isFinishing()
                && policy.autoNext(getSharedPreferences("player", MODE_PRIVATE).getBoolean("auto_next", true),
                completed, currentEpisode != null && nextEpisode != null
                        && Episodes.automaticSuccessor(currentEpisode, nextEpisode)))
            next();
    };
    /**
     * Visible focusable controls in on-screen left-to-right order, filled once in onCreate.
     * wireControlOrder links each control to its neighbours.
     */
    final ArrayList<android.view.View> controlOrder = new ArrayList<>();
    /**
     * Posts itself again every 5000 ms even while paused, so saving resumes as soon as playback
     * does. startPlayer removes any pending copy first, so two loops never run at once.
     */
    final Runnable progressTick = new Runnable() {
        public void run() {
            if (player != null && player.isPlaying()) {
                policy.played(player.getCurrentPosition());
                save();
            }
            progressHandler.postDelayed(this, 5000);
        }
    };

    /**
     * When the timer fires it cancels any pending automatic next, saves progress and closes the
     * screen.
     */
    final SleepTimer sleepTimer = new SleepTimer(() -> {
        cancelNext();
        save();
        finish();
    });

    /**
     * Addresses to try in order. candidateIndex points at the one now playing, and
     * prepareCandidate reads it.
     */
    final ArrayList<String> streamCandidates = new ArrayList<>();
    int candidateIndex;

    static boolean remoteUrl(String value) {
        if (value == null)
            return false;
        try {
            URI uri = URI.create(value);
            return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                    && uri.getHost() != null && uri.getUserInfo() == null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Rebuilds the list and restarts at index 0. The cached direct address comes first, but never
     * for a series and only if remoteUrl accepts it. The intent url follows unless it is already
     * listed. A live item then adds the ts and m3u8 addresses from the loaded Source. Any error
     * while loading the Source is ignored, so the earlier candidates still play.
     */
    void candidates() {
        streamCandidates.clear();
        candidateIndex = 0;
        String cached = db.direct(item);
        if (!item.kind.equals("series") && remoteUrl(cached))
            streamCandidates.add(cached);
        if (!streamCandidates.contains(url))
            streamCandidates.add(url);
        if (item.kind.equals("live")) {
            try {
                Source source = Vault.load(this);
                if (source != null)
                    for (String extension : new String[] { "ts", "m3u8" }) {
                        String candidate = source.stream("live", item.id, extension);
                        if (!streamCandidates.contains(candidate))
                            streamCandidates.add(candidate);
                    }
            } catch (Exception ignored) {
            }
        }
    }

    MediaItem media(String uri) {
        MediaItem.Builder builder = new MediaItem.Builder().setUri(uri);
        String path = Uri.parse(uri).getPath();
        if (path != null && path.toLowerCase(Locale.ROOT).endsWith(".m3u8"))
            builder.setMimeType("application/x-mpegURL");
        return builder.build();
    }

    /**
     * preparing is set before seekTo, so the seek discontinuity this causes is ignored by the
     * listener. stop() clears the previous item first. Live items skip the seek to position.
     */
    void prepareCandidate() {
        preparing = true;
        completed = false;
        player.stop();
        player.setMediaItem(media(streamCandidates.get(candidateIndex)));
        if (!item.kind.equals("live"))
            player.seekTo(position);
        player.prepare();
        player.play();
    }

    /**
     * Returns while an error dialog is already showing, so repeated errors do not stack dialogs.
     * The cause chain is searched for the first invalid-response exception, and its status is
     * appended, giving for example "ERROR_CODE_IO_BAD_HTTP_STATUS · HTTP 404".
     */
    void showPlaybackError(PlaybackException error) {
        if (playbackError != null && playbackError.isShowing())
            return;
        String status = "", code = error.getErrorCodeName();
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                status = " · HTTP " + ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
                break;
            }
        }
        playbackError = new StudioDialog(this).setMessage((ar
                ? "تعذّر تشغيل هذا المحتوى. جرّب إعادة المحاولة." : "This stream could not play. Try again.")
                + "\n" + code + status)
                .setPositiveButton(ar ? "إعادة المحاولة" : "Retry", (dialog, which) -> {
                    // Retry starts again from the first candidate with the stored position.
                    candidateIndex = 0;
                    prepareCandidate();
                }).setNegativeButton(ar ? "رجوع" : "Back", (dialog, which) -> finish()).show();
    }

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN, android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ar = getIntent().getBooleanExtra("ar", false);
        sourceId = getIntent().getStringExtra("source_id");
        // Without an explicit source_id, the active source from Vault is used.
        if (sourceId == null)
            sourceId = Vault.activeId(this);
        // The activity finishes here when the database cannot open or the item is missing. Code
        // that runs after onCreate still checks db and item for null, because finishing does not
        // stop onDestroy or key dispatch.
        try {
            db = ProfileAccess.openDb(this, sourceId);
        } catch (Exception e) {
            finish();
            return;
        }
        item = db.find(getIntent().getStringExtra("kind"), getIntent().getStringExtra("id"));
        if (item == null) {
            finish();
            return;
        }
        // After recreation the values in the Bundle win over the intent's, so an episode chosen
        // during playback is kept.
        url = b != null ? b.getString("url", getIntent().getStringExtra("url"))
                : getIntent().getStringExtra("url");
        episode = b != null ? b.getString("episode", getIntent().getStringExtra("episode"))
                : getIntent().getStringExtra("episode");
        // Needs db, item and url, so it runs only after all three are set.
        candidates();
        position = b != null ? b.getLong("position") : getIntent().getLongExtra("position", 0);
        try {
            // The queue comes either from a cache file, capped at 4 MiB and read in 8 KiB chunks,
            // or from an intent string. An oversized file, a read error or bad JSON all leave an
            // empty queue.
            if (getIntent().getBooleanExtra("queue_file", false)) {
                File queueFile = new File(getCacheDir(), "episode-queue.json");
                if (queueFile.length() > 4 * 1024 * 1024)
                    throw new IOException();
                try (java.io.FileInputStream input = new java.io.FileInputStream(queueFile);
                        ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] data = new byte[8192];
                    int read;
                    while ((read = input.read(data)) != -1)
                        output.write(data, 0, read);
                    queue = new JSONArray(output.toString("UTF-8"));
                }
            } else {
                queue = new JSONArray(getIntent().getStringExtra("queue"));
            }
        } catch (Exception invalid) {
            queue = new JSONArray();
        }
        setContentView(R.layout.nova_player);
        view = findViewById(R.id.player_view);
        // Live items get no playback controller.
        view.setUseController(!item.kind.equals("live"));
        tools = view.findViewById(R.id.player_tools);
        tools.setLayoutDirection(ar ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        updateTitle();
        android.widget.TextView current = view.findViewById(androidx.media3.ui.R.id.exo_position);
        android.widget.TextView total = view.findViewById(androidx.media3.ui.R.id.exo_duration);
        ((android.view.View) current.getParent()).setLayoutDirection(
                ar ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        view.findViewById(R.id.player_transport).setLayoutDirection(
                ar ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        // The digits stay left-to-right while their container flips. Each label's gravity then
        // pins it to the matching edge.
        current.setTextDirection(View.TEXT_DIRECTION_LTR);
        total.setTextDirection(View.TEXT_DIRECTION_LTR);
        current.setGravity((ar ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP);
        total.setGravity((ar ? Gravity.LEFT : Gravity.RIGHT) | Gravity.TOP);
        Visuals.typography(current, false);
        Visuals.typography(total, false);
        view.setControllerShowTimeoutMs(5000);
        view.setControllerHideOnTouch(true);
        DefaultTimeBar scrubber = view.findViewById(androidx.media3.ui.R.id.exo_progress);
        scrubber.setKeyTimeIncrement(15_000);
        // The bar is kept left-to-right and mirrored with scaleX -1 in right-to-left mode, so its
        // progress grows from the right.
        scrubber.setLayoutDirection(android.view.View.LAYOUT_DIRECTION_LTR);
        scrubber.setScaleX(ar ? -1f : 1f);
        // During a drag, automatic next is suppressed and any pending run is cancelled. A
        // cancelled drag restores the earlier flag, and a committed drag reports the new position
        // to the policy.
        scrubber.addListener(new TimeBar.OnScrubListener() {
            boolean previous;
            @Override public void onScrubStart(TimeBar timeBar, long position) {
                previous = policy.suppressAutoNext;
                policy.suppressAutoNext = true;
                cancelNext();
            }
            @Override public void onScrubMove(TimeBar timeBar, long position) {}
            @Override public void onScrubStop(TimeBar timeBar, long position, boolean canceled) {
                if (canceled) policy.suppressAutoNext = previous;
                else if (player != null) policy.seek(position, player.getDuration());
            }
        });
        ImageButton rewind = view.findViewById(R.id.nova_rewind);
        ImageButton forward = view.findViewById(R.id.nova_forward);
        // In right-to-left mode the icons swap so each arrow points to its own side, while the
        // rewind button still seeks backwards.
        rewind.setImageResource(ar ? R.drawable.ic_fast_forward : R.drawable.ic_rewind);
        forward.setImageResource(ar ? R.drawable.ic_rewind : R.drawable.ic_fast_forward);
        rewind.setOnClickListener(unused -> seek(-15_000));
        forward.setOnClickListener(unused -> seek(15_000));
        rewind.setContentDescription(ar ? "رجوع 15 ثانية" : "Back 15 seconds");
        forward.setContentDescription(ar ? "تقديم 15 ثانية" : "Forward 15 seconds");
        // action() appends to whatever tools refers to at that moment. tools is pointed at the
        // back container to place Back as that container's child 0, then restored.
        LinearLayout centerControls = tools;
        tools = view.findViewById(R.id.player_back_tools);
        action(ar ? "رجوع" : "Back", this::finish);
        android.view.View backAction = tools.getChildAt(0);
        tools = centerControls;
        action(ar ? "الحلقة التالية" : "Next episode", this::next);
        // Next episode is the most recently added child of tools. It is shown only for series and
        // enabled only when the queue has a following entry.
        nextEpisodeButton = (Button) tools.getChildAt(tools.getChildCount() - 1);
        nextEpisodeButton.setVisibility(item.kind.equals("series") ? View.VISIBLE : View.GONE);
        nextEpisodeButton.setEnabled(canMoveEpisode(1));
        action(ar ? "المزيد" : "More", this::moreOptions);
        android.view.View playPause = view.findViewById(androidx.media3.ui.R.id.exo_play_pause);
        scrubber.setNextFocusDownId(playPause.getId());
        playPause.setNextFocusUpId(scrubber.getId());
        // D-pad down moves focus to play/pause and consumes both the press and the release. Left
        // and right seek 15 s, and the direction flips in right-to-left mode because the bar is
        // mirrored: with ar true, RIGHT gives (true != true) = false, so -15 s. Other keys pass
        // through.
        scrubber.setOnKeyListener((anchor, keyCode, keyEvent) -> {
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) playPause.requestFocus();
                return true;
            }
            if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && player != null)
                seek((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) != ar ? 15_000 : -15_000);
            return true;
        });
        // The first two children of tools swap in right-to-left mode, as do rewind and forward.
        // Hidden controls are left out, so focus never lands on them.
        android.view.View[] ordered = {
                tools.getChildAt(ar ? 1 : 0), tools.getChildAt(ar ? 0 : 1), ar ? forward : rewind,
                playPause, ar ? rewind : forward, backAction
        };
        for (android.view.View control : ordered)
            if (control.getVisibility() == View.VISIBLE) controlOrder.add(control);
        // Replaces the focus listener and background that action() set with one shared state
        // background, and removes any lift. Every control points up to the scrubber.
        for (int index = 0; index < controlOrder.size(); index++) {
            android.view.View control = controlOrder.get(index);
            control.setStateListAnimator(null);
            control.setElevation(0f);
            control.setTranslationZ(0f);
            control.setBackground(StudioUi.states(this, StudioUi.SURFACE));
            control.setOnFocusChangeListener(null);
            control.setNextFocusUpId(scrubber.getId());
        }
        wireControlOrder();
    }

    /**
     * Each control's left and right targets are the nearest enabled controls. With none on a side,
     * the control points to itself and focus stays put. For example, in [Next (disabled), More,
     * Rewind], More's left search goes past index 0 to -1, so More targets itself. Call this again
     * after any enabled state changes.
     */
    void wireControlOrder() {
        for (int index = 0; index < controlOrder.size(); index++) {
            int left = index - 1, right = index + 1;
            while (left >= 0 && !controlOrder.get(left).isEnabled()) left--;
            while (right < controlOrder.size() && !controlOrder.get(right).isEnabled()) right++;
            android.view.View control = controlOrder.get(index);
            control.setNextFocusLeftId(controlOrder.get(left >= 0 ? left : index).getId());
            control.setNextFocusRightId(controlOrder.get(right < controlOrder.size() ? right : index).getId());
        }
    }

    void updateTitle() {
        android.widget.TextView title = view.findViewById(R.id.nova_player_title);
        // The number is appended as " - Ep N" only for a series and only when it is above 0.
        int number = Episodes.displayNumber(queue, episode);
        title.setText(item.name + (item.kind.equals("series") && number > 0
                ? (ar ? " - ح " : " - Ep ") + number : ""));
        title.setLayoutDirection(ar ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        title.setGravity(Gravity.START);
        title.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        title.setEllipsize(android.text.TextUtils.TruncateAt.MIDDLE);
        Visuals.typography(title, true);
    }

    /**
     * The target is clamped to at least 0, and to at most the duration when the duration is
     * positive. An unknown duration (C.TIME_UNSET is negative) leaves the upper bound open. For
     * example, 5 s minus 15 s gives 0, and 95 s plus 15 s of a 100 s item gives 100 s.
     */
    void seek(long delta) {
        if (player == null || !player.isCurrentMediaItemSeekable())
            return;
        long duration = player.getDuration();
        long target = Math.max(0, player.getCurrentPosition() + delta);
        if (duration > 0)
            target = Math.min(target, duration);
        policy.seek(target, duration);
        player.seekTo(target);
        view.showController();
    }

    void moreOptions() {
        // A timeout of 0 keeps the controller visible while the menu is open. The dismiss listener
        // restores 5000 ms.
        view.setControllerShowTimeoutMs(0);
        String[] full = ar ? new String[] { "نسبة العرض", "الصوت والترجمة", "مستوى الصوت",
                        "سرعة التشغيل", "مؤقت إيقاف المشاهدة", "الحلقة السابقة" }
                : new String[] { "Aspect ratio", "Audio / subtitles", "Volume", "Playback speed", "Sleep timer", "Previous episode" };
        // For a series, entries 4 and 5 swap so Previous episode sits at index 4 and Sleep timer
        // comes last. Other items drop Previous episode, so sleepTimerIndex is 5 for a series and
        // 4 otherwise.
        if (item.kind.equals("series")) {
            String previous = full[4];
            full[4] = full[5];
            full[5] = previous;
        } else full = Arrays.copyOf(full, 5);
        int sleepTimerIndex = full.length - 1;
        AlertDialog dialog = new StudioDialog(this)
                .setTitle(ar ? "المزيد" : "More").setItems(full, (d, n) -> {
                    if (n == 0) aspect();
                    else if (n == 1) tracks();
                    else if (n == 2) volume();
                    else if (n == 3) speed();
                    else if (n == sleepTimerIndex)
                        sleepTimer.show(this, ar);
                    else moveEpisode(-1);
                }).setNegativeButton(ar ? "إغلاق" : "Close", null).show();
        // The wrapped adapter shows the rows unchanged but disables and dims (alpha 0.45) Previous
        // episode when no earlier queue entry exists. Rows 0 to 3 and the sleep timer stay
        // enabled.
        android.widget.ListView list = dialog.getListView();
        final android.widget.ListAdapter base = list.getAdapter();
        list.setAdapter(new android.widget.BaseAdapter() {
            public int getCount() { return base.getCount(); }
            public Object getItem(int position) { return base.getItem(position); }
            public long getItemId(int position) { return base.getItemId(position); }
            public boolean areAllItemsEnabled() { return false; }
            public boolean isEnabled(int position) {
                return position < 4 || position == sleepTimerIndex || canMoveEpisode(-1);
            }
            public android.view.View getView(int position, android.view.View recycled,
                    android.view.ViewGroup parent) {
                android.view.View row = base.getView(position, recycled, parent);
                row.setEnabled(isEnabled(position));
                row.setAlpha(isEnabled(position) ? 1f : .45f);
                return row;
            }
        });
        // Replaces the click handling from setItems. The guard is true only when index 4 is
        // Previous episode, so a tap on it with no earlier episode leaves the menu open. Every
        // other tap dismisses the menu and then runs its option.
        list.setOnItemClickListener((parent, view, index, id) -> {
            if (index == 4 && index != sleepTimerIndex && !canMoveEpisode(-1)) return;
            dialog.dismiss();
            if (index == 0) aspect();
            else if (index == 1) tracks();
            else if (index == 2) volume();
            else if (index == 3) speed();
            else if (index == sleepTimerIndex)
                sleepTimer.show(this, ar);
            else moveEpisode(-1);
        });
        dialog.setOnDismissListener(dismissed -> {
            view.setControllerShowTimeoutMs(5000);
            // Returns focus to the second child of tools once the menu closes.
            tools.getChildAt(1).requestFocus();
        });
    }

    /**
     * The chosen index is saved as "aspect", and startPlayer reads it back. label and mode must
     * stay in the same order.
     */
    void aspect() {
        String[] label = ar ? new String[] { "احتواء", "ملء مع قص", "تمديد" } : new String[] { "Fit", "Fill (crop)", "Stretch" };
        int[] mode = { AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
                AspectRatioFrameLayout.RESIZE_MODE_FILL };
        new StudioDialog(this).setTitle(ar ? "نسبة العرض" : "Aspect ratio")
                .setItems(label, (d, n) -> {
                    view.setResizeMode(mode[n]);
                    getSharedPreferences("player", MODE_PRIVATE).edit().putInt("aspect", n).apply();
                }).show();
    }

    /**
     * The text is shown only when the screen is at least 760 dp wide; narrower screens get the
     * icon alone plus a content description. The icon is chosen by matching the label in the
     * current language, and any other label gets the more icon. The skip icon is auto-mirrored so
     * it follows the layout direction.
     */
    void action(String label, Runnable run) {
        android.widget.Button button = new android.widget.Button(this);
        StudioUi.button(button);
        button.setText(getResources().getConfiguration().screenWidthDp >= 760 ? label : "");
        button.setContentDescription(label);
        Visuals.typography(button, true);
        button.setAllCaps(false);
        button.setTextColor(MainActivity.TEXT);
        button.setId(android.view.View.generateViewId());
        button.setPadding(dp(14), dp(4), dp(16), dp(4));
        button.setMinimumHeight(dp(48));
        button.setMinimumWidth(dp(48));
        button.setTextSize(15);
        button.setBackground(controlBackground(false));
        button.setOnFocusChangeListener((unused, focused) -> button.setBackground(controlBackground(focused)));
        int icon = label.equals(ar ? "المفضلة" : "Favourites") ? R.drawable.ic_heart
                : label.equals(ar ? "رجوع" : "Back") ? (ar ? R.drawable.ic_arrow : R.drawable.ic_back)
                        : label.equals(ar ? "الصوت" : "Volume") ? R.drawable.ic_volume
                                : label.equals(ar ? "الصوت والترجمة" : "Audio / subtitles") ? R.drawable.ic_captions
                                        : label.equals(ar ? "الحلقة التالية" : "Next episode") ? R.drawable.ic_skip
                                                : R.drawable.ic_more;
        Visuals.icon(button, icon, 20, MainActivity.LIME);
        button.setCompoundDrawablePadding(dp(8));
        if (icon == R.drawable.ic_skip) {
            Drawable start = button.getCompoundDrawablesRelative()[0];
            start.setAutoMirrored(true);
            button.setLayoutDirection(ar ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
            start.setLayoutDirection(button.getLayoutDirection());
        }
        button.setOnClickListener(v -> run.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, dp(48));
        params.setMargins(dp(6), 0, dp(6), 0);
        tools.addView(button, params);
    }
    /**
     * Rounds to the nearest pixel. For example, at density 2.625, 10 dp gives 26.25 + 0.5 = 26.75,
     * which truncates to 26.
     */
    int dp(float value) { return (int) (value * getResources().getDisplayMetrics().density + .5f); }
    /**
     * A focused control gets a 2 dp stroke in MainActivity.LIME on top of the same rounded
     * surface.
     */
    GradientDrawable controlBackground(boolean focused) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(MainActivity.SURFACE);
        drawable.setCornerRadius(dp(10));
        if (focused) drawable.setStroke(dp(2), MainActivity.LIME);
        return drawable;
    }

    /**
     * Allows redirects between http and https, waits up to 10 s to connect and up to 15 s per
     * read.
     */
    static DefaultHttpDataSource.Factory httpFactory() {
        return new DefaultHttpDataSource.Factory()
                .setUserAgent("iptv-avocado/" + Api.CLIENT_VERSION + " (Android)")
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(10_000)
                .setReadTimeoutMs(15_000);
    }

    /**
     * The TS extractor flags let it take keyframes that are not marked IDR and find access units
     * in the stream itself.
     */
    static DefaultMediaSourceFactory sourceFactory(Context context) {
        DefaultExtractorsFactory extractors = new DefaultExtractorsFactory()
                .setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES
                        | DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS);
        return new DefaultMediaSourceFactory(
                new DefaultDataSource.Factory(context, httpFactory()), extractors);
    }

    /**
     * Does nothing if a player already exists. onStop releases the player and sets it to null, so
     * each onStart builds a new one. The buffer settings are 15 s minimum and 50 s maximum, with 1
     * s needed to start and 2 s after a rebuffer.
     */
    void startPlayer() {
        if (player != null)
            return;
        DefaultMediaSourceFactory sources = sourceFactory(this);
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(this)
                .setEnableDecoderFallback(true);
        player = new ExoPlayer.Builder(this, renderers)
                .setMediaSourceFactory(sources)
                .setSeekBackIncrementMs(15_000)
                .setSeekForwardIncrementMs(15_000)
                .setLoadControl(new DefaultLoadControl.Builder()
                        .setBufferDurationsMs(15_000, 50_000, 1_000, 2_000)
                        .build())
                .build();
        view.setPlayer(player);
        int aspect = getSharedPreferences("player", MODE_PRIVATE).getInt("aspect", 0);
        int[] modes = { AspectRatioFrameLayout.RESIZE_MODE_FIT,
                AspectRatioFrameLayout.RESIZE_MODE_ZOOM, AspectRatioFrameLayout.RESIZE_MODE_FILL };
        // The stored choice is clamped to 0..2 before it indexes modes.
        view.setResizeMode(modes[Math.max(0, Math.min(2, aspect))]);
        player.addListener(new Player.Listener() {
            @Override public void onPlayerError(PlaybackException error) {
                Log.w("AvocadoPlayback", "error=" + error.getErrorCodeName());
                // A live item moves on while candidates remain. For example, with three candidates
                // an error at index 1 plays index 2, and an error at index 2 shows the dialog.
                // Errors on other kinds go straight to the dialog.
                if (item.kind.equals("live") && candidateIndex + 1 < streamCandidates.size()) {
                    candidateIndex++;
                    prepareCandidate();
                } else showPlaybackError(error);
            }
            @Override public void onPositionDiscontinuity(Player.PositionInfo oldPosition,
                    Player.PositionInfo newPosition, int reason) {
                // Only seeks made outside a prepare count here. They clear completed, update the
                // policy and cancel any pending automatic next.
                if (reason == Player.DISCONTINUITY_REASON_SEEK && !preparing) {
                    completed = false;
                    policy.seek(newPosition.positionMs, player.getDuration());
                    cancelNext();
                    Log.d("AvocadoPlayback", "seek suppressAutoNext=" + policy.suppressAutoNext);
                }
            }
            @Override public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY) preparing = false;
                // At the end of a non-live item this records the final position, marks it
                // completed unless suppressed, saves, and then asks the policy. Any automatic next
                // is posted, so it runs after this callback returns.
                if (state == Player.STATE_ENDED && !item.kind.equals("live")) {
                    policy.played(player.getCurrentPosition());
                    completed = !policy.suppressAutoNext;
                    save();
                    JSONObject current = currentEpisode();
                    JSONObject following = followingEpisode();
                    Log.i("AvocadoPlayback", "ended completed=" + completed
                            + " enabled=" + getSharedPreferences("player", MODE_PRIVATE)
                            .getBoolean("auto_next", true)
                            + " ordered=" + (current != null && following != null
                            && Episodes.automaticSuccessor(current, following)));
                    if (policy.autoNext(getSharedPreferences("player", MODE_PRIVATE)
                                    .getBoolean("auto_next", true), completed, current != null
                                    && following != null && Episodes.automaticSuccessor(
                                    current, following)))
                        offerNext();
                }
            }
        });
        prepareCandidate();
        // Removes any pending tick before posting, so only one save loop runs.
        progressHandler.removeCallbacks(progressTick);
        progressHandler.postDelayed(progressTick, 5000);
        view.requestFocus();
    }

    void speed() {
        if (player == null)
            return;
        String[] labels = { "0.5×", "0.75×", "1×", "1.25×", "1.5×", "2×" };
        float[] values = { .5f, .75f, 1f, 1.25f, 1.5f, 2f };
        // Preselects the option that matches the current speed, or 1× when none matches exactly.
        int checked = 2;
        for (int i = 0; i < values.length; i++)
            if (player.getPlaybackParameters().speed == values[i])
                checked = i;
        new StudioDialog(this).setTitle(ar ? "سرعة التشغيل" : "Playback speed")
                .setSingleChoiceItems(labels, checked, (dialog, w) -> {
                    player.setPlaybackSpeed(values[w]);
                    dialog.dismiss();
                })
                .setNegativeButton(ar ? "إغلاق" : "Close", null).show();
    }

    void volume() {
        if (player == null)
            return;
        android.widget.SeekBar seek = new android.widget.SeekBar(this);
        // Bar steps 0..100 map to volume 0.0..1.0. For example, 0.37 shows as 37. Mute sets the
        // volume to 0 without moving the bar.
        seek.setMax(100);
        seek.setProgress(Math.round(player.getVolume() * 100));
        seek.setPadding(36, 30, 36, 30);
        seek.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
            @Override public void onStartTrackingTouch(android.widget.SeekBar s) {}
            @Override public void onStopTrackingTouch(android.widget.SeekBar s) {}
            @Override public void onProgressChanged(android.widget.SeekBar s, int v, boolean u) {
                if (player != null)
                    player.setVolume(v / 100f);
            }
        });
        new StudioDialog(this).setTitle(ar ? "مستوى الصوت" : "Volume").setView(seek)
                .setNeutralButton(ar ? "كتم" : "Mute", (d, w) -> player.setVolume(0))
                .setPositiveButton(ar ? "تم" : "Done", null).show();
    }

    void tracks() {
        if (player == null)
            return;
        // labels and actions grow together, so the tapped index runs the matching action. Entry 0
        // turns subtitles off.
        final ArrayList<String> labels = new ArrayList<>();
        final ArrayList<Runnable> actions = new ArrayList<>();
        labels.add(ar ? "إيقاف الترجمة" : "Subtitles off");
        actions.add(() -> player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                .buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()));
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            int type = group.getType();
            if (type != C.TRACK_TYPE_AUDIO && type != C.TRACK_TYPE_TEXT)
                continue;
            // Each supported audio or text track re-enables its track type and overrides its
            // group's selection. Its label uses the format label, then the language, then "Track
            // n" counted from 1.
            for (int t = 0; t < group.length; t++) {
                if (!group.isTrackSupported(t))
                    continue;
                Format f = group.getTrackFormat(t);
                int track = t;
                labels.add((type == C.TRACK_TYPE_AUDIO ? (ar ? "صوت" : "Audio")
                        : (ar ? "ترجمة" : "Subtitles")) + " · " + (f.label != null ? f.label
                        : f.language != null ? f.language : "Track " + (t + 1)));
                actions.add(() -> player.setTrackSelectionParameters(
                        player.getTrackSelectionParameters().buildUpon()
                                .setTrackTypeDisabled(type, false)
                                .setOverrideForType(new TrackSelectionOverride(
                                        group.getMediaTrackGroup(), track)).build()));
            }
        }
        new StudioDialog(this).setTitle(ar ? "الصوت والترجمة" : "Audio and subtitles")
                .setItems(labels.toArray(new String[0]), (d, w) -> actions.get(w).run())
                .setNegativeButton(ar ? "إغلاق" : "Close", null).show();
    }
    /**
     * True when the current episode is in the queue and index plus direction stays in bounds. For
     * example, with 3 entries and the episode at index 0, -1 gives false and +1 gives true. A
     * missing episode gives false.
     */
    boolean canMoveEpisode(int direction) {
        if (queue == null)
            return false;
        for (int n = 0; n < queue.length(); n++)
            if (queue.optJSONObject(n) != null && queue.optJSONObject(n).optString("id").equals(episode))
                return n + direction >= 0 && n + direction < queue.length();
        return false;
    }

    void next() { moveEpisode(1); }

    /**
     * Saves the outgoing episode's progress before switching. If no source matches sourceId it
     * returns without a message. The new address uses container_extension, defaulting to "mp4".
     * Playback restarts at 0 with the policy reset, and the new episode's progress is recorded as
     * 0.
     */
    void moveEpisode(int direction) {
        try {
            for (int i = 0; i < queue.length(); i++)
                if (queue.getJSONObject(i).optString("id").equals(episode)
                        && i + direction >= 0 && i + direction < queue.length()) {
                    save();
                    JSONObject target = queue.getJSONObject(i + direction);
                    Source owner = null;
                    for (Source value : Vault.sources(this))
                        if (value.id.equals(sourceId))
                            owner = value;
                    if (owner == null)
                        return;
                    episode = target.getString("id");
                    // The enabled state must be updated before wireControlOrder, which skips
                    // disabled controls. Focus moves away if Next was focused and is now disabled.
                    nextEpisodeButton.setEnabled(canMoveEpisode(1));
                    wireControlOrder();
                    if (!nextEpisodeButton.isEnabled() && nextEpisodeButton.hasFocus())
                        tools.getChildAt(1).requestFocus();
                    updateTitle();
                    url = owner.stream("series", episode, target.optString("container_extension", "mp4"));
                    position = 0;
                    completed = false;
                    preparing = true;
                    policy.reset();
                    cancelNext();
                    candidates();
                    player.setMediaItem(media(url));
                    player.prepare();
                    player.play();
                    Log.i("AvocadoPlayback", "next episode prepared");
                    db.progress(item, 0L, episode);
                    return;
                }
            // Reached when the current episode is not found or the step leaves the queue. JSON and
            // stream errors land in the catch block instead.
            android.widget.Toast.makeText(this,
                    ar ? "لا توجد حلقة تالية في هذا الموسم" : "No next episode in this season",
                    android.widget.Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
            android.widget.Toast.makeText(this,
                    ar ? "تعذّر تحميل الحلقة التالية" : "Next episode unavailable",
                    android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * First queue object whose "id" equals episode, or null.
     */
    JSONObject currentEpisode() {
        for (int index = 0; index < queue.length(); index++) {
            JSONObject value = queue.optJSONObject(index);
            if (value != null && value.optString("id").equals(episode)) return value;
        }
        return null;
    }

    /**
     * The loop stops one short of the end, so the last episode has no follower.
     */
    JSONObject followingEpisode() {
        for (int index = 0; index < queue.length() - 1; index++)
            if (queue.optJSONObject(index) != null
                    && queue.optJSONObject(index).optString("id").equals(episode))
                return queue.optJSONObject(index + 1);
        return null;
    }

    void cancelNext() {
        progressHandler.removeCallbacks(automaticNext);
    }

    /**
     * Cancels before posting, so at most one automatic next is ever pending.
     */
    void offerNext() {
        cancelNext();
        progressHandler.post(automaticNext);
    }
    void save() {
        if (player == null)
            return;
        // When the profile is locked or the item is not allowed, playback pauses and the screen
        // closes instead of saving.
        if (ProfileAccess.locked(this)
                || !ProfileAccess.allowedCurrent(this, sourceId, item.kind, item.id)) {
            player.pause();
            finish();
            return;
        }
        long duration = Math.max(0, player.getDuration());
        long measured = Math.max(0, player.getCurrentPosition());
        // An unfinished position is capped one second before the end. For example, 600000 of
        // 600000 ms is saved as 599000. A completed item saves the full duration as progress and a
        // resume point of 0.
        if (!completed && duration > 0)
            measured = Math.min(measured, Math.max(0, duration - 1000));
        position = completed ? 0 : measured;
        // Live items skip the database but still report playback to ViewingSync.
        if (!item.kind.equals("live"))
            db.progress(item, completed ? duration : measured, duration, episode, completed);
        ViewingSync.playback(this);
    }
    @Override protected void onStart() {
        super.onStart();
        // A locked profile closes the screen before any player is built.
        if (ProfileAccess.locked(this)) {
            finish();
            return;
        }
        ContentSync.foreground(this, true);
        startPlayer();
    }
    /**
     * Timers and callbacks stop before saving, so nothing runs against the player after release.
     * save() needs the player, so it must come before the release.
     */
    @Override protected void onStop() {
        ContentSync.foreground(this, false);
        sleepTimer.cancel();
        cancelNext();
        progressHandler.removeCallbacksAndMessages(null);
        save();
        ViewingSync.push(this);
        if (playbackError != null) {
            playbackError.dismiss();
            playbackError = null;
        }
        if (player != null) {
            view.setPlayer(null);
            player.release();
            player = null;
        }
        super.onStop();
    }

    @Override public void onSaveInstanceState(Bundle state) {
        // Saves first, so position holds the current playback point when it is stored.
        save();
        state.putLong("position", position);
        state.putString("episode", episode);
        state.putString("url", url);
        super.onSaveInstanceState(state);
    }

    @Override protected void onDestroy() {
        // db is null when onCreate finished before opening it.
        if (db != null)
            db.close();
        super.onDestroy();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Images.trimMemory(level);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (item != null && item.kind.equals("live") && (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_REWIND
                || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
                || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE)) {
            return true; // Live streams ignore seek and pause keys.
        }
        // Play and pause keys act only on the press, and their releases fall through. The
        // play/pause toggle flips playWhenReady.
        if (player != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                        || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY
                        || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE)) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY)
                player.play();
            else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE)
                player.pause();
            else
                player.setPlayWhenReady(!player.getPlayWhenReady());
            return true;
        }
        // Fast-forward and rewind seek 15 s on the press, and their releases are consumed too.
        if (player != null && (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
                || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_REWIND)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN)
                seek(event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ? 15_000 : -15_000);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
