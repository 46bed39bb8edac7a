/*
 * Backs a pager with a fixed list of teasers. The page count is the list size; instantiateItem
 * builds one image view for a position and adds it to the container, and destroyItem removes it
 * again. The view itself is returned as the page key, so isViewFromObject only has to compare by
 * identity.
 */
package de.melratix.androidapp.view.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.ImmutableList;
import com.solo.v2.android.R;

import de.melratix.androidapp.model.domain.CompleteTeaser;
import de.melratix.androidapp.view.fragment.WhatsNewFragment;
import de.melratix.androidapp.view.view.DominantMeasurement;
import de.melratix.androidapp.view.view.MelratixImageView;

import images.Aspect;

/**
 * One teaser image per page. Each page carries its teased entity under entity_tag and hands
 * clicks, long clicks and touches to the fragment, which opens that entity.
 */
public class ImagePagerAdapter extends PagerAdapter {
    private final ImmutableList<CompleteTeaser> teasers;
    private final WhatsNewFragment fragment;

    public ImagePagerAdapter(ImmutableList<CompleteTeaser> teasers, WhatsNewFragment fragment) {
        this.teasers = teasers;
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        return teasers.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The position indexes the immutable list directly, so it must lie between zero and
        // getCount() minus one, or get throws.
        final CompleteTeaser teaser = teasers.get(position);
        final MelratixImageView image = new MelratixImageView(container.getContext(), Aspect.Teaser, DominantMeasurement.Width, null);
        image.setPhotoObject(teaser);
        // The fragment's listeners read the teased entity back from this tag to know what to open.
        image.setTag(R.integer.entity_tag, teaser.entity);
        image.setOnClickListener(fragment);
        image.setOnLongClickListener(fragment);
        image.setOnTouchListener(fragment);
        container.addView(image);
        // Returned as the page key, which isViewFromObject and destroyItem rely on.
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
