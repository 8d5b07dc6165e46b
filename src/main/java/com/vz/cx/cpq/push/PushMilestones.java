package com.vz.cx.cpq.push;

import com.vz.cx.cpq.oauth.token.JWTTokenUtils;
import com.vz.cx.cpq.push.model.PushToCpqObjectModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * This is the milestones CPQ service caller class. This class posts the milestone
 * payload to the CPQ service using HttpUrlConnection.
 * httpConnection.getResponseCode() == 200 indicates the successful submission from this service;
 * otherwise the error response from the CPQ service is returned.
 *
 */

public class PushMilestones {

	/**
	 * These are static fields, so every call to pushToCPQ overwrites them.
	 */
	private static Proxy proxy = null;
	private static HttpURLConnection httpConnection = null;

	private static URL targetUrl = null;

	/**
	 * This method will submit the actual POST milestone RESTful call as specified in the PushToCpqObjectModel and
	 * returns a String response
	 * Parameters:
	 *       PushToCpqObjectModel
	 */
	public static String pushToCPQ(PushToCpqObjectModel pushToCPQ) {

		String proxyhost = pushToCPQ.getProxyhost();
		int port = pushToCPQ.getPort();
		String pushUrl = pushToCPQ.getPushUrl();
		// This uses the token cached in JWTTokenUtils, so only the first successful call contacts
		// the OAuth endpoint, and again once the service has rejected the token.
		String accessToken = JWTTokenUtils.getAuthToken(pushToCPQ);

		if ("ERROR".equals(accessToken))
			return "ERROR - Failed to get the OAuth token";

		proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyhost, port));

		// Lets HttpURLConnection send headers it would otherwise block. The property applies to
		// the whole JVM.
		System.setProperty("sun.net.http.allowRestrictedHeaders", "true");

		try {
			targetUrl = new URL(pushUrl);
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

		// Headers must be set before getOutputStream connects, because later changes are rejected.
		httpConnection.setRequestProperty("Content-Type", "application/json");
		httpConnection.setDoOutput(true);
		httpConnection.setRequestProperty("charset", "utf-8");
		httpConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
		httpConnection.setUseCaches(false);

		// A null payload makes getBytes throw NullPointerException, which none of the catch blocks
		// here handle.
		String request = pushToCPQ.getPayload();

		try {
			httpConnection.setRequestMethod("POST");
			OutputStream outputStream = null;
			try {
				outputStream = httpConnection.getOutputStream();
				outputStream.write(request.getBytes(StandardCharsets.UTF_8));
				outputStream.flush();
				outputStream.close();
			} catch (IOException e) {
				// A failed write is only logged, and the response is still read below.
				e.printStackTrace();
			} // end try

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

	} // end pushToCPQ
	
}
