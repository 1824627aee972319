/*
 * Attaches an x-authorize-pk request header to an EmbeddedHttpAsyncTask, taking its value from
 * SecureTokenServer for the SSID given at construction. The decorator is built lazily once per
 * instance and reused for every task it is added to, while its availability check and value are
 * looked up again on each call.
 */
package com.zenrevo.it.secureToken;

import android.app.Activity;

import com.zenrevo.it.util.EmbeddedHttpAsyncTask;

public class ProductKeyDecoration
{
	private EmbeddedHttpAsyncTask.HeaderDecorator m_headerDecorator = null;
	private Activity m_activity = null;
	private String thisSSID = null;

	public ProductKeyDecoration(Activity activity, String ssid){
		m_activity = activity;
		thisSSID = ssid;

	}
	
	public void setProductKeyDecorator(EmbeddedHttpAsyncTask httpTask) {
    	httpTask.addDecorator(initHD());
	}

	private EmbeddedHttpAsyncTask.HeaderDecorator initHD() {
    	if (m_headerDecorator == null) {
    		m_headerDecorator = new EmbeddedHttpAsyncTask.HeaderDecorator() {
    			String m_headerName = "x-authorize-pk";
    			
    			public boolean isAvailable() {
    				// The same false flag is passed here and in getHeaderValue, so the check and
    				// the value use matching lookup arguments.
    				return SecureTokenServer.isProductKeyAvailable(m_activity, thisSSID, false);
    			} 
    			
    			public String getHeaderValue() {
					return SecureTokenServer.getProductKey(m_activity, thisSSID, false);
    			}

    			public String getHeaderName() {
    				return m_headerName;
    			}
    		};
    	}
		return m_headerDecorator;
	}
	
	
    
	

}
