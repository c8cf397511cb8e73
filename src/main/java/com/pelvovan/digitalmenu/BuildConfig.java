package com.pelvovan.digitalmenu;

public final class BuildConfig {
    public static final String BASE_URL = "https://menu.example";
    public static final String VERSION_NAME = "1.0.11";
    public static final int    VERSION_CODE = 12;
    public static final String APPLICATION_ID = "com.pelvovan.digitalmenu";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
}
