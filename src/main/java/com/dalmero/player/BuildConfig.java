package com.dalmero.player;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.dalmero.player.preview";
    public static final String BUILD_TYPE = "preview";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String VERSION_NAME = "0.1.31";
    public static final int VERSION_CODE = 32;
    public static final String UPDATE_FEED = "https://updates.example/latest.json";
}
