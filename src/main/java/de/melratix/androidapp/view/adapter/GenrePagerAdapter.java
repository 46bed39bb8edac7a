/*
 * Shows one GenreViewFragment page per genre inside a hosting fragment and keeps pager, page
 * indicator and action bar tabs in step. Selecting a page moves the indicator and logs a
 * GenreSelected analytics event. Selecting a tab moves the pager to the genre stored as that tab's
 * tag. The genre list is held by reference, and its size is the page count.
 */
package de.melratix.androidapp.view.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;

import com.google.common.collect.ImmutableMap;
import com.viewpagerindicator.PageIndicator;

import de.melratix.androidapp.model.domain.Genre;
import de.melratix.androidapp.util.Analytics;
import de.melratix.androidapp.view.activity.MelratixBaseActivity2;
import de.melratix.androidapp.view.fragment.GenreViewFragment;
import de.melratix.androidapp.view.fragment.base.MelratixFragment;

import java.util.List;
import java.util.Map;

/**
 * Adapter for genre specific tabs
 *
 */
public class GenrePagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener, ActionBar.TabListener {

    private final MelratixBaseActivity2 activity;
    private final PageIndicator pagerIndicator;
    private final Analytics analytics;
    private final List<Genre> genres;
    private final ViewPager mViewPager;

    public GenrePagerAdapter(MelratixBaseActivity2 activity, MelratixFragment fragment, ViewPager pager,
                             PageIndicator pagerIndicator, Analytics analytics, List<Genre> genres) {
        // Uses the hosting fragment's child fragment manager, so the pages belong to that
        // fragment.
        super(fragment.getChildFragmentManager());
        this.activity = activity;
        this.pagerIndicator = pagerIndicator;
        this.analytics = analytics;
        this.genres = genres;
        this.mViewPager = pager;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The title is the genre description upper-cased with the default locale.
        return genres.get(position).getDescription().toUpperCase();
    }

    @Override
    public Fragment getItem(int position) {
        // The genre reaches GenreViewFragment as a serializable argument under "GenreParam".
        Bundle b = new Bundle(1);
        b.putSerializable("GenreParam", genres.get(position));
        return Fragment.instantiate(activity, GenreViewFragment.class.getName(), b);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The indicator is optional.
        if (pagerIndicator != null) {
            pagerIndicator.setCurrentItem(position);
        }
        String tabName = genres.get(position).getTag();
        // The event records the genre's tag and the simple class name of the hosting activity.
        Map<String, String> params = ImmutableMap.of("which", tabName, "screen", activity.getClass().getSimpleName());
        analytics.logEvent("GenreSelected", params);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public int getCount() {
        return genres.size();
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        Object tag = tab.getTag();
        for (int i = 0; i < genres.size(); i++) {
            // Matches by identity, so a tab's tag must be the same Genre instance held in the
            // list; a tab with any other tag leaves the pager where it is.
            if (genres.get(i) == tag) {
                mViewPager.setCurrentItem(i);
            }
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }
}
