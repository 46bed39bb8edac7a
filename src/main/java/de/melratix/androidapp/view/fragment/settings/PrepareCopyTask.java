/*
 * Runs on a background thread before a storage move and decides what has to be copied between the
 * internal and external base locations. The checked value picks the direction: true copies from
 * internal to external, false from external to internal. After stopping playback and downloads, it
 * creates the four storage folders at both ends. It then collects the relative paths of files that
 * are missing at the destination or differ in length, and compares their total size with the free
 * space there. onPostExecute closes the progress dialog and then either shows the messages in an
 * error dialog that calls onError on OK, or calls onSuccess with the list, source and destination,
 * the same arguments CopyTask takes.
 */
package de.melratix.androidapp.view.fragment.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.melratix.library.R;

import de.melratix.androidapp.model.DownloadManager;
import de.melratix.androidapp.playerservice.MelratixMediaPlayer;
import de.melratix.androidapp.util.Preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import main.Main;

/**
 * PrepareCopyTask verifies the available space at the destination and checks if there are files which should be copied.
 * The status of this task is reported through an object of PrepareCopyStatus.
 */
class PrepareCopyTask extends AsyncTask<Void, Void, PrepareCopyStatus>
{
    /**
     * True makes the external location the destination and the internal one the source.
     */
    private           boolean         mCurrentCheckedValue;
    private           String          mInternal;
    private           String          mExternal;
    private ProgressDialog            mPrepareProgress;
    private final FragmentActivity contextActivity;

