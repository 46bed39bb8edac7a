package de.melratix.androidapp.util;

import android.os.Environment;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Storage mount points as StorageUtils reads them for the models that need the special case: the
 * primary storage and each removable card.
 */
public final class InternalExternalStorage {

    private InternalExternalStorage() {
    }

    /**
     * The primary storage first, then each removable card.
     */
    public static String[] getStorageDirectories() {
        List<String> directories = new ArrayList<String>();
        directories.add(primaryStorage());
        directories.addAll(getExternalMounts());
        return directories.toArray(new String[directories.size()]);
    }

    /**
     * The removable cards alone.
     */
    public static Vector<String> getExternalMounts() {
        Vector<String> mounts = new Vector<String>(DetectStorageMedia.getExternalMounts());
        mounts.remove(primaryStorage());
        return mounts;
    }

    private static String primaryStorage() {
        return Environment.getExternalStorageDirectory().getAbsolutePath().trim();
    }
}
