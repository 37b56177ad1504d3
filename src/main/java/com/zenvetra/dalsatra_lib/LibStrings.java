package com.zenvetra.dalsatra_lib;

/**
 * String resource ids used by the sensor library.
 */
public final class LibStrings {
    // The string id AnalyticsEvents reads as its tracking id
    public static final int version = R.string.dalsatra_lib_version;

    private LibStrings() {
    }
}
