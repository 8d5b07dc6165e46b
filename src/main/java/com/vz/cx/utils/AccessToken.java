package com.vz.cx.utils;

/**
 * This is the OAuth token response from salesforce.com. The field name matches the JSON field
 * access_token, so Gson fills it directly.
 *
 */
public class AccessToken {

	private String access_token;

	public String getAccess_token() {
		return access_token;
	}

} // end AccessToken
