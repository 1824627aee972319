/*
 * Builds request descriptions for three calls to a user-management service: a login, an agreement
 * acceptance and an audience-scoped token fetch. Each method trims a trailing slash from a base
 * URL and gets a request JSON object from EmbeddedHttpAsyncTask.convertToHttpAsynkTaskBody. It
 * then adds JSON headers and a 10000 timeout, and attaches an authorization decorator to the
 * passed task. The decorator is set on the task as a side effect, so the returned body and that
 * same task belong together and must be run together by the caller.
 */
package com.zenrevo.it.secureToken.helper;

import com.zenrevo.it.util.EmbeddedHttpAsyncTask;
import com.zenrevo.it.util.httpDecorator.BasicAuthDecoration;
import com.zenrevo.it.util.httpDecorator.BearerAuthDecoration;

import org.json.JSONObject;

public class LoginAVHelper {
    /**
     * Login is a GET with Basic credentials; a null or empty URL falls back to a built-in default
     * address.
     */
    public static JSONObject configureLoginAsyncTask(EmbeddedHttpAsyncTask task, String urlString, String username, String password){
        String loginUrl = urlString;
        if(loginUrl==null || loginUrl.isEmpty())
            loginUrl = "https://m.service.example/ums/v1/login";
        // Only one trailing slash is trimmed, so a base ending in two slashes keeps one.
        if(loginUrl.endsWith("/"))
            loginUrl = loginUrl.substring(0,loginUrl.length()-1);
        JSONObject body = EmbeddedHttpAsyncTask.convertToHttpAsynkTaskBody(null, loginUrl, null, "GET");
        try {
            JSONObject headers =  new JSONObject();
            headers.put("Content-Type","application/json");
            headers.put("Accept", "application/json");
            // If any put throws, the exception is dropped and the body is returned with only what
            // was added before it.
            body.put("timeout",10000);
            body.put("headers",headers);
        } catch (Exception e) {
        }
        // The credentials reach the task through the decorator, never through the JSON body.
        BasicAuthDecoration basicAuthDecoration = new BasicAuthDecoration(username, password);
        basicAuthDecoration.setBasicAuthDecorator(task);
        return body;
    }
    public static JSONObject configureEulaAsyncTask(EmbeddedHttpAsyncTask task,
                                                    String urlString,
                                                    String id, String productId, String version, String splToken){
        String eulaUrl = urlString;
        if(eulaUrl==null || eulaUrl.isEmpty()){
            eulaUrl = "https://m.service.example/ums/v1/eulas";
        }
        if(eulaUrl.endsWith("/")){
            eulaUrl = eulaUrl.substring(0,eulaUrl.length()-1);
        }
        // Path order is product, version, id; e.g. base ending in /eulas with product p1, version
        // 2 and id u7 gives /eulas/p1/2/u7?acceptAgreement=true.
        String eulaUri = String.format("%s/%s/%s/%s?acceptAgreement=true",eulaUrl,productId,version,id);
        JSONObject body = EmbeddedHttpAsyncTask.convertToHttpAsynkTaskBody(null, eulaUri, null, "PUT");
        try {
            JSONObject headers =  new JSONObject();
            headers.put("Content-Type","application/json");
            headers.put("Accept", "application/json");
            body.put("timeout",10000);
            body.put("headers",headers);
        } catch (Exception e) {
        }
        // The agreement call authenticates with the bearer token, attached through a method named
        // setBasicAuthDecorator.
        BearerAuthDecoration authDecoration = new BearerAuthDecoration(splToken);
        authDecoration.setBasicAuthDecorator(task);
        return body;
    }
    public static JSONObject configureInverterTokenAsyncTask(EmbeddedHttpAsyncTask task,
                                                    String urlString,
                                                    String splToken, String id){
        // Unlike the other two methods there is no default URL here, so a null urlString throws
        // NullPointerException at endsWith.
        String usersUrl = urlString;
        if(usersUrl.endsWith("/")){
            usersUrl = usersUrl.substring(0,usersUrl.length()-1);
        }
        // e.g. base ending in /users with id u7 gives /users/u7/token?auds=inv, requesting a token
        // for the inv audience.
        String tokenUri = String.format("%s/%s/token?auds=inv",usersUrl,id);
        JSONObject body = EmbeddedHttpAsyncTask.convertToHttpAsynkTaskBody(null, tokenUri, null, "GET");
        try {
            JSONObject headers =  new JSONObject();
            headers.put("Content-Type","application/json");
            headers.put("Accept", "application/json");
            body.put("timeout",10000);
            body.put("headers",headers);
        } catch (Exception e) {
        }
        BearerAuthDecoration authDecoration = new BearerAuthDecoration(splToken);
        authDecoration.setBasicAuthDecorator(task);
        return body;
    }
}
