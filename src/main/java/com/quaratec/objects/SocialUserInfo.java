/*
 * Mutable holder of five optional profile values that get filled one setter at a time. Every field
 * starts null and stays null until its setter runs, so a reader must expect null for anything the
 * account did not provide.
 */
package com.quaratec.objects;

import android.net.Uri;

/**
 * Profile details read from a Facebook or Twitter account, used to prefill the sign-up screen.
 */
public class SocialUserInfo {

	private String mEmail;
	private String mFirstName;
	private String mLastName;
	private Uri mPhotoUri;
	private Uri mCoverPhotoUri;

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String email) {
		mEmail = email;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public void setFirstName(String firstName) {
		mFirstName = firstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public void setLastName(String lastName) {
		mLastName = lastName;
	}

	public Uri getPhotoUri() {
		return mPhotoUri;
	}

	/**
	 * Stores the value that getPhotoUri returns; it takes a Uri even though its name says Url.
	 */
	public void setPhotoUrl(Uri photoUri) {
		mPhotoUri = photoUri;
	}

	public void setCoverPhotoUrl(Uri coverPhotoUri) {
		mCoverPhotoUri = coverPhotoUri;
	}
}
