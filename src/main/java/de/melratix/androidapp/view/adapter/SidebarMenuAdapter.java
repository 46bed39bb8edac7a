/*
 * Builds the navigation drawer list as one CWAC MergeAdapter: a profile row, then Discovery, My
 * Music and Settings sections, each with a header and a divider, and finally a playlists section
 * behind a tri-state wrapper. The constructor builds one immutable list of menu descriptions, and
 * each section adapter shows a fixed slice of it, so the order of the add calls decides which rows
 * land in which section. Rows read the shared fields currentFragment and offlineModeEnabled when
 * they are drawn, to highlight the screen on show and to dim rows in offline mode. Otto handlers
 * forward playlist events to the playlist adapter and refresh the active-downloads count and the
 * offline flag. setLoading, setLoaded and setError drive the playlist section's state.
 */
package de.melratix.androidapp.view.adapter;

import Permissions.PermissionPolicy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import caching.CachedTrackData;

import com.commonsware.cwac.merge.MergeAdapter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.solo.v2.android.R;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.downloadservice.events.DownloadCountChangedEvent;
import de.melratix.androidapp.downloadservice.events.TracksContainerDownloadStatusChangedEvent;
import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.CurrentProfile;
import de.melratix.androidapp.model.DownloadManager;
import de.melratix.androidapp.model.FavoritedStatusChangedEvent;
import de.melratix.androidapp.model.FavoritesManager;
import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.db.DownloadDb;
import de.melratix.androidapp.model.domain.Playlist;
import de.melratix.androidapp.model.domain.User;
import de.melratix.androidapp.playerservice.events.CurrentTrackChangedEvent;
import de.melratix.androidapp.util.Branding;
import de.melratix.androidapp.view.activity.LoginActivity;
import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.view.fragment.ArtistRadioFragment;
import de.melratix.androidapp.view.fragment.ChartsFragment;
import de.melratix.androidapp.view.fragment.ChartsTipsViewFragment;
import de.melratix.androidapp.view.fragment.DashboardFragment;
import de.melratix.androidapp.view.fragment.DownloadQueueFragment;
import de.melratix.androidapp.view.fragment.GenreFragment;
import de.melratix.androidapp.view.fragment.GenreRadioFragment;
import de.melratix.androidapp.view.fragment.MyMusicFragment;
import de.melratix.androidapp.view.fragment.MyMusicFragment_Albums;
import de.melratix.androidapp.view.fragment.MyMusicFragment_Playlist;
import de.melratix.androidapp.view.fragment.MyMusicFragment_Songs;
import de.melratix.androidapp.view.fragment.ProfilesHeaderFragment;
import de.melratix.androidapp.view.fragment.TrackListFragment;
import de.melratix.androidapp.view.fragment.WhatsNewFragment;
import de.melratix.androidapp.view.fragment.settings.UserSettingsFragment;
import de.melratix.androidapp.view.loading.two_stage.TwoStageLoaderResult;
import de.melratix.androidapp.view.util.EntityDisplayStrategies2;
import de.melratix.androidapp.view.util.TriStateMergeAdapter;
import de.melratix.androidapp.view.util.ViewUtils;
import de.melratix.androidapp.view.view.CircularImageView;
import de.melratix.androidapp.view.view.CircularImageView3;

import domain.exceptions.ApiException;

import events.OfflineModeChangedEvent;

import java.util.List;

/**
 * Extends MergeAdapter so the ListView sees every section as one continuous list, with positions
 * running through each added view or adapter in the order it was added.
 */
public class SidebarMenuAdapter extends MergeAdapter {

    /**
     * Last raw value returned by getProfileSummary, written from the worker thread started in
     * profileButtonSetup.
     */
    String messsagcount;
    /**
     * Set by offlineModeChanged and read only while rows are being built, so rows already on
     * screen keep their opacity until the list builds them again.
     */
    private boolean offlineModeEnabled;
    private final Context context;
    private final AuthenticationManager authenticationManager;
    private final LayoutInflater layoutInflater;

    private final EntityAdapter2<Playlist> playlistsAdapter;
    private final TriStateMergeAdapter playlistsMergeAdapter;
    /**
     * Latest count from DownloadCountChangedEvent, shown in the second line of the Active
     * Downloads row.
     */
    private int activeDownloads = 0;
    /**
     * The view currently showing position 0 of the settings section, kept so downloadCountChanged
     * can update its text in place; cleared when that view is recycled for another position.
     */
    private View activeDownloadsRow;
    /**
     * Simple name of the screen on show, compared by the section adapters to pick the highlighted
     * row; the initial empty value matches no row.
     */
    private String currentFragment = "";
    /**
     * All menu rows in a fixed order: indices 0 to 5 are Discovery, 6 to 9 My Music, 10 Active
     * Downloads, then the optional entries.
     */
    public final ImmutableList<MenuDescription> sidebarItems;
    /**
     * Copied from SidebarActivity.shouldDisplayButton each time a navigation row is built; the
     * value 1 adds the upgrade button under the profile row.
     */
    public int shouldDisplayUpgradeButton = 0;

