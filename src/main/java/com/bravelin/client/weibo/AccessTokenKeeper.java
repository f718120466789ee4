/*
 * Stores the four parts of a Weibo OAuth token under fixed keys in one private preferences file,
 * and rebuilds a token from them. Writing and reading meet only through the file name and keys
 * below, so both methods must keep using the same ones. A read before any write still returns a
 * token object, filled with empty defaults.
 */
package com.bravelin.client.weibo;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Keeps the Weibo access token in SharedPreferences between sessions.
 */
public class AccessTokenKeeper {

	/**
	 * Both methods open this file; a different name would no longer find tokens saved before.
	 */
	private static final String PREFERENCES_NAME = "com_weibo_sdk_android";
	private static final String KEY_UID = "uid";
	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_REFRESH_TOKEN = "refresh_token";
	private static final String KEY_EXPIRES_TIME = "expires_time";

	/**
	 * Saves the token, replacing the one kept before. A null token is not saved.
	 */
	public static void writeAccessToken(Context context, Oauth2AccessToken token) {
		if (context == null || token == null) {
			return;
		}
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE).edit();
		editor.putString(KEY_UID, token.getUid());
		editor.putString(KEY_ACCESS_TOKEN, token.getToken());
		editor.putString(KEY_REFRESH_TOKEN, token.getRefreshToken());
		// The expiry is stored as a long so that getLong can read it back; SharedPreferences
		// throws when a key holds a value of another type.
		editor.putLong(KEY_EXPIRES_TIME, token.getExpiresTime());
		// commit writes on the calling thread before returning, so a read right after sees the new
		// token.
		editor.commit();
	}

	/**
	 * The kept token; its fields are empty (and it is not valid) when none was saved. Null only
	 * for a null context.
	 */
	public static Oauth2AccessToken readAccessToken(Context context) {
		if (context == null) {
			return null;
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		// A fresh token filled from defaults means a missing file yields empty strings and expiry
		// 0 rather than null, so callers test the token's validity, not null.
		Oauth2AccessToken token = new Oauth2AccessToken();
		token.setUid(prefs.getString(KEY_UID, ""));
		token.setToken(prefs.getString(KEY_ACCESS_TOKEN, ""));
		token.setRefreshToken(prefs.getString(KEY_REFRESH_TOKEN, ""));
		token.setExpiresTime(prefs.getLong(KEY_EXPIRES_TIME, 0));
		return token;
	}
}
