/*
 * Resolves the app's two storage roots, chooses one by the storage_medium preference, and checks
 * them for leftover folders and tracks. getInternalDirectory and getExternalDirectory are the root
 * lookups; getDirectory, the base-directory helpers and the check methods call them again on every
 * use, with no caching. A device whose model name is S450 takes a separate path that reads mount
 * points from InternalExternalStorage, while other devices use getExternalFilesDirs or
 * getExternalFilesDir and fall back to DetectStorageMedia. Several methods create folders as a
 * side effect, so even a query can change the file system.
 */
package de.melratix.androidapp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.List;
import java.util.Vector;

public class StorageUtils {

    private static final String TAG = StorageUtils.class.getSimpleName();
    /**
     * Read from Build.MODEL when the class loads; since it is public and not final, reassigning it
     * moves every later lookup between the S450 branch and the default branch.
     */
    public static String deviceModelName = Build.MODEL;


    /**
     * True if either base directory, with the current package name in its path replaced by
     * de.melratix.androidapp, exists on disk, e.g. .../Android/data/com.a.b maps to
     * .../Android/data/de.melratix.androidapp. Calling this can create the files folders, because
     * both base-directory helpers mkdir them first.
     */
    public static boolean hasWrongTrackDirectoryStructure(Context context) {

        File oldInternalDir = null;
        File oldExternalDir = null;

        boolean wrongStructure = false;

        if (getBaseInternalDirectory(context) != null) {
            oldInternalDir = new File(getBaseInternalDirectory(context).getAbsolutePath().replace(context.getPackageName(), "de.melratix.androidapp"));
        }

        if (getBaseExternalDirectory(context) != null) {
            oldExternalDir = new File(getBaseExternalDirectory(context).getAbsolutePath().replace(context.getPackageName(), "de.melratix.androidapp"));
        }

        if (oldInternalDir != null && oldInternalDir.exists()) {
            wrongStructure = true;
        }

        if (oldExternalDir != null && oldExternalDir.exists()) {
            wrongStructure = true;
        }

        return wrongStructure;

    }

    /**
     * Looks at the medium that is not selected: with Internal chosen it checks the external tracks
     * folder, with External chosen the internal one. Any other storageMedium value, an unresolved
     * root, or a folder that listFiles returns null for gives false. Files and subfolders both
     * count as entries.
     */
    public static boolean hasOutOfSyncTracks(Context context, int storageMedium) {

        File tracksFolderInternal = null;
        File tracksFolderExternal = null;
        boolean outOfSyncTracks = false;

        if (getInternalDirectory(context) != null) {
            tracksFolderInternal = new File(getInternalDirectory(context).getAbsolutePath(), "tracks/");
        }

        if (getExternalDirectory(context) != null) {
            tracksFolderExternal = new File(getExternalDirectory(context).getAbsolutePath(), "tracks/");
        }

        if (storageMedium == Preferences.StorageMedium.Internal.getValue()) {
            if (tracksFolderExternal != null && tracksFolderExternal.listFiles() != null) {
                if (tracksFolderExternal.listFiles().length > 0) {
                    outOfSyncTracks = true;
                }
            }
        } else if (storageMedium == Preferences.StorageMedium.External.getValue()) {
            if (tracksFolderInternal != null && tracksFolderInternal.listFiles() != null) {
                if (tracksFolderInternal.listFiles().length > 0) {
                    outOfSyncTracks = true;
                }
            }
        }

        return outOfSyncTracks;
    }

    /**
     * True only when both roots resolve and have different absolute paths, so a second medium
     * exists to switch to.
     */
    public static boolean supportsStorageSwitching(Context context) {

        File internalDirectory = getInternalDirectory(context);
        File externalDirectory = getExternalDirectory(context);

        return internalDirectory != null && !internalDirectory.equals("") && externalDirectory != null &&
                !externalDirectory.equals("") && !internalDirectory.getAbsolutePath().equals(externalDirectory.getAbsolutePath());
    }

