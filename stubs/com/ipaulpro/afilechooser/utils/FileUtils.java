/*
 * Stand-in for aFileChooser's FileUtils (com.ipaulpro.afilechooser.utils), which no package
 * registry serves: only the intent that Pick asks for.
 */
package com.ipaulpro.afilechooser.utils;

import android.content.Intent;

public class FileUtils {
    /** An ACTION_GET_CONTENT intent for openable content of the given MIME type. */
    public static Intent createGetContentIntent(String type) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(type);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }
}
