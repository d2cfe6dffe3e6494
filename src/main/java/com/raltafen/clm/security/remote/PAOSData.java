/*
 * Serializable bean with five string properties for a PAOS exchange: the authentication URL, the
 * assertion consumer service URL, the authentication request, the jessionid value and the user id.
 * Each field is only stored and returned by its accessor pair, with no checks, and stays null
 * until set.
 */
package com.raltafen.clm.security.remote;

import java.io.Serializable;

public class PAOSData implements Serializable {
	private static final long serialVersionUID = 1L;

	private String authenticationUrl;
	private String assertionConsumerServiceURL;
	private String authnRequest;
	private String jessionid;
	private String userId;

	public String getAuthenticationUrl() {
		return authenticationUrl;
	}

	public void setAuthenticationUrl(String authenticationUrl) {
		this.authenticationUrl = authenticationUrl;

	}

	public String getAssertionConsumerServiceURL() {
		return assertionConsumerServiceURL;
	}

	public void setAssertionConsumerServiceURL(String assertionConsumerServiceURL) {
		this.assertionConsumerServiceURL = assertionConsumerServiceURL;
	}

	public String getAuthnRequest() {
		return authnRequest;
	}

	public void setAuthnRequest(String authnRequest) {
		this.authnRequest = authnRequest;
	}

	public String getJessionid() {
		return jessionid;
	}

	public void setJessionid(String jessionid) {
		this.jessionid = jessionid;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

}