    View viewUpgradeButton;
    View viewMyProfile;

    /**
     * Slice bounds into sidebarItems. The constructor adds six Discovery items and four My Music
     * items before anything conditional, so 6 and 10 split them exactly, and inserting an item
     * earlier shifts every section. ProfileCountMax 1 only gives the profile section one row,
     * because that row's item is never drawn.
     */
    public int ProfileCountMax = 1;
    public int DiscoveryCountMax = 6;
    public int MyMusicCountMax = 10;
    public FragmentManager fragmentManager;
    public final Activity activity;
    public final MelratixApi api;

    /**
     * Only stores the name; the highlight changes when the list next calls getView, for example
     * after notifyDataSetChanged.
     */
    public void setCurrentFragment(String currentFragment) {
        this.currentFragment = currentFragment;
    }

    /**
     * Builds the item list, then adds the sections to the merge adapter in display order. The
     * download, favorites, music, db and cache parameters are used only by the playlist adapter
     * builder.
     */
    public SidebarMenuAdapter(
            Context context,
            DownloadManager downloadManager,
            FavoritesManager favoritesManager,
            DownloadDb downloadDb,
            MyMusicManager myMusicManager,
            CachedTrackData cachedTrackData,
            User user,
            PermissionPolicy permissions,
            AuthenticationManager authenticationManager,MelratixApi _api,Activity _activity, FragmentManager _fragmentManager
    ) {
        this.context = context;
        activity = _activity;
        this.authenticationManager = authenticationManager;

        // An empty or missing id keeps the feedback row out of the list.
        String hockeyKitAppId = context.getString(R.string.hockeykit_app_id);
        Intent hockeyKit = new Intent();

        api = _api;
        fragmentManager = _fragmentManager;

        // The order of the add calls below is the contract for the subList slices taken by the
        // section adapters.
        ImmutableList.Builder<MenuDescription> sidebarItemsBuilder = ImmutableList.builder();

        // -- Discover Navigation
        sidebarItemsBuilder.add(new MenuDescription(
                R.string.activities_discover_title,
                R.drawable.menu_discover,
                WhatsNewFragment.class,
                "discover"
        ).setDisabledInOfflineMode());

        // Top Chart Songs
        TrackListFragment.chartsFragment(context);
        sidebarItemsBuilder.add(new MenuDescription(
                R.string.activities_top_10,
                R.drawable.trending_icon,
                ChartsFragment.class,
                "mymusiccharts1"
        ).setDisabledInOfflineMode());

        // Genres
        sidebarItemsBuilder.add(new MenuDescription(
                R.string.genres_title,
                R.drawable.genre_icon,
                GenreFragment.class,
                "mymusiccharts"
        ).setDisabledInOfflineMode());

        // Charts and Tips
        sidebarItemsBuilder.add(new MenuDescription(
                R.string.charts_and_tips,
                R.drawable.charts_icon,
                ChartsTipsViewFragment.class,
                "chartsandtips"
        ).setDisabledInOfflineMode());

        // Artist Radio
        sidebarItemsBuilder.add(new MenuDescription(
                R.string.activities_artist_radio_title,
                R.drawable.menu_artist_radio_white,
                ArtistRadioFragment.class,
                "side_bar_artist_radio"
        ).setDisabledInOfflineMode());

        // Genre Radio
        sidebarItemsBuilder.add(new MenuDescription(
                R.string.activities_genre_radio_title,
                R.drawable.menu_genre_radio_white,
                GenreRadioFragment.class,
                "side_bar_genre_radio"
        ).setDisabledInOfflineMode());

        // -- My Music Navigation
        // My Artists
        sidebarItemsBuilder.add(new MenuDescription(
                R.string.tabs_artists,
                R.drawable.side_menu_artist,
                MyMusicFragment.class,
                "mymusic"
        ).setDisabledInOfflineMode());

        // My Albums
        sidebarItemsBuilder.add(new MenuDescription(
                R.string.tabs_albums,
                R.drawable.side_menu_album,
                MyMusicFragment_Albums.class,
                "mymusic"
        ));

        // My Tracks
        sidebarItemsBuilder.add(new MenuDescription(
                R.string.tabs_tracks,
                R.drawable.side_menu_songs,
                MyMusicFragment_Songs.class,
                "mymusic"
        ));

        // My Playlists
        sidebarItemsBuilder.add(new MenuDescription(
                R.string.tabs_playlists,
                R.drawable.side_menu_playlists,
                MyMusicFragment_Playlist.class,
                "mymusic"
        ));

        // Active Downloads
        sidebarItemsBuilder.add(new MenuDescription(
                R.string.active_downloads,
                R.drawable.menu_downloads,
                DownloadQueueFragment.class,
                "activedownloads"
        ).setDisabledInOfflineMode());

        // -- Settings Navigation
        // Settings
        if (permissions.addSettingsMenuItem()) {
            // Optional items start at index 11, after Active Downloads, so they never shift the
            // Discovery or My Music slices. When present, this is settings position 1, which is
            // highlighted for UserSettingsFragment.
            sidebarItemsBuilder.add(new MenuDescription(
                    R.string.activities_settings_title,
                    R.drawable.menu_settings,
                    UserSettingsFragment.class,
                    "settings"
            ));
        }

        // HockeyKit Feedback
        try {
            // Added only when the app id is non-empty and the allow_feedback boolean is true. If
            // that boolean resource does not exist, the NotFoundException is swallowed and the row
            // is left out. This item targets an Intent instead of a class.
            if (!Strings.isNullOrEmpty(hockeyKitAppId)
                    && context.getResources().getBoolean(R.bool.allow_feedback)) {
                sidebarItemsBuilder.add(new MenuDescription(
                        R.string.feedback_menu_title,
                        R.drawable.menu_feedback,
                        hockeyKit
                ));
            }
        } catch (Resources.NotFoundException ex) {
            /* ignore */
        }

        // Login
        if (permissions.addLoginMenuItem()) {
            // Login and brand rows are alternatives: a brand row can appear only when the login
            // item is not permitted.
            sidebarItemsBuilder.add(new MenuDescription(
                    R.string.login,
                    R.drawable.login_icon,
                    LoginActivity.class,
                    null
            ));
        } else {
            // The brand image is chosen from the user's partner; a resource id of 0 means there is
            // none, so no row is added. Brand rows use the one-argument constructor, which sets
            // brandId and makes getView inflate the image layout.
            Branding branding = Branding.getBranding(user.getPartner());

            int brandImage = branding.getBrandingImageResourceId();
            if (brandImage != 0) {
                sidebarItemsBuilder.add(new MenuDescription(brandImage));
            }
        }

        // Logout
        if (permissions.addLogoutMenuItem()) {
            // Logout also targets LoginActivity with no fragment tag, like the login row.
            sidebarItemsBuilder.add(new MenuDescription(
                    R.string.log_out,
                    R.drawable.logout_icon,
                    LoginActivity.class,
                    null
            ));
        }

        // Frozen here; the section adapters hold subList views of this immutable list.
        sidebarItems = sidebarItemsBuilder.build();

        // Uses the dark sidebar theme, so every header, row and placeholder inflated through this
        // inflater gets it.
        layoutInflater = ViewUtils.buildLocalInflater(context, R.style.MelratixTheme_Dark);


        View myProfileSectionHeader = ViewUtils.createSidebarHeader(
                context, layoutInflater, context.getString(R.string.profile_title)
        );
        // Passing false registers the header as a disabled row, so it cannot be selected or
        // clicked.
        addView(myProfileSectionHeader, false);
        // The profile section has one row, which builds the profile button and the optional
        // upgrade button.
        addAdapter(new ProfileNavigationAdapter());
        addView(createDivider(context));

        View discoverSectionHeader = ViewUtils.createSidebarHeader(
                context, layoutInflater, context.getString(R.string.activities_discovery)
        );

        // Discover Section
        addView(discoverSectionHeader,false);
        addAdapter(new DiscoveryNavigationAdapter());
        addView(createDivider(context));

        View myMusicSectionHeader = ViewUtils.createSidebarHeader(
                context, layoutInflater, context.getString(R.string.activities_my_music_title)
        );

        // My Music Section
        addView(myMusicSectionHeader, false);
        addAdapter(new MyMusicNavigationAdapter());
        addView(createDivider(context));

        // Settings Section
        View settingsSectionHeader = ViewUtils.createSidebarHeader(
                context, layoutInflater, context.getString(R.string.activities_settings_title)
        );
        addView(settingsSectionHeader, false);
        addAdapter(new SettingsNavigationAdapter());
        addView(createDivider(context));


        // Playlists Section
        View playlistsSectionHeader = ViewUtils.createSidebarHeader(
                context, layoutInflater, context.getString(R.string.tabs_playlists)
        );
        addView(playlistsSectionHeader, false);

        // Playlist rows are built by EntityAdapter2 with the managers it needs to show download,
        // favorite and library state; the row height is the entity_row_height dimension truncated
        // to whole pixels.
        playlistsAdapter = new EntityAdapter2.Builder<>(
                context, EntityDisplayStrategies2.PLAYLIST_DISPLAY_STRATEGY, layoutInflater
        )
                .downloadManager(downloadManager)
                .favoritesManager(favoritesManager)
                .myMusicManager(myMusicManager)
                .downloadDb(downloadDb)
                .cachedTrackData(cachedTrackData)
                .rowHeight(((int) context.getResources().getDimension(R.dimen.entity_row_height)))
                .build();

        // Wraps the playlist adapter so the section shows the empty, loading or error view
        // according to the state set through setLoading, setLoaded and setError.
        playlistsMergeAdapter = TriStateMergeAdapter.builder()
                .emptyView(layoutInflater.inflate(R.layout.empty, null))
                .loadingView(layoutInflater.inflate(R.layout.loading, null))
                .errorView(layoutInflater.inflate(R.layout.error, null))
                .listAdapter(playlistsAdapter)
                .build();

        // Added last, so playlists always follow the Settings section.
        addAdapter(playlistsMergeAdapter);
    }

