/*
 * Runs one HTTP request off the main thread and reports the outcome as a broadcast Intent. Callers
 * first build a JSON request description with a convertToHttpAsynkTaskBody overload, optionally
 * attach HeaderDecorators, then execute the task with that JSON. doInBackground rewrites the URL
 * to a mapped IP when one is given, merges headers, opens the connection (through a specific
 * Network and SSLContext when supplied), and fills a ResponseData. onPostExecute sends that data
 * under the configured action. Every failure path also yields a ResponseData whose message is a
 * JSON object with "ERR" and "error_code".
 */
package com.zenrevo.it.util;

import android.content.Context;
import android.content.Intent;
import android.net.Network;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The task takes the JSON request description as its input and produces a ResponseData. It
 * publishes no progress.
 */
public class EmbeddedHttpAsyncTask extends AsyncTask<JSONObject, Void, EmbeddedHttpAsyncTask.ResponseData>
{
    private static final String TAG = "EmbeddedHttpAsyncTask";

    /**
     * Extra keys of the result broadcast built in onPostExecute.
     */
    public static final String HTTP_REQUEST_CALLBACK_ID = "requestCallbackId";
    public static final String HTTP_REQUEST_URL = "requestUrl";
    public static final String HTTP_REQUEST_TYPE = "requestType";

    public static final String HTTP_REQUEST_TYPE_AV = "av";
    public static final String HTTP_REQUEST_TYPE_INV = "inv";
    public static final String HTTP_REQUEST_TYPE_INSTANCEID = "instanceid";
    public static final String HTTP_REQUEST_TYPE_UNDECORATED = "undecorated";
    public static final String HTTP_REQUEST_TYPE_BASICAUTH = "basicauth";

    public static final String HTTP_STATUS_CODE_RESPONSE = "statusCode";
    public static final String HTTP_RESPONSE_MESSAGE = "message";
    public static final String HTTP_RESPONSE_HEADERS = "responseHeaders";

    // default timeouts
    private static final int CONNECTION_TIMEOUT = 20000;

    /**
     * Key in a custom hostname map whose value applies to any hostname that has no exact entry.
     */
    private static final String HOSTNAME_WILDCARD = "*";

    /*** DNS-SD ***/
    //  hostname <-> ip mapping
    private static final boolean RESOLVE_DOMAIN_NAME_WITH_DNSSD = false;
    /**
     * The listener stores the IP that the latest scan results give for mDnsSdResolvingHostname, or
     * null if they have none. It then clears the waiting flag under this lock.
     * mDnsSdResolvingHostname must be set before results arrive, or the lookup uses a stale or
     * null key.
     */
    private final Object mDnsSdLock = new Object();
    private boolean mWaitingForDnsSdResolution = false;
    private String mDnsSdResolvingHostname = null;
    private String mDnsSdResolvedIp = null;
    private DNSSD.ScanResultsListener m_dnsSdResultListener = new DNSSD.ScanResultsListener() {
        @Override
        public void receiveScanResults(HashMap<String, String> map) {
            if (map.containsKey(mDnsSdResolvingHostname))
            {
                mDnsSdResolvedIp = map.get(mDnsSdResolvingHostname);
            }
            else
            {
                mDnsSdResolvedIp = null;
            }
            synchronized (mDnsSdLock)
            {
                mWaitingForDnsSdResolution = false;
            }
        }
    };
    /*** DNS-SD ***/

    public enum HttpMethod { GET, POST, PUT }
    /**
     * Default broadcast action, used by the constructors that take no action argument.
     */
    public static final String HTTP_ACTION = "ABB_EMBEDDED_HTTP_ASYNC_TASK";
    /**
     * The context is held weakly so that a pending task does not keep it alive. If it has been
     * collected, the result is never broadcast.
     */
    private WeakReference<Context> mWeakContext;
    private String mCallbackId;
    /**
     * The connection is kept in a field because verifyServerAndHost configures it after
     * doInBackground has opened it.
     */
    private HttpURLConnection mUrlConnection;
    private HttpMethod mType;
    private Network mNetwork;
    private SSLContext mSSLContext;
    private String mBroadcastAction;
    /**
     * Created lazily by addDecorator, so it stays null until the first decorator is added.
     */
    private List<HeaderDecorator> mHeaderDecorators;

    // when set, responses come from EmbeddedHttpMockHandler instead of the network
    public static boolean MockEnabled = false;

    public EmbeddedHttpAsyncTask(Context context, String callbackId) {
        this(context, callbackId, null, null, HTTP_ACTION);
    }

