/*
 * Serializable holder for a fan's profile, picture URL, picture and whether it is the signed-in
 * user's own profile. Two factories build it: a new instance flagged as the user's own, or one
 * read back from a Bundle under the key CurrentProfileParam.
 */
package de.melratix.androidapp.model;

import android.graphics.Bitmap;
import android.os.Bundle;

import domain.models.Fan;

import java.io.Serializable;

public class CurrentProfile implements Serializable {
	public Fan profileOfFan;
	public String profilePictureURL;
	public Bitmap profilePicture;
	public boolean isLoggedInUser;

	public static CurrentProfile getMyProfile() {
		CurrentProfile currentProfile = new CurrentProfile();
		currentProfile.isLoggedInUser = true;
		return currentProfile;
	}

	public static CurrentProfile getCurrentProfileFromBundle(Bundle bundle) {
		CurrentProfile currentProfile;
		// A null bundle, or one without the key, falls back to a new own-profile instance with
		// every other field left null.
		if (bundle != null && bundle.containsKey("CurrentProfileParam")) {
			currentProfile = (CurrentProfile) bundle.getSerializable("CurrentProfileParam");
		} else {
			currentProfile = new CurrentProfile();
			currentProfile.isLoggedInUser = true;
		}
		return currentProfile;
	}

}
