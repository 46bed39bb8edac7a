/*
 * Contract for the signed-in state: the current user, access token, profile image and subscription
 * renewal date. Nested types give a login event that carries the user, a logout event with no
 * fields, and an exception for calls made without a login.
 */
package de.melratix.androidapp.model;

import android.graphics.Bitmap;

import de.melratix.androidapp.model.domain.User;

import org.joda.time.DateTime;

public interface AuthenticationManager {

	public static class LoginEvent {

		public final User user;

		public LoginEvent(User user) {
			this.user = user;
		}

	}

	public static class LogoutEvent {
	}

	/**
	 * Unchecked, so callers need not declare or catch it.
	 */
	public static class UserNotLoggedInException extends RuntimeException {
	}

	public boolean isLoggedIn();
	public boolean hasUserWithPartnerValue(String value);
	public String getAccessToken();
	public User getUser();
	public void setUser(User user);
	public void logout();
	public Bitmap getImage();
	public void setImage(Bitmap image);
	public void updateSubscriptionData(DateTime nextRenewDate);

}
