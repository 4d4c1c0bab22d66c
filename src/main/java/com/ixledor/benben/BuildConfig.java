package com.ixledor.benben;

/**
 * Automatic generated don't modify
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.ixledor.benben";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 141;
    public static final String VERSION_NAME = "1.4.1";
}
