/*
 * Shows and edits cache settings kept in the "CachePref" shared preferences: whether auto caching
 * is on, whether radio is cached, and a cache size chosen as a percentage on a seek bar.
 * onActivityCreated sends an analytics screen view, finds the views through the activity and
 * writes the current values back with their defaults. It then wires listeners that save each
 * change at once. The size range comes from free external storage in whole GB, and each seek bar
 * step is one hundredth of it. Clearing goes through a confirm dialog and the static
 * cachingTracksManager, and the current usage shown comes from the static Space field.
 */
package de.melratix.androidapp.view.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.solo.v2.android.R;

import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.db.DownloadDb;
import de.melratix.androidapp.webserver.CachingTracksManager;

import events.Bus;

import main.Main;

/**
 * Fragment of the Cached-Management
 */
public class CacheManagementFragment extends Fragment {

    /**
     * Set in onActivityCreated. The single editor below is shared by all listeners, and each
     * apply() writes whatever was put into it.
     */
    SharedPreferences pref;
    Button btnClearAllCacheData;
    CheckBox cbEnableAutoCaching, cbCacheRadio;
    TextView tvCurrentCacheUsage,tvMaxCacheUsage, tvSelectedCacheUsage;
    SeekBar sbSelectedUsage;
    SharedPreferences.Editor editor;
    /**
     * Shown as the current cache usage in MB. It is only read here, once per onActivityCreated.
     */
    public static int Space = 0;
    /**
     * Static and shared. It must be assigned before the clear button's confirm dialog is accepted.
     */
    public static CachingTracksManager cachingTracksManager;

    public static Bus bus;
    public static DownloadDb downloadDb;
    public static MyMusicManager myMusicManager;