    public static File getTrackDownloadDirectory(Context ctx, SharedPreferences preferences) {
        return getDirectory(ctx, preferences, "tracks");
    }

    public static File getCoverDownloadDirectory(Context ctx, SharedPreferences preferences) {
        return getDirectory(ctx, preferences, "covers");
    }

    /**
     * Only the External value selects the external root; the default Internal or any other stored
     * value falls back to the internal root. A non-null tracksOrCovers names a subfolder, created
     * with its parents when absent, while null returns the root itself. Returns null when the
     * chosen root can't be resolved; the mkdirs result is not checked.
     */
    public static File getDirectory(Context ctx, SharedPreferences preferences, String tracksOrCovers) {

        File tracksDirectory = null;
        int storageMedium = preferences.getInt("storage_medium", Preferences.StorageMedium.Internal.getValue());

        File folder = null;
        if (storageMedium == Preferences.StorageMedium.External.getValue()) {
            folder = getExternalDirectory(ctx);
        } else {
            folder = getInternalDirectory(ctx);

        }
        if (folder != null) {

            if (tracksOrCovers != null) {
                folder = new File(folder, tracksOrCovers);
            }

            if (!folder.exists()) {
                folder.mkdirs();
            }

            tracksDirectory = folder;
        }

        return tracksDirectory;
    }

    /**
     * Returns the secondary volume's app files folder, or null when none is found.
     */
    public static File getExternalDirectory(Context context) {

        File externalDirectory = null;

        if (!deviceModelName.equalsIgnoreCase("S450")) {

            // From API level 19 on, getExternalFilesDirs() is used.
            // The 0th index always correspond to the internal memory
            // and 1st (if it exists) always correspond to the external memory
            if (Build.VERSION.SDK_INT >= 19) {
                final File[] folders = context.getExternalFilesDirs(null);
                if (folders.length > 1) {
                    externalDirectory = folders[1];
                }
            }

            // Reached below API 19, or when the API reported only the primary folder.
            if (externalDirectory == null) {

                List<String> externalMounts = DetectStorageMedia.getExternalMounts();
                // The primary external storage path is removed so the first remaining mount is a
                // secondary volume; its folder is then built by hand as
                // mount/Android/data/package/files.
                externalMounts.remove(Environment.getExternalStorageDirectory().getAbsolutePath().trim());

                if (externalMounts.size() > 0) {
                    externalDirectory = new File(externalMounts.get(0) + "/Android/data/" + context.getApplicationContext().getPackageName() + "/files");
                }

            }

        } else {

            // When storage is available, a card is used only if exactly two storage directories
            // are reported and exactly one of them is an external mount; any other count leaves
            // the result null.
            if (StorageUtils.isExternalStorageAvailable(context)) {

                // get all available external storage mount points
                String[] ExternalStorage_Mounts = InternalExternalStorage.getStorageDirectories();

                // External storage is available, now checking that is card is mounted
                if (ExternalStorage_Mounts.length == 2) {

                    Vector ExternalMount = InternalExternalStorage.getExternalMounts();

                    if (ExternalMount.size() == 1) {

                        externalDirectory = new File(ExternalMount.elementAt(0).toString() + "/Android/data/" + context.getApplicationContext().getPackageName() + "/files");

                    }

                }

            } else {

                // From API level 19 on, getExternalFilesDirs() is used.
                // The 0th index always correspond to the internal memory
                // and 1st (if it exists) always correspond to the external memory
                if (Build.VERSION.SDK_INT >= 19) {
                    final File[] folders = context.getExternalFilesDirs(null);
                    if (folders.length > 1) {
                        externalDirectory = folders[1];
                    }
                }

                if (externalDirectory == null) {

                    List<String> externalMounts = DetectStorageMedia.getExternalMounts();
                    externalMounts.remove(Environment.getExternalStorageDirectory().getAbsolutePath().trim());

                    if (externalMounts.size() > 0) {
                        externalDirectory = new File(externalMounts.get(0) + "/Android/data/" + context.getApplicationContext().getPackageName() + "/files");
                    }

                }
            }
        }

        return externalDirectory;

    }

