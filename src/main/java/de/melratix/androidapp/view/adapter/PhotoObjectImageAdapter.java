/*
 * Binds PhotoObject items to grid cell views. The base adapter shows each item as a square
 * MelratixImageView. The nested album and artist adapters inflate cell layouts that add title text
 * next to the image. Every returned view carries its item under R.integer.entity_tag, so click
 * handlers can read the entity from the view. Each adapter starts with an empty list, and items
 * are added through the ArrayAdapter methods.
 */
package de.melratix.androidapp.view.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solo.v2.android.R;

import de.melratix.androidapp.view.util.FontUtils;
import de.melratix.androidapp.view.view.DominantMeasurement;
import de.melratix.androidapp.view.view.MelratixImageView;

import domain.models.Album;
import domain.models.Artist;

import images.Aspect;
import images.PhotoObject;

import java.util.ArrayList;

/**
 * Adapter for {@link MelratixImageView}, sets imagedata into the view
 *
 */
public class PhotoObjectImageAdapter<E extends PhotoObject> extends ArrayAdapter<E> {

    /**
     * Given to every image view this adapter creates; the nested adapters pass null.
     */
    private final ColorStateList colorStateList;

    public PhotoObjectImageAdapter(Context context, ColorStateList colorStateList) {
        // Resource id 0 is not used by getView, which is overridden here.
        super(context, 0, new ArrayList<E>());
        this.colorStateList = colorStateList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MelratixImageView image;
        if (convertView != null) {
            // A recycled view is assumed to be a MelratixImageView created here.
            image = (MelratixImageView) convertView;
        } else {
            // The image is square and sized from its width.
            image = new MelratixImageView(getContext(), Aspect.Square, DominantMeasurement.Width, colorStateList);
        }

        final E photoObject = getItem(position);
        image.setPhotoObject(photoObject);
        // A keyed tag, so it does not clash with the plain tag the nested adapters use for their
        // ViewHolder.
        image.setTag(R.integer.entity_tag, photoObject);
        return image;
    }

    /**
     * Shows an album cover with its title and artist name, using its own inflated layout instead
     * of the base image view.
     */
    public static class AlbumImageAdapter extends PhotoObjectImageAdapter<Album> {
        private Context context;
        private LayoutInflater layoutInflater;

        public AlbumImageAdapter(Context context, LayoutInflater layoutInflater) {
            super(context, null);
            this.context = context;
            this.layoutInflater = layoutInflater;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A recycled cell already holds its ViewHolder as its plain tag, so view lookups and
            // font setup run only when a cell is inflated.
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = layoutInflater.inflate(R.layout.grid_item, parent, false);
                holder = new ViewHolder();
                holder.firstRow = (TextView) convertView.findViewById(R.id.first_row);
                holder.secondRow = (TextView) convertView.findViewById(R.id.second_row);
                holder.content = (MelratixImageView) convertView.findViewById(R.id.result_image);
                FontUtils.setRobotoFont(context, holder.firstRow);
                FontUtils.setRobotoFont(context, holder.secondRow);
                convertView.setTag(holder);
            }

            Album album = this.getItem(position);
            holder.content.setPhotoObject(album);
            holder.firstRow.setText(album.getTitle());
            // The album's artist must be non-null.
            holder.secondRow.setText(album.getArtist().getName());

            convertView.setTag(R.integer.entity_tag, album);

            return convertView;
        }
    }

    /**
     * Shows an artist image with the name only; secondRow stays null in its holders.
     */
    public static class ArtistImageAdapter extends PhotoObjectImageAdapter<Artist> {
        private Context context;
        private LayoutInflater layoutInflater;

        public ArtistImageAdapter(Context context, LayoutInflater layoutInflater) {
            super(context, null);
            this.context = context;
            this.layoutInflater = layoutInflater;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = layoutInflater.inflate(R.layout.artist_grid_item, parent, false);
                holder = new ViewHolder();
                holder.firstRow = (TextView) convertView.findViewById(R.id.title_row);
                holder.content = (MelratixImageView) convertView.findViewById(R.id.result_image_artist);
                FontUtils.setRobotoFont(context, holder.firstRow);
                convertView.setTag(holder);
            }

            Artist artist = this.getItem(position);
            holder.content.setPhotoObject(artist);
            holder.firstRow.setText(artist.getName());

            // Stored under the same key as in the base adapter, so callers read the entity the
            // same way from any of these adapters.
            convertView.setTag(R.integer.entity_tag, artist);

            return convertView;
        }
    }


    /**
     * Caches a cell's child views so a recycled cell skips the lookups; only AlbumImageAdapter
     * sets secondRow.
     */
    private static class ViewHolder {
        public MelratixImageView content;
        public TextView firstRow;
        public TextView secondRow;
    }
}
