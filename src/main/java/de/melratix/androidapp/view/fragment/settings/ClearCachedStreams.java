/*
 * A settings row whose Manage button opens CacheManagementFragment. Each click copies the caching
 * manager, bus, music manager, download database and the current cache size into that fragment's
 * static fields. It then swaps the fragment into fragment_container with slide animations and puts
 * the transaction on the back stack, so Back returns to the settings screen.
 */
package de.melratix.androidapp.view.fragment.settings;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.solo.v2.android.R;

import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.db.DownloadDb;
import de.melratix.androidapp.view.fragment.CacheManagementFragment;
import de.melratix.androidapp.view.preferences.ButtonPreference;
import de.melratix.androidapp.webserver.CachingTracksManager;

import events.Bus;

public class ClearCachedStreams extends ButtonPreference {


    public ClearCachedStreams(final UserSettingsFragment context, final CachingTracksManager cachingTracksManager, final Bus bus, final MyMusicManager myMusicManager, final DownloadDb downloadDb) {
        super(context.getString(R.string.cache_management),
                context.getString(R.string.cache_management_summary),
                context.getString(R.string.Manage),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Fragment.instantiate builds the fragment through its no-argument
                        // constructor, so the dependencies reach it through static fields assigned
                        // before the transaction commits.
                        CacheManagementFragment.cachingTracksManager = cachingTracksManager;
                        CacheManagementFragment.bus = bus;
                        CacheManagementFragment.myMusicManager = myMusicManager;
                        CacheManagementFragment.downloadDb = downloadDb;


                        String fragmentClassName = CacheManagementFragment.class.getName();

                        FragmentActivity fragmentActivity = context.getActivity();
                        Fragment frag = Fragment.instantiate(fragmentActivity, fragmentClassName);

                        // The size is computed on every click, so it reflects the cache at the
                        // moment the screen opens.
                        CacheManagementFragment.Space = getUsedSpace(cachingTracksManager);

                        // The back stack entry is named after the fragment class. The four
                        // animations cover enter and exit, plus the reverse pair used when popping
                        // back.
                        fragmentActivity.getSupportFragmentManager()
                                .beginTransaction()
                                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                                .replace(R.id.fragment_container, frag)
                                .addToBackStack(fragmentClassName)
                                .commit();
                    }
                });
    }


    /**
     * Calculate the size of the cached streams in megabytes.
     */
    private static int getUsedSpace(CachingTracksManager cachingTracksManager) {
        // Two divisions by 1024 turn bytes into megabytes and the fraction is dropped, so
        // 5,767,168 bytes gives 5.
        return (int) (cachingTracksManager.getCachedStreamsSize() / 1024 / 1024);
    }
}