    /**
     * The internal root is the primary external files folder from getExternalFilesDir(null), not
     * the app's private storage; null when that folder is unavailable.
     */
    public static File getInternalDirectory(Context context) {

        File internalDirectory = null;

        if (!deviceModelName.equalsIgnoreCase("S450")) {

            if (context.getExternalFilesDir(null) != null) {
                internalDirectory = new File(context.getExternalFilesDir(null).getAbsolutePath());
            }

        } else {

            if (StorageUtils.isExternalStorageAvailable(context)) {

                // get all available external storage mount points
                String[] ExternalStorage_Mounts = InternalExternalStorage.getStorageDirectories();

                // External storage is available, now checking that is card is mounted
                if (ExternalStorage_Mounts.length == 2) {

                    Vector ExternalMount = InternalExternalStorage.getExternalMounts();

                    // The first external mount is taken as the card path; elementAt(0) needs the
                    // vector to be non-empty here.
                    String temp1 = ExternalMount.elementAt(0).toString();

                    // the mount point that is not the SD card is the internal storage
                    for (String aExternalStorage_Mounts : ExternalStorage_Mounts) {
                        // Case-insensitive match; if both directories differ from the card path,
                        // the later one in the array wins.
                        if (!aExternalStorage_Mounts.equalsIgnoreCase(temp1)) {
                            internalDirectory = new File(aExternalStorage_Mounts + "/Android/data/" + context.getApplicationContext().getPackageName() + "/files");
                        }
                    }

                }

            } else {

                if (context.getExternalFilesDir(null) != null) {
                    internalDirectory = new File(context.getExternalFilesDir(null).getAbsolutePath());
                }
            }
        }

        return internalDirectory;
    }

    /**
     * Gives the parent app folder by stripping /files from the internal root, e.g.
     * .../Android/data/pkg/files becomes .../Android/data/pkg. The files folder is created first
     * with a single-level mkdir when absent; null when no internal root resolves.
     */
    public static File getBaseInternalDirectory(Context context) {

        File internalDirectory = null;
        File fakeBaseDir = getInternalDirectory(context);

        if (fakeBaseDir != null) {
            if (!fakeBaseDir.exists()) {
                fakeBaseDir.mkdir();
            }
            internalDirectory = new File(fakeBaseDir.getAbsolutePath().replace("/files", ""));
        }

        return internalDirectory;

    }

    /**
     * Same derivation as the internal base directory, applied to the external root; null when no
     * secondary volume is found.
     */
    public static File getBaseExternalDirectory(Context context) {

        File externalDirectory = null;
        File fakeBaseDir = getExternalDirectory(context);

        if (fakeBaseDir != null) {
            if (!fakeBaseDir.exists()) {
                fakeBaseDir.mkdir();
            }

            externalDirectory = new File(fakeBaseDir.getAbsolutePath().replace("/files", ""));
        }

        return externalDirectory;

    }

    /**
     * True only when the primary external storage state is MEDIA_MOUNTED and DetectStorageMedia
     * reports at least one mount; MEDIA_MOUNTED_READ_ONLY and every other state give false.
     */
    public static boolean isExternalStorageAvailable(Context context) {

        boolean isExternalAvailable = false;

        String state = Environment.getExternalStorageState();
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need to know is we can't write.
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }

        if (mExternalStorageAvailable && mExternalStorageWriteable) {

            List<String> storageLocations = DetectStorageMedia.getExternalMounts();

            if (storageLocations.size() > 0) {
                isExternalAvailable = true;
            }
        }

        return isExternalAvailable;
    }
}
