/*
 * Loads the current fan's play history as tracks in one stage. A direct HTTP GET to the history
 * endpoint acts as a status check. Track ids and tracks are fetched through the api only when that
 * status is not 403 or 404. Each outcome is recorded in the static
 * ProfilePlayHistoryFragment.ResponseType, and no exception escapes doFirstTrackLoad.
 */
package de.melratix.androidapp.view.loading;

import android.content.Context;

import caching.CachedTrackData;

import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.CurrentProfile;
import de.melratix.androidapp.view.fragment.ProfilePlayHistoryFragment;
import de.melratix.androidapp.view.loading.two_stage.TwoStageTrackListLoader;

import domain.models.Track;

import java.util.Vector;

import javax.inject.Inject;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class UserHistoryLoader extends TwoStageTrackListLoader
{
    @Inject
    AuthenticationManager authenticationManager;
    private CurrentProfile currentProfile;

    public UserHistoryLoader(Context context, CachedTrackData cachedTrackData, CurrentProfile currentProfile) {
        super(context, cachedTrackData);
        this.currentProfile = currentProfile;
    }

    @Override
    protected ImmutableList<Track> doFirstTrackLoad()
    {
        ImmutableList<Track> ilTracks = null;
        try
        {
            // Requests page 1 with 100 entries, with the username in the path and the access token
            // as a query parameter. httpResponse returns null on failure, and the getStatusLine
            // call below then throws into the catch.
            HttpResponse response = httpResponse("https://www.musicservice.example/api/users/"+currentProfile.profileOfFan.getFanUsername()+"/playing_history.json?access_token="+authenticationManager.getAccessToken()+"&page=1&per_page=100");
            EntityUtils.toString(response.getEntity());

            // A 403 or 404 sets ResponseType to 2 and yields an empty list without calling the
            // api.
            if(response.getStatusLine().getStatusCode() == 403 || response.getStatusLine().getStatusCode() == 404)
            {
                ProfilePlayHistoryFragment.ResponseType = 2;
                Vector<Track> vecTracks = new Vector<>();
                ilTracks = ImmutableList.<Track>copyOf(vecTracks);
            }
            else
            {
                ImmutableList<Long> ilTrackIds = ImmutableList.<Long>copyOf(api.getUserPlayHistory(currentProfile.profileOfFan.getFanUsername()));
                ilTracks = ImmutableList.<Track>copyOf(api.getTracksById(ilTrackIds));
                // Set only after both api calls succeed. If either one throws, the catch sets 3
                // instead.
                ProfilePlayHistoryFragment.ResponseType = 1;

            }
        }
        catch(Exception e)
        {
            // Any failure, including a null response, ends with an empty list, so callers can tell
            // the cases apart only by ResponseType.
            ProfilePlayHistoryFragment.ResponseType = 3;
            Vector<Track> vecTracks = new Vector<>();
            ilTracks = ImmutableList.<Track>copyOf(vecTracks);
        }
        return ilTracks;
    }

    @Override
    protected ImmutableList<Track> doSecondTrackLoad() throws Exception
    {
        throw new IllegalStateException("Must not call doSecondLoad if hasSecondStage returns false");
    }


    /**
     * Sends a GET with JSON Accept and Content-Type headers, using a new client for each call.
     * Returns the response, or null if anything throws.
     */
    public HttpResponse httpResponse(String URL)
    {
        HttpResponse response = null;
        try
        {
            HttpGet request = new HttpGet(URL);
            request.setHeader("Accept", "application/json");
            request.setHeader("Content-Type", "application/json");
            DefaultHttpClient httpClient = new DefaultHttpClient();
            try
            {
                response = httpClient.execute(request);
                if (response.getEntity() != null)
                {
                    // The body is buffered in memory so it stays readable after the finally block
                    // shuts down the connection manager.
                    response.setEntity(new BufferedHttpEntity(response.getEntity()));
                }
            }
            finally
            {
                httpClient.getConnectionManager().shutdown();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return response;
    }
}
