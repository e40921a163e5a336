// Stand-in for AndroidAuthSession of the Dropbox Core SDK v1 for Android (com.dropbox.client2.android), which no
// registry serves and whose service is retired. Sign-in is a plain stand-in: a session whose authentication was
// started is linked, with a made-up token; no Dropbox page is opened.
package com.dropbox.client2.android;

import android.content.Context;

public class AndroidAuthSession {

	private String mToken;
	private boolean mStarted;

	public void startOAuth2Authentication(Context context) {
		mStarted = true;
	}

	public boolean authenticationSuccessful() {
		return mStarted;
	}

	public void finishAuthentication() {
		mStarted = false;
		mToken = "local";
	}

	public String getOAuth2AccessToken() {
		return mToken;
	}

	public void setOAuth2AccessToken(String token) {
		mToken = token;
	}

	public boolean isLinked() {
		return mToken != null;
	}
}
