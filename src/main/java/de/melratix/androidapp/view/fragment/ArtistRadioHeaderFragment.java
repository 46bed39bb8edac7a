/*
 * Shows an artist's picture as a header with a favorite toggle. The placeholder image and the
 * hidden icon are set up when the activity is created. setRadioArtist then swaps in the artist's
 * photo, reveals the icon and asks FavoritesManager for the current status. The answer comes back
 * through the Otto @Subscribe handler, which sets the icon's image and tag. A tap starts a
 * MarkAsFavoriteTask with the opposite of the tagged status, so the icon's tag is the state shared
 * by the event and click handlers. Views are bound in onViewCreated, so setRadioArtist must be
 * called after that.
 */
package de.melratix.androidapp.view.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.common.base.Objects;
import com.nineoldandroids.view.ViewHelper;
import com.solo.v2.android.R;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.model.FavoritedStatusChangedEvent;
import de.melratix.androidapp.model.FavoritesManager;
import de.melratix.androidapp.view.fragment.base.MelratixFragment;
import de.melratix.androidapp.view.loading.MarkAsFavoriteTask;
import de.melratix.androidapp.view.view.MelratixImageView;

import domain.models.Artist;

import javax.inject.Inject;

import main.Main;

public class ArtistRadioHeaderFragment extends MelratixFragment implements View.OnClickListener {

    private MelratixImageView artistImageView;
    private ImageView favoritedIcon;
    private View shade;

    /**
     * Filled by injection. Both onResume and setRadioArtist use it to request the status
     * asynchronously, with the reply arriving in favoriteStatusChanged.
     */
    @Inject FavoritesManager favoritesManager;

    /**
     * The artist this header shows, set by setRadioArtist. onResume
     * and onClick both act on it.
     */
    private Artist artist = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // Shows the placeholder drawable until setRadioArtist supplies the artist's photo.
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.radio_header_placeholder);
        artistImageView.setImageBitmap(Bitmap.createBitmap(bmp));
        favoritedIcon.setOnClickListener(this);
        // The shade starts fully transparent.
        ViewHelper.setAlpha(shade,0);
        // The icon stays hidden until an artist is set, so no tap can happen before there is an
        // artist to mark.
        favoritedIcon.setVisibility(View.GONE);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks again on every resume. The reply updates the icon through favoriteStatusChanged,
        // not through a return value.
        favoritesManager.notifyStatusAsync(artist);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.artist_radio_header_frag, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        GoogleAnalytics analytics = GoogleAnalytics.getInstance(getMelratixBaseActivity());
        Tracker tracker = analytics.newTracker(Main.GoogleAnalyticsID);
        tracker.setScreenName("Artist Radio");
        // Advertising-id collection is switched on only when this flag equals exactly 1.
        if (Main.GoogleAnalyticsShouldEnalbeAdId == 1) {
            tracker.enableAdvertisingIdCollection(true);
        }
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // onActivityCreated runs after onViewCreated and relies on these three views being bound
        // here.
        artistImageView = (MelratixImageView)view.findViewById(R.id.artistImage);
        favoritedIcon = (ImageView)view.findViewById(R.id.favoritedIcon);
        shade = view.findViewById(R.id.shade);


    }

    /**
     * Stores the artist for later clicks and status events, loads its photo and requests its
     * favorite status.
     */
    public void setRadioArtist(Artist artist) {
        this.artist = artist;
        this.artistImageView.setPhotoObject2(artist);
        favoritesManager.notifyStatusAsync(artist);
        favoritedIcon.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v == favoritedIcon) {
            // The tag holds the last status written by favoriteStatusChanged. A missing tag (null,
            // before any event) counts as not favorited, so that first tap marks the artist as a
            // favorite.
            Boolean favoritedTag = (Boolean) v.getTag();
            boolean favorited = favoritedTag != null && favoritedTag;
            new MarkAsFavoriteTask(getActivity(), artist, !favorited).execute();
        }
    }

    @Subscribe
    public void favoriteStatusChanged(FavoritedStatusChangedEvent event) {

        // Objects.equal tolerates nulls and defers to equals, so events for any other favoriteable
        // leave the icon unchanged.
        if (Objects.equal(artist, event.favoriteable)) {
            if (event.favorited) {
                favoritedIcon.setImageResource(R.drawable.edf_favorite_on);
            } else {
                favoritedIcon.setImageResource(R.drawable.edf_favorite_off);
            }

            favoritedIcon.setTag(event.favorited);
        }
    }

}
