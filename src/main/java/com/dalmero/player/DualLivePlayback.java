/*
 * Shows a second live channel beside the one already playing in the owner's fullscreen canvas. The
 * constructor moves the primary PlayerView into the left half of a new horizontal row and builds a
 * second ExoPlayer in the right half. It starts playback with a 15-second first-frame timeout.
 * Sound comes from one pane at a time, by muting the other player and giving the audible one the
 * primary volume captured at construction. An error on either player, or the timeout, runs
 * failed(), which ends dual mode through the owner. close() releases the second player and puts
 * the primary view, listener and volume back as they were.
 */
package com.dalmero.player;

import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

final class DualLivePlayback {
    private final LivePanel owner;
    private final MainActivity host;
    private final LinearLayout row;
    private final PlayerView secondView;
    private final ExoPlayer second;
    private final LibraryDb.Item secondChannel;
    private final TextView primaryLabel, secondaryLabel;
    /**
     * Captured once, so switching panes and close() both restore this level instead of a muted
     * one.
     */
    private final float primaryVolume;
    private final Player.Listener primaryListener;
    /**
     * secondAudio is true only while the right pane is audible, and ready becomes true once the
     * second player renders its first frame.
     */
    private boolean secondAudio, ready;
    /**
     * Kept as one field so the same Runnable instance can be removed when the frame arrives or on
     * close.
     */
    private final Runnable timeout = this::failed;

    DualLivePlayback(LivePanel owner, LibraryDb.Item channel, String url) {
        this.owner = owner;
        host = owner.host;
        secondChannel = channel;
        primaryVolume = owner.player.getVolume();
        row = host.row();
        // Forcing LTR keeps the primary pane on the left and the second on the right, matching the
        // D-pad mapping in key() even in right-to-left layouts.
        row.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackgroundColor(Color.BLACK);
        secondView = new PlayerView(host);
        secondView.setUseController(false);
        // The primary view must leave the canvas before pane() adds it to a new frame, because a
        // view can have only one parent.
        owner.fullCanvas.removeView(owner.view);
        primaryLabel = pane(owner.view);
        secondaryLabel = pane(secondView);
        // Index 0 places the row beneath the canvas's other children.
        owner.fullCanvas.addView(row, 0, new FrameLayout.LayoutParams(-1, -1));
        owner.fullOverlay.setVisibility(View.GONE);
        // Cancels a pending hide, since the overlay has already been hidden here.
        owner.handler.removeCallbacks(owner.hideControls);
        second = new ExoPlayer.Builder(host)
                .setMediaSourceFactory(PlayerActivity.sourceFactory(host)).build();
        secondView.setPlayer(second);
        // Called before the first frame, so ready is false: the primary stays audible, the second
        // is muted, and the second label shows the loading suffix.
        updateAudio(false);
        primaryListener = new Player.Listener() {
            @Override public void onPlayerError(PlaybackException error) {
                // Posting defers the teardown to the handler instead of running it inside the
                // player's own callback.
                owner.handler.post(() -> failed());
            }
        };
        owner.player.addListener(primaryListener);
        second.addListener(new Player.Listener() {
            @Override public void onPlayerError(PlaybackException error) {
                owner.handler.post(() -> failed());
            }
            // Any earlier switch to the right pane was forced to false while not ready, so this
            // call keeps the audio where it is and drops the loading suffix from the label.
            @Override public void onRenderedFirstFrame() {
                ready = true;
                owner.handler.removeCallbacks(timeout);
                updateAudio(secondAudio);
            }
        });
        MediaItem.Builder media = new MediaItem.Builder().setUri(url);
        String path = Uri.parse(url).getPath();
        // Only the URL path is checked, so a query string does not stop a ".m3u8" stream from
        // being marked as HLS.
        if (path != null && path.endsWith(".m3u8")) media.setMimeType(MimeTypes.APPLICATION_M3U8);
        second.setMediaItem(media.build());
        second.prepare();
        second.play();
        owner.handler.postDelayed(timeout, 15000);
    }

    /**
     * Width 0 with weight 1 gives each pane an equal half of the row, and its name label sits
     * bottom-centre over the video.
     */
    private TextView pane(PlayerView player) {
        FrameLayout frame = new FrameLayout(host);
        frame.addView(player, new FrameLayout.LayoutParams(-1, -1));
        TextView label = host.text("", 15, MainActivity.TEXT);
        label.setBackgroundColor(MainActivity.BG);
        label.setPadding(host.dp(12), host.dp(5), host.dp(12), host.dp(5));
        frame.addView(label, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER | Gravity.BOTTOM));
        row.addView(frame, new LinearLayout.LayoutParams(0, -1, 1));
        return label;
    }

    /**
     * Switching is refused until the second stream is ready. For example, with primaryVolume 0.8,
     * a ready second stream and useSecond true, the primary drops to 0 and the second plays at
     * 0.8. The ♪ mark and lime colour move to the audible pane.
     */
    private void updateAudio(boolean useSecond) {
        secondAudio = useSecond && ready;
        owner.player.setVolume(secondAudio ? 0f : primaryVolume);
        second.setVolume(secondAudio ? primaryVolume : 0f);
        primaryLabel.setText(owner.selected.name + (secondAudio ? "" : "  ♪"));
        secondaryLabel.setText(secondChannel.name + (secondAudio ? "  ♪" : "")
                + (ready ? "" : host.t(" · Loading…", " · جارٍ التحميل…")));
        primaryLabel.setTextColor(secondAudio ? MainActivity.TEXT : MainActivity.LIME);
        secondaryLabel.setTextColor(secondAudio ? MainActivity.LIME : MainActivity.TEXT);
    }

    /**
     * Returns false for other keys so they are handled elsewhere. Both the down and up events of
     * the handled keys are consumed, but only a non-cancelled up acts: left or right picks the
     * audible pane. Center or enter ends dual mode and, if the right pane was audible, tunes
     * fullscreen to that channel. Back ends dual mode without tuning.
     */
    boolean key(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT
                && keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER
                && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER && keyCode != KeyEvent.KEYCODE_BACK)
            return false;
        if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                updateAudio(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT);
            } else {
                // Read before endDualPlayback, which may reset state this depends on.
                boolean tune = keyCode != KeyEvent.KEYCODE_BACK && secondAudio;
                owner.endDualPlayback();
                if (tune) owner.tuneFromFullscreen(secondChannel);
            }
        }
        return true;
    }

    private void failed() {
        // Makes late posts a no-op, such as a second error or a timeout after dual mode has
        // already ended.
        if (owner.dualPlayback != this) return;
        owner.endDualPlayback();
        host.info(host.t("Could not open the second channel.", "تعذّر فتح القناة التانية."));
    }

    /**
     * Detaches the view before releasing the second player, then restores the primary listener and
     * volume. It takes the primary view out of its pane frame and swaps the row for it at index 0,
     * full size.
     */
    void close() {
        owner.handler.removeCallbacks(timeout);
        secondView.setPlayer(null);
        second.release();
        owner.player.removeListener(primaryListener);
        owner.player.setVolume(primaryVolume);
        if (owner.view.getParent() instanceof FrameLayout)
            ((FrameLayout) owner.view.getParent()).removeView(owner.view);
        owner.fullCanvas.removeView(row);
        owner.fullCanvas.addView(owner.view, 0, new FrameLayout.LayoutParams(-1, -1));
    }
}