    /**
     * Full-width separator about 1 dp high, rounded to whole pixels, in the row divider colour.
     * AbsListView params are used because the view is placed directly in a list.
     */
    private View createDivider(Context context) {
        View divider = new View(context);
        divider.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                Math.round(ViewUtils.pxFromDp(context, 1))
        ));
        divider.setBackgroundColor(context.getResources().getColor(R.color.search_row_divider));
        return divider;
    }

    /**
     * Replaces the playlist rows, hides that adapter's divider, and moves the wrapper to its
     * loaded state for the Second stage.
     */
    public void setPlaylists(ImmutableList<Playlist> playlists) {
        playlistsAdapter.replaceValues(playlists);
        playlistsAdapter.setDividerVisible(false);
        setLoaded(TwoStageLoaderResult.Stage.Second);
    }

    /**
     * Otto calls the handlers below while this adapter is registered on a bus. The three playlist
     * handlers only forward the event to the playlist adapter.
     */
    @Subscribe
    public void favoriteStatusChanged(FavoritedStatusChangedEvent event) {
        playlistsAdapter.favoriteStatusChanged(event);
    }

    @Subscribe
    public void containerDownloadStatusChanged(TracksContainerDownloadStatusChangedEvent event) {
        playlistsAdapter.containerDownloadStatusChanged(event);
    }

    @Subscribe
    public void currentTrackChanged(CurrentTrackChangedEvent event) {
        playlistsAdapter.currentTrackChanged(event);
    }

    /**
     * Stores the count and, if the Active Downloads row has been drawn, rewrites its second line
     * directly without a full list refresh. The plural form follows the count; in English, 1 picks
     * the "one" form and 3 the "other" form, with the number formatted in.
     */
    @Subscribe
    public void downloadCountChanged(DownloadCountChangedEvent event) {
        activeDownloads = event.downloadCount;
        if (activeDownloadsRow != null) {
            // The recorded row always carries a MenuViewHolder, because only a normal, non-brand
            // row at settings position 0 is ever recorded.
            MenuViewHolder holder = (MenuViewHolder) activeDownloadsRow.getTag();
            String downloads = context.getResources().getQuantityString(
                    R.plurals.downloads, activeDownloads, activeDownloads
            );
            holder.secondRow.setText(downloads);
        }
    }

    @Subscribe
    public void offlineModeChanged(OfflineModeChangedEvent event) {
        // Only stored; the dimming changes when rows are next built.
        offlineModeEnabled = event.active;
    }

    /**
     * These three state methods affect only the playlist section; the navigation sections are
     * always shown.
     */
    public void setLoading() {
        playlistsMergeAdapter.setLoading();
    }

    public void setLoaded(TwoStageLoaderResult.Stage stage) {
        playlistsMergeAdapter.setLoaded(stage);
    }

    public void setError() {
        playlistsMergeAdapter.setError();
    }

    /**
     * Returns the first string of the current user's profile summary from the API, or "0" when the
     * user is missing (NullPointerException) or the call throws ApiException. The call runs on the
     * calling thread, so profileButtonSetup calls it from a worker thread.
     */
    public String getProfileSummary(MelratixApi api, AuthenticationManager authenticationManager) {
        String msg="0";
         try{
             messsagcount = api.getProfileSummary(authenticationManager.getUser().getUsername()).get(0);
             msg = messsagcount;
         }catch (NullPointerException | ApiException ex){

         }


        return msg;
    }

    /**
     * Inflates a new upgrade row on every call. A tap starts a worker thread that builds an
     * ACTION_VIEW intent for an account web page, carrying the current session's uuid as a query
     * parameter, and posts startActivity back to the UI thread through the activity.
     */
    public View upgradeButtonSetup()
    {

        viewUpgradeButton = LayoutInflater.from(context).inflate(R.layout.upgrade_sidemenu_item, null);
        viewUpgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Thread t= new Thread(){
                    @Override public void run() {
                        Looper.prepare();

                        String url = "https://www.streaming.example/za/MyAccount?uuid="+SidebarActivity.currentSession.uuid;
                        final Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                context.startActivity(i);
                            }
                        });
                    }
                };
                t.start();

            }
        });
        return viewUpgradeButton;
    }
    /**
     * Inflates a new profile row on every call, showing the username, an avatar and a message
     * badge that a background summary fetch fills in. Tapping the row opens DashboardFragment for
     * the user's own profile and closes the sidebar.
     */
    public View profileButtonSetup()
    {
        viewMyProfile = LayoutInflater.from(context).inflate(R.layout.profile_sidemenu_item, null);

        viewMyProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Intent(context, DashboardFragment.class);
            }
        });



        TextView tvUsername = (TextView) viewMyProfile.findViewById((R.id.first_row));
        CircularImageView3 circularImageView = (CircularImageView3) viewMyProfile.findViewById(R.id.circular_image_view);
        CircularImageView circularImageViewLollipop = (CircularImageView) viewMyProfile.findViewById(R.id.circular_image_view_lollipop);
        final LinearLayout linMenuMessages = (LinearLayout) viewMyProfile.findViewById(R.id.menu_messages);
        final TextView tvMenuMessages = (TextView) viewMyProfile.findViewById(R.id.tv_menu_messages);
        // Falls back to the app icon when no image is stored, or when SidebarActivity.Counts is
        // non-null and its seventh entry equals "1".
        Bitmap img = authenticationManager.getImage();
        Boolean result = (SidebarActivity.Counts!=null && SidebarActivity.Counts.get(6).equals("1"));
        if (img == null||result)
            img = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_melratix);
        // Any exception while reading the user, such as a null user, falls back to the fixed
        // label.
        try {
            tvUsername.setText(authenticationManager.getUser().getUsername());
        } catch (Exception e) {
            tvUsername.setText("My Profile");
        }
        // From API 19 (KitKat) up, the CircularImageView is shown and the CircularImageView3
        // hidden; below it the reverse. Both branches apply the same bitmap, grey border and 100
        // px minimum height.
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.KITKAT) {
            circularImageView.setVisibility(View.GONE);
            circularImageViewLollipop.setVisibility(View.VISIBLE);
            circularImageViewLollipop.setImageBitmap(img);
            circularImageViewLollipop.setBorderColor(Color.GRAY);
            circularImageViewLollipop.setMinimumHeight(100);
        }
        else {
            circularImageView.setVisibility(View.VISIBLE);
            circularImageViewLollipop.setVisibility(View.GONE);
            circularImageView.setImageBitmap(img);
            circularImageView.setBorderColor(Color.GRAY);
            circularImageView.setMinimumHeight(100);
        }

        // Fetches the count off the UI thread, then posts the view changes through runOnUiThread
        // because views may only be changed on the UI thread. For example, a summary of "4" shows
        // the badge with 4, while "0" (also returned on failure) hides it as INVISIBLE so it keeps
        // its space. A non-numeric value makes parseInt throw, which is swallowed, so the badge
        // stays as inflated.
        Thread t=new Thread(){
            @Override
            public void run() {
                Looper.prepare();
                try{
                    final int intNotificationCount= Integer.parseInt(getProfileSummary(api, authenticationManager));

                    if (intNotificationCount>0){
                        activity.runOnUiThread(new Runnable() {
                            @Override public void run() {
                                linMenuMessages.setVisibility(View.VISIBLE);
                                tvMenuMessages.setText(""+intNotificationCount);
                            }
                        });
                    }
                    else{
                        activity.runOnUiThread(new Runnable() {
                            @Override public void run() {
                                linMenuMessages.setVisibility(View.INVISIBLE);
                                tvMenuMessages.setText("");
                            }
                        });
                    }
                }
                catch(Exception ex)
                {

                }
            }
        };

        t.start();

        // Half opacity in offline mode, judged at the moment this row is built.
        ViewUtils.setAlpha(viewMyProfile, offlineModeEnabled ? 0.5f : 1.0f);
        // Replaces the listener set above. Passes the title, the ProfilesHeaderFragment class name
        // and the user's own profile to a new DashboardFragment, swaps it into fragment_container
        // with slide animations and a back-stack entry, then closes the sidebar.
        viewMyProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The 7 is only an initial capacity; three entries are stored.
                Bundle args = new Bundle(7);
                args.putString("TitleParam", "Dashboard");
                args.putSerializable("HeaderParam", ProfilesHeaderFragment.class.getName());

                args.putSerializable("CurrentProfileParam", CurrentProfile.getMyProfile());

                Fragment fragmentDashboard = Fragment.instantiate(context, DashboardFragment.class.getName(), args);
                fragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                        .replace(R.id.fragment_container, fragmentDashboard)
                        .addToBackStack(fragmentDashboard.getClass().getName())
                        .commit();
                SidebarActivity.closeSidebar();
            }
        });

        return viewMyProfile;
    }

    /**
     * Shared row building for one section: shows a fixed list of menu items with the given layout
     * and reuses recycled rows where it can. Item ids are simply positions.
     */
    private abstract class BaseNavigationAdapter extends BaseAdapter {
        private final int resourceId;
        private final List<MenuDescription> menuItems;

        private BaseNavigationAdapter(int resourceId, List<MenuDescription> menuItems) {
            this.resourceId = resourceId;
            this.menuItems = menuItems;
        }

        @Override
        public int getCount() {
            return menuItems.size();
        }

        @Override
        public MenuDescription getItem(int position) {
            return menuItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // stays null when building the row fails
            View result = null;
            try{
                // Refreshed on every row build, so ProfileNavigationAdapter sees the current flag
                // when it checks it.
                shouldDisplayUpgradeButton = SidebarActivity.shouldDisplayButton;
                MenuDescription menuDescription = getItem(position);
                // brandId -1 marks a normal icon-and-title row; any other value is a brand image
                // row.
                if (menuDescription.brandId == -1) {
                    MenuViewHolder holder;
                    // A recycled view is reused only when it already has a holder. Brand views
                    // have no tag, so they are never reused for normal rows.
                    if (view == null || !(view.getTag() instanceof MenuViewHolder)) {
                        view = layoutInflater.inflate(resourceId, parent, false);

                        holder = new MenuViewHolder();
                        holder.imageView = (ImageView) view.findViewById(R.id.image);
                        holder.firstRow = (TextView) view.findViewById(R.id.first_row);
                        holder.secondRow = (TextView) view.findViewById(R.id.second_row);
                        holder.circularImage = (CircularImageView3) view.findViewById(R.id.circular_image_view);
                        holder.circularImageLollipop = (CircularImageView) view.findViewById(R.id.circular_image_view_lollipop);
                        holder.menu_messages = (LinearLayout) view.findViewById(R.id.menu_messages);
                        holder.tv_menu_messages = (TextView) view.findViewById(R.id.tv_menu_messages);
                        holder.rel_main = (RelativeLayout) view.findViewById(R.id.rel_main);
                        holder.lin_text = (LinearLayout) view.findViewById(R.id.lintext);
                        holder.iv_menu_right_image = (ImageView) view.findViewById(R.id.iv_menu_right_image);
                        view.setTag(holder);
                    } else {
                        holder = (MenuViewHolder) view.getTag();
                    }

                        // Icon and title are set on every bind, because a recycled row may have
                        // shown another item.
                        holder.imageView.setImageResource(menuDescription.iconResId);
                        holder.firstRow.setText(menuDescription.titleResId);
                        android.view.ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                        layoutParams.height = view.getHeight();
                        view.setLayoutParams(layoutParams);

                } else {
                    // Brand View

                    view = layoutInflater.inflate(R.layout.preference_widget_image, parent, false);

                    // Brand rows are inflated fresh each time and get no holder tag, which is why
                    // the subclasses check brandId before using a holder.
                    ImageView logo = (ImageView) view.findViewById(R.id.mtn_brand_image1);
                    logo.setImageResource(menuDescription.brandId);
                    android.view.ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    layoutParams.height = view.getHeight();
                    view.setLayoutParams(layoutParams);
                }
                result = view;
            }catch(Exception ex)
            {

            }
            return result;
        }
    }

    /**
     * Discovery rows are items 0 to 5, and each position checks its own screen name. On a match
     * the row gets the selected background at full opacity; otherwise it gets the normal
     * background and half opacity in offline mode. Position 0 also matches
     * OfflineModeDiscoveryFragment and is dimmed offline even when selected.
     */
    private final class DiscoveryNavigationAdapter extends BaseNavigationAdapter {
        private DiscoveryNavigationAdapter() {
            super(R.layout.sidebar_menu_item, sidebarItems.subList(0, DiscoveryCountMax));
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
             view = super.getView(position, view, parent);

            if (position == 0) {
                view.setBackgroundResource(R.color.sidebar_bg);

                ViewUtils.setAlpha(view, offlineModeEnabled ? 0.5f : 1.0f);
                if (currentFragment.equals("WhatsNewFragment") || currentFragment.equals("OfflineModeDiscoveryFragment")) {
                    view.setBackgroundResource(R.color.selected_fragment);
                }
            }
            else if (position == 1) {
                view.setBackgroundResource(R.color.sidebar_bg);
                if (currentFragment.equals("ChartsFragment")) {
                    view.setBackgroundResource(R.color.selected_fragment);
                    ViewUtils.setAlpha(view, 1.0f);
                } else {
                    ViewUtils.setAlpha(view, offlineModeEnabled ? 0.5f : 1.0f);
                }
            }
            else if (position == 2) {
                view.setBackgroundResource(R.color.sidebar_bg);
                if (currentFragment.equals("GenreFragment")) {
                    view.setBackgroundResource(R.color.selected_fragment);
                    ViewUtils.setAlpha(view, 1.0f);
                } else {
                    ViewUtils.setAlpha(view, offlineModeEnabled ? 0.5f : 1.0f);
                }
            }
            else if (position == 3) {
                view.setBackgroundResource(R.color.sidebar_bg);
                if (currentFragment.equals("ChartsTipsViewFragment")) {
                    view.setBackgroundResource(R.color.selected_fragment);
                    ViewUtils.setAlpha(view, 1.0f);
                } else {
                    ViewUtils.setAlpha(view, offlineModeEnabled ? 0.5f : 1.0f);
                }
            }
            else if (position == 4) {
                view.setBackgroundResource(R.color.sidebar_bg);
                if (currentFragment.equals("ArtistRadioFragment")) {
                    view.setBackgroundResource(R.color.selected_fragment);
                    ViewUtils.setAlpha(view, 1.0f);
                } else {
                    ViewUtils.setAlpha(view, offlineModeEnabled ? 0.5f : 1.0f);
                }
            }
            else if (position == 5) {
                view.setBackgroundResource(R.color.sidebar_bg);
                if (currentFragment.equals("GenreRadioFragment")) {
                    view.setBackgroundResource(R.color.selected_fragment);
                    ViewUtils.setAlpha(view, 1.0f);
                } else {
                    ViewUtils.setAlpha(view, offlineModeEnabled ? 0.5f : 1.0f);
                }
            }



            return view;
        }
    }

    /**
     * Ignores its single menu item and returns a new vertical layout holding a fresh profile row
     * and, when the flag is 1, an upgrade row; the recycled view is never reused.
     */
    private final class ProfileNavigationAdapter extends BaseNavigationAdapter {
        private ProfileNavigationAdapter() {
            super(R.layout.sidebar_menu_item, sidebarItems.subList(0, ProfileCountMax));
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // The returned view is discarded. The call is kept for its side effect of copying
            // SidebarActivity.shouldDisplayButton into shouldDisplayUpgradeButton, which the check
            // below reads.
            super.getView(position, view, parent);
            LinearLayout ProfileItem = new LinearLayout(context);
            ProfileItem.setOrientation(LinearLayout.VERTICAL);

            ProfileItem.addView(profileButtonSetup());


            if (shouldDisplayUpgradeButton == 1) {
                ProfileItem.addView(upgradeButtonSetup());
            }
            return ProfileItem;

        }
    }

    /**
     * My Music rows are items 6 to 9 (artists, albums, tracks and playlists), each highlighted
     * when its fragment name matches. Only the artists row, the one among them flagged for offline
     * mode, is dimmed offline.
     */
    private final class MyMusicNavigationAdapter extends BaseNavigationAdapter {
        private MyMusicNavigationAdapter() {
            super(R.layout.sidebar_menu_item, sidebarItems.subList(DiscoveryCountMax, MyMusicCountMax));
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            view = super.getView(position, view, parent);
            // The normal background is set first, so a recycled row that was highlighted loses its
            // highlight.
            view.setBackgroundResource(R.color.sidebar_bg);
            if (position == 0) {
                ViewUtils.setAlpha(view, offlineModeEnabled ? 0.5f : 1.0f);
                if (currentFragment.equals("MyMusicFragment")) {
                    view.setBackgroundResource(R.color.selected_fragment);
                }
            }
            else if (position == 1) {
                if (currentFragment.equals("MyMusicFragment_Albums")) {
                    view.setBackgroundResource(R.color.selected_fragment);
                }
            }
            else if (position == 2) {
                if (currentFragment.equals("MyMusicFragment_Songs")) {
                    view.setBackgroundResource(R.color.selected_fragment);
                }
            }
            else if (position == 3) {
                if (currentFragment.equals("MyMusicFragment_Playlist")) {
                    view.setBackgroundResource(R.color.selected_fragment);
                }
            }
            return view;
        }
    }

    /**
     * Settings rows run from item 10 to the end: Active Downloads first, then whichever optional
     * items the permissions and resources allowed. Because that tail varies, positions 1 and 2 are
     * highlighted only by matching a screen name.
     */
    private final class SettingsNavigationAdapter extends BaseNavigationAdapter {
        private SettingsNavigationAdapter() {
            super(R.layout.sidebar_menu_item, sidebarItems.subList(MyMusicCountMax, sidebarItems.size()));
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            view = super.getView(position, view, parent);
            // Brand rows carry no tag, so holder is null for them; it is only used inside the
            // brandId check below.
            MenuViewHolder holder = (MenuViewHolder) view.getTag();
            MenuDescription menuDescription = getItem(position);
            if (menuDescription.brandId == -1) {
                // Position 0 is Active Downloads: it shows the plural download count and is
                // recorded for downloadCountChanged.
                if (position == 0) {
                    holder.secondRow.setVisibility(View.VISIBLE);
                    String downloads = context.getResources().getQuantityString(
                            R.plurals.downloads, activeDownloads, activeDownloads
                    );
                    holder.secondRow.setText(downloads);
                    activeDownloadsRow = view;
                } else {
                    // If the recorded view was recycled into another row, it is forgotten so later
                    // count updates don't overwrite that row's text.
                    if (activeDownloadsRow == view) {
                        activeDownloadsRow = null;
                    }
                    holder.secondRow.setVisibility(View.GONE);
                }
            }
            view.setBackgroundResource(R.color.sidebar_bg);
            if (position == 0) {
                if (currentFragment.equals("DownloadQueueFragment")) {
                    view.setBackgroundResource(R.color.selected_fragment);
                    ViewUtils.setAlpha(view, 1.0f);
                } else {
                    ViewUtils.setAlpha(view, offlineModeEnabled ? 0.5f : 1.0f);
                }
            }
            else if (position == 1) {
                if (currentFragment.equals("UserSettingsFragment")) {
                    view.setBackgroundResource(R.color.selected_fragment);
                }
            }
            else if (position == 2) {
                if (currentFragment.equals("AdminSettingsFragment")) {
                    view.setBackgroundResource(R.color.selected_fragment);
                }
            }
            return view;
        }
    }

    /**
     * Describes one sidebar row, made by one of three constructors: a fragment or activity class
     * with a tag, an Intent, or a brand image. brandId is -1 for the first two kinds, and title
     * and icon are -1 for brand rows.
     */
    public static final class MenuDescription {
        public final int titleResId;
        public final int iconResId;
        public final Class activityClass;
        public final String fragmentTag;
        public final Intent intent;
        public final int brandId;
        public boolean disableInOfflineMode;

        /**
         * Used for the feedback row, whose target is an Intent instead of a class.
         */
        private MenuDescription(int titleResId, int iconResId, Intent intent) {
            this.titleResId = titleResId;
            this.iconResId = iconResId;
            this.activityClass = null;
            this.fragmentTag = null;
            this.intent = intent;
            this.brandId = -1;
        }

        /**
         * The class may be a fragment or an activity such as LoginActivity; fragmentTag may be
         * null, and the four My Music items share the tag "mymusic".
         */
        private MenuDescription(int titleResId, int iconResId, Class fragmentClass, String fragmentTag) {
            this.titleResId = titleResId;
            this.iconResId = iconResId;
            this.activityClass = fragmentClass;
            this.fragmentTag = fragmentTag;
            this.intent = null;
            this.brandId = -1;
        }

        private MenuDescription(int brandId) {
            this.titleResId = -1;
            this.iconResId = -1;
            this.activityClass = null;
            this.fragmentTag = null;
            this.intent = null;
            this.brandId = brandId;
        }

        /**
         * Returns this so it can be chained onto the new item inside the builder's add call. This
         * adapter stores the flag but dims rows by position.
         */
        private MenuDescription setDisabledInOfflineMode() {
            this.disableInOfflineMode = true;
            return this;
        }
    }

    /**
     * Cached child views of a sidebar_menu_item row, stored as the row's tag so a recycled row
     * skips the findViewById lookups.
     */
    public static class MenuViewHolder {
        public CircularImageView3 circularImage;
        public CircularImageView circularImageLollipop;
        public LinearLayout menu_messages;
        public TextView tv_menu_messages;
        public ImageView imageView;
        public ImageView iv_menu_right_image;
        public RelativeLayout rel_main;
        public TextView firstRow;
        public TextView secondRow;
        public LinearLayout lin_text;
    }
}