    public EmbeddedHttpAsyncTask(Context context, String callbackId, String broadcastAction) {
        this(context, callbackId, null, null, broadcastAction);
    }

    public EmbeddedHttpAsyncTask(Context context, String callbackId, SSLContext sslContext, Network network) {
        this(context, callbackId, sslContext, network, HTTP_ACTION);
    }

    /**
     * A null sslContext makes doInBackground fall back to verifyServerAndHost. A null network
     * opens the connection through the default URL.openConnection route.
     */
    public EmbeddedHttpAsyncTask(Context context, String callbackId, SSLContext sslContext, Network network, String broadcastAction) {
        mCallbackId = callbackId;
        mNetwork = network;
        mUrlConnection = null;
        mSSLContext = sslContext;
        mWeakContext = new WeakReference<>(context);
        mBroadcastAction = broadcastAction;
    }

    /**
     * Decorators run in insertion order at request time. A later decorator that returns the same
     * header name overwrites an earlier one.
     */
    public void addDecorator(HeaderDecorator decorator) {
        if (mHeaderDecorators == null) {
            mHeaderDecorators = new ArrayList<>();
        }
        mHeaderDecorators.add(decorator);
    }

    public static JSONObject convertToHttpAsynkTaskBody(String params, String url, String payload, String method) {
        return internalConvertToHttpAsynkTaskBody(params, url, payload, method, null, null, null, null);
    }

    /**
     * Builds a one-entry mapping in which headerField is used as the replacement host for
     * hostname. Passing "*" as hostname applies it to any host.
     */
    public static JSONObject convertToHttpAsynkTaskBody(String params, String url, String payload, String method, String hostname, String headerField) {
        HashMap<String, String> customHostname = new HashMap<>();
        customHostname.put(hostname, headerField);
        return internalConvertToHttpAsynkTaskBody(params, url, payload, method, customHostname, null, null, null);
    }

    public static JSONObject convertToHttpAsynkTaskBody(String params, String url, String payload, String method, HashMap<String, String> customHostname) {
        return internalConvertToHttpAsynkTaskBody(params, url, payload, method, customHostname, null, null, null);
    }

    public static JSONObject convertToHttpAsynkTaskBody(String params, String url, String payload, String method, String serviceType, String serviceTxtName, String serviceTxtValue) {
        return internalConvertToHttpAsynkTaskBody(params, url, payload, method, null, serviceType, serviceTxtName, serviceTxtValue);
    }

    /**
     * Copies url, payload and method, then splits the URL host into "host" (an IP to connect to)
     * and "hostname" (a name to keep for the Host header and certificate checks). doInBackground
     * later uses these two fields to rewrite the URL.
     */
    private static JSONObject internalConvertToHttpAsynkTaskBody(String params, String url, String payload, String method, HashMap<String, String> customHostname, String serviceType, String serviceTxtName, String serviceTxtValue) {
        JSONObject httpBody = new JSONObject();
        try
        {
            httpBody.put("url", url);
            httpBody.put("payload", payload);
            httpBody.put("httpMethod", method);

            // The host is taken from the parsed URI. When it already matches an IP pattern, only
            // "host" is set, so doInBackground performs no rewrite.
            Uri uri = Uri.parse(url);
            String hostname = uri.getHost();

            httpBody.put("scheme", uri.getScheme());

            // may be an IP address
            if (Patterns.IP_ADDRESS.matcher(hostname).matches())
            {
                httpBody.put("host", hostname);
            }
            else
            {
                httpBody.put("hostname", hostname);

                //  check hostname <-> ip mapping
                if (customHostname != null)
                {
                    if (customHostname.containsKey(hostname))
                    {
                        httpBody.put("host", customHostname.get(hostname));
                    }
                    else if (customHostname.containsKey(HOSTNAME_WILDCARD))
                    {
                        httpBody.put("host", customHostname.get(HOSTNAME_WILDCARD));
                    }
                }
            }

            // The DNS-SD service description is stored only when a service type is given.
            if (serviceType != null)
            {
                JSONObject dnssdJson = new JSONObject();
                dnssdJson.put("serviceType", serviceType);
                dnssdJson.put("serviceTxtName", serviceTxtName);
                dnssdJson.put("serviceTxtValue", serviceTxtValue);

                httpBody.put("dnssd", dnssdJson);
            }

            // A null params string is treated as an empty object, so no extra keys are added.
            if (params == null) {
                params = "{}";
            }
            // add params key by key to the body
            JSONObject paramsJsonObject = new JSONObject(params);
            // Extra keys such as "headers" or "timeout" are copied to the top level after the
            // fixed fields. A params key named like a fixed field (for example "url") therefore
            // overwrites it.
            Iterator<String> keys = paramsJsonObject.keys();
            String key;
            while (keys.hasNext()) {
                key = keys.next();
                httpBody.put(key, paramsJsonObject.get(key));
            }

        } catch (JSONException e) {
        }
        // If a JSONException occurs, the body is returned with only the fields put before the
        // failure.
        return httpBody;
    }

