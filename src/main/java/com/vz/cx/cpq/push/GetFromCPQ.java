package com.vz.cx.cpq.push;

import com.vz.cx.cpq.oauth.token.JWTTokenUtils;
import com.vz.cx.cpq.push.model.PushToCpqObjectModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;

/**
 * This is the GET CPQ service caller class. This class invokes a CPQ service
 * using HttpUrlConnection and returns its response.
 * httpConnection.getResponseCode() == 200 indicates the successful call of this service;
 * otherwise the error response from the CPQ service is returned.
 *
 */
public class GetFromCPQ {

	/**
	 * These are static fields, so every call to retrieve overwrites them.
	 */
	private static Proxy proxy = null;
	private static HttpURLConnection httpConnection = null;

	private static URL targetUrl = null;

	/**
	 * This method will submit the actual RESTful call as specified in the PushToCpqObjectModel and
	 * returns a String response
	 * Parameters:
	 *       PushToCpqObjectModel
	 */
	public static String retrieve(PushToCpqObjectModel pushToCPQ) {

		// This shares the token cached in JWTTokenUtils, so only the first successful call
		// requests one, and again once the service has rejected it.
		String accessToken = JWTTokenUtils.getAuthToken(pushToCPQ);

		if ("ERROR".equals(accessToken))
			return "ERROR - Failed to get the OAuth token";

		proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(pushToCPQ.getProxyhost(), pushToCPQ.getPort()));

		// Lets HttpURLConnection send headers it would otherwise block. The property applies to
		// the whole JVM, not only this request.
		System.setProperty("sun.net.http.allowRestrictedHeaders", "true");

		try {
			targetUrl = new URL(pushToCPQ.getPushUrl());
		} catch (MalformedURLException malExp) {
			System.out.println("ALERT -->> Malformed URL.");
			malExp.printStackTrace();
			return "ERROR";
		} // end try

		try {
			httpConnection = (HttpURLConnection) targetUrl.openConnection(proxy);
		} catch (IOException e) {
			e.printStackTrace();
			return "ERROR";
		} // end try

		// No output is set up: HttpURLConnection would turn the GET into a POST on opening it.
		httpConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
		httpConnection.setUseCaches(false);

		try {
			httpConnection.setRequestMethod("GET");

			BufferedReader responseBuffer = null;
			try {
				// A non-200 body is returned unchanged, so callers receive the service's error
				// text rather than "ERROR".
				if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					responseBuffer = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
				} else {
					// A rejected token is dropped, so the next call requests a new one.
					if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED)
						JWTTokenUtils.clearAuthToken();
					// getErrorStream is null when no body came, so an empty body is read instead.
					responseBuffer = new BufferedReader(new InputStreamReader(httpConnection.getErrorStream() != null
							? httpConnection.getErrorStream() : InputStream.nullInputStream()));
				} // end if
				String responseToClient = null;
				StringBuffer buf = new StringBuffer();
				// readLine drops line breaks, so a multi-line body comes back joined into a single
				// line.
				while ((responseToClient = responseBuffer.readLine()) != null) {
					buf.append(responseToClient);
				} // end while
				responseToClient = buf.toString();
				httpConnection.disconnect();

				return responseToClient;
			} catch (IOException e) {
				e.printStackTrace();
				httpConnection.disconnect();
				return "ERROR";
			} // end try
		} catch (ProtocolException e) {
			e.printStackTrace();
			httpConnection.disconnect();
			return "ERROR";
		} // end try

	} // end retrieve
}
