/*
 * Moves stored track files between app storage folders. For a build whose package name differs
 * from the base package, moveContentToCorrectStructure finds the base package's folders by
 * swapping the package name in paths. It then moves their tracks into this package's folders and
 * deletes the old folders once no regular file is left in them. syncTracksToCorrectStorage moves
 * tracks to the medium chosen by the storage setting. Both rely on moveDirectoryContents for
 * recursive copy-then-delete and on removeDirectory for recursive deletion.
 */
package de.melratix.androidapp.view.activity;

import android.content.Context;

import configuration.StorageConfiguration;

import de.melratix.androidapp.util.Preferences;
import de.melratix.androidapp.util.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HorribleCode {

    private HorribleCode() {
    }

    public static void moveContentToCorrectStructure(Context context) {
        // Under the base package the old and current paths coincide, so there is nothing to move.
        if (context.getPackageName().equals("de.melratix.androidapp")) {
            return;
        }
        File wrongInternal = null;
        if (StorageUtils.getBaseInternalDirectory(context) != null) {
            // String.replace swaps every occurrence of the current package name, giving the path
            // where the base package keeps its data.
            wrongInternal = new File(StorageUtils.getBaseInternalDirectory(context).getAbsolutePath().replace(context.getPackageName(), "de.melratix.androidapp"));
        }
        File wrongExternal = null;
        if (StorageUtils.getBaseExternalDirectory(context) != null) {
            wrongExternal = new File(StorageUtils.getBaseExternalDirectory(context).getAbsolutePath().replace(context.getPackageName(), "de.melratix.androidapp"));
        }
        File wrongTracksInternal = null;
        if (wrongInternal != null && wrongInternal.exists()) {
            wrongTracksInternal = new File(StorageUtils.getInternalDirectory(context).getAbsolutePath().replace(context.getPackageName(), "de.melratix.androidapp"), "tracks/");
        }
        File wrongTracksExternal = null;
        if (wrongExternal != null && wrongExternal.exists()) {
            wrongTracksExternal = new File(StorageUtils.getExternalDirectory(context).getAbsolutePath().replace(context.getPackageName(), "de.melratix.androidapp"), "tracks/");
        }
        File correctTracksInternal = null;
        if (StorageUtils.getInternalDirectory(context) != null) {
            correctTracksInternal = new File(StorageUtils.getInternalDirectory(context).getAbsolutePath(), "tracks/");
        }
        File correctTracksExternal = null;
        if (StorageUtils.getExternalDirectory(context) != null) {
            correctTracksExternal = new File(StorageUtils.getExternalDirectory(context).getAbsolutePath(), "tracks/");
        }
        // listFiles returns null for a missing or unreadable folder, so that check must come
        // before the length check.
        if (wrongTracksInternal != null && wrongTracksInternal.listFiles() != null && wrongTracksInternal.listFiles().length > 0) {
            HorribleCode.moveDirectoryContents(wrongTracksInternal, correctTracksInternal);
        }
        if (wrongTracksExternal != null && wrongTracksExternal.listFiles() != null && wrongTracksExternal.listFiles().length > 0) {
            HorribleCode.moveDirectoryContents(wrongTracksExternal, correctTracksExternal);
        }
        // The old folder is removed only if no regular file remains under its tracks folder, so
        // files whose copy failed keep their folder.
        if (wrongTracksInternal == null || !containsFiles(wrongTracksInternal)) {
            HorribleCode.removeDirectory(wrongInternal);
        }
        if (wrongTracksExternal == null || !containsFiles(wrongTracksExternal)) {
            HorribleCode.removeDirectory(wrongExternal);
        }
    }

    /**
     * Recursively reports whether any non-directory entry exists below dir; a folder holding only
     * empty subfolders counts as empty, and an unlistable dir gives false.
     */
    static boolean containsFiles(File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return false;
        }
        for (File child : children) {
            if (!child.isDirectory() || containsFiles(child)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves tracks from the other medium into the one storageMedium names; a value matching
     * neither Internal nor External does nothing, and a null folder on either side makes the move
     * a no-op.
     */
    public static void syncTracksToCorrectStorage(Context context, int storageMedium, StorageConfiguration storageConfig) {
        File correctTracksInternal = null;
        if (storageConfig.internal_application_folder() != null) {
            correctTracksInternal = new File(storageConfig.internal_application_folder().getAbsolutePath(), "tracks/");
        }
        File correctTracksExternal = null;
        if (storageConfig.external_application_folder() != null) {
            correctTracksExternal = new File(storageConfig.external_application_folder().getAbsolutePath(), "tracks/");
        }
        if (storageMedium == Preferences.StorageMedium.Internal.getValue()) {
            HorribleCode.moveDirectoryContents(correctTracksExternal, correctTracksInternal);
        } else if (storageMedium == Preferences.StorageMedium.External.getValue()) {
            HorribleCode.moveDirectoryContents(correctTracksInternal, correctTracksExternal);
        }
    }

    /**
     * Copies a file or a whole tree to targetLocation, creating target folders as needed; source
     * files are deleted only after their copy closes without error, and source directories are
     * left in place.
     */
    public static void moveDirectoryContents(File sourceLocation, File targetLocation) {
        if (sourceLocation == null || targetLocation == null) {
            return;
        }
        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                targetLocation.mkdirs();
            }
            String[] children = sourceLocation.list();
            for (int i = 0; i < children.length; i++) {
                moveDirectoryContents(new File(sourceLocation, children[i]), new File(targetLocation, children[i]));
            }
        } else {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = new FileInputStream(sourceLocation);
                out = new FileOutputStream(targetLocation);
                // Copies in 1024-byte chunks until read returns -1 at end of file.
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.flush();
                out.close();
                sourceLocation.delete();
            } catch (IOException e) {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e1) {
                    }
                }
                if (out != null) {
                    try {
                        out.flush();
                        out.close();
                    } catch (IOException e1) {
                    }
                }
            }
        }
    }

    /**
     * Deletes children depth-first before the directory itself, because File.delete cannot remove
     * a non-empty directory.
     */
    public static void removeDirectory(File fileOrDirectory) {
        if (fileOrDirectory == null) {
            return;
        }
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                removeDirectory(child);
            }
        }
        fileOrDirectory.delete();
    }
}
