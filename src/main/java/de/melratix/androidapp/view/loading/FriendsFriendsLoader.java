/*
 * Loads the friends of the profile's fan, looked up by that fan's username, as a single-stage list
 * of Fan objects; hasSecondStage is false and the second load returns null.
 */
package de.melratix.androidapp.view.loading;

import android.content.Context;

import caching.CachedTrackData;

import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.model.CurrentProfile;
import de.melratix.androidapp.view.loading.two_stage.TwoStageEntityListLoader;

import domain.exceptions.ApiException;
import domain.models.Fan;

public class FriendsFriendsLoader extends TwoStageEntityListLoader<Fan>{
	CurrentProfile currentProfile;
	
	public FriendsFriendsLoader(Context context, CurrentProfile currentProfile, CachedTrackData trackData) {
		super(context, trackData);
		this.currentProfile = currentProfile;
	}
	
	@Override
	protected ImmutableList<Fan> doFirstEntityLoad() throws ApiException {
        ImmutableList<Fan> friends = null;
        
		// An ApiException from this call is not caught here and leaves the method as declared.
		friends = api.getFriendsFriends( currentProfile.profileOfFan.getFanUsername() );
        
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
