/*
 * Copies a list of relative file paths from a source directory to a destination directory on a
 * background thread, while a progress dialog shows how many files are done. The constructor fixes
 * the list, the total and the progress format. onPreExecute shows the dialog, doInBackground
 * copies and publishes the running count, and onPostExecute reports through the onSuccess or
 * onError hooks and then closes the dialog. If every listed file is counted, the files in the four
 * storage folders at the source are deleted; otherwise those at the destination are deleted.
 * Cancelling the dialog stops the loop before the next file and reaches onError through
 * onCancelled.
 */
package de.melratix.androidapp.view.fragment.settings;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.google.common.io.ByteStreams;
import com.solo.v2.android.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

class CopyTask extends AsyncTask<Void, Integer, Boolean>
{
    private ProgressDialog mProgressDialog;
    private List<String>  mFileCopyList;
    private final FragmentActivity fragmentActivity;
    private String        mSourceDirectory;
    private String        mDestinationDirectory;
    private int           mTotalFiles;
    /**
     * Used only for the first dialog message, so the dialog opens with 1 of the total; later
     * messages use the successful count instead.
     */
    private int           mCurrentFile     = 1;
    /**
     * Counts files copied or already present at the destination, and a failed copy lowers it by
     * one. The run succeeds only if this ends equal to mTotalFiles.
     */
    private int           mSuccessfulFiles = 0;
    /**
     * Set by the dialog's cancel listener on the UI thread and read by the copy loop before each
     * file.
     */
    private boolean       mIsCancelled     = false;
    private String        mFileProgress;

