/*
 * Builds a pager of fragment tabs from TabDescription entries and keeps pager, page indicator,
 * action bar tabs and the hosting OnlyPagerFragment in step. setTabs replaces the whole tab list
 * and notifies the pager. Each page is created from its description's fragment class and
 * arguments. Page events are passed on to the hosting fragment, with a TabSelected analytics event
 * logged on selection. Each tab's icon is served through IconProvider.
 */
package de.melratix.androidapp.view.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;

import com.google.common.collect.ImmutableMap;
import com.viewpagerindicator.IconProvider;
import com.viewpagerindicator.PageIndicator;

import de.melratix.androidapp.util.Analytics;
import de.melratix.androidapp.view.activity.MelratixBaseActivity2;
import de.melratix.androidapp.view.fragment.OnlyPagerFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class MelratixPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener, ActionBar.TabListener, IconProvider {

    /**
     * Describes one tab: icon and title string resources, the fragment class to create, and
     * optional fragment arguments.
     */
    public static class TabDescription {
        public final int iconResource;
        public final int textResource;
        public final Class klass;
        public final Bundle arguments;

        /**
         * Leaves arguments null, so the fragment is created without arguments.
         */
        public TabDescription(int iconResource, int textResource, Class klass) {
            this.iconResource = iconResource;
            this.textResource = textResource;
            this.klass = klass;
            this.arguments = null;
        }

        public TabDescription(int iconResource, int textResource, Class klass, Bundle arguments) {
            this.iconResource = iconResource;
            this.textResource = textResource;
            this.klass = klass;
            this.arguments = arguments;
        }

    }

    /**
     * Filled only through setTabs, which copies the entries, so later changes to the caller's list
     * do not reach it.
     */
    private final List<TabDescription> tabs = new ArrayList<TabDescription>();
    private final MelratixBaseActivity2 activity;
    private final OnlyPagerFragment onlyPagerFragment;
    private final PageIndicator pagerIndicator;
    private final Analytics analytics;
    private final ViewPager mViewPager;

    public MelratixPagerAdapter(MelratixBaseActivity2 activity, OnlyPagerFragment f, ViewPager pager,
                             PageIndicator pagerIndicator, Analytics analytics) {
        super(f.getChildFragmentManager());
        this.activity = activity;
        this.onlyPagerFragment = f;
        this.pagerIndicator = pagerIndicator;
        this.analytics = analytics;
        mViewPager = pager;
    }

    public void setTabs(List<TabDescription> tabDescriptions) {
        tabs.clear();
        tabs.addAll(tabDescriptions);
        // Tells the pager that the count and pages changed.
        notifyDataSetChanged();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Resolves the title string resource through the activity.
        return activity.getString(tabs.get(position).textResource);
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public Fragment getItem(int position) {
        TabDescription tabDescription = tabs.get(position);
        // Creates a fresh fragment by class name, so klass must be a Fragment subclass that
        // Fragment.instantiate can build.
        return Fragment.instantiate(activity, tabDescription.klass.getName(), tabDescription.arguments);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Scroll events go straight to the hosting fragment.
        onlyPagerFragment.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        if (pagerIndicator != null) {
            pagerIndicator.setCurrentItem(position);
        }

        TabDescription tabDescription = tabs.get(position);
        // Names the tab by the simple class name of its fragment, so two tabs using the same
        // fragment class log the same name.
        String tabName = tabDescription.klass.getSimpleName();
        Map<String, String> params = ImmutableMap.of("which", tabName, "screen", activity.getClass().getSimpleName());
        analytics.logEvent("TabSelected", params);

        // The hosting fragment hears of the selection after the indicator and analytics have been
        // updated.
        onlyPagerFragment.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        onlyPagerFragment.onPageScrollStateChanged(state);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        Object tag = tab.getTag();
        for (int i = 0; i < tabs.size(); i++) {
            // Identity match: the tab's tag must be the very TabDescription instance passed to
            // setTabs.
            if (tabs.get(i) == tag) {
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

    @Override
    public int getIcon(int position) {
        // Supplies the icon resource the indicator shows for the tab at this position.
        return tabs.get(position).iconResource;
    }
}
