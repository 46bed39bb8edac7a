/*
 * Shows and edits ten privacy settings, each with a visibility choice of anyone, friends or
 * nobody, as collapsible rows on one screen. onViewCreated binds every row, arrow, button and
 * label, then starts a worker thread that fetches the stored settings and posts a UI update that
 * highlights the saved choice in each row. onActivityCreated logs a screen view and registers the
 * fragment as the click listener for all headers and buttons, so it depends on the views bound
 * just before. onClick either opens or closes a row, or records a new choice and sends it, with
 * the access token, to the API on another thread.
 */
package de.melratix.androidapp.view.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.solo.v2.android.R;

import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.domain.PersonalSettings;
import de.melratix.androidapp.view.fragment.base.MelratixFragment;

import javax.inject.Inject;

import main.Main;

/**
 * One onClick handles all forty registered views: ten row headers and thirty choice buttons. Views
 * are told apart by reference comparison against the fields, so each field must still point at the
 * view that was registered.
 */
public class MyPrivacyFragment extends MelratixFragment implements View.OnClickListener
{
	/**
	 * Not assigned in this class. onClick reads the access token from it on every tap, so it must
	 * be filled before the first click arrives.
	 */
	@Inject
	AuthenticationManager auth;
	/**
	 * Used twice, and both times from a worker thread: getPersonalSettings once per created view,
	 * and updatePersonalSettings after a click.
	 */
	@Inject
	MelratixApi api;
	
	/**
	 * Stays null until the fetch thread returns, and stays null if the fetch fails. It is written
	 * on the worker thread and read only inside the Runnable that is posted to the UI thread.
	 */
	PersonalSettings personalSettings;

	/**
	 * The single arrow bitmap behind all ten row arrows. It is decoded once per created view and
	 * wrapped again by getRotateDrawable each time an arrow changes.
	 */
	Bitmap bmp;
	
	/**
	 * Tappable row headers. A tap flips the matching int flag and shows or hides the button strip
	 * below it.
	 */
	RelativeLayout relShowProfile, relShowStatus, relShowTracks, relShowData, relShowComments, relShowFavourites, relShowPlaylists, relShowCharts, relAllow, relPlayHistory;
	
	/**
	 * The Anyone / Friends / Nobody strip for each row, toggled between VISIBLE and GONE.
	 */
	LinearLayout linShowProfileButtons, linShowStatusButtons, linShowTracksButtons, linShowDataButtons, linShowCommentsButtons, linShowFavouritesButtons, linShowPlaylistsButtons, linShowChartsButtons, linAllowButtons, linPlayHistoryButtons;
	
	/**
	 * Arrow per row: drawn at 180 degrees while the row is closed and at 270 degrees while it is
	 * open.
	 */
	ImageView ivProfile, ivStatus, ivTracks, ivData, ivComments, ivFavourites, ivPlaylists, ivCharts, ivAllow, ivPlayHistory;
	
	/**
	 * Three buttons per setting. The highlighted button, in melratix_blue, marks the current
	 * choice, and its two siblings are painted grey when a tap changes the choice.
	 */
	Button btnProfileAnyone, btnProfileFriends, btnProfileNobody,
			btnStatusAnyone, btnStatusFriends, btnStatusNobody,
			btnTracksAnyone, btnTracksFriends, btnTracksNobody,
			btnDataAnyone, btnDataFriends, btnDataNobody,
			btnCommentsAnyone, btnCommentsFriends, btnCommentsNobody,
			btnFavouritesAnyone, btnFavouritesFriends, btnFavouritesNobody,
			btnPlaylistsAnyone, btnPlaylistsFriends, btnPlaylistsNobody,
			btnChartsAnyone, btnChartsFriends, btnChartsNobody,
			btnAllowAnyone, btnAllowFriends, btnAllowNobody,
			btnPlayhistoryAnyone, btnPlayhistoryFriends, btnPlayhistoryNobody;
	
	/**
	 * Text under each header that names the current choice. Both the loader and onClick write to
	 * it.
	 */
	TextView tvProfileSelection, tvStatusSelection, tvTracksSelection, tvDataSelection, tvCommentsSelection, tvFavouritesSelection, tvPlaylistsSelection, tvChartsSelection, tvAllowSelection, tvPlayHistorySelection;
	
	/**
	 * Open flags for the ten rows: 0 means closed and 1 means open. They start at 0 to match the
	 * 180-degree arrows set in onViewCreated, and they live only as long as this instance.
	 */
	int intShowProfile=0, intShowStatus=0, intShowTracks=0, intShowData=0, intShowComments=0, intShowFavourites=0, intShowPlaylists=0, intShowCharts=0, intAllow=0, intPlayHistory=0;
	
	/*
	 * Use resp code
	 * 1 - everybody
	 * 2 - only my friends
	 * 3 - nobody
	 * */
	
	@Override
	public void onResume() {
		// The base fragment's resume logic runs before the title is changed.
		super.onResume();
		// Runs on every resume, so the title comes back when the user returns to this screen from
		// another one.
		getActivity().setTitle(R.string.my_privacy);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.my_privacy, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The lookups below need the view that was just inflated, which is passed in as the view
		// parameter.
		super.onViewCreated(view, savedInstanceState);
		
		// Decoded once here and shared, so opening or closing rows never decodes the arrow
		// resource again.
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.actionbar_back);
		
		// Each row follows the same pattern: header, button strip, then arrow set to 180 degrees
		// for the closed state. The profile row's ids match its field names.
		relShowProfile = (RelativeLayout) view.findViewById(R.id.relShowProfile);
		linShowProfileButtons = (LinearLayout) view.findViewById(R.id.linShowProfileButtons);
		ivProfile = (ImageView) view.findViewById(R.id.ivProfile);
		// A fresh rotating wrapper is built around the shared bitmap, and the bitmap itself is not
		// copied.
		ivProfile.setImageDrawable(getRotateDrawable(bmp, 180));
		
		// The field is named for "status", but the layout ids use "OnlineStatus"
		// (relShowOnlineStatus, linShowOnlineStatusButtons, ivOnline).
		relShowStatus = (RelativeLayout) view.findViewById(R.id.relShowOnlineStatus);
		linShowStatusButtons = (LinearLayout) view.findViewById(R.id.linShowOnlineStatusButtons);	
		ivStatus = (ImageView) view.findViewById(R.id.ivOnline);
		ivStatus.setImageDrawable(getRotateDrawable(bmp, 180));

		// The tracks row is bound to the "CurrentTracks" ids in the layout.
		relShowTracks = (RelativeLayout) view.findViewById(R.id.relShowCurrentTracks);
		linShowTracksButtons = (LinearLayout) view.findViewById(R.id.linShowCurrentTracksButtons);	
		ivTracks = (ImageView) view.findViewById(R.id.ivCurrentTracks);
		ivTracks.setImageDrawable(getRotateDrawable(bmp, 180));
		
		// The data row is bound to the "PersonalData" ids.
		relShowData = (RelativeLayout) view.findViewById(R.id.relShowPersonalData);
		linShowDataButtons = (LinearLayout) view.findViewById(R.id.linShowPersonalDataButtons);	
		ivData = (ImageView) view.findViewById(R.id.ivPersonalData);
		ivData.setImageDrawable(getRotateDrawable(bmp, 180));
		
		// The comments row's ids line up with its field names.
		relShowComments = (RelativeLayout) view.findViewById(R.id.relShowComments);
		linShowCommentsButtons = (LinearLayout) view.findViewById(R.id.linShowCommentsButtons);	
		ivComments = (ImageView) view.findViewById(R.id.ivComments);
		ivComments.setImageDrawable(getRotateDrawable(bmp, 180));
		
		// The favourites row uses its own ids, while the API key used for it later is
		// privacy_show_favorite.
		relShowFavourites = (RelativeLayout) view.findViewById(R.id.relShowFavourites);
		linShowFavouritesButtons = (LinearLayout) view.findViewById(R.id.linShowFavouritesButtons);	
		ivFavourites = (ImageView) view.findViewById(R.id.ivFavourites);
		ivFavourites.setImageDrawable(getRotateDrawable(bmp, 180));
		
