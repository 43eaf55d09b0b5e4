/*
 * Stand-in for com.tencent.weibo.oauthv2.OAuthV2 of the Tencent weibo SDK, which cannot be had
 * here: the authorisation state of one signed-in QQ weibo user (the app's key and secret, the
 * callback, and the access token with the user's openid and openkey that the provider's
 * authorisation page hands back).
 */
package com.tencent.weibo.oauthv2;

public class OAuthV2 {
	private String clientId;
	private String clientSecret;
	private String redirectUri;
	private String accessToken;
	private String expiresIn;
	private String openid;
	private String openkey;

	public OAuthV2(String clientId, String clientSecret, String redirectUri) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.redirectUri = redirectUri;
	}

	public String getClientId() {
		return clientId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public void setExpiresIn(String expiresIn) {
		this.expiresIn = expiresIn;
	}

	public String getOpenid() {
		return openid;
	}

	public void setOpenid(String openid) {
		this.openid = openid;
	}

	public String getOpenkey() {
		return openkey;
	}

	public void setOpenkey(String openkey) {
		this.openkey = openkey;
	}
}
