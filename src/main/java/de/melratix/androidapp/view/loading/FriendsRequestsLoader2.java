/*
 * Builds one combined Fan list from pending friend requests and message-board actions, each
 * non-empty group preceded by a marker Fan entry, and returns it as the only stage.
 */
package de.melratix.androidapp.view.loading;

import android.content.Context;

import caching.CachedTrackData;

import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.view.loading.two_stage.TwoStageEntityListLoader;

import domain.exceptions.ApiException;
import domain.models.Fan;

import java.util.Vector;

public class FriendsRequestsLoader2 extends TwoStageEntityListLoader<Fan>{
	String user;
	
	public FriendsRequestsLoader2(Context context, String user, CachedTrackData trackData) {
		super(context, trackData);
		this.user = user;
	}
	
	@Override
	protected ImmutableList<Fan> doFirstEntityLoad() throws ApiException {
        ImmutableList<Fan> messageList = null;
		Vector<Fan> messages = new Vector<Fan>();
		{
			// Both lists are fetched before anything is added, so a failure in either call throws
			// before the list is built.
			ImmutableList<Fan> requests = api.getFriendRequests();
			ImmutableList<Fan> actions = api.getMessageBoardActions();
			
			// An empty group gets no marker entry. With 0 requests and 2 actions the list is one
			// marker plus 2 actions, 3 entries; with both empty it is empty.
			if( requests.size() > 0)
			{
				Fan header = new Fan(999999999, "FanRequestsHeader...", "", "", "", "", "", "", "", "", "", "", "", "" );
				messages.add(header);
				messages.addAll(requests);
			}
			
			if( actions.size() > 0)
			{
				Fan header = new Fan(999999999, "FanActionsHeader...", "", "", "", "", "", "", "", "", "", "", "", "" );
				messages.add(header);
				messages.addAll(actions);
			}
		}
		
		messageList = ImmutableList.copyOf(messages);
		
        return messageList;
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
