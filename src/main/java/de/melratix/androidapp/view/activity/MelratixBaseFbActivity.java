/*
 * Keeps a Facebook session alive across the activity lifecycle and runs a login flow for
 * subclasses. requireFBLogin opens the session for read with public_profile and email. The shared
 * FbOpenForReadCallback then asks once for the given write permissions if they are missing.
 * onFacebookAuthenticated fetches the current user with an asynchronous Me request and passes the
 * result to the FacebookLoginCallback. The requestedPublishPermissions flag is shared between
 * these steps and kept in the instance state. The status callback is added in onResume and removed
 * in onPause, so session changes only reach it while the activity is resumed.
 */
package de.melratix.androidapp.view.activity;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base-Activity for Activities, that require Facebook-Support
 *
 */
public abstract class MelratixBaseFbActivity extends MelratixBaseActivity2 {

    public static String TAG = MelratixBaseFbActivity.class.getSimpleName();

    /**
     * Set once the publish permission request has been made, so the status callback asks at most
     * once. requireFBLogin resets it whenever the session lacks the email permission, and it
     * survives recreation under "key_fb_flag".
     */
    private boolean requestedPublishPermissions = false;
    /**
     * One instance serves every login attempt; each requireFBLogin call replaces its write
     * permissions.
     */
    private FbOpenForReadCallback fbSessionStatusCallback = new FbOpenForReadCallback();
    /**
     * Last Me request, kept so cancelFacebookCalls can detach its callback.
     */
    private Request fbUserRequest;
    /**
     * Receives the user from the Me request; replaced on each requireFBLogin call and null until
     * the first one.
     */
    private FacebookLoginCallback facebookLoginCallback = null;

    protected MelratixBaseFbActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Session session = Session.getActiveSession();

        // Restores the publish flag written by onSaveInstanceState.
        if (savedInstanceState != null) {
            requestedPublishPermissions = savedInstanceState.getBoolean("key_fb_flag");
        }

        // Only when no session is active: first try the session saved in the bundle, otherwise
        // create a new unopened one. It is made active so the other methods can rely on
        // getActiveSession.
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(this, null, fbSessionStatusCallback, savedInstanceState);
            }
            if (session == null) {
                session = new Session(this);
            }
            Session.setActiveSession(session);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Session.getActiveSession() != null) {
            // Hands login and permission dialog results to the session so its open or permission
            // request can finish and fire the status callback.
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (Session.getActiveSession() != null) {
            // Paired with the removal in onPause through cancelFacebookCalls.
            Session.getActiveSession().addCallback(fbSessionStatusCallback);
        }
    }


    @Override
    protected void onPause() {
        cancelFacebookCalls();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Session session = Session.getActiveSession();
        Session.saveSession(session, outState);
        outState.putBoolean("key_fb_flag", requestedPublishPermissions);
    }

    /**
     * Detaches the session callback and clears the pending Me request's callback, so a late
     * response is dropped rather than reaching facebookLoginCallback.
     */
    public void cancelFacebookCalls() {
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().removeCallback(fbSessionStatusCallback);
        }

        if (fbUserRequest != null) {
            fbUserRequest.setCallback(null);
        }
    }

    /**
     * permissions is not read; the read permissions are fixed to public_profile and email. Expects
     * onCreate to have set an active session.
     */
    public void requireFBLogin(List<String> permissions, List<String> writePermissions, FacebookLoginCallback callback) {

        facebookLoginCallback = callback;
        Session session = Session.getActiveSession();

        // Without email the read login has to run again, so the publish request is allowed once
        // more.
        if (!hasRequiredReadPermissions(session)) {
            requestedPublishPermissions = false;
        }

        // A session that was created but never opened is opened directly; an opened or closed one
        // is replaced through openActiveSession, with the login UI allowed.
        if (!session.isOpened() && !session.isClosed()) {
            session.openForRead(new Session.OpenRequest(this)
                    .setCallback(fbSessionStatusCallback.writePermissions(writePermissions))
                    .setPermissions("public_profile", "email"));


        } else {
            Session.openActiveSession(this, true, Arrays.asList("public_profile", "email"),
                    fbSessionStatusCallback.writePermissions(writePermissions));
        }

    }

    public void onFacebookAuthenticated(Session session) {
        requireGraphUser(session);
    }

    private void requireGraphUser(final Session session) {
        fbUserRequest = Request.newMeRequest(session, new Request.GraphUserCallback() {
            @Override
            public void onCompleted(GraphUser user, Response response) {
                // An error response or no registered callback means the user is dropped without
                // notice.
                if (response.getError() == null && facebookLoginCallback != null) {
                    facebookLoginCallback.onFacebookUserReceived(session, user);
                }
            }
        });
        fbUserRequest.executeAsync();
    }

    private boolean hasRequiredReadPermissions(Session session) {
        // Only email is checked, although public_profile is requested too.
        return session.getPermissions().contains("email");
    }

    private class FbOpenForReadCallback implements Session.StatusCallback {
        private List<String> writePermissions = new ArrayList<String>();

        public FbOpenForReadCallback writePermissions(List<String> permissions) {
            writePermissions = permissions;
            return this;
        }

        @Override
        public void call(Session session, SessionState state, Exception exception) {
            // Acts on an opened session, including after a token update; other states are ignored.
            if (session.isOpened() || state == SessionState.OPENED_TOKEN_UPDATED) {
                // An empty write permission list counts as granted.
                if (hasRequiredPermissions(session)) {
                    onFacebookAuthenticated(session);
                } else {
                    // Asks only once; later calls with permissions still missing do nothing until
                    // requireFBLogin resets the flag.
                    if (!requestedPublishPermissions) {
                        requestedPublishPermissions = true;
                        session.requestNewPublishPermissions(new Session.NewPermissionsRequest(MelratixBaseFbActivity.this, writePermissions)
                                .setCallback(new Session.StatusCallback() {
                                    @Override
                                    public void call(Session session, SessionState sessionState, Exception e) {
                                        // Continues to the Me request whatever the outcome, so a
                                        // declined publish request still delivers the user.
                                        onFacebookAuthenticated(session);
                                    }
                                }));
                    }
                }
            }
        }

        private boolean hasRequiredPermissions(Session session) {
            return writePermissions.isEmpty() || session.getPermissions().containsAll(writePermissions);
        }
    }


    /**
     * Receives the logged-in user and its session; called only when the Me request returned no
     * error.
     */
    public interface FacebookLoginCallback {
        void onFacebookUserReceived(Session session, GraphUser user);
    }
}
