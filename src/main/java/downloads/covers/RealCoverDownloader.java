/*
 * Downloads square cover images into a configured directory as one JPEG per SizeHint and remembers
 * which files exist in an in-memory set. That set is filled at startup by a background scan
 * started from initialize. It is then updated on each successful download and on each delete.
 * hasCoverFor needs a path to be both in the set and on disk. Paths come from getCoverFilePathFor,
 * which falls back to a placeholder path when no directory is configured; downloads check for that
 * placeholder before touching the file system. Failures are swallowed per size, so one bad size
 * never stops the others.
 */
package downloads.covers;

import de.melratix.androidapp.model.domain.Playlist;

import dependencies.Dependencies;

import domain.models.Album;

import files.FileSystem;

import images.Aspect;
import images.Images;
import images.SizeHint;

import io.InputSupplier;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import storage.Storage;

import util.IO;

public class RealCoverDownloader implements Dependencies.Component, CoverDownloader {

    private final Storage storage;
    private final FileSystem fileSystem;
    private final Images images;

    /**
     * Read on every path computation, so a changed directory takes effect on the next call; a null
     * value yields the placeholder path.
     */
    @Inject @Named("CoverDownloadDir") Provider<String> coverDirProvider;

    /**
     * A concurrent set because the background scan adds paths on another thread while downloads
     * and deletes change it.
     */
    private final Set<String> coverFilePaths = new ConcurrentSkipListSet<String>();

    public RealCoverDownloader(Storage storage, FileSystem fileSystem, Images images) {
        this.storage = storage;
        this.fileSystem = fileSystem;
        this.images = images;
    }

    @Override
    public void initialize(Dependencies dependencies) {
        // The scan runs asynchronously, so until it finishes hasCoverFor can report false for
        // covers already on disk.
        ScanForDownloadedCovers.scheduleScan(dependencies, coverFilePaths);
    }

    @Override
    public void shutdown(Dependencies dependencies) {
    }

    @Override
    public void download(Album album) {
        for (SizeHint sizeHint : SizeHint.values()) {
            downloadSafely(album, sizeHint);
        }
    }

    /**
     * Not part of CoverDownloader, so callers need this concrete type to download playlist covers.
     */
    public void download(Playlist playlist) {
        for(SizeHint sizeHint : SizeHint.values()){
            downloadSafely(playlist, sizeHint);
        }
    }

    /**
     * Steps run in this order: skip the placeholder, skip if the file exists or isn't writable,
     * open the stream, check space, copy, then record the path. The path enters the set only after
     * the copy finishes. On any throwable the target file is deleted, so a half-written file is
     * not left behind for the existence check to skip next time.
     */
    private void downloadSafely(Album album, SizeHint sizeHint) {
        String coverTargetFilePath = getCoverFilePathFor(album, sizeHint);
        if (NO_COVER_DOWNLOAD_DIRECTORY.equals(coverTargetFilePath)) return;
        try {
            if (fileSystem.has(coverTargetFilePath) || !fileSystem.canWriteTo(coverTargetFilePath)) return;
            InputSupplier inputSupplier = openCoverImageStream(album, sizeHint);
            // A null supplier means no image is available for this size, and nothing is written.
            if (inputSupplier == null || !hasSpaceFor(coverTargetFilePath, inputSupplier.getContentLength())) return;
            downloadAlbumCoverImageIntoTargetFile(inputSupplier.getInputStream(), coverTargetFilePath);
            coverFilePaths.add(coverTargetFilePath);
        } catch (Throwable e) {
            fileSystem.delete(coverTargetFilePath);//TODO: what do we do if this fails? :/
        }
    }

    /**
     * Mirrors the album variant, but streams the playlist's image and uses the playlist path
     * scheme.
     */
    private void downloadSafely(Playlist playlist, SizeHint sizeHint) {
        String coverTargetFilePath = getCoverFilePathFor(playlist, sizeHint);
        if (NO_COVER_DOWNLOAD_DIRECTORY.equals(coverTargetFilePath)) return;
        try {
            if (fileSystem.has(coverTargetFilePath) || !fileSystem.canWriteTo(coverTargetFilePath)) return;
            InputSupplier inputSupplier = openCoverImageStream(playlist, sizeHint);
            if (inputSupplier == null || !hasSpaceFor(coverTargetFilePath, inputSupplier.getContentLength())) return;
            downloadAlbumCoverImageIntoTargetFile(inputSupplier.getInputStream(), coverTargetFilePath);
            coverFilePaths.add(coverTargetFilePath);
        } catch (Throwable e) {
            fileSystem.delete(coverTargetFilePath);//TODO: what do we do if this fails? :/
        }
    }

