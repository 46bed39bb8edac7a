/*
 * Shows an artist's header: the artist image, a favorite toggle and a drop-down of navigation
 * targets (albums, charts, similar artists, all songs, artist radio, fans). Its arguments bundle
 * carries the artist under "ArtistParam" and three flags, and the first flag found set decides
 * which entry sits on top. The Android lifecycle runs onViewCreated first, which binds views and
 * builds the list and adapter. onActivityCreated then uses those views to send a screen view hit
 * and attach listeners, and onResume asks the favorites manager for the current status. The status
 * comes back through the subscribed favoriteStatusChanged, which sets the icon and a Boolean tag
 * that onClick later reads to decide which way to toggle.
 */
package de.melratix.androidapp.view.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.common.base.Objects;
import com.nineoldandroids.view.ViewHelper;
import com.solo.v2.android.R;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.model.FavoritedStatusChangedEvent;
import de.melratix.androidapp.model.FavoritesManager;
import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.view.fragment.base.MelratixFragment;
import de.melratix.androidapp.view.loading.MarkAsFavoriteTask;
import de.melratix.androidapp.view.util.EntityViewLauncher;
import de.melratix.androidapp.view.view.MelratixImageView;

import domain.models.Artist;

import javax.inject.Inject;

import main.Main;

public class ArtistHeaderFragment extends MelratixFragment implements View.OnClickListener
{
	
	/**
	 * The same artist is read from the "ArtistParam" argument in onViewCreated and
	 * onActivityCreated; navigation calls and the favorite event check compare against it.
	 */
	private Artist artist;
	private MelratixImageView artistImageView;
	private ImageView favoritedIcon;
	private TextView artistRadioButton;
	private TextView artistChartsButton;
	private TextView similarArtistsButton;
	/**
	 * At most one of these three flags takes effect; they are checked in the order charts,
	 * similar, fans, so if several are set the earlier one wins.
	 */
	private boolean isCharts;
	private boolean isSimilar;
	private boolean isFans;
	/**
	 * Static, so it is shared by every instance; while true, both spinner navigation and favorite
	 * toggling are ignored.
	 */
	public static boolean isShowingLogin = false;
	@Inject
	FavoritesManager favoritesManager;
	private View shade;
	/**
	 * Counts onItemSelected callbacks so the first one can be skipped; it is reset to 0 whenever
	 * the spinner is rebuilt.
	 */
	private int initialDisplay = 0;
	/**
	 * This initial list is always replaced in onViewCreated by a six-entry list.
	 */
	private String[] mNameList = new String[] { "Albums", "Charts", "Similar Artist", "All Songs", "Fans" };
	
	@Override
	public void onCreate ( final Bundle savedInstanceState )
	{
		super.onCreate ( savedInstanceState );
		final Bundle arguments = getArguments();
		// The arguments go to the base class's profile setup before any view exists;
		// currentProfile is passed to every navigation launch below.
		setCurrentProfile ( arguments );
	}
	
	@Override
	public void onActivityCreated ( final Bundle savedInstanceState )
	{
		super.onActivityCreated ( savedInstanceState );
		
		/**
		 * Screen Tracking
		 */	
		
		GoogleAnalytics	mGa = GoogleAnalytics.getInstance(getMelratixBaseActivity());
		// A new tracker is made on each activity creation with the application-wide ID, so every
		// visit records one "Artists" screen view.
		Tracker mTracker = mGa.newTracker(Main.GoogleAnalyticsID);
		mTracker.setScreenName("Artists");
		// Advertising ID collection is switched on only when the global flag is exactly 1.
		if(Main.GoogleAnalyticsShouldEnalbeAdId == 1)
			mTracker.enableAdvertisingIdCollection(true);

		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		
		artist = (Artist) getArguments ().getSerializable ( "ArtistParam" );
		// Relies on onViewCreated having already bound artistImageView, which the fragment
		// lifecycle guarantees.
		artistImageView.setPhotoObject( artist );
		
		favoritedIcon.setOnClickListener(this);
		artistImageView.setOnClickListener(this);
		artistRadioButton.setOnClickListener(this);
		artistChartsButton.setOnClickListener(this);
		similarArtistsButton.setOnClickListener(this);	
		// The shade overlay starts fully transparent; ViewHelper is used so this also works below
		// API 11.
		ViewHelper.setAlpha(shade, 0);	
		
	}
	

	
	@Override
	public void onResume ()
	{
		super.onResume();
		// The result arrives asynchronously as a FavoritedStatusChangedEvent handled by
		// favoriteStatusChanged, which refreshes the icon each time the fragment resumes.
		favoritesManager.notifyStatusAsync( artist );
	}
	
