/*
 * Holds two integer constants, the second assigned in a static initializer.
 */
package com.zenvetra.dalsatra_lib;

public final class LibResources {
    public static final int nix_backup_scheme = 2132017153;
    public static final int nix_sdk_tracker;

    static {
        nix_sdk_tracker = 2132017154;
    }
}
