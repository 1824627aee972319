/*
 * Attaches an Authorization header to an EmbeddedHttpAsyncTask, whose value is Bearer followed by
 * a user identifier from SecureTokenServer. The decorator is created lazily once per instance and
 * reused; at each value lookup it reads the logged-in user from private shared preferences named
 * in and fetches the identifier for the type given at construction.
 */
package com.zenrevo.it.secureToken;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.zenrevo.it.util.EmbeddedHttpAsyncTask;

public class TokenDecoration
{
	private EmbeddedHttpAsyncTask.HeaderDecorator m_headerDecorator = null;
	private Activity m_activity = null;
	private SecureTokenServer.idType m_idType = null;
	
	public TokenDecoration(Activity activity, SecureTokenServer.idType type){
		
		m_activity = activity;
		m_idType = type;
	}
	
	public void setTokenDecorator(EmbeddedHttpAsyncTask httpTask) {
    	httpTask.addDecorator(initHD());
	}

	private EmbeddedHttpAsyncTask.HeaderDecorator initHD() {
    	if (m_headerDecorator == null) {
    		m_headerDecorator = new EmbeddedHttpAsyncTask.HeaderDecorator() {
    			String m_headerName = "Authorization";
    			
    			public boolean isAvailable() {
    				// Availability is checked with a null user, not with the stored logged_in_user
    				// that getHeaderValue uses.
    				return SecureTokenServer.isUserIdentifierAvailable(m_activity, null);
    			} 
    			
    			public String getHeaderValue() {
    				SharedPreferences p = m_activity.getSharedPreferences("in", Context.MODE_PRIVATE);
					String userid = p.getString("logged_in_user",null);
					// A null type falls back to BY_INV_TOKEN, and getUserIdentifier receives the
					// enum's name() string; userid is null when no user is stored.
					SecureTokenServer.idType t = m_idType;
		    		if(t==null)
		    			t= SecureTokenServer.idType.BY_INV_TOKEN;
					return "Bearer "+ SecureTokenServer.getUserIdentifier(m_activity, userid, t.name());
    			}

    			public String getHeaderName() {
    				return m_headerName;
    			}
    		};
    	}
		return m_headerDecorator;
	}
    
	

}