	@Override
	public View onCreateView ( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState )
	{
		// The static login flag is refreshed from the sidebar's guest state each time the view is
		// inflated.
		isShowingLogin = SidebarActivity.isdeeplinkguest;
		return inflater.inflate ( R.layout.artist_header_frag, container, false );
	}
	
	@Override
	public void onViewCreated ( final View view, final Bundle savedInstanceState )
	{
		super.onViewCreated ( view, savedInstanceState );
		artist = (Artist) getArguments ().getSerializable ( "ArtistParam" );
		isCharts = getArguments ().getBoolean ( "ChartsParam" );
		isSimilar = getArguments ().getBoolean ( "SimilarParam" );
		isFans = getArguments ().getBoolean ( "FansParam" );

		artistImageView = (MelratixImageView) view.findViewById ( R.id.artistImage );
		favoritedIcon = (ImageView) view.findViewById ( R.id.favoritedIcon );
		artistRadioButton = (TextView) view.findViewById ( R.id.artistRadio );
		artistChartsButton = (TextView) view.findViewById ( R.id.artistCharts );
		similarArtistsButton = (TextView) view.findViewById ( R.id.similarArtists );
		shade = view.findViewById ( R.id.shade );
	Spinner mIcsSpinner; 
		// API 10 and below uses a separate spinner and row layout; exactly one of the two spinners
		// is made visible, and mIcsSpinner always refers to the visible one.
		if(Build.VERSION.SDK_INT<= 10) {
			mIcsSpinner = (Spinner) view.findViewById(R.id.ics_spinner_ginger);
			view.findViewById(R.id.ics_spinner_ginger).setVisibility(View.VISIBLE);
			view.findViewById(R.id.ics_spinner).setVisibility(View.GONE);
		}
		else {
			mIcsSpinner = (Spinner) view.findViewById(R.id.ics_spinner);
			view.findViewById(R.id.ics_spinner).setVisibility(View.VISIBLE);
			view.findViewById(R.id.ics_spinner_ginger).setVisibility(View.GONE);
		}
		
		// The first entry is the section currently shown, and the remaining entries keep a fixed
		// relative order. The selection handler below uses the same positions, so changing an
		// entry's order here requires matching changes there and in getCustomView's icons.
		if(isCharts) {
			mNameList = new String[]{"Chart","Albums", "Similar Artist", "All Songs", "Start Artist Radio", "Fans"};
			}
		else if(isSimilar) {
			mNameList = new String[]{"Similar Artist","Albums", "Chart","All Songs", "Start Artist Radio", "Fans"};
			}
		else if(isFans) {
				mNameList = new String[]{"Fans","Albums", "Chart","Similar Artist", "All Songs", "Start Artist Radio"};
				}
		else {
			mNameList = new String[]{"Albums","Chart", "Similar Artist","All Songs", "Start Artist Radio", "Fans"};

		}
		IcsAdapter mAdapter;
		if(Build.VERSION.SDK_INT<= 10) {
		 mAdapter = new IcsAdapter(getActivity(),R.layout.drop_down_view_ginger,mNameList);
		}
		else {
			mAdapter = new IcsAdapter(getActivity(),R.layout.drop_down_view,mNameList);
		}
		initialDisplay = 0;
		mIcsSpinner.setAdapter(mAdapter);
		// Positions map to the mode's list: for example, in charts mode position 2 is "Similar
		// Artist" and opens similar artists, while in fans mode position 5 is "Start Artist
		// Radio". Position 0 is the current section and does nothing in the three flagged modes.
		mIcsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View selectedView,
					int position, long id) {
				 // A Spinner reports its initial selection when it is first laid out, so the first
				 // callback (count 1) is ignored and only later user choices navigate.
				 initialDisplay++;
		          	// if it's the first time through, do nothing.
				 
			              
				if(!isShowingLogin && initialDisplay!= 1){ 

					if(isCharts) {
						if(position==1) {
							EntityViewLauncher.viewAlbums ( getMelratixBaseActivity(), artist, currentProfile );
						}
					
						else if(position == 2) {
							EntityViewLauncher.viewSimilarArtists ( getMelratixBaseActivity (), artist, false, currentProfile );
						}
						else if(position==3) {

							EntityViewLauncher.viewAllTracks( getMelratixBaseActivity(),artist, currentProfile); 

						}
						else if(position==4) {
							// The radio fragment reads these static fields when it starts, so they
							// must be set before the fragment is created and committed; it then
							// replaces the main container with slide animations.
							final FragmentManager supportFragmentManager = getActivity ().getSupportFragmentManager ();
							ArtistRadioFragment.intAutoStart = 1;
							ArtistRadioFragment.strAutoStartArtist = artist.getName();
							final Fragment frag = Fragment.instantiate ( getActivity(), ArtistRadioFragment.class.getName () );
							supportFragmentManager.beginTransaction ().setCustomAnimations ( R.anim.slide_in_right, R.anim.slide_out_left ).replace ( R.id.fragment_container, frag )
							.commit ();
						}
						else if(position == 5) {
							// The artist is re-read from the arguments before opening the fans
							// view.
							artist = (Artist) getArguments().getSerializable("ArtistParam");
							EntityViewLauncher.viewArtistFans ( getMelratixBaseActivity(), artist, currentProfile);
						}

					}
					else if(isSimilar) {
						if(position==1) {
							EntityViewLauncher.viewAlbums ( getMelratixBaseActivity(), artist, currentProfile );
						}

						else if(position == 2) {

							EntityViewLauncher.viewArtistCharts ( getMelratixBaseActivity (), artist, currentProfile );
						}
						else if(position==3) {

							EntityViewLauncher.viewAllTracks(getMelratixBaseActivity(), artist, currentProfile); 
						}
						else if(position==4) {
							final FragmentManager supportFragmentManager = getActivity ().getSupportFragmentManager ();
							ArtistRadioFragment.intAutoStart = 1;
							ArtistRadioFragment.strAutoStartArtist = artist.getName();
							final Fragment frag = Fragment.instantiate ( getActivity(), ArtistRadioFragment.class.getName () );
							supportFragmentManager.beginTransaction ().setCustomAnimations ( R.anim.slide_in_right, R.anim.slide_out_left ).replace ( R.id.fragment_container, frag )
							.commit ();
						}
						else if(position == 5) {
							artist = (Artist) getArguments().getSerializable("ArtistParam");
							EntityViewLauncher.viewArtistFans ( getMelratixBaseActivity(), artist, currentProfile);
						}
					}
					else if(isFans) {
						if(position==1) {
							EntityViewLauncher.viewAlbums ( getMelratixBaseActivity(), artist, currentProfile );
						}

						else if(position == 2) {

							EntityViewLauncher.viewArtistCharts ( getMelratixBaseActivity (), artist, currentProfile );
						}
						else if(position==3) {

							EntityViewLauncher.viewSimilarArtists ( getMelratixBaseActivity(), artist, false, currentProfile );
						}
						else if(position==4) {
							EntityViewLauncher.viewAllTracks(getMelratixBaseActivity(), artist, currentProfile); 
						}
						else if(position==5) {
							final FragmentManager supportFragmentManager = getActivity ().getSupportFragmentManager ();
							ArtistRadioFragment.intAutoStart = 1;
							ArtistRadioFragment.strAutoStartArtist = artist.getName();
							final Fragment frag = Fragment.instantiate ( getActivity(), ArtistRadioFragment.class.getName () );
							supportFragmentManager.beginTransaction ().setCustomAnimations ( R.anim.slide_in_right, R.anim.slide_out_left ).replace ( R.id.fragment_container, frag )
							.commit (); 
						}

					}
					else {
						// In the default mode "Albums" is at position 0, so it has a branch here,
						// unlike the flagged modes.
						if(position==0) {
							EntityViewLauncher.viewAlbums ( getMelratixBaseActivity(), artist, currentProfile );
						}

						else if(position == 1) {

							EntityViewLauncher.viewArtistCharts ( getMelratixBaseActivity (), artist, currentProfile );
						}
						else if(position==2) {

							EntityViewLauncher.viewSimilarArtists ( getMelratixBaseActivity(), artist, false, currentProfile );
						}
						else if(position==3) {

							EntityViewLauncher.viewAllTracks(getMelratixBaseActivity(), artist, currentProfile); 

						}
						else if(position==4) {
							final FragmentManager supportFragmentManager = getActivity ().getSupportFragmentManager ();
							ArtistRadioFragment.intAutoStart = 1;
							ArtistRadioFragment.strAutoStartArtist = artist.getName();
							final Fragment frag = Fragment.instantiate ( getActivity(), ArtistRadioFragment.class.getName () );
							supportFragmentManager.beginTransaction ().setCustomAnimations ( R.anim.slide_in_right, R.anim.slide_out_left ).replace ( R.id.fragment_container, frag )
							.commit (); 
						}
						else if(position == 5) {
							artist = (Artist) getArguments().getSerializable("ArtistParam");
							EntityViewLauncher.viewArtistFans ( getMelratixBaseActivity(), artist, currentProfile);
						}
					}
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
		
		// setDropDownWidth exists only from API 16, so the drop-down is widened to the full
		// display width on those versions only.
		if (Build.VERSION.SDK_INT > 15) {
	    	mIcsSpinner.setDropDownWidth(getMelratixBaseActivity().getWindowManager().getDefaultDisplay().getWidth());
	    }

	}
	/**
	 * Array adapter that draws every row, both the closed spinner and the drop-down, with the same
	 * icon-and-text layout.
	 */
	public class IcsAdapter extends ArrayAdapter<String> {
		String[] nameList = new String[mNameList.length];

		public IcsAdapter(Context ctx, int txtViewResourceId,
				String[] objects) {
			super(ctx, txtViewResourceId, objects);
			// The field is overwritten with the passed array; getCustomView reads the outer
			// fragment's mNameList, which is the same array passed in onViewCreated.
			nameList = objects;
		}

		@Override
		public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
			// The convert view is ignored, so a new row is inflated on every call.
			return getCustomView(position, prnt);
		}
		
		@Override
		public void setNotifyOnChange(boolean notifyOnChange) {
			super.setNotifyOnChange(notifyOnChange);
		}

		@Override
		public View getView(int pos, View cnvtView, ViewGroup prnt) {
			return getCustomView(pos, prnt);
		}

		public View getCustomView(int position, ViewGroup parent) {
			// Inflates with the activity's base context; the row layout matches the API split used
			// for the spinner.
			Context context =  getActivity().getBaseContext();
			LayoutInflater inflater = LayoutInflater.from(context);

			View row ;

			if(Build.VERSION.SDK_INT<=10)
			{
			    row = inflater.inflate(R.layout.drop_down_view_ginger, parent, false);
			}
			else
			{
			     row = inflater.inflate(R.layout.drop_down_view, parent, false);
			}

			TextView spinnerText = (TextView)row.findViewById(R.id.name_view);
			ImageView spinnerImage = (ImageView)row.findViewById(R.id.imageView1);
			// Positions past the list end get an empty row with no text or icon.
			if ( position < mNameList.length )
			{
				final String cateName = mNameList[position];

				spinnerText.setText(cateName);
				// The icon for each position follows the same mode-dependent ordering as
				// mNameList, so the icons and labels stay paired; row.setId stores the position on
				// the row.
				if(isCharts) {
				if(position == 0) {
					Drawable draw = getResources().getDrawable(R.drawable.ad_charts);             
					spinnerImage.setImageDrawable(draw);
					row.setId(position);
					
				}
				
				else if(position == 1) {
					Drawable draw = getResources().getDrawable(R.drawable.ad_albums);             
					spinnerImage.setImageDrawable(draw);
					row.setId(position);
					
				}
				else if(position == 2) {
					Drawable draw = getResources().getDrawable(R.drawable.ad_similar_artist);             
					spinnerImage.setImageDrawable(draw);
					row.setId(position);
					
				}
				else if(position == 3) {
					Drawable draw = getResources().getDrawable(R.drawable.ad_allsongs);             
					spinnerImage.setImageDrawable(draw);
					row.setId(position);
					
				}
				else if(position == 4) {
					Drawable draw = getResources().getDrawable(R.drawable.ad_artist_radio_white);             
					spinnerImage.setImageDrawable(draw);
					row.setId(position);
					
				}
				else if(position == 5) {
					Drawable draw = getResources().getDrawable(R.drawable.ad_friend);             
					spinnerImage.setImageDrawable(draw);
					row.setId(position);
				
				}
			}

				else if(isSimilar){
					if(position == 0) {
						Drawable draw = getResources().getDrawable(R.drawable.ad_similar_artist);             
						spinnerImage.setImageDrawable(draw);
						row.setId(position);
						
					}
					else if(position == 1) {
						Drawable draw = getResources().getDrawable(R.drawable.ad_albums);             
						spinnerImage.setImageDrawable(draw);
						row.setId(position);
						
					}
					else if(position == 2) {
						Drawable draw = getResources().getDrawable(R.drawable.ad_charts);             
						spinnerImage.setImageDrawable(draw);
						row.setId(position);
						
					}
					
					else if(position == 3) {
						Drawable draw = getResources().getDrawable(R.drawable.ad_allsongs);             
						spinnerImage.setImageDrawable(draw);
						row.setId(position);
						
					}
					else if(position == 4) {
						Drawable draw = getResources().getDrawable(R.drawable.ad_artist_radio_white);             
						spinnerImage.setImageDrawable(draw);
						row.setId(position);
						
					}
					else if(position == 5) {
						Drawable draw = getResources().getDrawable(R.drawable.ad_friend);             
						spinnerImage.setImageDrawable(draw);
						row.setId(position);
					
					}
				}
				else if(isFans) {
					// In fans mode position 0 is "Fans" and shows the friend icon.
					if(position == 0) {
						Drawable draw = getResources().getDrawable(R.drawable.ad_friend);             
						spinnerImage.setImageDrawable(draw);
						row.setId(position);
					
					}
					if(position == 1) {
						Drawable draw = getResources().getDrawable(R.drawable.ad_albums);             
						spinnerImage.setImageDrawable(draw);
						row.setId(position);
						
					}
					else if(position == 2) {
						Drawable draw = getResources().getDrawable(R.drawable.ad_charts);             
						spinnerImage.setImageDrawable(draw);
						row.setId(position);
						
					}
					else if(position == 3) {
						Drawable draw = getResources().getDrawable(R.drawable.ad_similar_artist);             
						spinnerImage.setImageDrawable(draw);
						row.setId(position);
						
					}
					else if(position == 4) {
						Drawable draw = getResources().getDrawable(R.drawable.ad_allsongs);             
						spinnerImage.setImageDrawable(draw);
						row.setId(position);
						
					}
					else if(position == 5) {
						Drawable draw = getResources().getDrawable(R.drawable.ad_artist_radio_white);             
						spinnerImage.setImageDrawable(draw);
						row.setId(position);
						
					}
				}
				else {
						if(position == 0) {
							Drawable draw = getResources().getDrawable(R.drawable.ad_albums);             
							spinnerImage.setImageDrawable(draw);
							row.setId(position);
							
						}

						else if(position == 1) {
							Drawable draw = getResources().getDrawable(R.drawable.ad_charts);             
							spinnerImage.setImageDrawable(draw);
							row.setId(position);
							
						}
						else if(position == 2) {
							Drawable draw = getResources().getDrawable(R.drawable.ad_similar_artist);             
							spinnerImage.setImageDrawable(draw);
							row.setId(position);
							
						}
						
						else if(position == 3) {
							Drawable draw = getResources().getDrawable(R.drawable.ad_allsongs);             
							spinnerImage.setImageDrawable(draw);
							row.setId(position);
							
						}
						else if(position == 4) {
							Drawable draw = getResources().getDrawable(R.drawable.ad_artist_radio_white);             
							spinnerImage.setImageDrawable(draw);
							row.setId(position);
							
						}
						else if(position == 5) {
							Drawable draw = getResources().getDrawable(R.drawable.ad_friend);             
							spinnerImage.setImageDrawable(draw);
							row.setId(position);
						
						}
					
				}
			}

			return row;
		}

	}
	/**
	 * Only clicks on the favorite icon do anything here, and only when no guest login is showing.
	 * The other views are registered but take no action.
	 */
	@Override
	public void onClick ( final View v )
	{
		if ( v == favoritedIcon && !isShowingLogin )
		{
			boolean favorited = false;
			// The tag is set by favoriteStatusChanged; until the first status event arrives it is
			// null and counts as not favorited, so the first click marks the artist as a favorite.
			final Boolean favoritedTag = (Boolean) v.getTag();
			if ( favoritedTag != null && favoritedTag )
			{
				favorited = true;
			}
			
			// The task is asked for the opposite of the current state; the icon updates later when
			// the resulting status event comes in, not here.
			new MarkAsFavoriteTask( getActivity (), artist, (!favorited) ).execute();
		}
	}
	
	/**
	 * Otto delivers status events for any item, so only those whose item equals this artist are
	 * applied. Objects.equal treats two nulls as equal and never throws on null.
	 */
	@Subscribe
	public void favoriteStatusChanged( final FavoritedStatusChangedEvent event )
	{
		if ( Objects.equal( artist, event.favoriteable ) )
		{
			if ( event.favorited )
				favoritedIcon.setImageResource(R.drawable.edf_favorite_on );
			else
				favoritedIcon.setImageResource(R.drawable.edf_favorite_off );
			
			// Stores the new state on the icon so the next click knows which way to toggle.
			favoritedIcon.setTag( event.favorited );
		}
	}
	
}
