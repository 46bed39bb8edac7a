/*
 * Base class for screens that hold only a tabbed ViewPager with a title indicator. Subclasses
 * supply the tab list, and onViewCreated builds the adapter, links it to pager and indicator, and
 * restores the selected tab from the arguments. Page selection, scrolling and clicks all dismiss
 * any filter panel that one of three static filtershowing flags reports as open.
 */
package de.melratix.androidapp.view.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solo.v2.android.R;
import com.viewpagerindicator.TitlePageIndicator;

import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.view.adapter.MelratixPagerAdapter;
import de.melratix.androidapp.view.fragment.base.MelratixFragment;

import java.util.List;

public abstract class OnlyPagerFragment extends MelratixFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {
    protected ViewPager pager;
    protected TitlePageIndicator pagerIndicator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.only_pager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pager = (ViewPager) view.findViewById(R.id.pager);
        pagerIndicator = (TitlePageIndicator) view.findViewById(R.id.pager_indicator);

        // The adapter gets this fragment, the pager, the indicator and the inherited analytics
        // object, so it can switch pages and log tab views.
        MelratixPagerAdapter pagerAdapter = new MelratixPagerAdapter(getMelratixBaseActivity(), this, pager, pagerIndicator, analytics);
        pagerAdapter.setTabs(getTabsDescription());
        pager.setAdapter(pagerAdapter);
        pagerIndicator.setViewPager(pager);
        // The indicator registers itself as the pager's listener, so the adapter's page events are
        // routed through the indicator rather than set on the pager.
        pagerIndicator.setOnPageChangeListener(pagerAdapter);

        Bundle arguments = getArguments();
        // With no "SelectedTabIndex" argument the current item is passed back unchanged; without
        // arguments no tab is selected here.
        if(arguments != null)
        {   pager.setCurrentItem(arguments.getInt("SelectedTabIndex", pager.getCurrentItem()));
        }
    }

    protected abstract List<MelratixPagerAdapter.TabDescription> getTabsDescription();

    @Override
    public void onPageScrollStateChanged(int state) {
    } // Nothing

    @Override
    public void onPageSelected(int position) {
        try {
            // Errors while dismissing are swallowed so a failure there can't break page switching.
            if(TrackListFragment.filtershowing || AlbumsFragment.filtershowing || PlaylistsFragment.filtershowing)
            {   SidebarActivity.DismissFilters(getMelratixBaseActivity());
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Fires repeatedly during a swipe, so dismissal is attempted at each scroll step for as
        // long as a flag stays true.
        try {
            if(TrackListFragment.filtershowing || AlbumsFragment.filtershowing || PlaylistsFragment.filtershowing)
            {   SidebarActivity.DismissFilters(getMelratixBaseActivity());
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // Same dismissal as on page changes, for any click delivered to this listener.
            if(TrackListFragment.filtershowing || AlbumsFragment.filtershowing || PlaylistsFragment.filtershowing)
            {   SidebarActivity.DismissFilters(getMelratixBaseActivity());
            }
        } catch (Exception e) {
        }
    }
}
