package com.ixvorix.pacer;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.ixvorix.pacer";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 29;
    public static final String VERSION_NAME = "1.32";
    @Deprecated
    public static final String PACKAGE_NAME = "com.ixvorix.pacer";
}
