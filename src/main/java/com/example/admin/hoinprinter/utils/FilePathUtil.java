/*
 * Turns a storage-provider document Uri into a file path when it points at the primary external
 * volume.
 */
package com.example.admin.hoinprinter.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

public class FilePathUtil {

    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * The file of a "primary:&lt;path&gt;" document on the external storage, null for other volumes.
     */
    public static String getPath(Context context, Uri uri) {
        // Limit 2 keeps later colons inside the path: "primary:Pictures/wide.png" splits into
        // "primary" and "Pictures/wide.png", so the result is the external storage directory plus
        // "/Pictures/wide.png". An ID without a colon fails the length check and gives null.
        String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
        if ("primary".equalsIgnoreCase(split[0]) && split.length == 2) {
            return Environment.getExternalStorageDirectory() + "/" + split[1];
        }
        return null;
    }
}