    public CacheManagementFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.cache_management);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cached_management, container, false);
    }

    /**
     * This method loads sets and saves all the preferences on the cache-management page. Its also responsible
     * for clearing all the cached files
     * @param savedInstanceState Bundle to receive data
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Sends a ScreenView hit to the tracker
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
        Tracker tracker = analytics.newTracker(Main.GoogleAnalyticsID);
        tracker.setScreenName("Cache Management");
        if (Main.GoogleAnalyticsShouldEnalbeAdId == 1)
        {
            tracker.enableAdvertisingIdCollection(true);
        }
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // MODE_PRIVATE is reached through the activity instance. The value is the same constant as
        // Context.MODE_PRIVATE.
        pref = getActivity().getSharedPreferences("CachePref", getActivity().MODE_PRIVATE);
        editor = pref.edit();

        // The views are looked up in the activity's hierarchy, which contains this fragment's
        // inflated layout by the time onActivityCreated runs.
        cbEnableAutoCaching = (CheckBox)getActivity().findViewById(R.id.cbEnableAutoCaching);
        cbCacheRadio  = (CheckBox)getActivity().findViewById(R.id.cbCacheRadio);

        tvSelectedCacheUsage = (TextView)getActivity().findViewById(R.id.tvSelectedCacheUsage);
        tvMaxCacheUsage = (TextView)getActivity().findViewById(R.id.tvMaxCacheUsage);
        tvCurrentCacheUsage = (TextView)getActivity().findViewById(R.id.tvCurrentCacheUsage);

        sbSelectedUsage = (SeekBar)getActivity().findViewById(R.id.sbSelectedUsage);

        btnClearAllCacheData = (Button)getActivity().findViewById(R.id.btnClearAllCachedData);


        btnClearAllCacheData.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(CacheManagementFragment.this.getActivity());
                builder.setMessage(R.string.clear_cached_songs_confirm_msg);
                builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        cachingTracksManager.clearCachedStreams();
                    // The size is re-read after clearing and shown in MB by integer division. For
                    // example, 5,767,168 bytes gives 5632, then 5 MB.
                    tvCurrentCacheUsage.setText(cachingTracksManager.getCachedStreamsSize()/1024/1024+" MB");
                }
            });
            // Cancel only closes the dialog and leaves the cache as it is.
            builder.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();

        }
    });



        //**************************
        // Set values
        //**************************
        //set enablecaching
       try
       {
            // The default is true when the key is absent. Writing it back stores the key
            // explicitly, and the radio checkbox is enabled only while caching is on.
            if (pref.getBoolean("Enable",true) == true)
            {
                editor.putBoolean("Enable",true);
                editor.apply();
                cbEnableAutoCaching.setChecked(true);
                cbCacheRadio.setEnabled(true);
            }
            else
            {
                editor.putBoolean("Enable",false);
                editor.apply();
                cbEnableAutoCaching.setChecked(false);
                cbCacheRadio.setEnabled(false);
            }
        }
        catch (Exception ex)
        {
            // If reading fails, for example because "Enable" was stored as another type, caching
            // is saved as off. The radio checkbox's enabled state is left as it was.
            editor.putBoolean("Enable",false);
            editor.apply();
            cbEnableAutoCaching.setChecked(false);
        }
        try
        {
            // Radio caching defaults to off when the key is absent.
            if (pref.getBoolean("CacheRadio",false) == true)
            {
             editor.putBoolean("CacheRadio",true);
            editor.apply();
            cbCacheRadio.setChecked(true);
        }
        else {
            editor.putBoolean("CacheRadio", false);
            editor.apply();
            cbCacheRadio.setChecked(false);
        }
        }
        catch (Exception ex)
        {
            editor.putBoolean("CacheRadio", false);
            editor.apply();
            cbCacheRadio.setChecked(false);
        }

        //**************************
        // Cb-Listener
        //**************************
        //Enable Caching state changed
        cbEnableAutoCaching.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("Enable",isChecked);
                editor.apply();

                // Only the radio checkbox's enabled state follows this. Its checked value and the
                // saved "CacheRadio" are left as they are.
                if (isChecked) {
                    cbCacheRadio.setEnabled(true);
                } else {
                    cbCacheRadio.setEnabled(false);;
                }
            }
        });
        //Cache Radio state changed
        cbCacheRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("CacheRadio",isChecked);
                editor.apply();
            }
        });

        //**************************
        // CurrentCacheUsage
        //**************************
        try
        {
            if (Space != 0)
            {
                tvCurrentCacheUsage.setText(Space+" MB");
            }
            else
            {
               tvCurrentCacheUsage.setText("0 MB");
            }
        }
        catch (Exception ex)
        {
            tvCurrentCacheUsage.setText("0 MB");
        }

        //**************************
        // MaxCacheUsage
        //**************************
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Both factors are cast to long before multiplying. For example, 4096-byte blocks times
        // 1,000,000 free blocks is 4,096,000,000, which is more than an int can hold.
        long bytesAvailable = (long) stat.getBlockSize() * (long) stat.getFreeBlocks();
        // Divides by 1048576, which is 1024 × 1024, turning bytes into whole MB.
        long megAvailable = bytesAvailable / 1048576;

        // The label shows whole GB. For example, 20,480 MB shows "20".
        tvMaxCacheUsage.setText(""+ (megAvailable/1024));
        // The cast applies to megAvailable before the division, giving the same whole GB as the
        // label.
        int maxCacheUsage = (int)megAvailable/1024;
        // GB per seek bar step: 20 GB gives 0.2 per step.
        final float hundreth = maxCacheUsage/100.0F; //100 is used for 100%

        //**************************
        // SelectedCacheUsage
        //**************************
        try
        {
            // The default is 10 steps. With 20 GB free, the label shows round(10 × 0.2) = 2.
            int intSelectedUsage = pref.getInt("SelectedUsage",10);

            tvSelectedCacheUsage.setText(""+ Math.round(intSelectedUsage * hundreth));

                sbSelectedUsage.setProgress(intSelectedUsage);

                // "MaxUsage" is not written here. Because the seek bar listener is attached
                // afterwards, setProgress above does not trigger it either.
                editor.putInt("SelectedUsage", intSelectedUsage);
                editor.apply();
        }
        catch (Exception ex)
        {
            tvSelectedCacheUsage.setText("0");
            sbSelectedUsage.setProgress(0);
        }

        sbSelectedUsage.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each change stores the raw step in "SelectedUsage" and the rounded GB in
                // "MaxUsage". For example, step 35 with 20 GB free gives 7. Changes made in code
                // count too, since fromUser is not checked.
                tvSelectedCacheUsage.setText(""+ Math.round(progress * hundreth));
                editor.putInt("SelectedUsage", progress);
                editor.putInt("MaxUsage",Math.round(progress * hundreth));
                editor.apply();
            }

            // Nothing happens on touch start or stop. Saving already happens on every progress
            // change.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });



    }
}