		relShowPlaylists = (RelativeLayout) view.findViewById(R.id.relShowPlaylists);
		// The strip id is singular (linShowPlaylistButtons) even though the field name is plural.
		linShowPlaylistsButtons = (LinearLayout) view.findViewById(R.id.linShowPlaylistButtons);	
		ivPlaylists = (ImageView) view.findViewById(R.id.ivPlaylists);
		ivPlaylists.setImageDrawable(getRotateDrawable(bmp, 180));
		
		// The charts row binds the same way as the others. Its API key later is
		// privacy_show_charts.
		relShowCharts = (RelativeLayout) view.findViewById(R.id.relShowCharts);
		linShowChartsButtons = (LinearLayout) view.findViewById(R.id.linShowChartsButtons);	
		ivCharts = (ImageView) view.findViewById(R.id.ivCharts);
		ivCharts.setImageDrawable(getRotateDrawable(bmp, 180));
		
		// The "allow" row is bound to relAllowFindMe. Its choice is stored under privacy_findable.
		relAllow = (RelativeLayout) view.findViewById(R.id.relAllowFindMe);
		linAllowButtons = (LinearLayout) view.findViewById(R.id.linAllowButtons);	
		ivAllow = (ImageView) view.findViewById(R.id.ivAllow);
		ivAllow.setImageDrawable(getRotateDrawable(bmp, 180));
		
		// The play history header id is relAllowPlayHistory, but its strip and arrow use
		// PlayHistory ids.
		relPlayHistory = (RelativeLayout) view.findViewById(R.id.relAllowPlayHistory);
		linPlayHistoryButtons = (LinearLayout) view.findViewById(R.id.linPlayHistoryButtons);	
		ivPlayHistory = (ImageView) view.findViewById(R.id.ivPlayHistory);
		ivPlayHistory.setImageDrawable(getRotateDrawable(bmp, 180));
		
		// In the layout, every "Nobody" button has an id that ends in "None", for example
		// btnProfileNone for btnProfileNobody.
		btnProfileAnyone = (Button) view.findViewById(R.id.btnProfileAnyone);
		btnProfileFriends = (Button) view.findViewById(R.id.btnProfileFriends);
		btnProfileNobody = (Button) view.findViewById(R.id.btnProfileNone);
		
		// The status buttons are the OnlineStatus ids, in the same Anyone / Friends / None order.
		btnStatusAnyone = (Button) view.findViewById(R.id.btnOnlineStatusAnyone);
		btnStatusFriends = (Button) view.findViewById(R.id.btnOnlineStatusFriends);
		btnStatusNobody = (Button) view.findViewById(R.id.btnOnlineStatusNone);
		
		// The tracks buttons come from the ShowCurrentTracks ids.
		btnTracksAnyone = (Button) view.findViewById(R.id.btnShowCurrentTracksAnyone);
		btnTracksFriends = (Button) view.findViewById(R.id.btnShowCurrentTracksFriends);
		btnTracksNobody = (Button) view.findViewById(R.id.btnShowCurrentTracksNone);
		
		// The personal data buttons use the PersonalData ids.
		btnDataAnyone = (Button) view.findViewById(R.id.btnPersonalDataAnyone);
		btnDataFriends = (Button) view.findViewById(R.id.btnPersonalDataFriends);
		btnDataNobody = (Button) view.findViewById(R.id.btnPersonalDataNone);
		
		// The comments buttons map one to one onto ids of the same names.
		btnCommentsAnyone = (Button) view.findViewById(R.id.btnCommentsAnyone);
		btnCommentsFriends = (Button) view.findViewById(R.id.btnCommentsFriends);
		btnCommentsNobody = (Button) view.findViewById(R.id.btnCommentsNone);
		
		// Favourites buttons.
		btnFavouritesAnyone = (Button) view.findViewById(R.id.btnFavouritesAnyone);
		btnFavouritesFriends = (Button) view.findViewById(R.id.btnFavouritesFriends);
		btnFavouritesNobody = (Button) view.findViewById(R.id.btnFavouritesNone);
		
		// Playlist button ids are singular (btnPlaylistAnyone and so on), while the fields are
		// plural.
		btnPlaylistsAnyone = (Button) view.findViewById(R.id.btnPlaylistAnyone);
		btnPlaylistsFriends = (Button) view.findViewById(R.id.btnPlaylistFriends);
		btnPlaylistsNobody = (Button) view.findViewById(R.id.btnPlaylistNone);
		
		// Charts buttons.
		btnChartsAnyone = (Button) view.findViewById(R.id.btnChartsAnyone);
		btnChartsFriends = (Button) view.findViewById(R.id.btnChartsFriends);
		btnChartsNobody = (Button) view.findViewById(R.id.btnChartsNone);
		
		// The find-me buttons use the Allow ids.
		btnAllowAnyone = (Button) view.findViewById(R.id.btnAllowAnyone);
		btnAllowFriends = (Button) view.findViewById(R.id.btnAllowFriends);
		btnAllowNobody = (Button) view.findViewById(R.id.btnAllowNone);
		
		// The play history ids capitalise "History", but the fields are spelled btnPlayhistory.
		btnPlayhistoryAnyone = (Button) view.findViewById(R.id.btnPlayHistoryAnyone);
		btnPlayhistoryFriends = (Button) view.findViewById(R.id.btnPlayHistoryFriends);
		btnPlayhistoryNobody = (Button) view.findViewById(R.id.btnPlayHistoryNone);
		
		// Selection labels for all ten rows. The loader fills them once the fetch returns, and
		// onClick overwrites them after a tap.
		tvProfileSelection = (TextView) view.findViewById(R.id.tvProfileSelection);
		tvStatusSelection = (TextView) view.findViewById(R.id.tvOnlineStatusSelection);
		tvTracksSelection = (TextView) view.findViewById(R.id.tvCurrentTracksSelection);
		tvDataSelection = (TextView) view.findViewById(R.id.tvPersonalDataSelection);
		tvCommentsSelection = (TextView) view.findViewById(R.id.tvCommentsSelection);
		tvFavouritesSelection = (TextView) view.findViewById(R.id.tvFavouritesSelection);
		tvPlaylistsSelection = (TextView) view.findViewById(R.id.tvPlaylistsSelection);
		tvChartsSelection = (TextView) view.findViewById(R.id.tvChartsSelection);
		tvAllowSelection = (TextView) view.findViewById(R.id.tvAllowSelection);
		tvPlayHistorySelection = (TextView) view.findViewById(R.id.tvPlayHistorySelection);
		
