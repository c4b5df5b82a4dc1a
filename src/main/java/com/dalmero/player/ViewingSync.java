package com.dalmero.player;
import android.content.Context;
final class ViewingSync {
    interface Listener { void changed(java.util.Set<String> sources); }
    static volatile Listener listener;
    static void push(Context c) {} static void pull(Context c, long m) {} static void full(Context c) {} static void resume(Context c) {} static void reset(Context c) {} static void playback(Context c) {}
    static boolean running() { return false; }
    static void check(Context c, String t, String o) throws Exception {}
}
