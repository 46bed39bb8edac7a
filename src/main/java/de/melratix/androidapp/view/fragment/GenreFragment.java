/*
 * Lists music genres from a two-stage loader and opens a swipeable genre pager when one is tapped.
 * onActivityCreated reports a screen view to Google Analytics, builds a TriStateMergeAdapter
 * around a GenreArrayAdapter, and starts the loader with this fragment as its callbacks. Each
 * successful load replaces both the adapter's contents and allGenres; allGenres is the copy used
 * to resolve clicks and to hand the full list to GenrePagerFragment.
 */
package de.melratix.androidapp.view.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.solo.v2.android.R;

import de.melratix.androidapp.model.domain.Genre;
import de.melratix.androidapp.view.fragment.base.MelratixListFragment;
import de.melratix.androidapp.view.loading.GenresLoader;
import de.melratix.androidapp.view.loading.two_stage.TwoStageListLoaderResult;
import de.melratix.androidapp.view.loading.two_stage.TwoStageLoaderResult;
import de.melratix.androidapp.view.util.FontUtils;
import de.melratix.androidapp.view.util.TriStateMergeAdapter;
import de.melratix.androidapp.view.util.ViewUtils;
import de.melratix.androidapp.view.view.MelratixImageView;

import java.util.ArrayList;

import javax.inject.Inject;

import main.Main;

import online.Connectivity;

import settings.UiSettings;

public class GenreFragment extends MelratixListFragment implements LoaderManager.LoaderCallbacks<TwoStageListLoaderResult<Genre>> {

    private TriStateMergeAdapter triStateMergeAdapter;
    private GenreArrayAdapter listAdapter;
    /**
     * Mirrors the adapter's items in the same order and is refilled on each successful load, so
     * list positions index into it.
     */
    private final ArrayList<Genre> allGenres = new ArrayList<Genre>();


    @Inject
    Connectivity connectivity;
    @Inject
    UiSettings uiSettings;

    @Override
    public void onResume(){
        super.onResume();
        // The title is set on every resume, which restores it after returning from the pager.
        getActivity().setTitle(getString(R.string.genres_title));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        GoogleAnalytics mGa = GoogleAnalytics.getInstance(getMelratixBaseActivity());
        Tracker mT = mGa.newTracker(Main.GoogleAnalyticsID);

        mT.setScreenName("Genres");

        // Advertising id collection is switched on only when this Main flag equals 1.
        if(Main.GoogleAnalyticsShouldEnalbeAdId == 1)
        {
            mT.enableAdvertisingIdCollection(true);
        }

        // A screen view is sent each time onActivityCreated runs, including after recreation.
        mT.send(new HitBuilders.ScreenViewBuilder().build());


        FragmentActivity activity = getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();

        // Two loading views are registered: the full loading layout for the first stage and a
        // progress row for the second.
        TriStateMergeAdapter.Builder builder = TriStateMergeAdapter.builder();
        builder.emptyView(inflater.inflate(R.layout.empty, null))
                .loadingView(inflater.inflate(R.layout.loading, null), TwoStageLoaderResult.Stage.First)
                .errorView(inflater.inflate(R.layout.error, null));

        listAdapter = new GenreArrayAdapter(activity);
        builder.listAdapter(listAdapter);
        builder.loadingView(ViewUtils.createProgressEntityRow(activity, inflater, getListView(), R.string.loading), TwoStageLoaderResult.Stage.Second);
        triStateMergeAdapter = builder.build();


        getListView().setDivider(null);
        setListAdapter(triStateMergeAdapter);
        // The fragment's hashCode serves as the loader id, and the fragment itself receives the
        // callbacks.
        getLoaderManager().initLoader(hashCode(), null, this);
    }

    @Override
    public Loader<TwoStageListLoaderResult<Genre>> onCreateLoader(int id, Bundle args) {
        // Runs only when a new loader is created, so the loading view appears for a fresh load.
        triStateMergeAdapter.setLoading();
        return new GenresLoader(getActivity());
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Bundle args = new Bundle(2);
        // position is used directly as an index into allGenres. The whole list is sent along so
        // the pager can page through every genre.
        args.putSerializable("SelectedGenreParam", allGenres.get(position));
        args.putSerializable("AllGenresParam", allGenres);
        Fragment frag = Fragment.instantiate(getActivity(), GenrePagerFragment.class.getName(), args);
        //replace fragment
        getActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.fragment_container, frag)
                .addToBackStack(frag.getClass().getName())
                .commit();
    }

    public static boolean PopupVisable = false;

    @Override
    public void onLoadFinished(Loader<TwoStageListLoaderResult<Genre>> loader, TwoStageListLoaderResult<Genre> result) {
        if(result.isException()) {
            // An error keeps the previous genres in allGenres and in the adapter; only the
            // displayed state changes.
            triStateMergeAdapter.setError();
        } else {
            allGenres.clear();
            // allGenres is refilled from the same data as the adapter, so both keep the same order
            // for click lookups.
            allGenres.addAll(result.data);
            ViewUtils.replaceInAdapter(listAdapter, result.data);
            triStateMergeAdapter.setLoaded(result.stage);
        }
    }

    @Override
    public void onLoaderReset(Loader<TwoStageListLoaderResult<Genre>> loader) {
        // DO NOTHING
    }

    private static class GenreArrayAdapter extends ArrayAdapter<Genre> {

        private final LayoutInflater inflater;

        public GenreArrayAdapter(Context context) {
            // Resource id 0 is passed because getView inflates genre_row itself.
            super(context, 0);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Genre currentGenre = getItem(position);
            ViewHolder holder;
            // A new row is inflated once and its child views are cached in the tag; recycled rows
            // reuse that holder.
            if(null == convertView) {
                convertView = inflater.inflate(R.layout.genre_row, null);
                holder = new ViewHolder();
                holder.genreImage = (MelratixImageView)convertView.findViewById(R.id.genre_image);
                holder.genreName = (TextView)convertView.findViewById(R.id.genre_name);
                convertView.setTag(holder);
            } else {
                holder= (ViewHolder)convertView.getTag();
            }
            holder.genreImage.setPhotoObject(currentGenre.getRepresentativeEntity());
            holder.genreName.setText(currentGenre.getDescription());

            FontUtils.setRobotoFont(getContext(), holder.genreName);

            // setCompoundDrawables needs explicit bounds, so the icon is sized to a square
            // matching the text size; for example, 42-pixel text gives a 42 by 42 icon.
            if(currentGenre.getIconResource() > 0) {
                Drawable drawable = getContext().getResources().getDrawable(currentGenre.getIconResource());
                int textSize = (int)holder.genreName.getTextSize();
                drawable.setBounds(0, 0, textSize, textSize);
                holder.genreName.setCompoundDrawables(drawable, null, null, null);
            } else {
                // Clearing matters for recycled rows, which could otherwise keep a previous
                // genre's icon.
                holder.genreName.setCompoundDrawables(null, null, null, null);
            }
            return convertView;
        }

        static class ViewHolder {
            private MelratixImageView genreImage;
            private TextView genreName;
        }
    }
}
