/*
 * Shows the genre radio header. onCreateView inflates the layout. onViewCreated reports a "Genre
 * Radio" screen view to Google Analytics and looks up the artist image and shade views.
 * onActivityCreated then fills the image with a placeholder bitmap and hides the shade. The two
 * view fields are shared between these steps, so onActivityCreated relies on onViewCreated having
 * run first, which is the fragment lifecycle order.
 */
package de.melratix.androidapp.view.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nineoldandroids.view.ViewHelper;
import com.solo.v2.android.R;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.model.FavoritedStatusChangedEvent;
import de.melratix.androidapp.view.fragment.base.MelratixFragment;
import de.melratix.androidapp.view.view.MelratixImageView;

import main.Main;

public class GenreRadioHeaderFragment extends MelratixFragment implements
        View.OnClickListener
{

    private MelratixImageView artistImageView;
    private View shade;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        Bitmap bmp = BitmapFactory.decodeResource(getResources(),
                R.drawable.radio_header_placeholder);
        // The decoded placeholder goes through Bitmap.createBitmap before it reaches the view, and
        // that result is what the image view receives.
        artistImageView.setImageBitmap(Bitmap.createBitmap(bmp));

        // Alpha 0 makes the shade fully transparent. NineOldAndroids' ViewHelper sets it so that
        // it also works on platform versions without View.setAlpha.
        ViewHelper.setAlpha(shade, 0.0f);
    }
    @Override
    public void onResume(){
    	super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.genre_radio_header_frag, container,
                false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {

        super.onViewCreated(view, savedInstanceState);	
    	GoogleAnalytics analytics = GoogleAnalytics.getInstance(getMelratixBaseActivity());
		Tracker t = analytics.newTracker(Main.GoogleAnalyticsID);
	    t.setScreenName("Genre Radio");
	    // Advertising ID collection is turned on only when the global flag equals exactly 1; any
	    // other value leaves the tracker's default.
	    if(Main.GoogleAnalyticsShouldEnalbeAdId==1){
	    	t.enableAdvertisingIdCollection(true);
	    }
	    t.send(new HitBuilders.ScreenViewBuilder().build());
	

     
        artistImageView = (MelratixImageView) view.findViewById(R.id.artistImage);
        shade = view.findViewById(R.id.shade);
       
    }

    @Override
    public void onClick(View v)
    {

    }

    @Subscribe
    public void favoriteStatusChanged(FavoritedStatusChangedEvent event)
    {
      
    }

}
