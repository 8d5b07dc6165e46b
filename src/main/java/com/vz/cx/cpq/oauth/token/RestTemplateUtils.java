package com.vz.cx.cpq.oauth.token;

import com.vz.cx.cpq.push.model.PushToCpqObjectModel;
import com.vz.cx.jwt.JWTSignedTokenGen;
import com.vz.cx.utils.AccessToken;

import java.net.InetSocketAddress;
import java.net.Proxy;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/*
* 
* This is the Utility class to get the Authorization Token using JSON Web Token
* It uses "RestTemplate" to get the Authorization Token from salesforce.com
* 
*/

public class RestTemplateUtils {
	/**
	 * Assigned only in getProxiedTemplate. invokeSalesforceRESTful uses whatever instance an
	 * earlier token request left here.
	 */
	private static RestTemplate restTemplate;
	
	/**
	 * This cache is separate from the one in JWTTokenUtils, so each class requests its own token.
	 */
	private static String authToken;
	
	/**
	 * Returns the cached access token, or fetches and caches a new one. Returns "ERROR" when the
	 * status is not 200 OK.
	 */
	private static String getJWTSignedToken(PushToCpqObjectModel pushToCPQ) {
		
		if (authToken != null) {
			System.out.println("Auth Token is NOT NULL....");
			return authToken;
		}
		
		System.out.println("Auth Token is NULL. Generating new Auth token ...");
		
		// This also replaces the static restTemplate that invokeSalesforceRESTful later uses for
		// the push.
		RestTemplate restTemplate = getProxiedTemplate(pushToCPQ);
		String JWTToken = JWTSignedTokenGen.getJWT (pushToCPQ);
		
		// The grant type and assertion travel in the query string, so the form body map below
		// stays empty.
		UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromHttpUrl(pushToCPQ.getOauthUrl())
				.queryParam("grant_type", "urn:ietf:params:oauth:grant-type:jwt-bearer")
				.queryParam("assertion", JWTToken);
		
		LinkedMultiValueMap<String, String> map = new LinkedMultiValueMap<>();
        
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
		
        HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<MultiValueMap<String, String>>(map, headers);
		ResponseEntity<AccessToken> responseEntity = restTemplate.exchange(uriBuilder.toUriString(), HttpMethod.POST, request,
                AccessToken.class);
		
		 // Only a 200 response stores a token. Any other status leaves authToken null, so the next
		 // call tries again.
		 if (responseEntity.getStatusCode() == HttpStatus.OK) {
	            System.out.println("Bearer Token received from Salesforce");
	            authToken =responseEntity.getBody().getAccess_token(); 
	            return authToken;
	        } else {
	            System.out.println("ALERT-->>Error");
	            System.out.println(responseEntity.getStatusCode());
	        }
		
		return "ERROR";
	}
	
	/**
	  * This method will submit the actual RESTful call as specified in the PushToCpqObjectModel and
	 * returns a String response
	 * exchange method is used to make the RESTful call.
	 * Parameters:
	 *       PushToCpqObjectModel
	 */
	private static String invokeSalesforceRESTful(PushToCpqObjectModel pushToCPQ) {
		UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromHttpUrl(pushToCPQ.getPushUrl());
		
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON_UTF8);

		// Carries the access token that pushToCPQ stored on the model just before this call.
		headers.setBearerAuth(pushToCPQ.getSignedJwtToken());
		HttpEntity<String> req = new HttpEntity<String>(pushToCPQ.getPayload(), headers);
		
		System.out.println("Request --> "+ req.getBody());
	
		ResponseEntity<String> response = restTemplate.exchange(uriBuilder.toUriString(), HttpMethod.POST, req, String.class);
		// A rejected token is dropped, so the next push requests a new one.
		if (response.getStatusCode() == HttpStatus.UNAUTHORIZED)
			authToken = null;
		
		// A null response body is reported as "ERROR".
		return (response.getBody() != null) ? response.getBody() : "ERROR"; 
	}

	private static RestTemplate getProxiedTemplate(PushToCpqObjectModel pushToCPQ) {
		Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(pushToCPQ.getProxyhost(), pushToCPQ.getPort()));
		SimpleClientHttpRequestFactory proxyFactory = new SimpleClientHttpRequestFactory();
		proxyFactory.setProxy(proxy);
		// Without streaming, HttpURLConnection returns a 401 as a response instead of throwing.
		proxyFactory.setOutputStreaming(false);
		restTemplate = new RestTemplate(proxyFactory);
		// Error statuses are returned rather than thrown, so the callers' own status and body
		// checks decide.
		restTemplate.setErrorHandler(new DefaultResponseErrorHandler() {
			@Override
			public boolean hasError(ClientHttpResponse response) {
				return false;
			}
		});

		return restTemplate;
	}
	
	/**
	 * Returns an empty string, not "ERROR", when no token could be obtained.
	 */
	public static String pushToCPQ(PushToCpqObjectModel pushToCPQ) {
		String serviceResponse = "";
		
		String signedJWT = getJWTSignedToken(pushToCPQ);
		if (!"ERROR".equals(signedJWT)){
			pushToCPQ.setSignedJwtToken (signedJWT);
			serviceResponse = invokeSalesforceRESTful(pushToCPQ);
		}
		
		return serviceResponse;
	} //end pushToCPQ

} // end RestTemplateUtils
