/*
 * A settings row whose summary shows the whole megabytes the downloaded streams take, with a clear
 * button. The button opens a confirmation dialog, and its OK deletes the streams through
 * CachingTracksManager and rewrites the summary. The size is read through getUsedSpace twice: once
 * when the row is built and again after each clear.
 */
package de.melratix.androidapp.view.fragment.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.solo.v2.android.R;

import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.db.DownloadDb;
import de.melratix.androidapp.view.preferences.ButtonPreference;
import de.melratix.androidapp.webserver.CachingTracksManager;

import events.Bus;

/**
 * The settings row beside ClearCachedStreams for downloaded songs: it shows the space they use
 * and, once confirmed, deletes them.
 */
public class ClearSpaceUsed extends ButtonPreference {


    public ClearSpaceUsed(final UserSettingsFragment context, final CachingTracksManager cachingTracksManager, final Bus bus, final MyMusicManager myMusicManager, final DownloadDb downloadDb) {
        // Title, summary, button label and click listener are passed to ButtonPreference in that
        // order. The summary's size is computed once, here, when the preference is constructed.
        super(context.getString(R.string.space_used),
                context.getString(R.string.space_used_summary, getUsedSpace(cachingTracksManager)),
                context.getString(R.string.clear),
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context.getActivity());
                        builder.setMessage(R.string.clear_space_used_confirm_msg);
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Clearing happens before the size is read again below, so the
                                // summary shows what is left after the deletion.
                                cachingTracksManager.clearDownloadStreams();

                                // The summary is in the row that holds this button; it is shown
                                // again with the size left after clearing.
                                View row = v;
                                // Walks up from the clicked button through its parents, since
                                // findViewById searches a view and its descendants. It stops at
                                // the first ancestor whose subtree holds R.id.summary.
                                while (row.findViewById(R.id.summary) == null) {
                                    row = (View) row.getParent();
                                }
                                ((TextView) row.findViewById(R.id.summary)).setText(context.getString(R.string.space_used_summary, getUsedSpace(cachingTracksManager)));
                            }
                        });
                        // Cancel has no listener, so it only closes the dialog and nothing is
                        // deleted.
                        builder.setNegativeButton(android.R.string.cancel, null);
                        builder.create().show();
                    }
                });
    }


    /**
     * Calculate the size of the downloaded streams in whole megabytes.
     */
    private static int getUsedSpace(CachingTracksManager cachingTracksManager) {
        // Both divisions are on the long and truncate before the narrowing to int: 5,767,168 bytes
        // gives 5632 KB, then 5 MB, not 5.5.
        return (int) (cachingTracksManager.getDownloadedStreamsSize() / 1024 / 1024);
    }
}