    public PrepareCopyTask(FragmentActivity fragmentActivity, boolean currentCheckedValue, String internal, String external)
    {
        this.contextActivity = fragmentActivity;
        this.mCurrentCheckedValue = currentCheckedValue;
        this.mInternal = internal;
        this.mExternal = external;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

        mPrepareProgress = new ProgressDialog(contextActivity);
        mPrepareProgress.setTitle(contextActivity.getString(R.string.app_name));
        mPrepareProgress.setMessage("Preparing the copy process, please wait...");
        // Cancelling this dialog cancels the task, so AsyncTask skips onPostExecute and neither
        // onError nor onSuccess is called.
        mPrepareProgress.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                cancel(true);
            }
        });
        mPrepareProgress.show();
    }

    @Override
    protected PrepareCopyStatus doInBackground(Void... params)
    {
        int currentMedium;

        if (mCurrentCheckedValue)
        {
            currentMedium = Preferences.StorageMedium.External.getValue();
        }
        else
        {
            currentMedium = Preferences.StorageMedium.Internal.getValue();
        }

        // Stopped here, on the background thread, before any folder is scanned or copied.
        killServices();
        // Comparing back to External makes isExternal equal to mCurrentCheckedValue.
        boolean isExternal = currentMedium == Preferences.StorageMedium.External.getValue();

        // Example: with the box checked, baseLocation is mExternal (the destination) and
        // oldBaseLocation is mInternal (the source).
        String baseLocation = mExternal;
        String oldBaseLocation = mInternal;

        if (!isExternal)
        {
            baseLocation = mInternal;
            oldBaseLocation = mExternal;
        }

        PrepareCopyStatus copyStatus = new PrepareCopyStatus();

        File newLocation = new File(baseLocation);
        if (!newLocation.exists())
        {
            newLocation.mkdirs();
        }

        List<String> mFileList = new ArrayList<String>();

        File oldTracksLocation = new File(oldBaseLocation, "tracks/");
        File oldImagesLocation = new File(oldBaseLocation, "cache/");
        File oldCoversLocation = new File(oldBaseLocation, "playlist_covers/");
        File oldAlbumArtLocation = new File(oldBaseLocation, "albumArt/");
        File newTracksLocation = new File(baseLocation, "tracks/");
        File newImagesLocation = new File(baseLocation, "cache/");
        File newCoversLocation = new File(baseLocation, "playlist_covers/");
        File newAlbumArtLocation = new File(baseLocation, "albumArt/");

        if (!newTracksLocation.exists())
        {
            newTracksLocation.mkdirs();
        }

        if (!newImagesLocation.exists())
        {
            newImagesLocation.mkdirs();
        }

        if (!newCoversLocation.exists())
        {
            newCoversLocation.mkdirs();
        }

        if (!newAlbumArtLocation.exists())
        {
            newAlbumArtLocation.mkdirs();
        }

        // The source folders are created as well; an empty folder then fails isDirectory and adds
        // nothing to the list.
        if (!oldTracksLocation.exists())
        {
            oldTracksLocation.mkdirs();
        }

        if (!oldImagesLocation.exists())
        {
            oldImagesLocation.mkdirs();
        }

        if (!oldCoversLocation.exists())
        {
            oldCoversLocation.mkdirs();
        }

        if (!oldAlbumArtLocation.exists())
        {
            oldAlbumArtLocation.mkdirs();
        }

        ArrayList<String> messages = new ArrayList<String>();
        // Stays true only if all four source folders are empty or missing. Any file found clears
        // it, even one that is then skipped.
        boolean noFiles = true;
        long spaceNeeded = 0;
        // Total size of the destination files that differ in length from their source, counted as
        // space the copy gets back.
        long filesToBeOverwritten = 0;

        if (isDirectory(oldTracksLocation))
        {
            for (File file : oldTracksLocation.listFiles())
            {
                noFiles = false;
                File doesItAlreadyExist = new File(newTracksLocation.getPath() + "/" + file.getName());
                if (!doesItAlreadyExist.exists())
                {
                    // A file missing at the destination is listed, and its full size is added to
                    // the space needed.
                    mFileList.add("tracks/" + file.getName());
                    spaceNeeded += file.length();
                }
                else if (doesItAlreadyExist.exists() && doesItAlreadyExist.isFile() && doesItAlreadyExist.length() != file.length())
                {
                    // A file present with a different length is listed again, and the old copy's
                    // size counts as freeable space; a file of equal length is not listed.
                    // Example: a 5 MB track found at the destination with 3 MB adds 5 MB needed
                    // and 3 MB to be overwritten.
                    mFileList.add("tracks/" + file.getName());
                    spaceNeeded += file.length();
                    filesToBeOverwritten += doesItAlreadyExist.length();
                }
            }
        }

        if (isDirectory(oldImagesLocation))
        {
            for (File file : oldImagesLocation.listFiles())
            {
                File doesItAlreadyExist = new File(newImagesLocation.getPath() + "/" + file.getName());
                noFiles = false;
                if (!doesItAlreadyExist.exists())
                {
                    mFileList.add("cache/" + file.getName());
                    spaceNeeded += file.length();
                }
                else if (doesItAlreadyExist.exists() && doesItAlreadyExist.isFile() && doesItAlreadyExist.length() != file.length())
                {
                    mFileList.add("cache/" + file.getName());
                    spaceNeeded += file.length();
                    filesToBeOverwritten += doesItAlreadyExist.length();
                }
            }
        }

        if (isDirectory(oldCoversLocation))
        {
            for (File file : oldCoversLocation.listFiles())
            {
                File doesItAlreadyExist = new File(newCoversLocation.getPath() + "/" + file.getName());
                noFiles = false;
                if (!doesItAlreadyExist.exists())
                {
                    mFileList.add("playlist_covers/" + file.getName());
                    spaceNeeded += file.length();
                }
                else if (doesItAlreadyExist.exists() && doesItAlreadyExist.isFile() && doesItAlreadyExist.length() != file.length())
                {
                    mFileList.add("playlist_covers/" + file.getName());
                    spaceNeeded += file.length();
                    filesToBeOverwritten += doesItAlreadyExist.length();
                }
            }
        }

        if (isDirectory(oldImagesLocation))
        {
            for (File file : oldImagesLocation.listFiles())
            {
                File doesItAlreadyExist = new File(newImagesLocation.getPath() + "/" + file.getName());
                noFiles = false;
                if (!doesItAlreadyExist.exists())
                {
                    mFileList.add("cache/" + file.getName());
                    spaceNeeded += file.length();
                }
                else if (doesItAlreadyExist.exists() && doesItAlreadyExist.isFile() && doesItAlreadyExist.length() != file.length())
                {
                    mFileList.add("cache/" + file.getName());
                    spaceNeeded += file.length();
                    filesToBeOverwritten += doesItAlreadyExist.length();
                }
            }
        }

        if (isDirectory(oldAlbumArtLocation))
        {
            for (File file : oldAlbumArtLocation.listFiles())
            {
                noFiles = false;
                File doesItAlreadyExist = new File(newAlbumArtLocation.getPath() + "/" + file.getName());
                if (!doesItAlreadyExist.exists())
                {
                    mFileList.add("albumArt/" + file.getName());
                    spaceNeeded += file.length();
                }
                else if (doesItAlreadyExist.exists() && doesItAlreadyExist.isFile() && doesItAlreadyExist.length() != file.length())
                {
                    mFileList.add("albumArt/" + file.getName());
                    spaceNeeded += file.length();
                    filesToBeOverwritten += doesItAlreadyExist.length();
                }
            }
        }

        // Example: if every source file is already at the destination with an equal length,
        // noFiles is false and the list is empty. The space check then passes with nothing needed,
        // and success carries an empty list.
        if (!noFiles)
        {
            // Example: 100 MB free plus 10 MB to be overwritten against 105 MB needed passes. An
            // exact tie fails because the comparison is strict.
            if (newLocation.getFreeSpace() + filesToBeOverwritten > spaceNeeded)
            {
                messages.clear();
                copyStatus.setMessages(messages);
                copyStatus.setSuccess(true);
                copyStatus.setFileCopyList(mFileList);
                copyStatus.setSourceDirectory(oldBaseLocation);
                copyStatus.setDestinationDirectory(baseLocation);
            }
            else
            {
                messages.clear();
                messages.add(contextActivity.getString(com.solo.v2.android.R.string.copy_insufficient_space_error));
                copyStatus.setMessages(messages);
                // On failure the list and the directories are left unset on the status.
                copyStatus.setSuccess(false);
            }
        }
        else
        {
            messages.clear();
            messages.add(contextActivity.getString(com.solo.v2.android.R.string.no_files_to_copy_error));
            copyStatus.setMessages(messages);
            copyStatus.setSuccess(false);
            // Only the nothing-to-copy case sets continueOnError, which onError receives when OK
            // is pressed.
            copyStatus.setContinueOnError(true);
        }

        return copyStatus;
    }

    private void killServices()
    {
        Main.get(MelratixMediaPlayer.class).stop();
        Main.get(DownloadManager.class).stopDownloads();
    }

    /**
     * True only for an existing directory with at least one entry, so the scans skip empty
     * folders.
     */
    private boolean isDirectory(File dirName)
    {
        if (dirName.exists() && dirName.exists() && dirName.isDirectory())
            return dirName.listFiles().length > 0;
        else
            return false;
    }

    @Override
    protected void onPostExecute(final PrepareCopyStatus copyStatus)
    {
        super.onPostExecute(copyStatus);

        // The progress dialog is closed first, whatever the status is.
        if (mPrepareProgress != null && mPrepareProgress.isShowing())
        {
            mPrepareProgress.dismiss();
            mPrepareProgress = null;
        }

        // A null status closes the dialog and reports nothing.
        if (copyStatus != null)
        {
            if (!copyStatus.isSuccess())
            {
                AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(contextActivity);
                errorDialogBuilder.setTitle(contextActivity.getString(com.melratix.library.R.string.app_name));

                StringBuilder errorMessageBuilder = new StringBuilder();
                int counter = 0;
                // Messages are joined with a newline between each pair, so two messages a and b
                // give a, newline, b.
                for (String message : copyStatus.getMessages())
                {
                    if (counter > 0)
                    {
                        errorMessageBuilder.append("\n");
                    }

                    errorMessageBuilder.append(message);
                    counter++;
                }

                errorDialogBuilder.setMessage(errorMessageBuilder.toString());
                errorDialogBuilder.setPositiveButton(contextActivity.getString(R.string.okay), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // onError runs only from the OK button; closing the dialog any other way
                        // calls no hook.
                        onError(copyStatus.isContinueOnError());
                    }
                });

                AlertDialog alertDialog = errorDialogBuilder.create();
                alertDialog.show();
            }
            else
            {
                onSuccess(copyStatus.getFileCopyList(), copyStatus.getSourceDirectory(), copyStatus.getDestinationDirectory());
            }
        }
    }

    /**
     * Empty here; onError and onSuccess act only where a subclass overrides them.
     */
    public void onError(boolean continueOnError)
    {
    }

    public void onSuccess(List<String> fileCopyList, String source, String destination)
    {
    }
}
