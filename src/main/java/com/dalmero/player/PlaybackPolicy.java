/*
 * Holds back automatic advance after a seek into the last 30 seconds, or with unknown duration,
 * until playback moves at least one second past the seek target.
 */
package com.dalmero.player;

final class PlaybackPolicy {
    private long seekPosition;
    boolean suppressAutoNext;

    void seek(long target, long duration) {
        suppressAutoNext = duration <= 0 || target >= Math.max(0L, duration - 30_000L);
        seekPosition = target;
    }

    void played(long position) {
        if (suppressAutoNext && position >= seekPosition && position - seekPosition >= 1_000L)
            suppressAutoNext = false;
    }

    void reset() {
        suppressAutoNext = false;
        seekPosition = 0L;
    }

    boolean autoNext(boolean setting, boolean movieEnded, boolean hasNext) {
        return setting && movieEnded && !suppressAutoNext && hasNext;
    }
}
