/*
 * Builds a share message for a track, artist, album, playlist or the service itself, reports the
 * share to Google Analytics, and opens a share dialog. shareContent picks the template from the
 * entity's type and trims track and playlist messages toward the 140-character Message limit. It
 * then passes the text and the fixed link to getTinyUrl. The dialog appears only when that task's
 * callback runs, using the result it delivers.
 */
package de.melratix.androidapp.util;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.common.base.Strings;
import com.solo.v2.android.R;

import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.domain.Playlist;
import de.melratix.androidapp.model.domain.User;
import de.melratix.androidapp.view.fragment.MyShareDialogFragment;

import domain.models.Album;
import domain.models.Artist;
import domain.models.EntityObject;
import domain.models.Track;

import javax.inject.Inject;

import main.Main;

public class SocialSharingUtil{

    Context ctx;
    EntityObject entityObject;
    User user;

    /**
     * Per-field character limits: getLimit returns 15, 26, 23 or 140, and Message's 140 is the
     * bound this class checks.
     */
    public enum CharLimit{
        Username,Url,Sleeve,Message;
        public int getLimit(){
            if (this == Username)
                return 15;
            if (this == Url)
                return 26;
            if (this == Sleeve)
                return 23;
            if (this == Message)
                return 140;
            else throw new IllegalArgumentException("CharLimit has to be either 1 of the 4 types : 'Username, Url, Sleave, Message' ");
        }
    }

    @Inject
    protected AuthenticationManager authenticationManager;

    public SocialSharingUtil(Context ctx, EntityObject entityObject, User user) {
        super();
        this.ctx = ctx;
        this.entityObject = entityObject;
        this.user = user;
    }

    public void shareContent() {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(ctx);
        // A new tracker is created for each share with the configured analytics ID, and
        // advertising-ID collection is enabled only when the Main flag equals 1.
        Tracker tracker = analytics.newTracker(Main.GoogleAnalyticsID);
        if (Main.GoogleAnalyticsShouldEnalbeAdId == 1) {
            tracker.enableAdvertisingIdCollection(true);
        }
        String UserName = null;
        if(user != null) {
            UserName = user.getUsername();
        }
        String Url = "http://examplemusic.example/music.html";
        String ShareMessage = null;

        if(entityObject != null) {
            // Each case builds its own template and sends an event with category Sharing, the type
            // as action and the entity id as label; other entity types leave ShareMessage null.
            switch(entityObject.getEntityType()) {
                case Track :
                    Track track = (Track) entityObject;
                    // Names are cleaned before use and the hashtag drops spaces, so an artist "The
                    // Band (Live)" appears as The Band and #TheBand.
                    String TrackArtistName = removeFeatArtistName(track.getArtist().getName());
                    String TrackTitle = removeFeatArtistName(track.getTitle());
                    ShareMessage = UserName + " is listening to " + TrackArtistName + " - " + TrackTitle + " on @examplemusic #" + TrackArtistName.replace(" ","") + ": Find out more go to";

                    tracker.send(new HitBuilders.EventBuilder().setCategory("Sharing").setAction("Track").setLabel(track.getId() + "").build());
                    // Two trimming steps run, each only while the message is still over 140
                    // characters: substringer first tries to strip the hashtag text and then the
                    // user name from the front of the message.
                    if(!isCorrectCharacterLimit(ShareMessage, CharLimit.Message)) {
                        ShareMessage = substringer(ShareMessage, "#" + track.getArtist().getName().replace(" ",""));
                    }
                    if(UserName != null && !isCorrectCharacterLimit(ShareMessage, CharLimit.Message)) {
                        ShareMessage = substringer(ShareMessage, UserName);
                    }
                    break;
                case Artist :
                    Artist artist = (Artist) entityObject;
                    String ArtistName = removeFeatArtistName(artist.getName());
                    ShareMessage = UserName + " is listening to " + ArtistName + " on @examplemusic #" + ArtistName.replace(" ","") + ": Find out more go to";
                    tracker.send(new HitBuilders.EventBuilder().setCategory("Sharing").setAction("Artist").setLabel(artist.getId() + "").build());
                    break;
                case Album :
                    Album album = (Album) entityObject;
                    String AlbumArtistName = removeFeatArtistName(album.getArtist().getName());
                    String AlbumName = removeFeatArtistName(album.getTitle());
                    ShareMessage = UserName + " is listening to " + AlbumName + " - " + AlbumArtistName + " at @examplemusic #" + AlbumArtistName.replace(" ","") + ": Find out more go to";
                    tracker.send(new HitBuilders.EventBuilder().setCategory("Sharing").setAction("Album").setLabel(album.getId() + "").build());
                    break;
                case Playlist:
                    Playlist playlist = (Playlist) entityObject;

                    // A playlist with a non-empty owner name gets the "recommends" wording, and a
                    // null or empty owner name gets "has created".
                    if(!Strings.isNullOrEmpty(playlist.getUsername())) {
                        playlist.getUsername();
                        ShareMessage = UserName + " recommends the " + playlist.getTitle() + " playlist. Listen to it now on @examplemusic: Find out more go to";
                    }
                    else {
                        ShareMessage = UserName + " has created the " + playlist.getTitle() + " playlist. Listen to it now on @examplemusic: Find out more go to";
                    }

                    tracker.send(new HitBuilders.EventBuilder().setCategory("Sharing").setAction("Playlist").setLabel(playlist.getId() + "").build());
                    /**
                     * Shorten the playlist title if the message is too long
                     */
                    if(!isCorrectCharacterLimit(ShareMessage, CharLimit.Message)) {
                        // Only the title is cut, by exactly the number of characters over 140.
                        ShareMessage = shortenTitle(ShareMessage, playlist.getTitle());
                    }
                    break;
                default:
                    break;
            }
        }
        else {
            // With no entity the generic service message is used and the share is logged with the
            // action Service.
            ShareMessage = UserName + " is enjoying millions of songs on #examplemusic: Find out more about Example Music here: ";
            tracker.send(new HitBuilders.EventBuilder().setCategory("Sharing").setAction("Service").setLabel("Example Service").build());
        }
        /**
         * Shorten the URL, then show the share dialog
         */
        getTinyUrl(Url, ShareMessage);
    }