    private InputSupplier openCoverImageStream(Album album, SizeHint sizeHint) throws IOException {
        return this.images.streamPhotoObject(album, Aspect.Square, sizeHint);
    }

    private InputSupplier openCoverImageStream(Playlist playlist, SizeHint sizeHint) throws IOException {
        return this.images.streamPhotoObject(playlist, Aspect.Square, sizeHint);
    }

    /**
     * A content length of -1 means the size is unknown, so this falls back to a general free-space
     * check on storage instead of a size-specific one.
     */
    private boolean hasSpaceFor(String filePath, long contentLength) {
        return contentLength == -1 ? storage.hasSpaceAvailable() : fileSystem.hasSpaceFor(filePath, contentLength);
    }

    /**
     * Both streams are closed in finally even when writeTo or the copy throws, and the exception
     * still reaches downloadSafely.
     */
    private void downloadAlbumCoverImageIntoTargetFile(InputStream from, String coverTargetFilePath) throws IOException {
        OutputStream to = null;
        try {
            to = fileSystem.writeTo(coverTargetFilePath);
            IO.copy(from, to);
        } finally {
            IO.closeQuietly(from);
            IO.closeQuietly(to);
        }
    }

    @Override
    public void delete(Album album) {
        for (SizeHint sizeHint : SizeHint.values()) {
            deleteSafely(album, sizeHint);
        }
    }

    /**
     * Removes the file before dropping the path from the set; if the delete throws, the path stays
     * in the set and the error is ignored.
     */
    private void deleteSafely(Album album, SizeHint sizeHint) {
        try {
            String filePath = getCoverFilePathFor(album, sizeHint);
            fileSystem.delete(filePath);
            coverFilePaths.remove(filePath);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public boolean hasCoverFor(Album album, SizeHint sizeHint) {
        String path = getCoverFilePathFor(album, sizeHint);
        // The set alone could list a file removed outside this class, so presence on disk is
        // checked as well.
        return coverFilePaths.contains(getCoverFilePathFor(album, sizeHint)) && fileSystem.has(path);
    }

    @Override
    public boolean hasCoverFor(Playlist playlist, SizeHint sizeHint) {
        String path = getCoverFilePathFor(playlist, sizeHint);
        return coverFilePaths.contains(getCoverFilePathFor(playlist, sizeHint)) && fileSystem.has(path);
    }

    /**
     * Builds "<dir>/cover_<id>_<hint name>.jpeg"; for example, directory "/c", id 42 and a hint
     * named X give "/c/cover_42_X.jpeg". Any exception from the provider or the album leaves the
     * placeholder path as the result.
     */
    @Override
    public String getCoverFilePathFor(Album album, SizeHint sizeHint) {
        String coverFilePath = NO_COVER_DOWNLOAD_DIRECTORY;
        try {
            String coverDirectory = coverDirProvider.get();
            if (coverDirectory != null) {
                long albumId = album.getId();
                coverFilePath = String.format("%s/cover_%d_%s.jpeg", coverDirectory, albumId, sizeHint.name());
            } else {//TODO: log... this situation is suboptimal
                coverFilePath = NO_COVER_DOWNLOAD_DIRECTORY;
            }
        } catch (Exception ignored) {
        }
        return coverFilePath;
    }

    /**
     * Uses a "playlist_cover_" prefix, so a playlist and an album with the same id map to
     * different files. Unlike the album variant, exceptions from the provider or playlist
     * propagate to the caller.
     */
    @Override
    public String getCoverFilePathFor(Playlist playlist, SizeHint sizeHint) {
        String coverFilePath = null;
        String coverDirectory = coverDirProvider.get();
        if(coverDirectory != null){
            long playlistId = playlist.getId();
            coverFilePath = String.format("%s/playlist_cover_%d_%s.jpeg", coverDirectory, playlistId, sizeHint.name());
        } else{
            coverFilePath = NO_COVER_DOWNLOAD_DIRECTORY;
        }
        return coverFilePath;
    }

    // Placeholder path used when no cover download directory is configured
    private static final String NO_COVER_DOWNLOAD_DIRECTORY = "/no_cover_download_directory";
}
