/*
 * Builds an HTTP Basic Authorization header value from a user name and password and attaches it to
 * an EmbeddedHttpAsyncTask through a header decorator created on first use. The decorator reports
 * itself available only when the value was built, so a null user name or password leaves requests
 * without the header.
 */
package com.zenrevo.it.util.httpDecorator;

import android.util.Base64;

import com.zenrevo.it.util.EmbeddedHttpAsyncTask;

public class BasicAuthDecoration {

    private EmbeddedHttpAsyncTask.HeaderDecorator m_headerDecorator = null;
    private String m_hash = null;

    public BasicAuthDecoration(String userName, String password){

        if(userName!=null && password!=null){
            // Base64 of user:password without line breaks, e.g. user a and password b encode a:b
            // as YTpi, giving Basic YTpi.
            m_hash =  "Basic " + Base64.encodeToString((userName + ":" + password).getBytes(), Base64.NO_WRAP);
        }
    }

    public void setBasicAuthDecorator (EmbeddedHttpAsyncTask caller){
        caller.addDecorator(initHD());
    }


    private EmbeddedHttpAsyncTask.HeaderDecorator initHD(){

        // One decorator per instance, so repeated calls hand the same object to each caller.
        if(m_headerDecorator==null){
            m_headerDecorator = new EmbeddedHttpAsyncTask.HeaderDecorator(){

                String m_headerName = "Authorization";

                @Override
                public boolean isAvailable() {
                    return m_hash != null && !m_hash.isEmpty();
                }
                @Override
                public String getHeaderValue() {
                    return m_hash;
                }

                @Override
                public String getHeaderName() {
                    return m_headerName;
                }
            };
        }

        return m_headerDecorator;
    }
}
