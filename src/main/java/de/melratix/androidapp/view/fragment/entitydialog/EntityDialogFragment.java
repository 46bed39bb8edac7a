/*
 * Builds a dialog of action buttons for a playlist, album, artist or track. The static factories
 * pick the concrete subclass by entity type and store the entity, an optional container and a
 * my-playlist flag as fragment arguments. onViewCreated reads the entity back and lets the
 * subclass fill the image and text rows through setupView. It then turns each getButtons entry
 * into a Button, hiding or marking download buttons by the status read from DownloadDb, and
 * appends a Close button last. updateButton later edits buttons by child index, so the child order
 * built in onViewCreated is what callers rely on.
 */
package de.melratix.androidapp.view.fragment.entitydialog;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.solo.v2.android.R;

import de.melratix.androidapp.model.DownloadManager;
import de.melratix.androidapp.model.DownloadStatus;
import de.melratix.androidapp.model.FavoritesManager;
import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.db.DbException;
import de.melratix.androidapp.model.db.DownloadDb;
import de.melratix.androidapp.model.domain.Playlist;
import de.melratix.androidapp.model.exceptions.MyMusicException;
import de.melratix.androidapp.view.fragment.base.MelratixDialogFragment;
import de.melratix.androidapp.view.view.MelratixImageView;

import domain.models.Album;
import domain.models.Artist;
import domain.models.EntityObject;
import domain.models.Track;
import domain.models.TracksContainer;

import javax.inject.Inject;

/**
 * E is the entity type a subclass shows; the argument stored under "entity" is cast to E without a
 * check.
 */
