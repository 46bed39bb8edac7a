/*
 * Keeps the logged-in user in memory in currentUser, with the user record in UserDb and the user
 * hash and a Base64 PNG profile image in SharedPreferences. initialize restores the user from the
 * stored hash through doInit and only then registers on the bus, so produceLoginEvent already sees
 * the restored user. setUser and logout change currentUser and post a LoginEvent or LogoutEvent.
 * getUser, getAccessToken, isLoggedIn and hasUserWithPartnerValue all read currentUser.
 */
package de.melratix.androidapp.model.impl;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.google.common.base.Strings;
import com.squareup.otto.Produce;

import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.db.DbException;
import de.melratix.androidapp.model.db.UserDb;
import de.melratix.androidapp.model.domain.User;

import dependencies.Dependencies;

import events.Bus;

import java.io.ByteArrayOutputStream;

import javax.inject.Inject;

import org.joda.time.DateTime;

public class DefaultAuthenticationManager implements AuthenticationManager, Dependencies.Component
{
	User currentUser;

	private final Bus bus;

	private final UserDb userDb;

	private final SharedPreferences sharedPreferences;

	@Inject
	public DefaultAuthenticationManager(Bus bus,
										SharedPreferences sharedPreferences,
										UserDb userDb)
	{
		this.bus = bus;
		this.sharedPreferences = sharedPreferences;
		this.userDb = userDb;
	}

	@Override
	public void initialize(Dependencies dependencies)
	{
		// doInit runs before registering so that the producer never reports a stale logged-out
		// state.
		currentUser = doInit();
		bus.register(this);
	}

	@Override
	public void shutdown(Dependencies dependencies)
	{
		bus.unregister(this);
	}

	@Override
	public void setUser(User user)
	{
		// A null user skips persistence but still clears currentUser and posts.
		if (user != null)
		{
			userDb.createUser(user);

			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("userHash", user.getUserHash());
			editor.apply();
		}
		currentUser = user;

		// Posts the same value the producer would hand to a new subscriber, so both paths agree.
		bus.post(produceLoginEvent());


	}

	@Override
	public void setImage(Bitmap image)
	{
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("userImage", BitMapToString(image));
		editor.apply();

	}

	@Override
	public Bitmap getImage(){
		return StringToBitMap(sharedPreferences.getString("userImage", null));
	}

	@Override
	public void logout()
	{
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove("userHash");
		editor.remove("userImage");
		editor.remove("FavoritesLastUpdated");
		editor.remove("PlaylistsLastUpdated");
		// commit writes synchronously, so the removed keys are gone before LogoutEvent is
		// delivered.
		editor.commit();

		currentUser = null;

		bus.post(new LogoutEvent());
	}

	@Override
	public User getUser()
	{
		return currentUser;
	}

	@Override
	public String getAccessToken()
	{
		return currentUser == null ? null : currentUser.getToken();
	}

	@Override
	public boolean isLoggedIn()
	{
		return currentUser != null;
	}

	@Override
	public boolean hasUserWithPartnerValue(String value)
	{
		// A null partner matches only a null value; with no user the answer is false for any
		// value.
		boolean result = false;
		if (currentUser != null)
		{
			String partner = currentUser.getPartner();
			if (partner == null)
			{
				if (value == null)
				{
					result = true;
				}
			}
			else
			{
				result = partner.equals(value);
			}
		}
		return result;
	}

	@Override
	public void updateSubscriptionData(DateTime validUntil)
	{
		// Changes only the in-memory user; nothing is written to userDb or preferences here.
		currentUser.setSubscriptionValidUntil(validUntil);
	}

	@Produce
	public LoginEvent produceLoginEvent()
	{
		return currentUser != null ? new LoginEvent(currentUser) : null;
	}


	private User doInit()
	{
		final String userHash = sharedPreferences.getString("userHash", null);
		if (!Strings.isNullOrEmpty(userHash))
		{
			try
			{
				// Assigns the field as well as returning it; a DbException leaves currentUser
				// null.
				currentUser = userDb.getUser(userHash);
			}
			catch (DbException e)
			{
				//ignore
			}

			if (currentUser == null)
			{
				// A stored hash with no matching database user is removed, so later launches skip
				// this lookup.
				sharedPreferences.edit().remove("userHash").commit();
			}
		}
		return currentUser;
	}

	public String BitMapToString(Bitmap bitmap){
		ByteArrayOutputStream baos = new  ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG,100, baos);
		return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
	}

	public Bitmap StringToBitMap(String encodedString){
		try
		{
			// Any failure during decoding returns null instead of propagating to getImage callers.
			byte[] encodeByte=Base64.decode(encodedString,Base64.DEFAULT);
			return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
		}
		catch(Exception e)
		{
			e.getMessage();
			return null;
		}
	}
}
