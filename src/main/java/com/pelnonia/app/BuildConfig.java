package com.pelnonia.app;

public final class BuildConfig {

            public static final boolean DEBUG = Boolean.parseBoolean("true");
            public static final String APPLICATION_ID = "com.pelnonia.app";
            public static final String BUILD_TYPE = "debug";
            public static final int VERSION_CODE = 48;
            public static final String VERSION_NAME = "1.14.30";
}