public abstract class EntityDialogFragment<E extends EntityObject>
        extends MelratixDialogFragment {
    /**
     * The four managers are set through javax.inject field injection, not by this class, and are
     * used in onViewCreated, onResume and CheckContainerStatus.
     */
    @Inject
    FavoritesManager favoritesManager;
    @Inject
    DownloadManager downloadManager;
    @Inject
    MyMusicManager myMusicManager;
    @Inject
    DownloadDb downloadDb;
    /**
     * Starts true and is only ever set false, by CheckContainerStatus; the Remove Downloaded Track
     * branch reads it right after calling that method.
     */
    public boolean canbeRemoved = true;
    /**
     * Bound in onViewCreated and null before it, so setupView and updateButton may only run after
     * the view exists.
     */
    protected MelratixImageView entityImage;
    protected TextView firstRow;
    protected TextView secondRow;
    protected TextView thirdRow;
    protected LinearLayout entityButtonLayout;

    /**
     * The container is always null here; myPlaylist is stored under "my_playlist" for the subclass
     * to read.
     */
    public static EntityDialogFragment newInstance(Playlist playlist,
            boolean myPlaylist) {
        return internalNewInstance(playlist, null, myPlaylist);
    }

    /**
     * Any supported entity, with no container and myPlaylist false.
     */
    public static EntityDialogFragment newInstance(EntityObject entity) {
        return internalNewInstance(entity, null, false);
    }

    /**
     * A track together with the container it is shown in, stored under "container".
     */
    public static EntityDialogFragment newInstance(Track track,
            TracksContainer container) {
        return internalNewInstance(track, container, false);
    }

    /**
     * An unsupported entity type throws IllegalArgumentException before any arguments are built;
     * the arguments go through setArguments so the fragment can be recreated with them.
     */
    private static EntityDialogFragment internalNewInstance(EntityObject entity,
            TracksContainer container, boolean myPlaylist) {
        EntityDialogFragment frag;
        switch (entity.getEntityType()) {
        case Playlist:
            frag = new PlaylistDialogFragment();
            break;
        case Album:
            frag = new AlbumDialogFragment();
            break;
        case Artist:
            frag = new ArtistDialogFragment();
            break;
        case Track:
            frag = new TrackDialogFragment();
            break;
        default:
            throw new IllegalArgumentException("Unknown entity type");
        }

        // Capacity 3 matches the three keys written below; a null container is stored as a null
        // value.
        Bundle args = new Bundle(3);
        args.putSerializable("entity", entity);
        args.putSerializable("container", container);
        args.putBoolean("my_playlist", myPlaylist);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public View onMelratixCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // entity_dialog_frag supplies the ids looked up in onViewCreated.
        return inflater.inflate(R.layout.entity_dialog_frag, container, true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // findViewById returns null for an id missing from the layout, which would leave that
        // field null.
        entityImage = (MelratixImageView) view.findViewById(R.id.entityImage);
        firstRow = (TextView) view.findViewById(R.id.firstRow);
        secondRow = (TextView) view.findViewById(R.id.secondRow);
        thirdRow = (TextView) view.findViewById(R.id.thirdRow);
        entityButtonLayout = (LinearLayout) view
                .findViewById(R.id.entityButtonLayout);

        // A subclass paired with the wrong entity type is not caught at this cast, only where the
        // subclass uses the entity.
        @SuppressWarnings("unchecked")
        E entity = (E) getArguments().getSerializable("entity");

        // The subclass fills the image and rows before any button is built.
        setupView(entity);

        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Each entry from getButtons becomes one child of entityButtonLayout, in list order.
        // Hidden buttons are still added, with GONE, so updateButton's child index can follow the
        // list position. An entry is left out only when canbeRemoved is false.
        for (final EntityDialogButton entityDialogButton : (ImmutableList<EntityDialogButton>) getButtons(entity)) {
            // Every entry gets the lighter background, and its click handler is attached here,
            // before any branch decides visibility.
            Button b = generateEntityDialogButton(inflater, entityButtonLayout,
                    entityDialogButton, R.drawable.edf_lighter_button);

            // Artists have no download status, so every artist button is added and shown.
            if (entity instanceof Artist) {
                entityButtonLayout.addView(b);
                entityDialogButton.setButton(b);
            }

            if (entity instanceof Album) {
                // The container status is read again for each button, inside the loop.
                try {
                    DownloadStatus ds = downloadDb
                            .getContainerStatus((TracksContainer) entity);

                    // Buttons are matched by their display text; an entry with any other text
                    // takes the plain else branch and is shown.
                    if (entityDialogButton.getText().equals("Download")) {
                        // Example: for an OFFLINE album, Download is added hidden with tag true
                        // and selected, and Remove Download is shown; for an album not offline,
                        // Download is shown and Remove Download is hidden.
                        if (ds == DownloadStatus.OFFLINE || ds == DownloadStatus.PARTIALLY_OFFLINE) {
                                b.setTag(true);
                                b.setSelected(true);
                                entityButtonLayout.addView(b);
                                entityDialogButton.setButton(b);
                                b.setVisibility(View.GONE);
                            
                        } else {
                            entityButtonLayout.addView(b);
                            entityDialogButton.setButton(b);
                        }

                    } else if (entityDialogButton.getText().equals(
                            "Remove Download")) {
                        if (ds == DownloadStatus.OFFLINE || ds == DownloadStatus.PARTIALLY_OFFLINE) {
                                b.setTag(true);
                                b.setSelected(true);
                                entityButtonLayout.addView(b);
                                entityDialogButton.setButton(b);
                           
                        } else {
                            entityButtonLayout.addView(b);
                            entityDialogButton.setButton(b);
                            b.setVisibility(View.GONE);
                        }
                    } else {
                        entityButtonLayout.addView(b);
                        entityDialogButton.setButton(b);
                    }
                } catch (DbException ex) {
                    // When the status cannot be read, the button is shown whatever its text.
                    entityButtonLayout.addView(b);
                    entityDialogButton.setButton(b);
                }
            }

            // Playlists follow the same rules as albums, using the playlist's container status.
            if (entity instanceof Playlist) {
                try {
                    DownloadStatus ds = downloadDb
                            .getContainerStatus((TracksContainer) entity);

                    if (entityDialogButton.getText().equals("Download")) {
                        if (ds == DownloadStatus.OFFLINE || ds == DownloadStatus.PARTIALLY_OFFLINE) {
                                b.setTag(true);
                                b.setSelected(true);
                                entityButtonLayout.addView(b);
                                entityDialogButton.setButton(b);
                                b.setVisibility(View.GONE);
                            
                        } else {
                            entityButtonLayout.addView(b);
                            entityDialogButton.setButton(b);
                        }

                    } else if (entityDialogButton.getText().equals(
                            "Remove Download")) {
                        if (ds == DownloadStatus.OFFLINE  || ds == DownloadStatus.PARTIALLY_OFFLINE) {
                                b.setTag(true);
                                b.setSelected(true);
                                entityButtonLayout.addView(b);
                                entityDialogButton.setButton(b);
                           
                        } else {
                            entityButtonLayout.addView(b);
                            entityDialogButton.setButton(b);
                            b.setVisibility(View.GONE);
                        }
                    } else {
                        entityButtonLayout.addView(b);
                        entityDialogButton.setButton(b);
                    }
                } catch (DbException ex) {
                    entityButtonLayout.addView(b);
                    entityDialogButton.setButton(b);
                }
            }

            if (entity instanceof Track) {
                try {
                    // Tracks use their own status, where CACHED and DOWNLOADED are the states that
                    // matter.
                    DownloadStatus ds = downloadDb
                            .getTrackStatus((Track) entity);

                    // Remove Cached Track is shown only for a CACHED track; it is tagged true and
                    // selected either way.
                    if (entityDialogButton.getText().equals("Remove Cached Track")) {
                        if (ds == DownloadStatus.CACHED){
                                b.setTag(true);
                                b.setSelected(true);
                                entityButtonLayout.addView(b);
                                entityDialogButton.setButton(b);
                           
                        } else {
                            b.setTag(true);
                            b.setSelected(true);
                            entityButtonLayout.addView(b);
                            entityDialogButton.setButton(b);
                            b.setVisibility(View.GONE);
                        }
                    } else if (entityDialogButton.getText().equals("Move to Downloads")) {
                        if (ds == DownloadStatus.CACHED){
                                entityButtonLayout.addView(b);
                                entityDialogButton.setButton(b);
                        } else {
                            entityButtonLayout.addView(b);
                            entityDialogButton.setButton(b);
                            b.setVisibility(View.GONE);
                        }
                    } else if (entityDialogButton.getText().equals("Download")) {
                        if (ds == DownloadStatus.CACHED || ds == DownloadStatus.DOWNLOADED){
                                entityButtonLayout.addView(b);
                                entityDialogButton.setButton(b);
                                b.setVisibility(View.GONE);
                        } else {
                            entityButtonLayout.addView(b);
                            entityDialogButton.setButton(b);
                        }
                    } else if (entityDialogButton.getText().equals("Remove Downloaded Track")) {
                        // CheckContainerStatus runs first; if it clears canbeRemoved, this entry
                        // is never added and each later child sits one index below its list
                        // position.
                        CheckContainerStatus((Track) entity);
                        if (canbeRemoved){
                            // Shown only for a DOWNLOADED track; otherwise it is added hidden.
                            if (ds == DownloadStatus.DOWNLOADED){
                                    b.setTag(true);
                                    b.setSelected(true);
                                    entityButtonLayout.addView(b);
                                    entityDialogButton.setButton(b);
                                
                            } else {
                                b.setTag(true);
                                b.setSelected(true);
                                entityButtonLayout.addView(b);
                                entityDialogButton.setButton(b);
                                b.setVisibility(View.GONE);
                                }
                            }
                        
                    } else {
                        entityButtonLayout.addView(b);
                        entityDialogButton.setButton(b);
                    }
                } catch (DbException ex) {
                    // A failed status read shows the button regardless of state.
                    entityButtonLayout.addView(b);
                    entityDialogButton.setButton(b);
                }
            }
        }

        // Built after the loop, so Close is always the last child; it uses the default onClick,
        // which returns true, so a click only dismisses.
        Button b = generateEntityDialogButton(inflater, entityButtonLayout,
                new EntityDialogButton(getString(R.string.close),
                        R.drawable.edf_cancel), R.drawable.edf_darker_button);
        // getTextSize returns pixels. For example, 32px becomes 24px.
        b.setTextSize(TypedValue.COMPLEX_UNIT_PX, b.getTextSize() * 3f / 4f);

        // Added directly and never given to an EntityDialogButton, so getButton cannot reach it.
        entityButtonLayout.addView(b);
    }

    /**
     * The subclass fills entityImage and the text rows from the entity.
     */
    protected abstract void setupView(E entity);

    /**
     * The list order fixes the child index of each button; its elements are cast to
     * EntityDialogButton in the loop.
     */
    protected abstract ImmutableList getButtons(E entity);

    /**
     * buttonIndex is a child index in entityButtonLayout, not a getButtons position. Example:
     * updateButton(0, true, a, b, x, y) gives the first child text y, icon b on the left, tag true
     * and selected. getChildAt returns null past the last child, and the cast and calls then
     * throw.
     */
    protected void updateButton(int buttonIndex, boolean flag, int iconOff,
            int iconOn, int textOff, int textOn) {
        Button button = (Button) entityButtonLayout.getChildAt(buttonIndex);

        if (flag) {
            button.setText(textOn);
            button.setTag(true);
            button.setSelected(true);
            button.setCompoundDrawablesWithIntrinsicBounds(iconOn, 0, 0, 0);
        } else {
            button.setText(textOff);
            button.setTag(false);
            button.setSelected(false);
            button.setCompoundDrawablesWithIntrinsicBounds(iconOff, 0, 0, 0);
        }
    }

    /**
     * Runs on every resume, so status is requested again after the user returns. Results arrive
     * asynchronously, not by the time this method returns.
     */
    @Override
    public void onResume() {
        super.onResume();

        EntityObject entity = (EntityObject) getArguments().getSerializable("entity");
        favoritesManager.notifyStatusAsync(entity);
        downloadManager.notifyStatusAsync(entity);
    }

    /**
     * Inflates with attachToRoot false so that the caller chooses whether and when to add the
     * button. The icon goes only in the left drawable slot.
     */
    private Button generateEntityDialogButton(LayoutInflater inflater,
            ViewGroup root, final EntityDialogButton buttonDesc,
            int backgroundResource) {
        final Button button = (Button) inflater.inflate(R.layout.edf_button,
                root, false);

        button.setBackgroundResource(backgroundResource);
        button.setCompoundDrawablesWithIntrinsicBounds(
                buttonDesc.getIconResource(), 0, 0, 0);
        button.setText(buttonDesc.getText());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An onClick override that returns false keeps the dialog open after the click.
                if (buttonDesc.onClick(v))
                    EntityDialogFragment.this.dismiss();
            }
        });

        return button;
    }

    /**
     * Holds the label, the icon and, once added to the layout, the Button. button stays null for
     * an entry that was never added. As an inner class it needs an enclosing fragment instance to
     * be created.
     */
    class EntityDialogButton {
        private final String text;
        private final int iconResource;
        private Button button;

        public EntityDialogButton(String text, int iconResource) {
            this.text = text;
            this.iconResource = iconResource;
        }

        public final String getText() {
            return text;
        }

        public final int getIconResource() {
            return iconResource;
        }

        public void setButton(Button button) {
            this.button = button;
        }

        public Button getButton() {
            return button;
        }

        /**
         * Returning true means the dialog is dismissed after the click.
         */
        public boolean onClick(View v) {
            return true;
        }
    }

    // Clears canbeRemoved when the track belongs to an offline playlist or album
    public void CheckContainerStatus(Track track) {
        // Every playlist from myMusicManager is checked first, then the track's album. Example: a
        // track found in an OFFLINE playlist clears canbeRemoved, while a PARTIALLY_OFFLINE
        // playlist leaves it as is. For the album, either OFFLINE or PARTIALLY_OFFLINE clears it.
        ImmutableList<Playlist> playlists = myMusicManager.getPlaylists();
        try {
            for (Playlist playlist : playlists) {
                ImmutableList<Track> tracks;
                try {
                    tracks = myMusicManager.getTracks(playlist, false);
                } catch (MyMusicException e) {
                    // No stored tracks and no sync (e.g. offline): the playlist was never
                    // downloaded, so it cannot block removal.
                    continue;
                }
                for (int y = 0; y < tracks.size(); y++) {
                    // contains relies on Track equality to find the track in the playlist.
                    if (tracks.contains(track)) {
                        DownloadStatus ds = downloadDb
                                .getContainerStatus(playlist);

                        if (ds == DownloadStatus.OFFLINE) {
                            canbeRemoved = false;

                        }
                    }
                }
            }
            // A MyMusicException here is caught below and leaves canbeRemoved unchanged.
            ImmutableList<Track> tracks = myMusicManager.getTracks(
                    track.getAlbum(), false);
            for (int y = 0; y < tracks.size(); y++) {
                if (tracks.contains(track)) {
                    DownloadStatus ds = downloadDb
                            .getContainerStatus(track.getAlbum());

                    if (ds == DownloadStatus.OFFLINE || ds == DownloadStatus.PARTIALLY_OFFLINE) {
                        canbeRemoved = false;
                    }
                }
            }
        } catch (MyMusicException e) {
            // Same for the album: without its tracks it was never downloaded.
        } catch (DbException e) {
            // If a download status cannot be read, the track is treated as not removable.
            canbeRemoved = false;
        }
    }
}
