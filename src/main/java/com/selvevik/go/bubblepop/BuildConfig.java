package com.selvevik.go.bubblepop;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.selvevik.go.bubblepop";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 485;
    public static final String VERSION_NAME = "25.0918.01";
}
