package com.vz.cx.cpq.push.model;

/**
 * This is the model class holding the settings of one call to the CPQ service: the HTTP proxy,
 * the connected app's OAuth settings, the service URL and the payload.
 *
 */
public class PushToCpqObjectModel {

	private String proxyhost;
	private int port;
	private String clientId;
	private String userName;
	private String aud;
	private String oauthUrl;
	private String pushUrl;
	private String payload;
	private String signedJwtToken;
	/**
	 * Path of the PKCS#8 PEM private key that JWTSignedTokenGen signs the JWT with.
	 */
	private String privateKeyPath;

	public String getProxyhost() {
		return proxyhost;
	}

	public void setProxyhost(String proxyhost) {
		this.proxyhost = proxyhost;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getAud() {
		return aud;
	}

	public void setAud(String aud) {
		this.aud = aud;
	}

	public String getOauthUrl() {
		return oauthUrl;
	}

	public void setOauthUrl(String oauthUrl) {
		this.oauthUrl = oauthUrl;
	}

	public String getPushUrl() {
		return pushUrl;
	}

	public void setPushUrl(String pushUrl) {
		this.pushUrl = pushUrl;
	}

	public String getPayload() {
		return payload;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}

	public String getSignedJwtToken() {
		return signedJwtToken;
	}

	public void setSignedJwtToken(String signedJwtToken) {
		this.signedJwtToken = signedJwtToken;
	}

	public String getPrivateKeyPath() {
		return privateKeyPath;
	}

	public void setPrivateKeyPath(String privateKeyPath) {
		this.privateKeyPath = privateKeyPath;
	}

} // end PushToCpqObjectModel
