package com.dalmero.player;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * The host's part for playback, which Robolectric leaves out: the device's media decoders (its
 * codec list is empty), as plain stand-ins so ExoPlayer can prepare and play the provider
 * stand-in's media. H.264 video passes its samples through as frames; AAC audio gives silence of
 * the right length (1024 samples a frame) to Robolectric's AudioTrack, so the audio clock moves
 * on with the media. No picture or sound comes out. Subtitles (mov_text) need no decoder:
 * ExoPlayer parses them while extracting.
 * Also a user's view of playback for the start and the tests: the player's position, its controls
 * shown by a touch, scrubbing the time bar, the device clock moving on, and a play request with a
 * given stream id.
 */
final class DeviceMedia {
    static void install() {
        decoder("avc", "video/avc", 200_000);
        decoder("aac", "audio/mp4a-latm", 16_384);
    }

    static void decoder(String name, String mime, int bufferSize) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format);
        boolean video = mime.startsWith("video/");
        if (video) {
            int[] profiles = {MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline, MediaCodecInfo.CodecProfileLevel.AVCProfileMain,
                    MediaCodecInfo.CodecProfileLevel.AVCProfileHigh};
            MediaCodecInfo.CodecProfileLevel[] levels = new MediaCodecInfo.CodecProfileLevel[profiles.length];
            for (int i = 0; i < profiles.length; i++) {
                levels[i] = new MediaCodecInfo.CodecProfileLevel();
                levels[i].profile = profiles[i];
                levels[i].level = MediaCodecInfo.CodecProfileLevel.AVCLevel52;
            }
            capabilities.setProfileLevels(levels).setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
        }
        String codec = "host." + name + ".decoder";
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(codec).setCapabilities(capabilities.build()).build());
        ShadowMediaCodec.addDecoder(codec, new ShadowMediaCodec.CodecConfig(bufferSize, bufferSize, new ShadowMediaCodec.CodecConfig.Codec() {
            int channels = 1;

            @Override public void onConfigured(MediaFormat configured, Surface surface, android.media.MediaCrypto crypto, int flags) {
                if (configured.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channels = configured.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            }

            @Override public void process(ByteBuffer in, ByteBuffer out) {
                if (video) out.put(in);
                else if (in.hasRemaining()) { in.position(in.limit()); out.put(new byte[1024 * channels * 2]); }
            }
        }));
    }

    /**
     * What the player on screen (the full-screen player or the live panel's) is doing, e.g.
     * "Player: The Last Caravan · 0:07 / 0:40 · playing"; for a channel, the URL it plays.
     */
    static String position(Host host) {
        Player player;
        String title;
        if (host.top instanceof PlayerActivity) {
            player = ((PlayerActivity) host.top).player;
            title = ((TextView) host.top.findViewById(R.id.nova_player_title)).getText().toString();
        } else {
            LivePanel live = host.main.get().livePanel;
            if (live == null || live.selected == null || live.player == null) return "Player: none";
            player = live.player;
            title = live.selected.name + " · " + live.candidates.get(live.candidate) + " (URL " + (live.candidate + 1) + " of " + live.candidates.size() + ")";
        }
        if (player == null) return "Player: none";
        String state = player.isPlaying() ? "playing" : new String[] {"", "idle", "buffering", "paused", "ended"}[player.getPlaybackState()];
        return "Player: " + title + " · " + time(player.getCurrentPosition()) + " / " + time(player.getDuration()) + " · " + state
                + (player.getPlayerError() == null ? "" : " · " + player.getPlayerError().getErrorCodeName());
    }

    static String time(long ms) {
        return ms < 0 || ms == androidx.media3.common.C.TIME_UNSET ? "-" : ms / 60_000 + ":" + String.format("%02d", ms / 1000 % 60);
    }

    /** Shows the full-screen player's controls, as touching the picture does. */
    static PlayerView controls(Host host) {
        PlayerView view = host.top.findViewById(R.id.player_view);
        view.showController();
        host.idle(100);
        return view;
    }

    /** Shows the full-screen player's controls and drags its time bar to the given second. */
    static void scrub(Host host, double seconds) {
        PlayerView view = controls(host);
        View bar = view.findViewById(androidx.media3.ui.R.id.exo_progress);
        long duration = view.getPlayer().getDuration(), at = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f, from = x(bar, view.getPlayer().getCurrentPosition(), duration), to = x(bar, (long) (seconds * 1000), duration);
        for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 1}, {MotionEvent.ACTION_UP, 1}}) {
            MotionEvent event = MotionEvent.obtain(at, SystemClock.uptimeMillis(), step[0], step[1] == 0 ? from : to, y, 0);
            bar.dispatchTouchEvent(event);
            event.recycle();
            host.idle(50);
        }
        host.idle(200);
    }

    static float x(View bar, long position, long duration) {
        int left = bar.getPaddingLeft(), width = bar.getWidth() - left - bar.getPaddingRight();
        return left + width * Math.min(1f, Math.max(0f, position / (float) duration));
    }

    /** The device clock moves on by the given minutes at once (e.g. to a sleep timer's end). */
    static void later(Host host, double minutes) {
        ShadowLooper.idleMainLooper((long) (minutes * 60_000), TimeUnit.MILLISECONDS);
        host.idle(200);
    }

    /**
     * Plays the given episode id of the series whose detail page is on screen, through the app's
     * own play() (as when a provider lists an episode it does not serve).
     */
    static void play(Host host, String episodeId) {
        MainActivity main = host.main.get();
        main.play(main.detailItem, episodeId, "", 0, new JSONArray());
        host.idle(300);
    }
}
