package com.lanvenex.inspector;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.lanvenex.inspector";
    public static final String BK_CI_BUILD_ID = "b-dab91450ff24416897dfae21c57a672a";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final boolean IS_BUILT_BY_RDM = true;
    public static final boolean IS_DEBUG_LOG_OPEN = false;
    public static final boolean MINI_APP_BY_RDM = false;
    public static final int VERSION_CODE = 39;
    public static final String VERSION_NAME = "1.0.39";
}