    /**
     * @param content
     * @param limt
     * @return true if the content length is within the limit, false otherwise
     */

    private boolean isCorrectCharacterLimit(String content, CharLimit limt) {

        // The bound is inclusive: 140 characters pass and 141 do not.
        if(content.length() <= limt.getLimit()) {
            return true;
        }
        return false;
    }

    /**
     * Only searches String In front of a Sentence and takes it out, whitespace in front and back is also deleted
     *
     * @param inputString
     * @param remove
     * @return A String Stripped of @param remove and whitespace at front and end
     */
    private String substringer(String inputString, String remove) {
        // Compares the first remove.length() characters ignoring case, so the input must be at
        // least that long or substring throws. Example: "Anna is listening" with remove "anna"
        // gives "is listening", and with no match the text is only trimmed.
        String prefix = inputString.substring(0, remove.length());
        if(prefix.equalsIgnoreCase(remove)) {
            return inputString.substring(remove.length()).trim();
        }
        else {
            return inputString.trim();
        }
    }

    /**
     *
     * Shortens the title and replaces it into the message dynamically
     *
     * @param message
     * @param Title
     * @return
     */
    private String shortenTitle(String message, String Title) {
        // Example: a 150-character message gives amountCharacters 10, so a 22-character title
        // keeps its first 12 characters and the message falls to 140. The title must be longer
        // than the excess or substring gets a negative end and throws, and replace swaps every
        // occurrence of the title.
        int amountCharacters = message.length() - 140;
        String tempTitle = Title.substring(0, Title.length() - amountCharacters);
        return message.replace(Title, tempTitle);
    }

    /**
     * Removes the Feat. Artists names
     *
     * @param trackName The trackName
     * @return Shortend TrackName
     */
    private String removeFeatArtistName(String trackName) {
        // A parenthesis wins over "feat.", so "Song (feat. X)" becomes "Song" and "Artist feat.
        // Other" becomes "Artist". The "feat." match is case-sensitive, and text with neither
        // marker comes back unchanged.
        if(trackName.contains("(")) {
            trackName = trackName.substring(0, trackName.indexOf("(")).trim();
        }
        else if(trackName.contains("feat.")) {
            trackName = trackName.substring(0, trackName.indexOf("feat.")).trim();
        }
        return trackName;
    }

    /**
     * Shortens the url with TinyUrlTask and then shows the share dialog with the shortened url.
     *
     * @param enityUrl url to shorten
     * @param ShareMessage share messge of the item
     */
    private void getTinyUrl(String enityUrl, final String ShareMessage) {
        // The callback captures ShareMessage, so the dialog is built from that text and from the
        // result handed to onFinish when the task finishes.
        TinyUrlTask tinyurlTask = new TinyUrlTask(enityUrl, ctx, new TinyUrlTask.Callback() {
            @Override
            public void onFinish(String result) {
                MyShareDialogFragment dialog = new MyShareDialogFragment(ctx, ctx.getString(R.string.share_title), ShareMessage, result);
                dialog.ShowShareDialog(ctx.getString(R.string.share_via));
            }
        });
        tinyurlTask.execute();
    }
}
