package com.vz.cx.cpq.oauth.token;

import com.google.gson.Gson;
import com.vz.cx.cpq.push.model.PushToCpqObjectModel;
import com.vz.cx.jwt.JWTSignedTokenGen;
import com.vz.cx.utils.AccessToken;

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
 * This is the JWT utility class to get the Authorization Token using JSON Web Token. This class uses HTTPUrlConnection
 * to get the Authorization Token from salesforce.com.
 *
 */
public class JWTTokenUtils {
	
	/**
	 * The connection and URL are static, so each call replaces the previous call's values.
	 */
	private static HttpURLConnection httpConnection;
	
	private static URL targetUrl;
	/**
	 * Once non-null, every later call returns this value without contacting the server, until
	 * clearAuthToken drops it.
	 */
	private static String authToken;
	
	/**
	 * This method is to generate Salesforce Authorization token. This method takes a PushToCpqObjectModel as input and
	 * returns the Authorization token as String
	 * Parameters:
	 *       PushToCpqObjectModel
	 * Return:
	 *       String - Authorization Token. Return "ERROR" upon failure to get the Token
	 */
	public static String getAuthToken(PushToCpqObjectModel pushToCPQ) {
		// The cache is checked first, so no proxy, JWT or connection is built while a token is
		// held.
		if (authToken != null) {
			System.out.println("Auth Token is NOT NULL....");
			return authToken;
		} // end if
		System.out.println("Auth Token is NULL **********");
		
		
		Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(pushToCPQ.getProxyhost(), pushToCPQ.getPort()));
		AccessToken token=null;
		
		// Form body naming the JWT bearer grant. Its byte length is sent as Content-Length below.
		String urlParameters = "grant_type=urn:ietf:params:oauth:grant-type:jwt-bearer";
		byte[] postData       = urlParameters.getBytes( StandardCharsets.UTF_8 );
	    int postDataLength = postData.length;
			
		// getJWT reports failure with the string "ERROR", which is passed straight back to the
		// caller.
		String JWTToken = JWTSignedTokenGen.getJWT(pushToCPQ);
		if (JWTToken != null && "ERROR".equals(JWTToken)) 
			return "ERROR";
		
		// The signed JWT is appended as is, with no separator or encoding. The configured OAuth
		// URL must therefore end where the token belongs.
		StringBuffer sb = new StringBuffer(); 
		sb.append(pushToCPQ.getOauthUrl());
		sb.append(JWTToken);
		
		try {
			targetUrl = new URL(sb.toString());
		} catch (MalformedURLException malExp) {
			System.out.println("ALERT -->> Malformed URL.");
			malExp.printStackTrace();			
			return "ERROR";
		} // end try
		
		try {
			httpConnection = (HttpURLConnection) targetUrl.openConnection(proxy);
		} catch (IOException e) {
			System.out.println("ALERT-->> I/O Exception.");
			e.printStackTrace();	
			return "ERROR";
		} // end try
		
				
		// Request properties must be set before getOutputStream connects, because
		// HttpURLConnection rejects changes once connected.
		httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		httpConnection.setDoOutput(true);
		httpConnection.setRequestProperty("charset", "utf-8");
		httpConnection.setRequestProperty("Content-Length", Integer.toString( postDataLength ));
		httpConnection.setUseCaches(false);
		
		try {
			httpConnection.setRequestMethod("POST");
			OutputStream outputStream = null;
			try {
				outputStream = httpConnection.getOutputStream();
				outputStream.write(postData);
				outputStream.flush();
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				httpConnection.disconnect();
				return "ERROR";
			} // end try
			
			BufferedReader responseBuffer = null;
			try {
				// Non-200 responses are read from the error stream, so an error body is also
				// parsed as AccessToken.
				if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					responseBuffer = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
				} else {
					// getErrorStream is null when no body came, so an empty body is read instead.
					responseBuffer = new BufferedReader(new InputStreamReader(httpConnection.getErrorStream() != null
							? httpConnection.getErrorStream() : InputStream.nullInputStream()));
				} // end if
					
				String responseToClient = null;
				StringBuffer buf = new StringBuffer();
					
				while ((responseToClient = responseBuffer.readLine()) != null) {
					buf.append(responseToClient);
				} // end while
				responseToClient = buf.toString();
				token = new Gson().fromJson(responseToClient, AccessToken.class);		
					
				httpConnection.disconnect();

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
		
		// An empty body or access_token becomes "ERROR". Only a real token is cached for later calls.
		if (token != null && token.getAccess_token() != null && token.getAccess_token().length() > 0)
			authToken = token.getAccess_token();
		return (authToken != null) ? authToken : "ERROR";
	} // end getAuthToken

	/**
	 * Drops the cached token, so the next getAuthToken call requests a new one. The callers call
	 * this when the CPQ service rejects the token, as it does once the token has expired.
	 */
	public static void clearAuthToken() {
		authToken = null;
	} // end clearAuthToken
			

} // end JWTTokenUtils
