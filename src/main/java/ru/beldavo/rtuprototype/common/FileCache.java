package ru.beldavo.rtuprototype.common;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Files for cached images, kept in the application's cache directory.
 */
public class FileCache {

    private final File mCacheDir;

    public FileCache(Context context) {
        mCacheDir = context.getCacheDir();
    }

    /**
     * The file for this URI, named from the URI's hash. It may not exist yet.
     */
    public File getFile(Uri uri) {
        return new File(mCacheDir, String.valueOf(uri.toString().hashCode()));
    }
}
