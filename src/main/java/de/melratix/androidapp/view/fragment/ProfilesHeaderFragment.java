package de.melratix.androidapp.view.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solo.v2.android.R;

import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.domain.User;
import de.melratix.androidapp.view.activity.MelratixBaseActivity2;
import de.melratix.androidapp.view.fragment.base.MelratixFragment;
import de.melratix.androidapp.view.view.CircularImageView;

import javax.inject.Inject;

/**
 * The profile header above the dashboard and the profile lists (message board, favourites,
 * playlists, friends, charts, play history): the profile picture in a circle and the user name.
 * It shows the logged-in user, or the fan given in CurrentProfileParam, whose picture is fetched
 * from profilePictureURL. Hosts take getView() as their list header, so the view is built also
 * when the fragment is added without a container.
 */
public class ProfilesHeaderFragment extends MelratixFragment {

    @Inject
    AuthenticationManager authenticationManager;

    private CircularImageView profileImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCurrentProfile(getArguments());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.profiles_header_frag, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        profileImage = (CircularImageView) view.findViewById(R.id.circular_image_view_lollipop);
        TextView userName = (TextView) view.findViewById(R.id.first_row);
        profileImage.setBorderColor(Color.GRAY);

        // The app icon stands in until a picture is known, as in the sidebar's profile row.
        Bitmap picture = BitmapFactory.decodeResource(getResources(), R.drawable.icon_melratix);
        if (currentProfile.isLoggedInUser) {
            User user = authenticationManager.getUser();
            userName.setText(user != null ? user.getUsername() : "My Profile");
            if (authenticationManager.getImage() != null) {
                picture = authenticationManager.getImage();
            }
        } else {
            userName.setText(currentProfile.profileOfFan.getFanUsername());
            if (currentProfile.profilePictureURL != null) {
                loadPicture(currentProfile.profilePictureURL);
            }
        }
        profileImage.setImageBitmap(picture);
    }

    /**
     * Fetches the picture off the UI thread. A failed fetch, or a fragment detached by then,
     * leaves the placeholder.
     */
    private void loadPicture(final String url) {
        new Thread() {
            @Override
            public void run() {
                final Bitmap picture = MelratixBaseActivity2.getBitmapFromURL(url);
                final Activity activity = getActivity();
                if (picture != null && activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            profileImage.setImageBitmap(picture);
                        }
                    });
                }
            }
        }.start();
    }
}
