package com.lorvario.vslux;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
}