		// Captured while the fragment is still attached, because getActivity() can return null
		// later, after the network call.
		final Activity activity = getActivity();
		// The settings fetch blocks, so it runs off the main thread. No reference is kept, so the
		// thread is never joined or cancelled.
		Thread t = new Thread() {
			
			@Override
			public void run() {

				// Gives this worker thread a Looper, so any Handler created on this thread during
				// the API call does not throw. loop() is not called here.
				Looper.prepare();
				// A blocking call. The result is stored in the field so that the posted Runnable
				// can read it after the thread hands off to the UI thread.
				personalSettings = api.getPersonalSettings();
				// Views may only be touched on the main thread, so every label and button change
				// is posted back through the activity taken before the thread started, so the post
				// works even if the fragment was detached during the fetch.
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// A failed fetch gives null settings, and a detached fragment has no
						// resources; either way the rows stay as the layout made them.
						if(personalSettings == null || getActivity() == null) return;
						
						// Stored codes "1", "2" and "3" map to Anyone, Friends and Nobody. For
						// example, a profile state of "2" fails the first test and passes the
						// second, so the label reads the friends string and btnProfileFriends
						// turns blue. Any other code changes neither the label nor the buttons.
						// Only the matching button is painted, and its siblings keep their layout
						// background.
						if(personalSettings.getProfilestate().equals("1")){
					    	tvProfileSelection.setText(getResources().getString(R.string.privacy_state_anyone));
					    	btnProfileAnyone.setBackgroundColor(getResources().getColor(R.color.melratix_blue));}
					    else if(personalSettings.getProfilestate().equals("2")){
					    	tvProfileSelection.setText(getResources().getString(R.string.privacy_state_friends));
					    	btnProfileFriends.setBackgroundColor(getResources().getColor(R.color.melratix_blue));}
					    else if(personalSettings.getProfilestate().equals("3")){
					    	tvProfileSelection.setText(getResources().getString(R.string.privacy_state_nobody));
					    	btnProfileNobody.setBackgroundColor(getResources().getColor(R.color.melratix_blue));}
						
						// getStatusstate drives the online-status row, using the same three-way
						// mapping.
						if(personalSettings.getStatusstate().equals("1")){
					    	tvStatusSelection.setText(getResources().getString(R.string.privacy_state_anyone));
					    	btnStatusAnyone.setBackgroundColor(getResources().getColor(R.color.melratix_blue));}
					    else if(personalSettings.getStatusstate().equals("2")){
					    	tvStatusSelection.setText(getResources().getString(R.string.privacy_state_friends));
					    	btnStatusFriends.setBackgroundColor(getResources().getColor(R.color.melratix_blue));}
					    else if(personalSettings.getStatusstate().equals("3")){
					    	tvStatusSelection.setText(getResources().getString(R.string.privacy_state_nobody));
					    	btnStatusNobody.setBackgroundColor(getResources().getColor(R.color.melratix_blue));}
						
						// getTracksstate drives the current-tracks row.
						if(personalSettings.getTracksstate().equals("1")){
					    	tvTracksSelection.setText(getResources().getString(R.string.privacy_state_anyone));
					    	btnTracksAnyone.setBackgroundColor(getResources().getColor(R.color.melratix_blue));}
					    else if(personalSettings.getTracksstate().equals("2")){
					    	tvTracksSelection.setText(getResources().getString(R.string.privacy_state_friends));
					    	btnTracksFriends.setBackgroundColor(getResources().getColor(R.color.melratix_blue));}
					    else if(personalSettings.getTracksstate().equals("3")){
					    	tvTracksSelection.setText(getResources().getString(R.string.privacy_state_nobody));
					    	btnTracksNobody.setBackgroundColor(getResources().getColor(R.color.melratix_blue));}
						
						// getDatastate drives the personal-data row.
						if(personalSettings.getDatastate().equals("1")){
					    	tvDataSelection.setText(getResources().getString(R.string.privacy_state_anyone));
					    	btnDataAnyone.setBackgroundColor(getResources().getColor(R.color.melratix_blue));}
					    else if(personalSettings.getDatastate().equals("2")){
					    	tvDataSelection.setText(getResources().getString(R.string.privacy_state_friends));
					    	btnDataFriends.setBackgroundColor(getResources().getColor(R.color.melratix_blue));}
					    else if(personalSettings.getDatastate().equals("3")){
					    	tvDataSelection.setText(getResources().getString(R.string.privacy_state_nobody));
					    	btnDataNobody.setBackgroundColor(getResources().getColor(R.color.melratix_blue));}
						
						// getCommentsstate drives the comments row.
						if(personalSettings.getCommentsstate().equals("1")){
					    	tvCommentsSelection.setText(getResources().getString(R.string.privacy_state_anyone));
					    	btnCommentsAnyone.setBackgroundColor(getResources().getColor(R.color.melratix_blue));}
					    else if(personalSettings.getCommentsstate().equals("2")){
					    	tvCommentsSelection.setText(getResources().getString(R.string.privacy_state_friends));
					    	btnCommentsFriends.setBackgroundColor(getResources().getColor(R.color.melratix_blue));}
					    else if(personalSettings.getCommentsstate().equals("3")){
					    	tvCommentsSelection.setText(getResources().getString(R.string.privacy_state_nobody));
					    	btnCommentsNobody.setBackgroundColor(getResources().getColor(R.color.melratix_blue));}
						
						// getFavouritesstate drives the favourites row.
						if(personalSettings.getFavouritesstate().equals("1")){
					    	tvFavouritesSelection.setText(getResources().getString(R.string.privacy_state_anyone));
					    	btnFavouritesAnyone.setBackgroundColor(getResources().getColor(R.color.melratix_blue));}
					    else if(personalSettings.getFavouritesstate().equals("2")){
					    	tvFavouritesSelection.setText(getResources().getString(R.string.privacy_state_friends));
					    	btnFavouritesFriends.setBackgroundColor(getResources().getColor(R.color.melratix_blue));}
					    else if(personalSettings.getFavouritesstate().equals("3")){
					    	tvFavouritesSelection.setText(getResources().getString(R.string.privacy_state_nobody));
					    	btnFavouritesNobody.setBackgroundColor(getResources().getColor(R.color.melratix_blue));}
						
						// getPlaylistsstate drives the playlists row.
						if(personalSettings.getPlaylistsstate().equals("1")){
					    	tvPlaylistsSelection.setText(getResources().getString(R.string.privacy_state_anyone));
					    	btnPlaylistsAnyone.setBackgroundColor(getResources().getColor(R.color.melratix_blue));}
					    else if(personalSettings.getPlaylistsstate().equals("2")){
					    	tvPlaylistsSelection.setText(getResources().getString(R.string.privacy_state_friends));
					    	btnPlaylistsFriends.setBackgroundColor(getResources().getColor(R.color.melratix_blue));}
					    else if(personalSettings.getPlaylistsstate().equals("3")){
					    	tvPlaylistsSelection.setText(getResources().getString(R.string.privacy_state_nobody));
					    	btnPlaylistsNobody.setBackgroundColor(getResources().getColor(R.color.melratix_blue));}
						
						// getChartsstate drives the charts row.
						if(personalSettings.getChartsstate().equals("1")){
					    	tvChartsSelection.setText(getResources().getString(R.string.privacy_state_anyone));
					    	btnChartsAnyone.setBackgroundColor(getResources().getColor(R.color.melratix_blue));}
					    else if(personalSettings.getChartsstate().equals("2")){
					    	tvChartsSelection.setText(getResources().getString(R.string.privacy_state_friends));
					    	btnChartsFriends.setBackgroundColor(getResources().getColor(R.color.melratix_blue));}
					    else if(personalSettings.getChartsstate().equals("3")){
					    	tvChartsSelection.setText(getResources().getString(R.string.privacy_state_nobody));
					    	btnChartsNobody.setBackgroundColor(getResources().getColor(R.color.melratix_blue));}

						// getFindablestate drives the allow, or find-me, row.
						if(personalSettings.getFindablestate().equals("1")){
					    	tvAllowSelection.setText(getResources().getString(R.string.privacy_state_anyone));
					    	btnAllowAnyone.setBackgroundColor(getResources().getColor(R.color.melratix_blue));}
					    else if(personalSettings.getFindablestate().equals("2")){
					    	tvAllowSelection.setText(getResources().getString(R.string.privacy_state_friends));
					    	btnAllowFriends.setBackgroundColor(getResources().getColor(R.color.melratix_blue));}
					    else if(personalSettings.getFindablestate().equals("3")){
					    	tvAllowSelection.setText(getResources().getString(R.string.privacy_state_nobody));
					    	btnAllowNobody.setBackgroundColor(getResources().getColor(R.color.melratix_blue));}
						
						// getPlayhistorystate drives the play history row, the last of the ten.
						if(personalSettings.getPlayhistorystate().equals("1")){
					    	tvPlayHistorySelection.setText(getResources().getString(R.string.privacy_state_anyone));
					    	btnPlayhistoryAnyone.setBackgroundColor(getResources().getColor(R.color.melratix_blue));}
					    else if(personalSettings.getPlayhistorystate().equals("2")){
					    	tvPlayHistorySelection.setText(getResources().getString(R.string.privacy_state_friends));
					    	btnPlayhistoryFriends.setBackgroundColor(getResources().getColor(R.color.melratix_blue));}
					    else if(personalSettings.getPlayhistorystate().equals("3")){
					    	tvPlayHistorySelection.setText(getResources().getString(R.string.privacy_state_nobody));
					    	btnPlayhistoryNobody.setBackgroundColor(getResources().getColor(R.color.melratix_blue));}
					}
				});
			}
		};
		// Starts the fetch as soon as the views are bound, so the highlights appear whenever the
		// response arrives. Before that, the rows show only the layout defaults.
		t.start();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// In the fragment lifecycle this runs after onViewCreated, so every field used below is
		// already bound.
		super.onActivityCreated(savedInstanceState);
		
		// One screen-view hit per activity creation, sent through a tracker newly built from
		// Main.GoogleAnalyticsID.
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(getMelratixBaseActivity());
		Tracker t = analytics.newTracker(Main.GoogleAnalyticsID);
        t.setScreenName("Privacy Settings");
        // Advertising id collection is turned on only when Main.GoogleAnalyticsShouldEnalbeAdId
        // equals exactly 1. Any other value leaves it at the tracker default.
        if(Main.GoogleAnalyticsShouldEnalbeAdId==1)
        {
        	t.enableAdvertisingIdCollection(true);
        }
        // The screen name set above goes out with this hit.
        t.send(new HitBuilders.ScreenViewBuilder().build());
        
		// All ten headers route to onClick, where the first group of blocks toggles them.
		relShowProfile.setOnClickListener(this);
		relShowStatus.setOnClickListener(this);
		relShowTracks.setOnClickListener(this);
		relShowData.setOnClickListener(this);
		relShowComments.setOnClickListener(this);
		relShowFavourites.setOnClickListener(this);
		relShowPlaylists.setOnClickListener(this);
		relShowCharts.setOnClickListener(this);
		relAllow.setOnClickListener(this);
		relPlayHistory.setOnClickListener(this);
		
		// All thirty choice buttons route to onClick as well, where the second group of blocks
		// records the choice.
		btnProfileAnyone.setOnClickListener(this);
		btnProfileFriends.setOnClickListener(this);
		btnProfileNobody.setOnClickListener(this);
		
		btnStatusAnyone.setOnClickListener(this);
		btnStatusFriends.setOnClickListener(this);
		btnStatusNobody.setOnClickListener(this);
		
		btnTracksAnyone.setOnClickListener(this);
		btnTracksFriends.setOnClickListener(this);
		btnTracksNobody.setOnClickListener(this);
		
		btnDataAnyone.setOnClickListener(this);
		btnDataFriends.setOnClickListener(this);
		btnDataNobody.setOnClickListener(this);
		
		btnCommentsAnyone.setOnClickListener(this);
		btnCommentsFriends.setOnClickListener(this);
		btnCommentsNobody.setOnClickListener(this);
		
		btnFavouritesAnyone.setOnClickListener(this);
		btnFavouritesFriends.setOnClickListener(this);
		btnFavouritesNobody.setOnClickListener(this);
		
		btnPlaylistsAnyone.setOnClickListener(this);
		btnPlaylistsFriends.setOnClickListener(this);
		btnPlaylistsNobody.setOnClickListener(this);
		
		btnChartsAnyone.setOnClickListener(this);
		btnChartsFriends.setOnClickListener(this);
		btnChartsNobody.setOnClickListener(this);
		
		btnAllowAnyone.setOnClickListener(this);
		btnAllowFriends.setOnClickListener(this);
		btnAllowNobody.setOnClickListener(this);
		
		btnPlayhistoryAnyone.setOnClickListener(this);
		btnPlayhistoryFriends.setOnClickListener(this);
		btnPlayhistoryNobody.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		
		// Each header block flips between two states: closed (flag 0, arrow at 180, strip GONE)
		// and open (flag 1, arrow at 270, strip VISIBLE). A tap starting from 0 opens the row, and
		// a second tap closes it again. The tests are separate ifs, but the fields hold distinct
		// views, so at most one block matches.
		if(view == relShowProfile)
		{
			// A flag of 0 means the row is closed, so this tap opens it.
			if(intShowProfile == 0)
			{
				intShowProfile = 1;
				// A 270-degree rotation points the arrow differently from the closed 180-degree
				// state, marking the row as open.
				ivProfile.setImageDrawable(getRotateDrawable(bmp, 270));
				linShowProfileButtons.setVisibility(View.VISIBLE);
			}
			else
			{
				// Any flag other than 0 is treated as open, so it is reset to 0 and the row
				// closes.
				intShowProfile = 0;
				ivProfile.setImageDrawable(getRotateDrawable(bmp, 180));
				linShowProfileButtons.setVisibility(View.GONE);
			}
		}
		
		// The online status header, with the same open/close logic held in intShowStatus.
		if(view == relShowStatus)
		{
			if(intShowStatus == 0)
			{
				intShowStatus = 1;
				ivStatus.setImageDrawable(getRotateDrawable(bmp, 270));
				linShowStatusButtons.setVisibility(View.VISIBLE);
			}
			else
			{
				intShowStatus = 0;
				ivStatus.setImageDrawable(getRotateDrawable(bmp, 180));
				linShowStatusButtons.setVisibility(View.GONE);
			}
		}
		
		// The current tracks header, held in intShowTracks.
		if(view == relShowTracks)
		{
			if(intShowTracks == 0)
			{
				intShowTracks = 1;
				ivTracks.setImageDrawable(getRotateDrawable(bmp, 270));
				linShowTracksButtons.setVisibility(View.VISIBLE);
			}
			else
			{
				intShowTracks = 0;
				ivTracks.setImageDrawable(getRotateDrawable(bmp, 180));
				linShowTracksButtons.setVisibility(View.GONE);
			}
		}
		
		// The personal data header, held in intShowData.
		if(view == relShowData)
		{
			if(intShowData == 0)
			{
				intShowData = 1;
				ivData.setImageDrawable(getRotateDrawable(bmp, 270));
				linShowDataButtons.setVisibility(View.VISIBLE);
			}
			else
			{
				intShowData = 0;
				ivData.setImageDrawable(getRotateDrawable(bmp, 180));
				linShowDataButtons.setVisibility(View.GONE);
			}
		}
		
		// The comments header, held in intShowComments.
		if(view == relShowComments)
		{
			if(intShowComments == 0)
			{
				intShowComments = 1;
				ivComments.setImageDrawable(getRotateDrawable(bmp, 270));
				linShowCommentsButtons.setVisibility(View.VISIBLE);
			}
			else
			{
				intShowComments = 0;
				ivComments.setImageDrawable(getRotateDrawable(bmp, 180));
				linShowCommentsButtons.setVisibility(View.GONE);
			}
		}
		
		// The favourites header, held in intShowFavourites.
		if(view == relShowFavourites)
		{
			if(intShowFavourites == 0)
			{
				intShowFavourites = 1;
				ivFavourites.setImageDrawable(getRotateDrawable(bmp, 270));
				linShowFavouritesButtons.setVisibility(View.VISIBLE);
			}
			else
			{
				intShowFavourites = 0;
				ivFavourites.setImageDrawable(getRotateDrawable(bmp, 180));
				linShowFavouritesButtons.setVisibility(View.GONE);
			}
		}
		
		// The playlists header, held in intShowPlaylists.
		if(view == relShowPlaylists)
		{
			if(intShowPlaylists == 0)
			{
				intShowPlaylists = 1;
				ivPlaylists.setImageDrawable(getRotateDrawable(bmp, 270));
				linShowPlaylistsButtons.setVisibility(View.VISIBLE);
			}
			else
			{
				intShowPlaylists = 0;
				ivPlaylists.setImageDrawable(getRotateDrawable(bmp, 180));
				linShowPlaylistsButtons.setVisibility(View.GONE);
			}
		}
		
		// The charts header, held in intShowCharts.
		if(view == relShowCharts)
		{
			if(intShowCharts == 0)
			{
				intShowCharts = 1;
				ivCharts.setImageDrawable(getRotateDrawable(bmp, 270));
				linShowChartsButtons.setVisibility(View.VISIBLE);
			}
			else
			{
				intShowCharts = 0;
				ivCharts.setImageDrawable(getRotateDrawable(bmp, 180));
				linShowChartsButtons.setVisibility(View.GONE);
			}
		}
		
		// The find-me header, held in intAllow.
		if(view == relAllow)
		{
			if(intAllow == 0)
			{
				intAllow = 1;
				ivAllow.setImageDrawable(getRotateDrawable(bmp, 270));
				linAllowButtons.setVisibility(View.VISIBLE);
			}
			else
			{
				intAllow = 0;
				ivAllow.setImageDrawable(getRotateDrawable(bmp, 180));
				linAllowButtons.setVisibility(View.GONE);
			}
		}
		
		// The play history header, held in intPlayHistory, is the last of the toggles. The code
		// then continues into the request building below.
		if(view == relPlayHistory)
		{
			if(intPlayHistory == 0)
			{
				intPlayHistory = 1;
				ivPlayHistory.setImageDrawable(getRotateDrawable(bmp, 270));
				linPlayHistoryButtons.setVisibility(View.VISIBLE);
			}
			else
			{
				intPlayHistory = 0;
				ivPlayHistory.setImageDrawable(getRotateDrawable(bmp, 180));
				linPlayHistoryButtons.setVisibility(View.GONE);
			}
		}
		
