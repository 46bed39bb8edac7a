/*
 * Shows genres in a ViewPager with a title indicator; GenreFragment opens it with the chosen genre
 * and the full list in its arguments. onCreateView inflates genre_details_pager. onViewCreated
 * then wires a GenrePagerAdapter to the pager and the indicator and jumps to the selected genre.
 */
package de.melratix.androidapp.view.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solo.v2.android.R;
import com.viewpagerindicator.TitlePageIndicator;

import de.melratix.androidapp.model.domain.Genre;
import de.melratix.androidapp.view.adapter.GenrePagerAdapter;
import de.melratix.androidapp.view.fragment.base.MelratixFragment;

import java.util.List;

public class GenrePagerFragment extends MelratixFragment implements ViewPager.OnPageChangeListener {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewPager pager = (ViewPager) view.findViewById(R.id.pager_genre);
        TitlePageIndicator pagerIndicator = (TitlePageIndicator) view.findViewById(R.id.pager_genre_indicator);
        Bundle args = getArguments();
        // Without arguments, or with either genre value missing, the pager is left without an
        // adapter.
        if(null != args) {
            List<Genre> allGenres = (List<Genre>)args.getSerializable("AllGenresParam");
            Genre selectedGenre = (Genre)args.getSerializable("SelectedGenreParam");
            if(null != allGenres && null!=selectedGenre) {
                GenrePagerAdapter pagerAdapter = new GenrePagerAdapter(getMelratixBaseActivity(), this, pager, pagerIndicator, analytics, allGenres);
                pager.setAdapter(pagerAdapter);
                pagerIndicator.setViewPager(pager);
                // The indicator forwards page changes to the adapter, not to this fragment, whose
                // own listener methods are empty.
                pagerIndicator.setOnPageChangeListener(pagerAdapter);
                // indexOf depends on Genre equality between the selection and the list entries; a
                // miss yields -1.
                pager.setCurrentItem(allGenres.indexOf(selectedGenre));
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        getActivity().setTitle(R.string.genres_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.genre_details_pager, container, false);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
    @Override
    public void onPageSelected(int position) { }
    @Override
    public void onPageScrollStateChanged(int state){}
}
