/*
 * Runs a friend search for the stored query as a single stage and returns the matches as Fan
 * objects, with a marker Fan entry ahead of them when there is at least one.
 */
package de.melratix.androidapp.view.loading;

import android.content.Context;

import caching.CachedTrackData;

import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.view.loading.two_stage.TwoStageEntityListLoader;

import domain.exceptions.ApiException;
import domain.models.EntityObject;
import domain.models.Fan;

import java.util.Vector;

public class FriendsSearchLoader extends TwoStageEntityListLoader<Fan>{
	String user;
	String query;
	
	public FriendsSearchLoader(Context context, String user, CachedTrackData trackData, String query) {
		super(context, trackData);
		this.user = user;
		this.query = query;
	}
	
	@Override
	protected ImmutableList<Fan> doFirstEntityLoad() throws ApiException {
		// Stays null if anything other than an ApiException is thrown.
		ImmutableList<Fan> friendsSearchResults = null;
		try{
			Vector<Fan> fans = new Vector<Fan>();
	        ImmutableList<Fan> searchResults; 

            // Example: 3 Fan results give 4 entries, the marker first; zero results give an empty
            // list with no marker. Items failing the instanceof check below are dropped after the
            // marker has already been added.
            searchResults = api.searchFriends(query);
			// add header to this result set.
			if( searchResults.size() > 0) {
                Fan header = new Fan(999999999, "Results Header...", "", "", "", "", "", "", "", "", "", "", "", "" );
                fans.add(header);
            }

            // add all results to the vector.
			for(EntityObject obj : searchResults)
                if (obj instanceof Fan)
				    fans.add((Fan) obj);

			// convert vector back to immutable list.
			friendsSearchResults = ImmutableList.copyOf(fans);
		}catch(ApiException exc){
			// ApiException is rethrown unchanged so it leaves the method as declared; the next
			// catch handles every other exception type.
			throw exc;
		}catch(Exception exc){
			}	
		
		return friendsSearchResults;
	}

	@Override
	protected boolean hasSecondStage() {
		return false;
	}

	@Override
	protected ImmutableList<Fan> doSecondEntityLoad() {
		return null;
	}
}
