package de.melratix.androidapp.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import util.IO;

/**
 * Finds the mount points of card-type storage (FAT, exFAT or a FUSE/sdcardfs view of one) under
 * /storage or /mnt, read from /proc/mounts. The list may hold the primary external storage too;
 * callers remove it where they need the removable cards alone.
 */
public final class DetectStorageMedia {

    private DetectStorageMedia() {
    }

    /**
     * A new, changeable list each call; empty when /proc/mounts can't be read.
     */
    public static List<String> getExternalMounts() {
        List<String> mounts = new ArrayList<String>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/mounts"));
            String line;
            while ((line = reader.readLine()) != null) {
                // device, mount point, file system type, options ...
                String[] fields = line.split(" ");
                if (fields.length < 3) {
                    continue;
                }
                String mountPoint = fields[1];
                String type = fields[2];
                boolean cardType = type.equals("vfat") || type.equals("exfat") || type.equals("sdcardfs") || type.startsWith("fuse");
                boolean cardPlace = mountPoint.startsWith("/storage/") || mountPoint.startsWith("/mnt/");
                boolean systemPlace = mountPoint.contains("emulated") || mountPoint.contains("/self") || mountPoint.contains("asec")
                        || mountPoint.contains("obb") || mountPoint.contains("secure") || mountPoint.contains("runtime")
                        || mountPoint.contains("media_rw") || mountPoint.contains("/user");
                if (cardType && cardPlace && !systemPlace && !mounts.contains(mountPoint)) {
                    mounts.add(mountPoint);
                }
            }
        } catch (IOException e) {
            // no mounts known
        } finally {
            IO.closeQuietly(reader);
        }
        return mounts;
    }
}
