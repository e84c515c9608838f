package com.galvonia.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.example.player";
    public static final int VERSION_CODE = 126;
    public static final String VERSION_NAME = "3.14";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
