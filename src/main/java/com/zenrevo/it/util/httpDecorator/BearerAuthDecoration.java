/*
 * Prefixes a token with Bearer and attaches it as the Authorization header to an
 * EmbeddedHttpAsyncTask through a header decorator created on first use. A null token leaves the
 * value null, so the decorator reports itself unavailable and no header is sent.
 */
package com.zenrevo.it.util.httpDecorator;

import com.zenrevo.it.util.EmbeddedHttpAsyncTask;

public class BearerAuthDecoration {

    private EmbeddedHttpAsyncTask.HeaderDecorator m_headerDecorator = null;
    private String m_token = null;

    public BearerAuthDecoration(String token){

        if(token!=null){
            // An empty token still yields the non-empty value "Bearer ", which counts as
            // available.
            m_token =  "Bearer " + token;
        }
    }

    public void setBasicAuthDecorator (EmbeddedHttpAsyncTask caller){
        caller.addDecorator(initHD());
    }


    private EmbeddedHttpAsyncTask.HeaderDecorator initHD(){

        // Created once per instance and reused on later calls.
        if(m_headerDecorator==null){
            m_headerDecorator = new EmbeddedHttpAsyncTask.HeaderDecorator(){

                String m_headerName = "Authorization";

                @Override
                public boolean isAvailable() {
                    return m_token != null && !m_token.isEmpty();
                }
                @Override
                public String getHeaderValue() {
                    return m_token;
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
