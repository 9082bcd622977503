package com.pelbevex.erp;

public final class BuildConfig {

    public static final String  APPLICATION_ID = "com.pelbevex.erp";
    public static final String  BUILD_TYPE     = "debug";
    public static final boolean DEBUG          =
        Boolean.parseBoolean("true");
    public static final int     VERSION_CODE   = 2513;
    public static final String  VERSION_NAME   = "2.5.13-native";
}
