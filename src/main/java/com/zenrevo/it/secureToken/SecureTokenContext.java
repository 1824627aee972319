/*
 * Holds the state of one login request: the Callback to answer, the credentials, the login URL and
 * an optional id of a parent callback this context waits on. Username and password can be replaced
 * after construction, while the callback and URL stay as given.
 */
package com.zenrevo.it.secureToken;

import android.util.Log;

import com.zenrevo.it.util.Callback;

public class SecureTokenContext {
	
	private static final String TAG = "SecureTokenContext";

	private Callback cc;
	private String contextUsername;
	private String contextPassword;
	private String loginUrl;
	private String waitingForParentCallbackId = null;


	/**
	 * This represents if the current context is for the parent call.
	 * @param callbackId
	 * @return
	 */
	public boolean isWaitingFor(String callbackId) {
		// callbackId must be non-null because it is the receiver; equalsIgnoreCase returns false
		// for a null argument, so nothing matches until setWaitingForParentCallbackId is called,
		// and ids differing only in case still match.
		if(callbackId.equalsIgnoreCase(waitingForParentCallbackId))
			return true;
		return false;
	}

	/**
	 * Set the waitingFor id.
	 * @param callbackId
	 */
	public void setWaitingForParentCallbackId(String callbackId) {
		this.waitingForParentCallbackId = callbackId;
	}

	public SecureTokenContext(Callback cc,  String username, String password, String loginUrl) {
		this.cc = cc;
		this.contextUsername = username;
		this.contextPassword = password;
		this.loginUrl = loginUrl;
	}
	
	public Callback getCc() {
		return cc;
	}

	public String getContextUsername() {
		return contextUsername;
	}

	public String getContextPassword() {
		return contextPassword;
	}

	public String getLoginUrl() {
		return loginUrl;
	}
	
	public void setContextUsername(String contextUsername) {
		Log.d(TAG, "Set username! old: " + this.contextUsername + " new: " + contextUsername);
		this.contextUsername = contextUsername;
	}

	public void setContextPassword(String contextPassword) {
		Log.d(TAG, "Set password!");
		this.contextPassword = contextPassword;
	}
}