    /**
     * Supplies one extra request header. The header is added only while isAvailable() returns true
     * at request time.
     */
    public interface HeaderDecorator {
        boolean isAvailable();
        String getHeaderName();
        String getHeaderValue();
    }

    /*
     * Input parameters:
     * url
     * headers
     * payload (optional)
     * timeout (optional)
     * httpMethod (GET, POST, PUT)
     *
     * Callback parameters
     * statusCode
     * message
     * responseHeaders
     */
    @Override
    protected ResponseData doInBackground(JSONObject... params) {
        // Each early return fills statusCode, message and responseHeaders so that onPostExecute
        // always has values to broadcast.
        ResponseData responseData = new ResponseData();
        JSONObject errorObject = new JSONObject();

        // Check for null input values
        if (params.length < 1 || params[0] == null) {
            responseData.statusCode = 400;
            try {
                errorObject.put("ERR", "[0x005] Invalid input parameters");
                errorObject.put("error_code", "[0x005]");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            responseData.message = errorObject.toString();
            responseData.responseHeaders = "{}";
            return responseData;
        }

        JSONObject inputParams = params[0];

        // Check for required url field
        if (!inputParams.has("url") || !inputParams.has("httpMethod") ) {
            // Both "url" and "httpMethod" are required, although the error text mentions only the
            // URL.
            responseData.statusCode = 400;
            try {
                errorObject.put("ERR", "[0x006] Missing required url");
                errorObject.put("error_code", "[0x006]");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            responseData.message = errorObject.toString();
            responseData.responseHeaders = "{}";
            return responseData;
        }

        // Enum.valueOf is case-sensitive, so the method must be exactly "GET", "POST" or "PUT".
        mType = HttpMethod.valueOf(inputParams.optString("httpMethod"));
        String scheme = inputParams.optString("scheme");

        String payload = inputParams.optString("payload");
        // A single timeout in milliseconds, applied to both connecting and reading. It defaults to
        // 20000.
        int timeout = inputParams.optInt("timeout", CONNECTION_TIMEOUT);

        //  hostname <-> ip mapping
        String url = inputParams.optString("url");

        String host = inputParams.optString("host");
        String hostname = inputParams.optString("hostname");

        //  check for hostname
        if (!hostname.isEmpty())
        {
            //  replace hostname with host in url
            if (!host.isEmpty())
            {
                String hostnameWithScheme = scheme + "://" + hostname;
                String hostWithScheme = scheme + "://" + host;

                url = url.replace(hostnameWithScheme, hostWithScheme);
            }
        }

        responseData.url = url;

        HashMap<String, String> headers = new HashMap<>();
        JSONObject headerObj = inputParams.optJSONObject("headers");
        // Each caller header is read with getString. An entry that throws is skipped silently, and
        // the rest are still copied.
        Iterator<String> headerIt = (headerObj != null ? headerObj.keys() : null);
        while (headerIt != null && headerIt.hasNext()){
            try {
                String key = headerIt.next();
                headers.put(key, headerObj.getString(key));
            } catch (Exception ignore){
            }
        }

        /* Apply default headers */
        if (headers.isEmpty()) {
            // The JSON content type is added only when the caller gave no headers at all.
            // Decorator headers are added afterwards, so they do not suppress this default.
            headers.put("Content-Type", "application/json");
        }

        /* Apply headers decorator (e.g. basic auth) */
        if (mHeaderDecorators != null && !mHeaderDecorators.isEmpty()) {
            // Decorators run after the caller headers, so a decorator header replaces a caller
            // header with the same name.
            for (HeaderDecorator headerDecorator : mHeaderDecorators) {
                if (headerDecorator.isAvailable()) {
                    headers.put(headerDecorator.getHeaderName(), headerDecorator.getHeaderValue());
                 }
            }
        }

        // return a mocked response instead of calling the network
        if (MockEnabled) {
            // In mock mode no connection is opened. The mock handler fills the response using the
            // method name, and the static flag affects every task in the process.
            new EmbeddedHttpMockHandler(mWeakContext.get()).completeResponse(mType.toString(), responseData);
            return responseData;
        }

        boolean useSslContext = mSSLContext != null;

        // With a Network, the socket is bound to that network rather than the default route. Both
        // branches report an open failure as 500 with code 0x008.
        if (mNetwork != null) {
            try {
                Log.d(TAG, "Requested URL " + responseData.url + " method: " + mType.toString());
                mUrlConnection = (HttpURLConnection) mNetwork.openConnection(new URL(responseData.url));
            } catch (IOException e) {
                responseData.statusCode = 500;
                try {
                    errorObject.put("ERR", "[0x008] Cannot open the connection");
                    errorObject.put("error_code", "[0x008]");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                responseData.message = errorObject.toString();
                responseData.responseHeaders = "{}";
                e.printStackTrace();
                return responseData;
            }
        }
        else
        {
            try {
                Log.d(TAG, "Requested URL " + responseData.url + " method: " + mType.toString());
                mUrlConnection = (HttpURLConnection) new URL(responseData.url).openConnection();
            } catch (IOException e) {
                responseData.statusCode = 500;
                try {
                    errorObject.put("ERR", "[0x008] Cannot open the connection");
                    errorObject.put("error_code", "[0x008]");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                responseData.message = errorObject.toString();
                responseData.responseHeaders = "{}";
                e.printStackTrace();
                return responseData;
            }
        }

        try {
            if (useSslContext) {
                // The custom socket factory is applied only to HTTPS connections. For plain HTTP
                // the SSLContext is ignored.
                if (mUrlConnection instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) mUrlConnection).setSSLSocketFactory(mSSLContext.getSocketFactory());
                }
            } else {
                verifyServerAndHost(hostname);
            }

            mUrlConnection.setConnectTimeout(timeout);
            mUrlConnection.setReadTimeout(timeout);

            // The Host header carries the mapped IP when one exists and the original hostname
            // otherwise. This line runs before the caller headers are applied, so a
            // caller-supplied "Host" header overrides it.
            if (host.isEmpty()){
                mUrlConnection.setRequestProperty("Host", hostname);
            } else {
                mUrlConnection.setRequestProperty("Host", host);
            }

            mUrlConnection.setRequestMethod(mType.toString());
            for (Map.Entry<String, String> entry : headers.entrySet()){
                mUrlConnection.setRequestProperty(entry.getKey(), entry.getValue());
            }

            mUrlConnection.setDoInput(true);
            // Output is enabled only when a payload exists, so GET requests with an empty payload
            // send no body. A write failure returns 500 with code 0x009.
            if (!payload.isEmpty()) {
                Log.d(TAG, "payload" + payload);
                mUrlConnection.setDoOutput(true);
                try{
                    ResourceUtil.writeToStream(mUrlConnection.getOutputStream(), payload);
                } catch(Exception ignore) {
                    responseData.statusCode = 500;
                    try {
                        errorObject.put("ERR", "[0x009] Cannot write request");
                        errorObject.put("error_code", "[0x009]");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    responseData.message = errorObject.toString();
                    responseData.responseHeaders = "{}";
                    return responseData;
                }
            }

            //parse status response code
            responseData.statusCode = mUrlConnection.getResponseCode();

            //parse response headers
            HashMap<String, String> responseHeaders = new HashMap<>();

            // The status line appears under a null key in the header map. It is skipped because a
            // JSON object needs string keys, and values with several entries are joined with ", ".
            Map<String, List<String>> rawResponseHeaders = mUrlConnection.getHeaderFields();
            for (Map.Entry<String, List<String>> entry : rawResponseHeaders.entrySet()) {
                String k = entry.getKey();
                List<String> v = entry.getValue();
                if (k != null) {
                    responseHeaders.put(k, TextUtils.join(", ", v));
                }
            }
            responseData.responseHeaders = new JSONObject(responseHeaders).toString();

            //parse response string
            if (responseData.statusCode < 200 || responseData.statusCode > 299) {
                // For non-2xx statuses, the error stream's body is passed through unchanged, and
                // an empty body becomes "{}".
                responseData.message = ResourceUtil.readFromStream(mUrlConnection.getErrorStream());
                if (responseData.message.isEmpty()) {
                    responseData.message = "{}";
                }
            } else {
                // A 2xx body that JsonUtils.checkJsonString rejects is replaced by a 500 response
                // with code 0x003. In that case the server's original status and body are lost.
                responseData.message = ResourceUtil.readFromStream(mUrlConnection.getInputStream());
                if (!JsonUtils.checkJsonString(responseData.message)) {
                    responseData.statusCode = 500;
                    try {
                        errorObject.put("ERR", "[0x003] Invalid response format");
                        errorObject.put("error_code", "[0x003]");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    responseData.message = errorObject.toString();
                }
                if (responseData.message == null || responseData.message.isEmpty()) {
                    responseData.message = "{}";
                }
            }

            Log.d(TAG, "CHIAMATA EFFETTUATA: ["+responseData.statusCode+"] " + responseData.url + " " + responseData.message);
            return responseData;

        } catch (MalformedURLException e){
            // The specific IOException subclasses are caught before IOException itself, so each
            // gets its own code. The timeout and protocol branches do not return here; they fall
            // through to the final return with the same data.
            responseData.statusCode = 400;
            try {
                errorObject.put("ERR", "[0x010] Malformed url: " + responseData.url);
                errorObject.put("error_code", "[0x010]");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            responseData.message = errorObject.toString();
            e.printStackTrace();
            return responseData;
        } catch (SocketTimeoutException e){
            responseData.statusCode = 408;
            try {
                errorObject.put("ERR", "[0x011] Request timeout for url: " + responseData.url);
                errorObject.put("error_code", "[0x011]");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            responseData.message = errorObject.toString();
            e.printStackTrace();
        } catch (ProtocolException e){
            responseData.statusCode = 500;
            try {
                errorObject.put("ERR", "[0x012] TCP Protocol Exception for url: " + responseData.url);
                errorObject.put("error_code", "[0x012]");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            responseData.message = errorObject.toString();
            e.printStackTrace();
        } catch (IOException e) {
            responseData.statusCode = 500;
            try {
                errorObject.put("ERR", "[0x013] Cannot read the response for url: " + responseData.url);
                errorObject.put("error_code", "[0x013]");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            responseData.message = errorObject.toString();
            e.printStackTrace();
        } catch (Exception e){
            responseData.statusCode = 500;
            try {
                errorObject.put("ERR", "[0x999] Generic error for url: " + responseData.url);
                errorObject.put("error_code", "[0x999]");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            responseData.message = errorObject.toString();
            e.printStackTrace();
            return responseData;
        }

        return responseData;
    }

    @Override
    protected void onPostExecute(ResponseData data) {
        // Broadcasts on the main thread, which AsyncTask calls after doInBackground. Receivers
        // match results to requests by the callback id.
        Log.i(TAG, "RESULT: [" + data.statusCode + "] " + data.message);
        Intent intent = new Intent(mBroadcastAction);
        intent.putExtra(HTTP_REQUEST_CALLBACK_ID, mCallbackId);
        intent.putExtra(HTTP_REQUEST_URL, data.url);
        intent.putExtra(HTTP_REQUEST_TYPE, mType);
        intent.putExtra(HTTP_STATUS_CODE_RESPONSE, data.statusCode);
        intent.putExtra(HTTP_RESPONSE_MESSAGE, data.message);
        intent.putExtra(HTTP_RESPONSE_HEADERS, data.responseHeaders);

        // No broadcast is sent if the weakly held context has been collected.
        Context context = mWeakContext.get();
        if (context != null) {
            context.sendBroadcast(intent);
        }
    }

    /**
     * Used only when no SSLContext was supplied. It gives an HTTPS connection a freshly
     * initialised context and a hostname verifier based on the original hostname.
     */
    private void verifyServerAndHost(final String hostname){
        // Install the platform's trust managers, which validate certificate chains
        SSLContext sc = null;
        try {
            // Initialising with null key and trust managers makes the context use the platform
            // defaults.
            sc = SSLContext.getInstance("SSL");
            sc.init(null, null, new SecureRandom());
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        if (mUrlConnection instanceof HttpsURLConnection) {
            ((HttpsURLConnection)mUrlConnection).setSSLSocketFactory(sc.getSocketFactory());
        }

        // The certificate must name the requested host name, also when the URL was rewritten to its IP
        HostnameVerifier requestedHostVerifier = new HostnameVerifier() {
            public boolean verify(String urlHost, SSLSession session) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname.isEmpty() ? urlHost : hostname, session);
            }
        };

        // Install the host verifier
        if (mUrlConnection instanceof HttpsURLConnection) {
            ((HttpsURLConnection)mUrlConnection).setHostnameVerifier(requestedHostVerifier);
        }
    }

    /**
     * Carries the final URL, status code, message body and response headers as JSON text from
     * doInBackground to onPostExecute.
     */
    public static class ResponseData {
        String url;
        int statusCode;
        String message;
        String responseHeaders;
    }
}