// API Post Start
		
		final Multimap<String, String> map = ArrayListMultimap.create(3, 1);
		
		// A new multimap is made on every click, sized for about three keys with one value each.
		// It is final so that the worker thread started at the end can read it.
		map.clear();
		// The access token goes in first on every click, so each request carries it next to
		// whichever setting key a button block adds.
		map.put("access_token", auth.getAccessToken());

        // Each of the thirty button blocks does four things in order. It logs a Privacy analytics
        // event (action is the row name, label is Everybody, Friends or Nobody). It paints the
        // tapped button blue and its two siblings grey. It sets the label. It adds one user[...]
        // entry to the request.
        if(view == btnProfileAnyone)
        {
        	// A new tracker is built for each event, with the same id and ad-id rule as the screen
        	// view in onActivityCreated.
        	GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
			Tracker tracker = analytics.newTracker(Main.GoogleAnalyticsID);
	        if(Main.GoogleAnalyticsShouldEnalbeAdId==1)
			{
				tracker.enableAdvertisingIdCollection(true);
			}
			// Category "Privacy", action "Profile" and label "Everybody" give this choice its own
			// event in the reports.
			tracker.send(new HitBuilders.EventBuilder().setCategory("Privacy").setAction("Profile").setLabel("Everybody").build());
        	
        	// All three buttons are repainted, so exactly one button in the row stays blue, even
        	// if the loader had left a different one highlighted.
        	btnProfileAnyone.setBackgroundColor(getResources().getColor(R.color.melratix_blue));
        	btnProfileFriends.setBackgroundColor(getResources().getColor(R.color.grey));
        	btnProfileNobody.setBackgroundColor(getResources().getColor(R.color.grey));
        	tvProfileSelection.setText(R.string.privacy_state_anyone);
        	// The profile setting is sent under user[privacy_show_profile]. Its value is the same
        	// resource string that was just shown in the label.
        	map.put("user[privacy_show_profile]", getResources().getString(R.string.privacy_state_anyone));
        }
        
        // Profile set to friends: Friends is painted blue, and the same key gets the friends
        // string.
        if(view == btnProfileFriends)
        {
        	GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
			Tracker tracker = analytics.newTracker(Main.GoogleAnalyticsID);
	        if(Main.GoogleAnalyticsShouldEnalbeAdId==1)
			{
				tracker.enableAdvertisingIdCollection(true);
			}
			tracker.send(new HitBuilders.EventBuilder().setCategory("Privacy").setAction("Profile").setLabel("Friends").build());
        	
        	btnProfileAnyone.setBackgroundColor(getResources().getColor(R.color.grey));
        	btnProfileFriends.setBackgroundColor(getResources().getColor(R.color.melratix_blue));
        	btnProfileNobody.setBackgroundColor(getResources().getColor(R.color.grey));
        	tvProfileSelection.setText(R.string.privacy_state_friends);
        	map.put("user[privacy_show_profile]", getResources().getString(R.string.privacy_state_friends));
        }
        
        // Profile set to nobody completes the profile row's three blocks.
        if(view == btnProfileNobody)
        {
        	GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
			Tracker tracker = analytics.newTracker(Main.GoogleAnalyticsID);
	        if(Main.GoogleAnalyticsShouldEnalbeAdId==1)
			{
				tracker.enableAdvertisingIdCollection(true);
			}
			tracker.send(new HitBuilders.EventBuilder().setCategory("Privacy").setAction("Profile").setLabel("Nobody").build());
        	
        	btnProfileAnyone.setBackgroundColor(getResources().getColor(R.color.grey));
        	btnProfileFriends.setBackgroundColor(getResources().getColor(R.color.grey));
        	btnProfileNobody.setBackgroundColor(getResources().getColor(R.color.melratix_blue));
        	tvProfileSelection.setText(R.string.privacy_state_nobody);
        	map.put("user[privacy_show_profile]", getResources().getString(R.string.privacy_state_nobody));
        }
        
        // Online status blocks use the analytics action "Online Status" and the key
        // user[privacy_show_onlinestatus].
        if(view == btnStatusAnyone)
        {
        	GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
			Tracker tracker = analytics.newTracker(Main.GoogleAnalyticsID);
	        if(Main.GoogleAnalyticsShouldEnalbeAdId==1)
			{
				tracker.enableAdvertisingIdCollection(true);
			}
			tracker.send(new HitBuilders.EventBuilder().setCategory("Privacy").setAction("Online Status").setLabel("Everybody").build());
        	
        	btnStatusAnyone.setBackgroundColor(getResources().getColor(R.color.melratix_blue));
        	btnStatusFriends.setBackgroundColor(getResources().getColor(R.color.grey));
        	btnStatusNobody.setBackgroundColor(getResources().getColor(R.color.grey));
        	tvStatusSelection.setText(R.string.privacy_state_anyone);
        	map.put("user[privacy_show_onlinestatus]", getResources().getString(R.string.privacy_state_anyone));
        }
        
        // Online status set to friends.
        if(view == btnStatusFriends)
        {
        	GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
			Tracker tracker = analytics.newTracker(Main.GoogleAnalyticsID);
	        if(Main.GoogleAnalyticsShouldEnalbeAdId==1)
			{
				tracker.enableAdvertisingIdCollection(true);
			}
			tracker.send(new HitBuilders.EventBuilder().setCategory("Privacy").setAction("Online Status").setLabel("Friends").build());
        	
        	btnStatusAnyone.setBackgroundColor(getResources().getColor(R.color.grey));
        	btnStatusFriends.setBackgroundColor(getResources().getColor(R.color.melratix_blue));
        	btnStatusNobody.setBackgroundColor(getResources().getColor(R.color.grey));
        	tvStatusSelection.setText(R.string.privacy_state_friends);
        	map.put("user[privacy_show_onlinestatus]", getResources().getString(R.string.privacy_state_friends));
        }
        
        // Online status set to nobody.
        if(view == btnStatusNobody)
        {
        	GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
			Tracker tracker = analytics.newTracker(Main.GoogleAnalyticsID);
	        if(Main.GoogleAnalyticsShouldEnalbeAdId==1)
			{
				tracker.enableAdvertisingIdCollection(true);
			}
			tracker.send(new HitBuilders.EventBuilder().setCategory("Privacy").setAction("Online Status").setLabel("Nobody").build());
        	
        	btnStatusAnyone.setBackgroundColor(getResources().getColor(R.color.grey));
        	btnStatusFriends.setBackgroundColor(getResources().getColor(R.color.grey));
        	btnStatusNobody.setBackgroundColor(getResources().getColor(R.color.melratix_blue));
        	tvStatusSelection.setText(R.string.privacy_state_nobody);
        	map.put("user[privacy_show_onlinestatus]", getResources().getString(R.string.privacy_state_nobody));
        }
        
        // Current tracks blocks log the action "Current Tracks" and send
        // user[privacy_show_current_track], with "track" in the singular.
        if(view == btnTracksAnyone)
        {
        	GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
			Tracker tracker = analytics.newTracker(Main.GoogleAnalyticsID);
	        if(Main.GoogleAnalyticsShouldEnalbeAdId==1)
			{
				tracker.enableAdvertisingIdCollection(true);
			}
			tracker.send(new HitBuilders.EventBuilder().setCategory("Privacy").setAction("Current Tracks").setLabel("Everybody").build());
        	
        	btnTracksAnyone.setBackgroundColor(getResources().getColor(R.color.melratix_blue));
        	btnTracksFriends.setBackgroundColor(getResources().getColor(R.color.grey));
        	btnTracksNobody.setBackgroundColor(getResources().getColor(R.color.grey));
        	tvTracksSelection.setText(R.string.privacy_state_anyone);
        	map.put("user[privacy_show_current_track]", getResources().getString(R.string.privacy_state_anyone));
        }
        
        // Current tracks set to friends.
        if(view == btnTracksFriends)
        {
        	GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
			Tracker tracker = analytics.newTracker(Main.GoogleAnalyticsID);
	        if(Main.GoogleAnalyticsShouldEnalbeAdId==1)
			{
				tracker.enableAdvertisingIdCollection(true);
			}
			tracker.send(new HitBuilders.EventBuilder().setCategory("Privacy").setAction("Current Tracks").setLabel("Friends").build());
        	
        	btnTracksAnyone.setBackgroundColor(getResources().getColor(R.color.grey));
        	btnTracksFriends.setBackgroundColor(getResources().getColor(R.color.melratix_blue));
        	btnTracksNobody.setBackgroundColor(getResources().getColor(R.color.grey));
        	tvTracksSelection.setText(R.string.privacy_state_friends);
        	map.put("user[privacy_show_current_track]", getResources().getString(R.string.privacy_state_friends));
        }
        
        // Current tracks set to nobody.
        if(view == btnTracksNobody)
        {
        	GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
			Tracker tracker = analytics.newTracker(Main.GoogleAnalyticsID);
	        if(Main.GoogleAnalyticsShouldEnalbeAdId==1)
			{
				tracker.enableAdvertisingIdCollection(true);
			}
			tracker.send(new HitBuilders.EventBuilder().setCategory("Privacy").setAction("Current Tracks").setLabel("Nobody").build());
        	
        	btnTracksAnyone.setBackgroundColor(getResources().getColor(R.color.grey));
        	btnTracksFriends.setBackgroundColor(getResources().getColor(R.color.grey));
        	btnTracksNobody.setBackgroundColor(getResources().getColor(R.color.melratix_blue));
        	tvTracksSelection.setText(R.string.privacy_state_nobody);
        	map.put("user[privacy_show_current_track]", getResources().getString(R.string.privacy_state_nobody));
        }
        
        // Personal data blocks log the action "Personal Data" and send
        // user[privacy_show_personal_data].
        if(view == btnDataAnyone)
        {
        	GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
			Tracker tracker = analytics.newTracker(Main.GoogleAnalyticsID);
	        if(Main.GoogleAnalyticsShouldEnalbeAdId==1)
			{
				tracker.enableAdvertisingIdCollection(true);
			}
			tracker.send(new HitBuilders.EventBuilder().setCategory("Privacy").setAction("Personal Data").setLabel("Everybody").build());
        	
        	btnDataAnyone.setBackgroundColor(getResources().getColor(R.color.melratix_blue));
        	btnDataFriends.setBackgroundColor(getResources().getColor(R.color.grey));
        	btnDataNobody.setBackgroundColor(getResources().getColor(R.color.grey));
        	tvDataSelection.setText(R.string.privacy_state_anyone);
        	map.put("user[privacy_show_personal_data]", getResources().getString(R.string.privacy_state_anyone));
        }
        
        // Personal data set to friends.
        if(view == btnDataFriends)
        {
        	GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
			Tracker tracker = analytics.newTracker(Main.GoogleAnalyticsID);
	        if(Main.GoogleAnalyticsShouldEnalbeAdId==1)
			{
				tracker.enableAdvertisingIdCollection(true);
			}
			tracker.send(new HitBuilders.EventBuilder().setCategory("Privacy").setAction("Personal Data").setLabel("Friends").build());
        	
        	btnDataAnyone.setBackgroundColor(getResources().getColor(R.color.grey));
        	btnDataFriends.setBackgroundColor(getResources().getColor(R.color.melratix_blue));
        	btnDataNobody.setBackgroundColor(getResources().getColor(R.color.grey));
        	tvDataSelection.setText(R.string.privacy_state_friends);
        	map.put("user[privacy_show_personal_data]", getResources().getString(R.string.privacy_state_friends));
        }
        
        // Personal data set to nobody.
        if(view == btnDataNobody)
        {
        	GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
			Tracker tracker = analytics.newTracker(Main.GoogleAnalyticsID);
	        if(Main.GoogleAnalyticsShouldEnalbeAdId==1)
			{
				tracker.enableAdvertisingIdCollection(true);
			}
			tracker.send(new HitBuilders.EventBuilder().setCategory("Privacy").setAction("Personal Data").setLabel("Nobody").build());
        	
        	btnDataAnyone.setBackgroundColor(getResources().getColor(R.color.grey));
        	btnDataFriends.setBackgroundColor(getResources().getColor(R.color.grey));
        	btnDataNobody.setBackgroundColor(getResources().getColor(R.color.melratix_blue));
        	tvDataSelection.setText(R.string.privacy_state_nobody);
        	map.put("user[privacy_show_personal_data]", getResources().getString(R.string.privacy_state_nobody));
        }
        
        // Comments blocks log the action "Comments" and send user[privacy_show_comments].
        if(view == btnCommentsAnyone)
        {
        	GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
			Tracker tracker = analytics.newTracker(Main.GoogleAnalyticsID);
	        if(Main.GoogleAnalyticsShouldEnalbeAdId==1)
			{
				tracker.enableAdvertisingIdCollection(true);
			}
			tracker.send(new HitBuilders.EventBuilder().setCategory("Privacy").setAction("Comments").setLabel("Everybody").build());
        	
        	btnCommentsAnyone.setBackgroundColor(getResources().getColor(R.color.melratix_blue));
        	btnCommentsFriends.setBackgroundColor(getResources().getColor(R.color.grey));
        	btnCommentsNobody.setBackgroundColor(getResources().getColor(R.color.grey));
        	tvCommentsSelection.setText(R.string.privacy_state_anyone);
        	map.put("user[privacy_show_comments]", getResources().getString(R.string.privacy_state_anyone));
        }
        
        // Comments set to friends.
        if(view == btnCommentsFriends)
        {
        	GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
			Tracker tracker = analytics.newTracker(Main.GoogleAnalyticsID);
	        if(Main.GoogleAnalyticsShouldEnalbeAdId==1)
			{
				tracker.enableAdvertisingIdCollection(true);
			}
			tracker.send(new HitBuilders.EventBuilder().setCategory("Privacy").setAction("Comments").setLabel("Friends").build());
        	
        	btnCommentsAnyone.setBackgroundColor(getResources().getColor(R.color.grey));
        	btnCommentsFriends.setBackgroundColor(getResources().getColor(R.color.melratix_blue));
        	btnCommentsNobody.setBackgroundColor(getResources().getColor(R.color.grey));
        	tvCommentsSelection.setText(R.string.privacy_state_friends);
        	map.put("user[privacy_show_comments]", getResources().getString(R.string.privacy_state_friends));
        }
        
        // Comments set to nobody.
        if(view == btnCommentsNobody)
        {
        	GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
			Tracker tracker = analytics.newTracker(Main.GoogleAnalyticsID);
	        if(Main.GoogleAnalyticsShouldEnalbeAdId==1)
			{
				tracker.enableAdvertisingIdCollection(true);
			}
			tracker.send(new HitBuilders.EventBuilder().setCategory("Privacy").setAction("Comments").setLabel("Nobody").build());
        	
        	btnCommentsAnyone.setBackgroundColor(getResources().getColor(R.color.grey));
        	btnCommentsFriends.setBackgroundColor(getResources().getColor(R.color.grey));
        	btnCommentsNobody.setBackgroundColor(getResources().getColor(R.color.melratix_blue));
        	tvCommentsSelection.setText(R.string.privacy_state_nobody);
        	map.put("user[privacy_show_comments]", getResources().getString(R.string.privacy_state_nobody));
        }
        
        // Favourites blocks log the action "Favourites" but send the key
        // user[privacy_show_favorite], which is singular and uses the other spelling.
        if(view == btnFavouritesAnyone)
        {
        	GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
			Tracker tracker = analytics.newTracker(Main.GoogleAnalyticsID);
	        if(Main.GoogleAnalyticsShouldEnalbeAdId==1)
			{
				tracker.enableAdvertisingIdCollection(true);
			}
			tracker.send(new HitBuilders.EventBuilder().setCategory("Privacy").setAction("Favourites").setLabel("Everybody").build());
        	
        	btnFavouritesAnyone.setBackgroundColor(getResources().getColor(R.color.melratix_blue));
        	btnFavouritesFriends.setBackgroundColor(getResources().getColor(R.color.grey));
        	btnFavouritesNobody.setBackgroundColor(getResources().getColor(R.color.grey));
        	tvFavouritesSelection.setText(R.string.privacy_state_anyone);
        	map.put("user[privacy_show_favorite]", getResources().getString(R.string.privacy_state_anyone));
        }
        
        // Favourites set to friends.
        if(view == btnFavouritesFriends)
        {
        	GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
			Tracker tracker = analytics.newTracker(Main.GoogleAnalyticsID);
	        if(Main.GoogleAnalyticsShouldEnalbeAdId==1)
			{
				tracker.enableAdvertisingIdCollection(true);
			}
			tracker.send(new HitBuilders.EventBuilder().setCategory("Privacy").setAction("Favourites").setLabel("Friends").build());
        	
        	btnFavouritesAnyone.setBackgroundColor(getResources().getColor(R.color.grey));
        	btnFavouritesFriends.setBackgroundColor(getResources().getColor(R.color.melratix_blue));
        	btnFavouritesNobody.setBackgroundColor(getResources().getColor(R.color.grey));
        	tvFavouritesSelection.setText(R.string.privacy_state_friends);
        	map.put("user[privacy_show_favorite]", getResources().getString(R.string.privacy_state_friends));
        }
        
        // Favourites set to nobody.
        if(view == btnFavouritesNobody)
        {
        	GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
			Tracker tracker = analytics.newTracker(Main.GoogleAnalyticsID);
	        if(Main.GoogleAnalyticsShouldEnalbeAdId==1)
			{
				tracker.enableAdvertisingIdCollection(true);
			}
			tracker.send(new HitBuilders.EventBuilder().setCategory("Privacy").setAction("Favourites").setLabel("Nobody").build());
        	
        	btnFavouritesAnyone.setBackgroundColor(getResources().getColor(R.color.grey));
        	btnFavouritesFriends.setBackgroundColor(getResources().getColor(R.color.grey));
        	btnFavouritesNobody.setBackgroundColor(getResources().getColor(R.color.melratix_blue));
        	tvFavouritesSelection.setText(R.string.privacy_state_nobody);
        	map.put("user[privacy_show_favorite]", getResources().getString(R.string.privacy_state_nobody));
        }
        
        // Playlists blocks log the action "Playlists" and send user[privacy_show_playlists].
        if(view == btnPlaylistsAnyone)
        {
        	GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
			Tracker tracker = analytics.newTracker(Main.GoogleAnalyticsID);
	        if(Main.GoogleAnalyticsShouldEnalbeAdId==1)
			{
				tracker.enableAdvertisingIdCollection(true);
			}
			tracker.send(new HitBuilders.EventBuilder().setCategory("Privacy").setAction("Playlists").setLabel("Everybody").build());
        	
        	btnPlaylistsAnyone.setBackgroundColor(getResources().getColor(R.color.melratix_blue));
        	btnPlaylistsFriends.setBackgroundColor(getResources().getColor(R.color.grey));
        	btnPlaylistsNobody.setBackgroundColor(getResources().getColor(R.color.grey));
        	tvPlaylistsSelection.setText(R.string.privacy_state_anyone);
        	map.put("user[privacy_show_playlists]", getResources().getString(R.string.privacy_state_anyone));
        	
        }
        
        // Playlists set to friends.
        if(view == btnPlaylistsFriends)
        {
        	GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
			Tracker tracker = analytics.newTracker(Main.GoogleAnalyticsID);
	        if(Main.GoogleAnalyticsShouldEnalbeAdId==1)
			{
				tracker.enableAdvertisingIdCollection(true);
			}
			tracker.send(new HitBuilders.EventBuilder().setCategory("Privacy").setAction("Playlists").setLabel("Friends").build());
        	
        	btnPlaylistsAnyone.setBackgroundColor(getResources().getColor(R.color.grey));
        	btnPlaylistsFriends.setBackgroundColor(getResources().getColor(R.color.melratix_blue));
        	btnPlaylistsNobody.setBackgroundColor(getResources().getColor(R.color.grey));
        	tvPlaylistsSelection.setText(R.string.privacy_state_friends);
        	map.put("user[privacy_show_playlists]", getResources().getString(R.string.privacy_state_friends));
        }
        
        // Playlists set to nobody.
        if(view == btnPlaylistsNobody)
        {
        	GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
			Tracker tracker = analytics.newTracker(Main.GoogleAnalyticsID);
	        if(Main.GoogleAnalyticsShouldEnalbeAdId==1)
			{
				tracker.enableAdvertisingIdCollection(true);
			}
			tracker.send(new HitBuilders.EventBuilder().setCategory("Privacy").setAction("Playlists").setLabel("Nobody").build());
        	
        	btnPlaylistsAnyone.setBackgroundColor(getResources().getColor(R.color.grey));
        	btnPlaylistsFriends.setBackgroundColor(getResources().getColor(R.color.grey));
        	btnPlaylistsNobody.setBackgroundColor(getResources().getColor(R.color.melratix_blue));
        	tvPlaylistsSelection.setText(R.string.privacy_state_nobody);
        	map.put("user[privacy_show_playlists]", getResources().getString(R.string.privacy_state_nobody));
        }
        
        // Charts blocks log the action "Charts" and send user[privacy_show_charts].
        if(view == btnChartsAnyone)
        {
        	GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
			Tracker tracker = analytics.newTracker(Main.GoogleAnalyticsID);
	        if(Main.GoogleAnalyticsShouldEnalbeAdId==1)
			{
				tracker.enableAdvertisingIdCollection(true);
			}
			tracker.send(new HitBuilders.EventBuilder().setCategory("Privacy").setAction("Charts").setLabel("Everybody").build());
        	
        	btnChartsAnyone.setBackgroundColor(getResources().getColor(R.color.melratix_blue));
        	btnChartsFriends.setBackgroundColor(getResources().getColor(R.color.grey));
        	btnChartsNobody.setBackgroundColor(getResources().getColor(R.color.grey));
        	tvChartsSelection.setText(R.string.privacy_state_anyone);
        	map.put("user[privacy_show_charts]", getResources().getString(R.string.privacy_state_anyone));
        }
        
        // Charts set to friends.
        if(view == btnChartsFriends)
        {
        	GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
			Tracker tracker = analytics.newTracker(Main.GoogleAnalyticsID);
	        if(Main.GoogleAnalyticsShouldEnalbeAdId==1)
			{
				tracker.enableAdvertisingIdCollection(true);
			}
			tracker.send(new HitBuilders.EventBuilder().setCategory("Privacy").setAction("Charts").setLabel("Friends").build());
        	
        	btnChartsAnyone.setBackgroundColor(getResources().getColor(R.color.grey));
        	btnChartsFriends.setBackgroundColor(getResources().getColor(R.color.melratix_blue));
        	btnChartsNobody.setBackgroundColor(getResources().getColor(R.color.grey));
        	tvChartsSelection.setText(R.string.privacy_state_friends);
        	map.put("user[privacy_show_charts]", getResources().getString(R.string.privacy_state_friends));
        }
        
        // Charts set to nobody.
        if(view == btnChartsNobody)
        {
        	GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
			Tracker tracker = analytics.newTracker(Main.GoogleAnalyticsID);
	        if(Main.GoogleAnalyticsShouldEnalbeAdId==1)
			{
				tracker.enableAdvertisingIdCollection(true);
			}
			tracker.send(new HitBuilders.EventBuilder().setCategory("Privacy").setAction("Charts").setLabel("Nobody").build());
        	
        	btnChartsAnyone.setBackgroundColor(getResources().getColor(R.color.grey));
        	btnChartsFriends.setBackgroundColor(getResources().getColor(R.color.grey));
        	btnChartsNobody.setBackgroundColor(getResources().getColor(R.color.melratix_blue));
        	tvChartsSelection.setText(R.string.privacy_state_nobody);
        	map.put("user[privacy_show_charts]", getResources().getString(R.string.privacy_state_nobody));        	
        }

        // Find-me blocks log the action "Find Me" and send user[privacy_findable], the only key
        // without "show" in it.
        if(view == btnAllowAnyone)
        {
        	GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
			Tracker tracker = analytics.newTracker(Main.GoogleAnalyticsID);
	        if(Main.GoogleAnalyticsShouldEnalbeAdId==1)
			{
				tracker.enableAdvertisingIdCollection(true);
			}
			tracker.send(new HitBuilders.EventBuilder().setCategory("Privacy").setAction("Find Me").setLabel("Everybody").build());
        	
        	btnAllowAnyone.setBackgroundColor(getResources().getColor(R.color.melratix_blue));
        	btnAllowFriends.setBackgroundColor(getResources().getColor(R.color.grey));
        	btnAllowNobody.setBackgroundColor(getResources().getColor(R.color.grey));
        	tvAllowSelection.setText(R.string.privacy_state_anyone);
        	map.put("user[privacy_findable]", getResources().getString(R.string.privacy_state_anyone));        	
        }
        
        // Find-me set to friends.
        if(view == btnAllowFriends)
        {
        	GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
			Tracker tracker = analytics.newTracker(Main.GoogleAnalyticsID);
	        if(Main.GoogleAnalyticsShouldEnalbeAdId==1)
			{
				tracker.enableAdvertisingIdCollection(true);
			}
			tracker.send(new HitBuilders.EventBuilder().setCategory("Privacy").setAction("Find Me").setLabel("Friends").build());
        	
        	btnAllowAnyone.setBackgroundColor(getResources().getColor(R.color.grey));
        	btnAllowFriends.setBackgroundColor(getResources().getColor(R.color.melratix_blue));
        	btnAllowNobody.setBackgroundColor(getResources().getColor(R.color.grey));
        	tvAllowSelection.setText(R.string.privacy_state_friends);
        	map.put("user[privacy_findable]", getResources().getString(R.string.privacy_state_friends));        
        }
        // Find-me set to nobody.
        if(view == btnAllowNobody)
        {
        	GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
			Tracker tracker = analytics.newTracker(Main.GoogleAnalyticsID);
	        if(Main.GoogleAnalyticsShouldEnalbeAdId==1)
			{
				tracker.enableAdvertisingIdCollection(true);
			}
			tracker.send(new HitBuilders.EventBuilder().setCategory("Privacy").setAction("Find Me").setLabel("Nobody").build());
        	
        	btnAllowAnyone.setBackgroundColor(getResources().getColor(R.color.grey));
        	btnAllowFriends.setBackgroundColor(getResources().getColor(R.color.grey));
        	btnAllowNobody.setBackgroundColor(getResources().getColor(R.color.melratix_blue));
        	tvAllowSelection.setText(R.string.privacy_state_nobody);
        	map.put("user[privacy_findable]", getResources().getString(R.string.privacy_state_nobody));        
        }
        
        // Play history blocks log the action "Play History" and send
        // user[privacy_show_playing_history].
        if(view == btnPlayhistoryAnyone)
        {
        	GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
			Tracker tracker = analytics.newTracker(Main.GoogleAnalyticsID);
	        if(Main.GoogleAnalyticsShouldEnalbeAdId==1)
			{
				tracker.enableAdvertisingIdCollection(true);
			}
			tracker.send(new HitBuilders.EventBuilder().setCategory("Privacy").setAction("Play History").setLabel("Everybody").build());
        	
        	btnPlayhistoryAnyone.setBackgroundColor(getResources().getColor(R.color.melratix_blue));
        	btnPlayhistoryFriends.setBackgroundColor(getResources().getColor(R.color.grey));
        	btnPlayhistoryNobody.setBackgroundColor(getResources().getColor(R.color.grey));
        	tvPlayHistorySelection.setText(R.string.privacy_state_anyone);
        	map.put("user[privacy_show_playing_history]", getResources().getString(R.string.privacy_state_anyone));        	
        }
        
        // Play history set to friends.
        if(view == btnPlayhistoryFriends)
        {
        	GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
			Tracker tracker = analytics.newTracker(Main.GoogleAnalyticsID);
	        if(Main.GoogleAnalyticsShouldEnalbeAdId==1)
			{
				tracker.enableAdvertisingIdCollection(true);
			}
			tracker.send(new HitBuilders.EventBuilder().setCategory("Privacy").setAction("Play History").setLabel("Friends").build());
        	
        	btnPlayhistoryAnyone.setBackgroundColor(getResources().getColor(R.color.grey));
        	btnPlayhistoryFriends.setBackgroundColor(getResources().getColor(R.color.melratix_blue));
        	btnPlayhistoryNobody.setBackgroundColor(getResources().getColor(R.color.grey));
        	tvPlayHistorySelection.setText(R.string.privacy_state_friends);
        	map.put("user[privacy_show_playing_history]", getResources().getString(R.string.privacy_state_friends));        
        }
        
        // Play history set to nobody. After this block, the map holds the token plus at most one
        // setting entry.
        if(view == btnPlayhistoryNobody)
        {
        	GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
			Tracker tracker = analytics.newTracker(Main.GoogleAnalyticsID);
	        if(Main.GoogleAnalyticsShouldEnalbeAdId==1)
			{
				tracker.enableAdvertisingIdCollection(true);
			}
			tracker.send(new HitBuilders.EventBuilder().setCategory("Privacy").setAction("Play History").setLabel("Nobody").build());
        	
        	btnPlayhistoryAnyone.setBackgroundColor(getResources().getColor(R.color.grey));
        	btnPlayhistoryFriends.setBackgroundColor(getResources().getColor(R.color.grey));
        	btnPlayhistoryNobody.setBackgroundColor(getResources().getColor(R.color.melratix_blue));
        	tvPlayHistorySelection.setText(R.string.privacy_state_nobody);
        	map.put("user[privacy_show_playing_history]", getResources().getString(R.string.privacy_state_nobody));        
        }
        
        // The update is sent only when the map holds entries. The send runs on its own thread so
        // the blocking network call stays off the main thread.
        if(!map.isEmpty())
    	{
        	// A new, unreferenced thread is started for each click. Two quick taps can therefore
        	// send two requests in either order.
        	Thread t = new Thread() {
				
				@Override
				public void run() {
					
					// Gives this worker thread a Looper for the same reason as in the fetch
					// thread, so a Handler created during the API call does not throw.
					Looper.prepare();
					// The result is ignored, so a failed update leaves the new highlight and label
					// on screen without any notice.
					api.updatePersonalSettings(map);
				}
			};
	        t.start();
    	}
	}

	/**
	 * Returns a drawable that paints the given bitmap turned by angle degrees. Android's canvas
	 * turns positive angles clockwise. Only the drawing is turned: the bitmap and the drawable's
	 * bounds stay as they are, so a square arrow fits the same ImageView at any angle.
	 */
	Drawable getRotateDrawable(final Bitmap b, final float angle) {

		// The anonymous subclass captures b and angle, so every arrow state needs a new drawable
		// instead of changing an existing one.
		final BitmapDrawable drawable = new BitmapDrawable(getResources(), b) {
			@Override
			public void draw(final Canvas canvas) {
				// save and restore keep the rotation from leaking into whatever the view draws on
				// this canvas afterwards.
				canvas.save();
				// The pivot is the bitmap centre, found with integer division. For a 48 by 48
				// arrow it is (24, 24), and for a width of 47 it becomes 23. The pivot matches the
				// drawn centre only while the drawable is drawn at the bitmap's own size.
				canvas.rotate(angle, b.getWidth() / 2, b.getHeight() / 2);
				// The bitmap is drawn inside the rotated coordinate system, so it appears turned
				// about that centre.
				super.draw(canvas);
				canvas.restore();
			}
		};
		return drawable;
	}
}