    public CopyTask(FragmentActivity fragmentActivity, List<String> fileCopyList, String source, String destination)
    {
        this.fragmentActivity = fragmentActivity;
        this.mFileCopyList = fileCopyList;
        this.mTotalFiles = fileCopyList.size();
        this.mSourceDirectory = source;
        this.mDestinationDirectory = destination;

        // The string resource is used as a format with two arguments: the current count, then the
        // total.
        this.mFileProgress = fragmentActivity.getString(R.string.copying_files_x_of_y);
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

        mProgressDialog = new ProgressDialog(fragmentActivity);
        mProgressDialog.setTitle(fragmentActivity.getString(com.melratix.library.R.string.app_name));
        mProgressDialog.setMessage(String.format(mFileProgress, String.valueOf(mCurrentFile), String.valueOf(mTotalFiles)));

        // Cancelling the dialog cancels the task, so AsyncTask calls onCancelled instead of
        // onPostExecute. It also sets the flag that the copy loop checks.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                cancel(true);
                mIsCancelled = true;
            }
        });

        mProgressDialog.show();
    }

    @Override
    protected void onCancelled()
    {
        super.onCancelled();
        // Runs in place of onPostExecute after cancel, so a cancelled copy reports through the
        // same onError hook as a failed one; the cancelled dialog has already closed itself.
        onError();
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        boolean result = false;

        for (String sourceFileString : mFileCopyList)
        {
            // Returning here skips both cleanups below, so the files copied so far stay at both
            // locations.
            if (mIsCancelled)
            {
                result = false;
                return result;
            }

            File sourceFile = new File(mSourceDirectory, sourceFileString);
            // A listed file that does not exist at the source is neither copied nor counted. That
            // keeps the count below the total and sends the run to the destination cleanup.
            if (sourceFile.exists())
            {
                InputStream in = null;
                OutputStream out = null;

                File destinationFile = new File(mDestinationDirectory, sourceFileString);

                try
                {
                    // a file already present at the destination is not copied again but counts as copied
                    if (!destinationFile.exists())
                    {
                        destinationFile.createNewFile();

                        in = new FileInputStream(sourceFile);
                        out = new FileOutputStream(destinationFile);

                        ByteStreams.copy(in, out);
                    }

                    mSuccessfulFiles++;
                    // The successful count is published rather than a list position, so the
                    // message reads count of total.
                    publishProgress(mSuccessfulFiles);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    // Example with three listed files where the third copy fails: the count goes
                    // 1, 2, then back to 1. That is not 3, so onProcessCancelled clears the
                    // destination and false is returned.
                    mSuccessfulFiles--;
                }
                finally
                {
                    // Each stream is closed in its own try, so an error while closing one still
                    // lets the other be closed.
                    if (in != null)
                    {
                        try
                        {
                            in.close();
                        }
                        catch (Exception e)
                        {
                        }
                    }

                    if (out != null)
                    {
                        try
                        {
                            out.flush();
                            out.close();
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
            }
        }

        // With an empty list the total is 0 and the count stays 0, so this branch runs: it deletes
        // the source files and returns true. Both cleanups run here on the background thread,
        // before onPostExecute.
        if (mSuccessfulFiles == mTotalFiles)
        {
            onProcessComplete(mSourceDirectory);
            result = true;
        }
        else
        {
            onProcessCancelled(mDestinationDirectory);
            result = false;
        }

        return result;
    }

    @Override
    protected void onProgressUpdate(Integer... values)
    {
        super.onProgressUpdate(values);

        // Progress can arrive after a cancel has closed the dialog, so the message is set only
        // while the dialog is showing.
        if (mProgressDialog != null && mProgressDialog.isShowing())
        {
            mProgressDialog.setMessage(String.format(mFileProgress, String.valueOf(values[0]), String.valueOf(mTotalFiles)));
        }
    }

    @Override
    protected void onPostExecute(Boolean aBoolean)
    {
        super.onPostExecute(aBoolean);

        // A null result is handled the same way as false.
        if (aBoolean != null)
        {
            if (aBoolean)
            {
                onSuccess(mSuccessfulFiles, mTotalFiles);
            }
            else
            {
                onError();
            }
        }
        else
        {
            onError();
        }

        if (mProgressDialog != null && mProgressDialog.isShowing())
        {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Empty here; onSuccess and onError do something only where a subclass overrides them.
     * onSuccess receives the final count and the total, which are equal whenever it is called.
     */
    public void onSuccess(int successfulFiles, int totalFiles)
    {
    }

    public void onError()
    {
    }

    /**
     * Called after all files were copied to the new storage location.
     * Deletes the files in the app's storage folders at the old location.
     */
    public static void onProcessComplete(String oldLocation)
    {
        // Deletes only the entries directly inside tracks, cache, playlist_covers and albumArt;
        // the folders themselves stay. A delete that fails is passed over without notice.
        File tracksLocation = new File(oldLocation, "tracks/");
        if (tracksLocation.exists())
        {
            for (File file : tracksLocation.listFiles())
            {
                if (file.exists())
                {
                    try
                    {
                        file.delete();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }

        File imagesLocation = new File(oldLocation, "cache/");
        if (imagesLocation.exists())
        {
            for (File file : imagesLocation.listFiles())
            {
                if (file.exists())
                {
                    try
                    {
                        file.delete();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }

        File playlistCovers = new File(oldLocation, "playlist_covers/");
        if (playlistCovers.exists())
        {
            for (File file : playlistCovers.listFiles())
            {
                if (file.exists())
                {
                    try
                    {
                        file.delete();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }

        File thumbnails = new File(oldLocation, "albumArt/");
        if (thumbnails.exists())
        {
            for (File file : thumbnails.listFiles())
            {
                if (file.exists())
                {
                    try
                    {
                        file.delete();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
    }

    /**
     * Called when not all files could be copied to the new storage location.
     * Deletes the files in the app's storage folders at the new location.
     */
    public static void onProcessCancelled(String newLocation)
    {
        // Works like onProcessComplete but on the destination, so after a partial copy the new
        // location's folders are emptied, including files that were there before the copy.
        File tracksLocation = new File(newLocation, "tracks/");
        if (tracksLocation.exists())
        {
            for (File file : tracksLocation.listFiles())
            {
                if (file.exists())
                {
                    try
                    {
                        file.delete();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }

        File imagesLocation = new File(newLocation, "cache/");
        if (imagesLocation.exists())
        {
            for (File file : imagesLocation.listFiles())
            {
                if (file.exists())
                {
                    try
                    {
                        file.delete();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }

        File playlistCovers = new File(newLocation, "playlist_covers/");
        if (playlistCovers.exists())
        {
            for (File file : playlistCovers.listFiles())
            {
                if (file.exists())
                {
                    try
                    {
                        file.delete();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }

        File thumbnails = new File(newLocation, "albumArt/");
        if (thumbnails.exists())
        {
            for (File file : thumbnails.listFiles())
            {
                if (file.exists())
                {
                    try
                    {
                        file.delete();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
    }
}
