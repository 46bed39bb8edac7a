/*
 * Background task that fills the shared set of known cover paths with every entry listed in the
 * cover download directory. scheduleScan takes the directory name, file system and task scheduler
 * from Dependencies and queues the task. When it runs, each listed name is joined to the directory
 * and added to the set passed in. That set is the one RealCoverDownloader reads and updates.
 */
package downloads.covers;

import tasks.BackgroundTasks;

import dependencies.Dependencies;

import files.FileSystem;

import java.util.Set;

class ScanForDownloadedCovers implements BackgroundTasks.AsyncTask {

    private final String coverFolder;
    private final FileSystem fileSystem;
    private final Set<String> coverFilePaths;

    public static void scheduleScan(Dependencies dependencies, Set<String> coverFilePaths) {
        String coverFolder = (String) dependencies.get("CoverDownloadDir");
        FileSystem fileSystem = dependencies.get(FileSystem.class);
        BackgroundTasks backgroundTasks = dependencies.get(BackgroundTasks.class);
        BackgroundTasks.AsyncTask task = new ScanForDownloadedCovers(coverFolder, fileSystem, coverFilePaths);
        backgroundTasks.schedule(BackgroundTasks.ExecutionHint.DEFAULT, null, task);
    }

    public ScanForDownloadedCovers(String coverFolder, FileSystem fileSystem, Set<String> coverFilePaths) {
        this.coverFolder = coverFolder;
        this.fileSystem = fileSystem;
        this.coverFilePaths = coverFilePaths;
    }

    @Override
    public void onExecuteInBackground(BackgroundTasks.Cancellation cancellation) {
        // A null folder or a null listing adds nothing and leaves the set as it was.
        if (coverFolder != null) {
            String[] entries = fileSystem.list(coverFolder);
            if (entries != null) {
                for (String entry : entries) {
                    // Stored as "<folder>/<name>" to match paths built by getCoverFilePathFor,
                    // e.g. "/c" and "cover_42_X.jpeg" give "/c/cover_42_X.jpeg". Every file in the
                    // folder is added, whatever its name.
                    coverFilePaths.add(String.format("%s/%s", coverFolder, entry));
                }
            }
        }
    }

    /**
     * Failures are ignored; the set keeps whatever paths were added before the error.
     */
    @Override
    public void onFailure(Throwable throwable) {
    }

}
