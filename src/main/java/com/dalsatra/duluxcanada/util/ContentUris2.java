/*
 * Holds three content URIs under one authority, parsed once in a static initializer, for the
 * library, swatch and scheme lists.
 */
package com.dalsatra.duluxcanada.util;

import android.net.Uri;

public final class ContentUris2 {

    public static final Uri libraryUri;
    public static final Uri swatchesUri;
    public static final Uri schemesUri;

    static {
        libraryUri = Uri.parse("content://com.dalsatra.duluxcanada/library_list");
        swatchesUri = Uri.parse("content://com.dalsatra.duluxcanada/swatches_list");
        schemesUri = Uri.parse("content://com.dalsatra.duluxcanada/schemes_list");
    }
}
