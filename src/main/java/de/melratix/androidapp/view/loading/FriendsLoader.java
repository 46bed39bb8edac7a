/*
 * Loads the current user's own friends from the API in one stage; hasSecondStage reports false and
 * the second load just returns null.
 */
package de.melratix.androidapp.view.loading;

import android.content.Context;

import caching.CachedTrackData;

import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.view.loading.two_stage.TwoStageEntityListLoader;

import domain.exceptions.ApiException;
import domain.models.Fan;

public class FriendsLoader extends TwoStageEntityListLoader<Fan>{
	String user;
	
	public FriendsLoader(Context context, String user, CachedTrackData trackData) {
		super(context, trackData);
		this.user = user;
	}
	
	@Override
	protected ImmutableList<Fan> doFirstEntityLoad() throws ApiException {
        ImmutableList<Fan> friends = null;
		// Only the exact, case-sensitive value "Own" triggers the fetch; any other user string
		// makes the first stage return null.
		if (user.equals("Own")) // if you want to see own friends
		friends  = api.getFriends();
		
		return friends;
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
