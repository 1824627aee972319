/*
 * Keeps login tokens, inverter tokens, passwords and per-plant product keys for the logged-in
 * user, and runs the HTTP exchanges that obtain them. Each public do* method stores a
 * SecureTokenContext keyed by the Callback id in one of four maps. The network ones then start an
 * EmbeddedHttpAsyncTask tagged with that id and an action and return at once; httpResponseReceiver
 * later gets the result as a broadcast, stores tokens through EncodeDecodeHolder and answers the
 * Callback found under the same id. Login requests are serialized through _mCallbackLogging, and
 * requests arriving during a running login receive its result. The logged-in user name lives in
 * SharedPreferences and selects which stored files are read. Instance methods need getInstance or
 * initialize to have run first; static helpers take their own context but read the storage mode
 * that initialize sets.
 */
package com.zenrevo.it.secureToken;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.zenrevo.it.secureToken.helper.LoginAVHelper;
import com.zenrevo.it.security.EncodeDecodeHolder;
import com.zenrevo.it.util.Callback;
import com.zenrevo.it.util.EmbeddedHttpAsyncTask;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provide the functionality to manage the SecureTokens to communicate with AuroraVision.
 */
public class SecureTokenServer {

    /**
     * Broadcast action names. Each HTTP task is tagged with one, and the receiver uses it to
     * choose which map and which handling apply. EULA approval replies also use the login action,
     * so they go through the login branch.
     */
    private static final String ACTION_FOR_AV_ACCESS_TOKEN = "ACTION_LOGIN";
    private static final String ACTION_FOR_INVERTER_ACCESS_TOKEN = "ACTION_GET_INVERTER_ACCESS_TOKEN";

    /**
     * Key names for product-key storage. getKeyForPlant picks one, and it serves both as the key
     * argument to EncodeDecodeHolder and as the file suffix; for example, plant p7 uses file
     * p7.KFP.
     */
    public static final String KEY_FOR_PLANT = "KFP";
    public static final String KEY_FOR_PLANT_ADDED_MANUALLY = "KFPAM";
    /**
     * SharedPreferences keys of the string sets that list plant ids with a stored product key, one
     * set for each addedManually value.
     */
    public static final String PLANT_INVERTERS = "PlantInverters";
    public static final String PLANT_INVERTERS_ADDED_MANUALLY = "PlantInvertersAddedManually";
    /**
     * LOGGED_IN_USER is used as the SharedPreferences file name, and LOGGED_IN_USER_SHARED_PREF as
     * the key inside it that holds the logged-in user name.
     */
    public static final String LOGGED_IN_USER_SHARED_PREF = "logged_in_user";
    public static final String LOGGED_IN_USER = "in";

    /**
     * Storage mode passed to every EncodeDecodeHolder call. It is static so the static helpers see
     * it too, it stays true until initialize sets it, and it is shared by every instance.
     */
    private static boolean _mServerMode = true;

    /**
     * Context used for resources, preferences, storage and receiver registration; the receiver is
     * registered on its application context.
     */
    private Context _mActivity;

    /**
     * Volatile so that a thread reading it outside the lock in getInstance sees a fully built
     * object.
     */
    private static volatile SecureTokenServer instance;

    // Default portal root and the resource that may override it
    private final static String AV_PROD_ROOT = "https://m.solarportal.example";
    /**
     * Name of an optional string resource; when it exists and is non-empty, it replaces the
     * default portal root.
     */
    private final static String PORTAL_ROOT_RESOURCE = "portal_root";
    // URL to connect to AP
    private static String AV_ROOT = "";
    /**
     * Service URLs derived from AV_ROOT in initialize; they are empty strings until then.
     */
    private static String LOGIN_SERVICES = "";
    private static String EULA_SERVICES = "";
    private static String USERS_SERVICES = "";

    private static final String TAG = "SecureTokenServer";

    /**
     * Callback id of the login currently in flight, or null when none runs. loginSequence sets it
     * and the receiver clears it, each time while holding this object's monitor.
     */
    private String _mCallbackLogging;
    /**
     * Set once in registerResponseReceiver under its lock. This class never unregisters the
     * receiver, so the flag stays true afterwards.
     */
    private boolean _mReceiverRegistered = false;

    /**
     * Pending requests keyed by Callback id, one map per kind: inverter-token fetches, login and
     * EULA requests, and the two secure-storage reads. They are synchronized maps, so single get,
     * put and remove calls from different threads do not corrupt them.
     */
    private Map<String, SecureTokenContext> _mFetchInverterTokenCallbackCtx = null;
    private Map<String, SecureTokenContext> _mGenericFetchCallbackCtx = null;
    private Map<String, SecureTokenContext> _mAVAccessTokenCallbackCtx = null;
    private Map<String, SecureTokenContext> _mInverterTokenCallbackCtx = null;

    /**
     * Static getter needed to retrieve the singleton instance
     * @param context Needed at first call to provide a valid application context
     * @return
     * Singleton instance
     */
    public static SecureTokenServer getInstance(Context context) {
        // Double-checked locking: only the first call builds and initializes the instance, which is
        // published only once initialized. The context is used only then, and later calls ignore
        // it. The method returns null only when the first call passes a null context.
        if (instance == null) { // Need to protect this against possible races
            synchronized (SecureTokenServer.class) {
                if (instance == null) { // Checking once more, to be just sure
                    if (context == null) {
                        return null;
                    }
                    SecureTokenServer server = new SecureTokenServer();
                    server.initialize(context, true);
                    instance = server;
                }
            }
        }
        return instance;
    }

    /**
     * initiliaze the singleton.
     * @param context application context
     * @param serverMode storage mode passed to EncodeDecodeHolder
     */
	public void initialize(Context context, boolean serverMode) {
        // Because the field is static, setting the mode here also changes it for every static
        // helper.
        _mServerMode = serverMode;
        _mActivity = context;

        // Fetch portalRoot
        AV_ROOT = getResource(PORTAL_ROOT_RESOURCE);
        Log.d("TESTING BUILD TYPE", "Recovered build type: " + AV_ROOT);

        // A missing resource yields null from getResource and an empty one yields an empty string;
        // both fall back to the default root.
        if (AV_ROOT == null || AV_ROOT.isEmpty()) {
            AV_ROOT = AV_PROD_ROOT;
            Log.d("TESTING BUILD TYPE", "Getting default portal root: " + AV_ROOT);
        }

        // Each call builds fresh maps, so calling initialize again drops every pending context.
        _mFetchInverterTokenCallbackCtx = Collections.synchronizedMap(new HashMap<String, SecureTokenContext>());
        _mGenericFetchCallbackCtx = Collections.synchronizedMap(new HashMap<String, SecureTokenContext>());
        _mAVAccessTokenCallbackCtx = Collections.synchronizedMap(new HashMap<String, SecureTokenContext>());
        _mInverterTokenCallbackCtx = Collections.synchronizedMap(new HashMap<String, SecureTokenContext>());

        // Built only after AV_ROOT is settled; for a root R the login URL is R/ums/v1/login, and
        // the EULA and users URLs end with a slash.
        LOGIN_SERVICES = AV_ROOT + "/ums/v1/login";
        EULA_SERVICES = AV_ROOT + "/ums/v1/eulas/";
        USERS_SERVICES = AV_ROOT + "/ums/v1/users/";
	}

    /**
     * Get the build root from xml resources
     */
    private String getResource(String resourceName) {
        String resourceValue;
        // getIdentifier returns 0 when no string resource has this name. getString(0) then throws
        // Resources.NotFoundException, which the catch turns into null.
        int resourceId = _mActivity.getResources().getIdentifier(resourceName, "string", _mActivity.getPackageName());
        try {
            resourceValue = _mActivity.getResources().getString(resourceId);
        } catch (Exception e) {
            resourceValue = null;
            Log.d(TAG, "Resource " + resourceName + " not found! " + e.getMessage());
        }
        return resourceValue;
    }

    /**
     * Executes the successCallback with PluginResult indicating if the user is logged or not
     * with the form {'logged': true/false}.
     *
     * @param cc Callback to notify activity
     * @return
     */
    public boolean isLogged(Callback cc) {
        // Only the presence of a stored user name is checked, not whether any token for it is
        // still valid; the reply is OK with code 200 either way.
        if (getLoggedInUser() == null) {
            cc.sendPluginResult(Callback.createResponse(Callback.PluginResult.Status.OK, 200, "{'logged': false}"));
        } else {
            cc.sendPluginResult(Callback.createResponse(Callback.PluginResult.Status.OK, 200, "{'logged': true}"));
        }
        return true;
    }

    /**
     * Executes the successCallback with PluginResult containing the logged in user.
     * If no user is logged in it returns a empty string in the PluginResult.
     *
     * @param cc Callback to notify activity
     * @return
     */
    public boolean getLoggedUser(Callback cc) {
        String loggedInUser = getLoggedInUser();
        if (loggedInUser == null) {
            cc.sendPluginResult(Callback.createResponse(Callback.PluginResult.Status.OK, 200, "{'loggedUser': ''}"));
        } else {
            // The name is placed into the reply text as it is, between single quotes.
            cc.sendPluginResult(Callback.createResponse(Callback.PluginResult.Status.OK, 200, "{'loggedUser': '" + loggedInUser + "'}"));
        }
        return true;
    }

    /**
     * Do the login sequence to acquire an AuroraVision access token.
     * To re-acquire an expired access token just call again login with user and password params as null.
     *
     * @param cc Callback to notify the activity
     * @param user username
     * @param password user password
     * @param loginServices URL endpoint to send the login request
     * @return
     */
    public boolean doLogin(Callback cc, String user, String password, String loginServices) {
        // Missing arguments are filled from storage: a null user becomes the logged-in user, and a
        // null password becomes that user's stored password. If either is still null or empty, the
        // callback gets ERROR 500 with an ERR message and no request is sent.
        JSONObject result = new JSONObject();
        if (user == null) { // Try to retrieve a previously logged user
            user = getLoggedInUser();
            if (user == null || user.isEmpty()) {
                try {
                    result.put("ERR", "No username set");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                cc.sendPluginResult(Callback.createResponse(Callback.PluginResult.Status.ERROR, 500, result));
                return true;
            }
        }
        // Lowercasing makes storage names independent of case: USER1 and user1 both use files such
        // as user1.av_token and user1.av_token_p.
        user = user.toLowerCase();
        if (password == null) { // Try to retrieve a previously saved password
            password = getUserPassword(user);
            if (password == null || password.isEmpty()) {
                try {
                    result.put("ERR", "No password set");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                cc.sendPluginResult(Callback.createResponse(Callback.PluginResult.Status.ERROR, 500, result));
                return true;
            }
        }
        // The context must be in the map before loginSequence runs, because both it and the
        // receiver look it up by this callback id.
        SecureTokenContext ctx = new SecureTokenContext(cc, user, password, loginServices);
        _mGenericFetchCallbackCtx.put(cc.getCallbackId(), ctx);
        return this.loginSequence(cc.getCallbackId());
    }

    /**
     * Approves a EULA for a user.
     * @param cc Callback to notify the activity
     * @param religId Relig identifier of EULA (it has to match with the ID present by default in AurorUser)
     * @param religData Data of EULA (it has to match with the Data present by default in AurorUser)
     * @param eulaUrl optional
     * @return
     */
    public boolean doApproveEula(Callback cc, String religId, String religData, String eulaUrl) {
        // The context carries the logged-in user and no password or login URL; approveEula reads
        // the user back from it.
        SecureTokenContext ctx = new SecureTokenContext(cc, getLoggedInUser(), null, null);
        _mGenericFetchCallbackCtx.put(cc.getCallbackId(), ctx);
        return this.approveEula(cc.getCallbackId(), religId, religData, eulaUrl);
    }

    /**
     * Allows to create/reset a new user passwords (needed when expires).
     * @param user
     * @param password
     */
    public boolean setNewUserPassword(String user, String password){
        // Both values must be non-empty, otherwise nothing is written and false is returned. The
        // password goes to file <user>.av_token_p, the file that doLogin reads when given a null
        // password and that logout deletes unless passwords are kept.
        boolean storeOk = false;
        if (user != null && !user.isEmpty() && password != null && !password.isEmpty()) {
            user = user.toLowerCase();
            storeOk = EncodeDecodeHolder.encode(_mServerMode, _mActivity, password, user, user + ".av_token_p");
        }else{
            storeOk = false;
        }
        return storeOk;
    }

    // ----------------------------- Internal implementation -----------------------------

    /**
     * Retrieves an AV access token for a given user.
     * @param cc
     * @param user
     * @return
     */
    public boolean doGetAVAccessTokenFromSecureStorage(Callback cc, String user) {
        // Lowercased so the lookup matches the files doLogin writes; a null user is kept and later
        // resolved to the logged-in user.
        if (user != null)
            user = user.toLowerCase();

        SecureTokenContext ctx = new SecureTokenContext(cc, user, null, null);
        _mAVAccessTokenCallbackCtx.put(cc.getCallbackId(), ctx);

        // Answers synchronously: the callback is called before this method returns.
        return getAVAccessTokenFromSecureStorage(user, cc.getCallbackId());
    }

    /**
     * Synchronously retrieve the InverterJWT associated to a user.
     * @param cc
     * @param user
     * @return
     */
    public boolean doGetInverterTokenFromSecureStorage(Callback cc, String user) {
        if (user != null)
            user = user.toLowerCase();

        SecureTokenContext ctx = new SecureTokenContext(cc, user, null, null);
        _mInverterTokenCallbackCtx.put(cc.getCallbackId(), ctx);

        // The reply comes from the stored inverter token, checked against its own expiry file.
        return getInverterTokenFromSecureStorage(user, cc.getCallbackId());
    }

    /**
     * Starts an inverter-token request for the logged-in user. The answer arrives later through
     * the receiver's inverter branch under this callback id.
     */
    public void doObtainInverterAccessToken(Callback cc) {
        // Fetch an inverter token using the stored AV access token, if still valid
        String user = getLoggedInUser();
        SecureTokenContext ctx = new SecureTokenContext(cc, user, null, null);
        _mFetchInverterTokenCallbackCtx.put(cc.getCallbackId(), ctx);

        // The receiver is registered before the task starts, so the broadcast cannot arrive while
        // no receiver listens.
        registerResponseReceiver();

        EmbeddedHttpAsyncTask asyncTask = new EmbeddedHttpAsyncTask(_mActivity, cc.getCallbackId(), ACTION_FOR_INVERTER_ACCESS_TOKEN);
        // The AV access token is passed only while its stored expiry lies in the future; otherwise
        // null is passed in its place.
        asyncTask.execute(LoginAVHelper.configureInverterTokenAsyncTask(
                asyncTask, USERS_SERVICES, isUserIdentifierAvailable(_mActivity, user, idType.BY_AV_TOKEN.name()) ?
                        getUserIdentifier(_mActivity, user, idType.BY_AV_TOKEN.name()) : null,
                user));
    }

    /**
     * Login requests are serialized: only one login sequence runs at a time.
     *
     * Every call to doLogin made while a loginSequence is running is marked as waiting for it.
     * If no loginSequence is been executed in a moment, current loginSequence is started.
     *
     * @param callbackId
     * @return
     */
    private synchronized boolean loginSequence(String callbackId) {

        Log.d(TAG, "Entering " + callbackId);
        // Synchronized, so the check and the assignment of _mCallbackLogging cannot interleave
        // between two callers. A waiting request sends nothing itself; its own credentials go
        // unused, and it later receives the running login's result through
        // flushWaitingLoginCallbacks.
        if (_mCallbackLogging != null) { // login is being executed by another request
            // Do not execute other login request but append it to this thread (self mark as this.waitingForParentCallbackId
            _mGenericFetchCallbackCtx.get(callbackId).setWaitingForParentCallbackId(_mCallbackLogging);
        } else {
            String user = _mGenericFetchCallbackCtx.get(callbackId).getContextUsername();
            if (isUserIdentifierAvailable(_mActivity, user, idType.BY_AV_TOKEN.name())) {
                Log.d(TAG, "Available token " + callbackId);
                getUserIdentifier(_mActivity, user, idType.BY_AV_TOKEN.name());
                // TODO: Return as success?
            }

            // Marked before the request starts, so any doLogin arriving meanwhile joins as a
            // waiter.
            _mCallbackLogging = callbackId;
            Log.d(TAG, "Logging " + callbackId);

            this.askForJwtWithUserPassword(callbackId);
        }
        return true;
    }

    /**
     * Finish a loginSequence: every login request waiting for rqCallbackId gets the given result
     * and is removed.
     * @param pluginStatus
     * @param statusCode
     * @param message
     * @param rqCallbackId
     * @return
     */
    private boolean flushWaitingLoginCallbacks(Callback.PluginResult.Status pluginStatus, int statusCode, JSONObject message, String rqCallbackId) {
        // For each waiting context (should be removed):
        Callback.PluginResult pluginResult = Callback.createResponse(pluginStatus, statusCode, message);

        // One PluginResult is built and the same object goes to every waiter. Each waiting entry
        // with a non-null callback is removed through the iterator before its callback is
        // answered; a waiting entry with a null callback stays in the map.
        Iterator<String> iter = _mGenericFetchCallbackCtx.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            if (_mGenericFetchCallbackCtx.get(key).isWaitingFor(rqCallbackId)) {
                Callback cc = _mGenericFetchCallbackCtx.get(key).getCc();
                if (cc != null) {
                    iter.remove();
                    cc.sendPluginResult(pluginResult);
                }
            }
        }
        return true;
    }

    /**
     * Do the login sequence in AV obtaining a new AV access token storing it in local storage.
     * @param callbackId
     * @return
     */
	private boolean askForJwtWithUserPassword(String callbackId) {
        // A login URL given to doLogin takes precedence; otherwise the default built in initialize
        // is used.
        String loginServices = _mGenericFetchCallbackCtx.get(callbackId).getLoginUrl() != null ?
                _mGenericFetchCallbackCtx.get(callbackId).getLoginUrl() : LOGIN_SERVICES;

        registerResponseReceiver();

        String usr = _mGenericFetchCallbackCtx.get(callbackId).getContextUsername();
        String pwd = _mGenericFetchCallbackCtx.get(callbackId).getContextPassword();
        // When either credential is missing, both are replaced: the user by the logged-in user,
        // and the password by getUserPassword(usr), which itself falls back to the logged-in user
        // when usr is null.
        if (usr == null || pwd == null) {
            _mGenericFetchCallbackCtx.get(callbackId).setContextUsername(getLoggedInUser());
            _mGenericFetchCallbackCtx.get(callbackId).setContextPassword(getUserPassword(usr));
        }

        // Tagged with the login action, so the receiver's login branch handles the reply under
        // callbackId.
        EmbeddedHttpAsyncTask asyncTask = new EmbeddedHttpAsyncTask(_mActivity, callbackId, ACTION_FOR_AV_ACCESS_TOKEN);
        asyncTask.execute(LoginAVHelper.configureLoginAsyncTask(
                asyncTask,
                loginServices,
                _mGenericFetchCallbackCtx.get(callbackId).getContextUsername(),
                _mGenericFetchCallbackCtx.get(callbackId).getContextPassword()));

        return true;
    }

    /**
     * Do a request to AV to fetch an inverter JWT token
     * @param callbackId
     * @return
     */
    private boolean askForInverterTokenWithAVAccessToken(String callbackId) {

        registerResponseReceiver();

        EmbeddedHttpAsyncTask asyncTask = new EmbeddedHttpAsyncTask(_mActivity, callbackId, ACTION_FOR_INVERTER_ACCESS_TOKEN);
        // A null user makes both static helpers read the logged-in user from preferences, so the
        // token sent always belongs to that user.
        asyncTask.execute(LoginAVHelper.configureInverterTokenAsyncTask(
                asyncTask, USERS_SERVICES, isUserIdentifierAvailable(_mActivity, null, idType.BY_AV_TOKEN.name()) ?
                        getUserIdentifier(_mActivity, null, idType.BY_AV_TOKEN.name()) : null, getLoggedInUser()));

        return true;
    }

    /**
     * Sends the EULA approval for the context's user, together with that user's stored AV access
     * token.
     */
    private boolean approveEula(String callbackId, String religId, String religData, String eulaServices) {
        // A null or empty URL falls back to EULA_SERVICES.
        eulaServices = eulaServices != null && !eulaServices.isEmpty() ? eulaServices : EULA_SERVICES;

        registerResponseReceiver();

        if (_mGenericFetchCallbackCtx.get(callbackId).getContextUsername() == null) {
            _mGenericFetchCallbackCtx.get(callbackId).setContextUsername(getLoggedInUser());
        }

        String user = _mGenericFetchCallbackCtx.get(callbackId).getContextUsername();
        // An expired or missing token is sent as an empty string rather than null.
        String avToken = isUserIdentifierAvailable(_mActivity, user, idType.BY_AV_TOKEN.name()) ?
                        getUserIdentifier(_mActivity, user, idType.BY_AV_TOKEN.name()) : "";

        // Tagged with the login action, so the reply goes through the login branch. A 200 or 409
        // answer that carries a token is stored just as after a login.
        EmbeddedHttpAsyncTask asyncTask = new EmbeddedHttpAsyncTask(_mActivity, callbackId, ACTION_FOR_AV_ACCESS_TOKEN);
        asyncTask.execute(LoginAVHelper.configureEulaAsyncTask(
                asyncTask, eulaServices, user, religId, religData, avToken));

        return true;
    }

    /**
     * Registers the response receiver so that only broadcasts from this application reach it.
     * It is registered once, for both actions: each further registration would hand it every
     * response once more.
     */
    private synchronized void registerResponseReceiver() {
        if (_mReceiverRegistered) {
            return;
        }
        _mReceiverRegistered = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_FOR_AV_ACCESS_TOKEN);
        filter.addAction(ACTION_FOR_INVERTER_ACCESS_TOKEN);
        Context appContext = _mActivity.getApplicationContext();
        // The three-argument registerReceiver with RECEIVER_NOT_EXPORTED exists from API 33, so
        // older versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(httpResponseReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(httpResponseReceiver, filter);
        }
    }

    /**
     * Broadcast receiver to handle responses
     */
    private BroadcastReceiver httpResponseReceiver = new BroadcastReceiver() {
        // Reads requestCallbackId, statusCode (500 when absent) and message from the broadcast,
        // then answers the pending context with that id in the map that matches the action.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles replies to login and EULA requests, whose contexts live in
            // _mGenericFetchCallbackCtx.
            if (intent.getAction().equalsIgnoreCase(ACTION_FOR_AV_ACCESS_TOKEN)) {
                String callbackId = intent.getStringExtra("requestCallbackId");

                int status = intent.getIntExtra("statusCode", 500);
                String responseMessage = intent.getStringExtra("message");
                JSONObject result = new JSONObject();
                // A body that is not JSON leaves result as an empty object, so error replies still
                // carry a JSON body.
                try {
                    result = new JSONObject(responseMessage);
                } catch (JSONException e) {
                    result = new JSONObject();
                    e.printStackTrace();
                    Log.d(TAG, "Body Response is not a valid json: " + responseMessage);
                }

                // Only 200 and 409 count as answers to process. Any other code ends the login: the
                // marker is cleared, waiters get the same error and code, and the requester gets
                // it last.
                if (status != 200 && status != 409) {

                    Callback.PluginResult err = Callback.createResponse(Callback.PluginResult.Status.ERROR, status, result);
                    Callback cc = _mGenericFetchCallbackCtx.get(callbackId).getCc();
                    // Cleared under the same monitor that loginSequence holds, so the next doLogin
                    // starts a new request instead of waiting.
                    synchronized (SecureTokenServer.this) {
                        _mCallbackLogging = null;
                    }
                    flushWaitingLoginCallbacks(Callback.PluginResult.Status.ERROR, status, result, callbackId);
                    if (cc != null) {
                        _mGenericFetchCallbackCtx.remove(callbackId);
                        cc.sendPluginResult(err);
                    }

                } else { // OK
                    String certificate = null;
                    String avToken = null;
                    String avTokenExpires = null;
                    idType identifierType = null;
                    JSONObject json = null;

                    // The body carries the access token, so it is not logged
                    Log.d(TAG, "RESPONSE received");

                    // A crt field marks a certificate answer and a token field marks a token
                    // answer. When both are present the token wins, since it is checked second.
                    try {
                        json = new JSONObject(responseMessage);

                        if (json.has("crt")) {
                            certificate = json.getString("crt");
                            identifierType = idType.BY_CERTIFICATE;
                        }

                        // getString throws JSONException when a key is absent, so a token answer
                        // must also carry exp and auds; the auds value is not kept.
                        if (json.has("token")) {
                            avTokenExpires = json.getString("exp");
                            avToken = json.getString("token");
                            json.getString("auds");
                            identifierType = idType.BY_AV_TOKEN;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {

                        String usr = _mGenericFetchCallbackCtx.get(callbackId).getContextUsername();
                        String pwd = _mGenericFetchCallbackCtx.get(callbackId).getContextPassword();
                        // Store identifier and password securely, then remember the logged user
                        if (usr != null && ((certificate != null) || (avToken != null))) {
                            boolean idStoreOk = false;
                            // Store identifier
                            if (identifierType.equals(idType.BY_CERTIFICATE)) {
                                idStoreOk = EncodeDecodeHolder.encode(_mServerMode, context, certificate, usr, usr + ".cert");
                            }
                            if (identifierType.equals(idType.BY_AV_TOKEN)) {
                                // For example, user1 logging in gets the token in user1.av_token,
                                // the expiry in user1.av_token_t and the password in
                                // user1.av_token_p.
                                idStoreOk = EncodeDecodeHolder.encode(_mServerMode, context, avToken, usr, usr + ".av_token");
                                if (idStoreOk)
                                    EncodeDecodeHolder.encode(_mServerMode, context, avTokenExpires, usr, usr + ".av_token_t");
                                if (idStoreOk)
                                    EncodeDecodeHolder.encode(_mServerMode, context, pwd, usr, usr + ".av_token_p");
                            }

                            // The user becomes the logged-in user only after its identifier is
                            // stored; a failed write throws into the catch below, which reports
                            // 500.
                            if (!idStoreOk) {
                                throw new IOException("Couldn't store user information!");
                            } else {
                                SharedPreferences sharedPref = _mActivity.getSharedPreferences(LOGGED_IN_USER, Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPref.edit();
                                editor.putString(LOGGED_IN_USER_SHARED_PREF, usr);
                                // commit writes synchronously, so getLoggedInUser sees the new
                                // name as soon as this returns.
                                editor.commit();
                            }
                        } else {
                            // Reached when the context has no user or the body gave neither crt
                            // nor token, for example when the body was not JSON.
                            throw new Exception("No token returned!");
                        }
                    } catch (Exception e) {
                        Log.d("TAG", e.getMessage());
                        e.printStackTrace();
                        // Every failure while storing becomes ERROR 500 with ERR text for the
                        // requester, after the marker is cleared and the waiters are flushed.
                        JSONObject jsonResponse = new JSONObject();
                        try {
                            jsonResponse.put("ERR", "Error handling response: " + e.getMessage());
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                        }
                        Callback.PluginResult err = Callback.createResponse(Callback.PluginResult.Status.ERROR, 500, jsonResponse);
                        synchronized (SecureTokenServer.this) {
                            _mCallbackLogging = null;
                        }
                        flushWaitingLoginCallbacks(Callback.PluginResult.Status.ERROR, status, jsonResponse, callbackId);
                        Callback cc = _mGenericFetchCallbackCtx.get(callbackId).getCc();
                        if (cc != null) {
                            _mGenericFetchCallbackCtx.remove(callbackId);
                            cc.sendPluginResult(err);
                        }
                        // The error has already been reported
                        return;
                    }

                    // Reached only after the identifier was stored and the user recorded.
                    Callback cc = _mGenericFetchCallbackCtx.get(callbackId).getCc();
                    if (status == 200) {
                        // The token is removed so it is not handed back to the callback; the reply
                        // keeps the other fields, such as exp.
                        if (json.has("token")) {
                            json.remove("token");
                        }
                        Callback.PluginResult loginResponse = Callback.createResponse(Callback.PluginResult.Status.OK,status, json);
                        Log.d(TAG, "Logged-in! Left: " + _mGenericFetchCallbackCtx.size());
                        synchronized (SecureTokenServer.this) {
                            _mCallbackLogging = null;
                        }
                        flushWaitingLoginCallbacks(Callback.PluginResult.Status.OK, status, json, callbackId);
                        if (cc != null) {
                            _mGenericFetchCallbackCtx.remove(callbackId);
                            cc.sendPluginResult(loginResponse);
                        }
                    } else {
                        // A 409 is reported as ERROR with code 409 and the body, and is logged as
                        // needing EULA acceptance; doApproveEula sends that approval.
                        Callback.PluginResult approveEula = Callback.createResponse(Callback.PluginResult.Status.ERROR, 409, json);
                        Log.d(TAG, "Accept Eula!");
                        synchronized (SecureTokenServer.this) {
                            _mCallbackLogging = null;
                        }
                        flushWaitingLoginCallbacks(Callback.PluginResult.Status.ERROR, 409, json, callbackId);
                        if (cc != null) {
                            _mGenericFetchCallbackCtx.remove(callbackId);
                            cc.sendPluginResult(approveEula);
                        }
                    }
                }

            } else if (intent.getAction().equalsIgnoreCase(ACTION_FOR_INVERTER_ACCESS_TOKEN)) {
                // Handles inverter-token replies, whose contexts live in
                // _mFetchInverterTokenCallbackCtx.
                String callbackId = intent.getStringExtra("requestCallbackId");
                int status = intent.getIntExtra("statusCode", 500);
                // Only 200 is accepted here, and an error reply carries the raw message string
                // rather than parsed JSON.
                if (status != 200) {

                    Callback.PluginResult pr = Callback.createResponse(Callback.PluginResult.Status.ERROR, status, intent.getStringExtra("message") );
                    Callback callback = _mFetchInverterTokenCallbackCtx.get(callbackId).getCc();
                    if (callback != null) {
                        _mFetchInverterTokenCallbackCtx.remove(callbackId);
                        callback.sendPluginResult(pr);
                    }

                } else {
                    String inverterJwt = null;
                    String inverterJwtExpires = null;
                    String responseMessage = intent.getStringExtra("message");
                    JSONObject json = null;
                    // The body carries the inverter token, so it is not logged
                    Log.d(TAG, "RESPONSE received");

                    try {

                        // A body that is not JSON, JSON without token, or a token without exp all
                        // leave inverterJwt null, which leads to the No token returned error
                        // below.
                        json = new JSONObject(responseMessage);

                        if (json.has("token")) {
                            inverterJwtExpires = json.getString("exp");
                            inverterJwt = json.getString("token");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d(TAG, "GET inverter JWT response is not a json: " + responseMessage);
                    }

                    try {
                        if (inverterJwt != null) {
                            // Stored for the user currently in preferences, not for the user kept
                            // in the context.
                            String loggedUser = getLoggedInUser();

                            // For user1 this writes user1.inv_token and then, only if that
                            // succeeded, user1.inv_token_t.
                            boolean idStoreOk = EncodeDecodeHolder.encode(_mServerMode, context, inverterJwt, loggedUser, loggedUser + ".inv_token");
                            if (idStoreOk)
                                EncodeDecodeHolder.encode(_mServerMode, context, inverterJwtExpires, loggedUser, loggedUser + ".inv_token_t");

                            if (!idStoreOk) {
                                throw new IOException("Couldn't store invertert access token!");
                            }
                            json.remove("token");
                            // Built with the PluginResult constructor directly rather than through
                            // createResponse, unlike the other replies here.
                            Callback.PluginResult inverterAccessToken = new Callback.PluginResult(Callback.PluginResult.Status.OK, json);

                            Callback callback= _mFetchInverterTokenCallbackCtx.get(callbackId).getCc();
                            if (callback != null) {
                                _mFetchInverterTokenCallbackCtx.remove(callbackId);
                                callback.sendPluginResult(inverterAccessToken);
                            }
                        } else {
                            JSONObject jsonResponse = new JSONObject();
                            jsonResponse.put("ERR", "No token returned");
                            Callback.PluginResult err = Callback.createResponse(Callback.PluginResult.Status.ERROR, 500, jsonResponse);
                            Callback callback = _mFetchInverterTokenCallbackCtx.get(callbackId).getCc();
                            if (callback != null) {
                                _mFetchInverterTokenCallbackCtx.remove(callbackId);
                                callback.sendPluginResult(err);
                            }
                        }

                    } catch (Exception e) {
                        // Covers a failed storage write and a JSONException while building the
                        // error body; the callback then gets ERROR 500 with the exception message.
                        e.printStackTrace();
                        Log.d("TAG", e.getMessage());
                        JSONObject jsonResponse = new JSONObject();
                        try {
                            jsonResponse.put("ERR", "Error handling response: " + e.getMessage());
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                        }
                        Callback.PluginResult err = Callback.createResponse(Callback.PluginResult.Status.ERROR, 500, jsonResponse);
                        Callback callback = _mFetchInverterTokenCallbackCtx.get(callbackId).getCc();
                        if (callback != null) {
                            _mFetchInverterTokenCallbackCtx.remove(callbackId);
                            callback.sendPluginResult(err);
                        }
                    }
                }
            }
        }
    };

    /**
     * Get user tokens from secureStorage and send them through cc PluginResult object.
     *
     * @param user
     * @param callbackId
     * @return
     */
    private boolean getAVAccessTokenFromSecureStorage(String user, String callbackId){
        JSONObject result = new JSONObject();
        try{
            Callback.PluginResult pr;
            // The stored expiry decides first. If it is not in the future the reply is ERR
            // EXPIRED; a valid expiry with no decoded token gives ERR NO_TOKEN; otherwise the
            // token is returned under the key token.
            if (isUserIdentifierAvailable(_mActivity, user, idType.BY_AV_TOKEN.name())) {
                String avToken = getUserIdentifier(_mActivity, user, idType.BY_AV_TOKEN.name());
                if(avToken != null) {
                    result.put("token", avToken);
                    Log.d(TAG, "got token left: " + _mAVAccessTokenCallbackCtx.size());
                    pr = new Callback.PluginResult(Callback.PluginResult.Status.OK, result);
                }else{
                    result.put("ERR", "NO_TOKEN");
                    Log.d(TAG, "no token left: " + _mAVAccessTokenCallbackCtx.size());
                    pr = new Callback.PluginResult(Callback.PluginResult.Status.ERROR, result);
                }
            }else{
                result.put("ERR", "EXPIRED");
                Log.d(TAG, "expired left: " + _mAVAccessTokenCallbackCtx.size());
                pr = new Callback.PluginResult(Callback.PluginResult.Status.ERROR, result);
            }
            // The entry is removed before the callback runs, so each callback id is answered once.
            Callback cc = _mAVAccessTokenCallbackCtx.get(callbackId).getCc();
            _mAVAccessTokenCallbackCtx.remove(callbackId);
            cc.sendPluginResult(pr);

        }catch(Exception e){
            // Any exception, including IllegalArgumentException from parsing an unreadable expiry,
            // yields a bare ERROR result with no body.
            Callback.PluginResult pr = new Callback.PluginResult(Callback.PluginResult.Status.ERROR);
            Callback cc = _mAVAccessTokenCallbackCtx.get(callbackId).getCc();
            Log.d(TAG, "exception left: " + _mAVAccessTokenCallbackCtx.size());
            _mAVAccessTokenCallbackCtx.remove(callbackId);
            cc.sendPluginResult(pr);
        }

        return true;
    }

    /**
     * Get InverterJWT from secureStorage.
     * @param user
     * @param callbackId
     * @return
     */
    private boolean getInverterTokenFromSecureStorage(String user, String callbackId){

        JSONObject result = new JSONObject();
        try{
            Callback.PluginResult pr;
            // Same three outcomes as the AV read, but using the inverter token and its expiry
            // file.
            if (isUserIdentifierAvailable(_mActivity, user, idType.BY_INV_TOKEN.name())) {
                String avToken = getUserIdentifier(_mActivity, user, idType.BY_INV_TOKEN.name());
                if(avToken != null) {
                    result.put("token", avToken);
                    Log.d(TAG, "got token left: " + _mInverterTokenCallbackCtx.size());
                    pr = new Callback.PluginResult(Callback.PluginResult.Status.OK, result);
                }else{
                    result.put("ERR", "NO_TOKEN");
                    Log.d(TAG, "no token left: " + _mInverterTokenCallbackCtx.size());
                    pr = new Callback.PluginResult(Callback.PluginResult.Status.ERROR, result);
                }
            }else{
                result.put("ERR", "EXPIRED");
                Log.d(TAG, "expired left: " + _mInverterTokenCallbackCtx.size());
                pr = new Callback.PluginResult(Callback.PluginResult.Status.ERROR, result);
            }
            Callback cc = _mInverterTokenCallbackCtx.get(callbackId).getCc();
            _mInverterTokenCallbackCtx.remove(callbackId);
            cc.sendPluginResult(pr);

        }catch(Exception e){
            // As in the AV read, an exception here produces a bare ERROR result.
            Callback.PluginResult pr = new Callback.PluginResult(Callback.PluginResult.Status.ERROR);
            Callback cc = _mInverterTokenCallbackCtx.get(callbackId).getCc();
            Log.d(TAG, "exception left: " + _mInverterTokenCallbackCtx.size());
            _mInverterTokenCallbackCtx.remove(callbackId);
            cc.sendPluginResult(pr);
        }

        return true;
    }

    /**
     * Add an InverterJWT.
     * @param user
     * @param accessToken
     * @param expiration
     * @return
     */
    public boolean addInverterToken(String user, String accessToken, String expiration){
        // The user is used as given, without the lowercasing the do* methods apply. The expiry
        // file is written only after the token write succeeds, and the result reflects only the
        // token write.
        boolean idStoreOk = EncodeDecodeHolder.encode(_mServerMode, _mActivity, accessToken, user, user + ".inv_token");
        if (idStoreOk) {
            EncodeDecodeHolder.encode(_mServerMode, _mActivity, expiration, user, user + ".inv_token_t");
        }
        return idStoreOk;
    }

    /**
     * Get logged user.
     * @return logged user (retrieved from preferences).
     */
    public String getLoggedInUser() {
        // Null when no user was ever stored, or after a logout that did not keep passwords.
        SharedPreferences sharedPref = _mActivity.getSharedPreferences(LOGGED_IN_USER, Context.MODE_PRIVATE);
        return sharedPref.getString(LOGGED_IN_USER_SHARED_PREF, null);
    }

    /**
     * Logout by deleting the stored tokens and, unless passwords are kept, storing null in logged_in_user.
     * @param keepPasswords
     */
    public void logout(boolean keepPasswords) {
        SharedPreferences sharedPref = _mActivity.getSharedPreferences(LOGGED_IN_USER, Context.MODE_PRIVATE);
        String usr = sharedPref.getString(LOGGED_IN_USER_SHARED_PREF, null);
        // Does nothing when no user is stored.
        if (usr != null) {
            // Keeping passwords leaves the password file, the plant product keys, the logged-in
            // user name and the user's secret key. A later doLogin with null user and password can
            // then log in again.
            if (!keepPasswords)
                EncodeDecodeHolder.deleteFile(_mServerMode, _mActivity, usr + ".av_token_p");
            Log.d(TAG, "delete " + usr);
            EncodeDecodeHolder.deleteFile(_mServerMode, _mActivity, usr + ".cert");
            EncodeDecodeHolder.deleteFile(_mServerMode, _mActivity, usr + ".av_token");
            EncodeDecodeHolder.deleteFile(_mServerMode, _mActivity, usr + ".av_token_t");
            EncodeDecodeHolder.deleteFile(_mServerMode, _mActivity, usr + ".inv_token");
            EncodeDecodeHolder.deleteFile(_mServerMode, _mActivity, usr + ".inv_token_t");
            if(!keepPasswords){
                // Both plant lists are cleared, each with its secret key; then the user name is
                // removed and the user's own secret key is deleted.
                deleteAllInvertersPK(_mActivity, false);
                deleteAllInvertersPK(_mActivity, true);
                SharedPreferences.Editor editor = sharedPref.edit();
                // Putting null for a key removes it, so getLoggedInUser returns null afterwards.
                editor.putString(LOGGED_IN_USER_SHARED_PREF, null);
                editor.commit();
                EncodeDecodeHolder.deleteSecretKey(_mServerMode, usr);
            }
        }
    }

    /**
     * Get user password
     * @param user
     * @return
     */
    public String getUserPassword(String user) {
        // A null user means the logged-in user. With no user at all, the result is null and
        // storage is not touched.
        if (user == null) {
            SharedPreferences sharedPref = _mActivity.getSharedPreferences(LOGGED_IN_USER, Context.MODE_PRIVATE);
            user = sharedPref.getString(LOGGED_IN_USER_SHARED_PREF, null);
        }
        String ret = null;
        if (user != null){
            ret = EncodeDecodeHolder.decode(_mServerMode,  _mActivity, user, user + ".av_token_p");
        }
        return ret;
    }

    /**
     * Check if user identifies is valide.
     *
     * @param context Application context to access preferences
     * @param user username identifier, if null user will be retrieved from preferences
     * @return true if user for given identifier exists and have not expired
     */
    public static boolean isUserIdentifierAvailable(Context context, String user) {
        // The two-argument form checks the inverter token.
        return isUserIdentifierAvailable(context, user, idType.BY_INV_TOKEN.name());
    }

    public static boolean isUserIdentifierAvailable(Context context, String user, String identifierType) {
        // An identifier counts as available when its stored expiry parses to a moment after now.
        return userIdentifierIsStillValid(getUserIdentifierExpiration(context, user, identifierType));
    }

    public static String getUserIdentifierExpiration(Context context, String user, String identifierType) {
        // With no user, for certificates and for unknown types, the current time is returned.
        // Because it is formatted to whole seconds, it never lies after the moment checked, so
        // these cases read as expired; for example, 10.5 s past the minute formats as 10 s, which
        // is before the check's now.
        if (user == null) {
            SharedPreferences sharedPref = context.getSharedPreferences(LOGGED_IN_USER, Context.MODE_PRIVATE);
            user = sharedPref.getString(LOGGED_IN_USER_SHARED_PREF, null);
        }
        if (user == null) {
            return dateToString(new Date());
        }

        // Type names match case-insensitively here.
        if (identifierType.equalsIgnoreCase(idType.BY_CERTIFICATE.name())) {
            return dateToString(new Date());
        } else if (identifierType.equalsIgnoreCase(idType.BY_AV_TOKEN.name())) {
            return EncodeDecodeHolder.decode(_mServerMode, context, user, user + ".av_token_t");
        } else if (identifierType.equalsIgnoreCase(idType.BY_INV_TOKEN.name())) {
            return EncodeDecodeHolder.decode(_mServerMode, context, user, user + ".inv_token_t");
        }
        return dateToString(new Date());
    }

    /**
     * Check if an user identifier have already expired
     * @param expires user identifier expiration date
     * @return true if identifier have not expired
     */
    private static boolean userIdentifierIsStillValid(String expires) {
        // A null or empty expiry counts as expired without parsing. Otherwise Joda's
        // DateTime(String) parses ISO-8601 text, including a trailing Z, and throws
        // IllegalArgumentException on any other text.
        DateTime now = new DateTime();
        return (expires != null && !expires.isEmpty() && stringToDate(expires).isAfter(now));
    }

    /**
     * Method to get the stored user identifier of a user. It can are one of the definded {@link idType}
     * It doesn't checks if the user identifier is expired. Use {@link #isUserIdentifierAvailable(Context, String)} first.
     *
     * @param context Application context to access preferences
     * @param user username identifier, if null user will be retrieved from preferences
     * @param identifierType
     * @return user identifier of requested type or null if it does not exists
     */
    public static String getUserIdentifier(Context context, String user, String identifierType) {
        // Unlike getUserIdentifierExpiration, type names match case-sensitively here, so pass
        // idType name() values exactly; a null type means the inverter token.
        SharedPreferences sharedPref = context.getSharedPreferences(LOGGED_IN_USER, Context.MODE_PRIVATE);
        if (user == null) {
            user = sharedPref.getString(LOGGED_IN_USER_SHARED_PREF, null);
        }
        if (identifierType == null) {
            identifierType = idType.BY_INV_TOKEN.name();
        }
        String token = null;
        // identifierType is non-null after the default above, so only the user decides; with no
        // user the result is null.
        if (user != null && identifierType != null) {
            if (identifierType.equals(idType.BY_CERTIFICATE.name())) {
                token = EncodeDecodeHolder.decode(_mServerMode, context, user, user + ".cert");
            } else if (identifierType.equals(idType.BY_AV_TOKEN.name())) {
                token = EncodeDecodeHolder.decode(_mServerMode, context, user, user + ".av_token");
            } else if (identifierType.equals(idType.BY_INV_TOKEN.name())) {
                token = EncodeDecodeHolder.decode(_mServerMode, context, user, user + ".inv_token");
            }
        }

        return token;
    }

    // ------------------------------------ Store PK in secure storage --------------------------------

    public static boolean isProductKeyAvailable(Context context, String plantId, boolean addedManually) {
        // Each plant's product key is stored under file <plantId>.<key>; for example, plant p7
        // added manually uses file p7.KFPAM with key name KFPAM. Available means it decoded to a
        // non-empty value.
        String key = getKeyForPlant(addedManually);
        String productKey =  EncodeDecodeHolder.decode(_mServerMode, context, key, plantId + "." + key);
        return (productKey != null && !productKey.isEmpty());
    }

    /**
     * Get a list of plantIds
     * @param context Application context
     * @return list of plantIds
     */
    public static Set<String> listInvertersWithPKAvailable(Context context, boolean addedManually) {
        // Returns the stored set itself, which SharedPreferences documents must not be modified,
        // so copy it before changing it. The set is empty when none is stored.
        SharedPreferences sharedPref = context.getSharedPreferences(LOGGED_IN_USER, Context.MODE_PRIVATE);
        return sharedPref.getStringSet(getPlantList(addedManually), new HashSet<String>());
    }

    public static String getProductKey(Context context, String plantId, boolean addedManually) {
        String key = getKeyForPlant(addedManually);
        return EncodeDecodeHolder.decode(_mServerMode, context, key, plantId + "." + key);
    }

    public static boolean addInverterPK(Context context, String plantId, String productKey, boolean addedManually) {
        String plantList = getPlantList(addedManually);
        String key = getKeyForPlant(addedManually);
        SharedPreferences sharedPref = context.getSharedPreferences(LOGGED_IN_USER, Context.MODE_PRIVATE);
        // Copied because the set from getStringSet must not be modified; a new set also makes the
        // editor see a changed value.
        Set<String> strings = new HashSet<String>(sharedPref.getStringSet(plantList, new HashSet<String>()));
        // Adding an id that is already listed leaves the set unchanged, and the key written below
        // replaces the earlier one.
        strings.add(plantId);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putStringSet(plantList, strings);
        editor.commit();
        return EncodeDecodeHolder.encode(_mServerMode, context, productKey, key, plantId + "." + key);
    }

    public static boolean deleteAllInvertersPK(Context context, boolean addedManually) {
        String plantList = getPlantList(addedManually);
        SharedPreferences sharedPref = context.getSharedPreferences(LOGGED_IN_USER, Context.MODE_PRIVATE);
        // Each listed plant's file is deleted, then the list key itself, then the secret key named
        // KFP or KFPAM; the result is always true, since deletePlantSecretKey returns true.
        Set<String> strings = new HashSet<String>(sharedPref.getStringSet(plantList, new HashSet<String>()));
        for (String pid : strings) {
            EncodeDecodeHolder.deleteFile(_mServerMode, context, pid + "." + getKeyForPlant(addedManually));
        }
        SharedPreferences.Editor editor = sharedPref.edit();
        // Putting null removes the set, so later reads get the empty default.
        editor.putStringSet(plantList, null);
        editor.commit();
        return deletePlantSecretKey(addedManually);
    }

    public static boolean deleteInverterPK(Context context, String plantId, boolean addedManually) {
        // Wraps the single id in a one-element list.
        List<String> list = new ArrayList<String>();
        list.add(plantId);
        return deleteInvertersPK(context, list, addedManually);
    }

    /**
     * Files are deleted for every given id, listed or not; then the given ids are removed from a
     * copy of the list, where ids that are not listed are ignored. The method always returns true.
     */
    public static boolean deleteInvertersPK(Context context, List<String> plantIds, boolean addedManually) {
        String plantList = getPlantList(addedManually);
        for (String pid : plantIds) {
            EncodeDecodeHolder.deleteFile(_mServerMode, context, pid + "." + getKeyForPlant(addedManually));
        }
        SharedPreferences sharedPref = context.getSharedPreferences(LOGGED_IN_USER, Context.MODE_PRIVATE);
        Set<String> strings = new HashSet<String>(sharedPref.getStringSet(plantList, new HashSet<String>()));
        strings.removeAll(plantIds);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putStringSet(plantList, strings);
        editor.commit();
        return true;
    }

    private static boolean deletePlantSecretKey(boolean addedManually) {
        // One secret key serves all plants of a list, so it is deleted only from
        // deleteAllInvertersPK, when the whole list is cleared.
        EncodeDecodeHolder.deleteSecretKey(_mServerMode, getKeyForPlant(addedManually));
        return true;
    }

    // ------------------------------------ End Store PK in secure storage --------------------------------

    private static String dateToString(Date date) {
        // Formats in UTC, which the trailing 'Z' states.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(date);
    }

    private static DateTime stringToDate(String string) {
        // Joda keeps the offset written in the text; a trailing Z means UTC.
        return new DateTime(string);
    }

    private static Date stringToDate2(String string) {
        // The pattern has no zone, so the text is read in the device's default time zone.
        // Unparsable text gives null after the stack trace is printed.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try {
            return formatter.parse(string);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Kinds of stored user identifier; their name() strings are what the identifier helpers
     * compare.
     */
    public enum idType {
        BY_AV_TOKEN, BY_INV_TOKEN, BY_CERTIFICATE
    }

    private static String getKeyForPlant(boolean addedManually) {
        // true gives KFPAM and false gives KFP.
        return addedManually? KEY_FOR_PLANT_ADDED_MANUALLY : KEY_FOR_PLANT;
    }

    private static String getPlantList(boolean addedManually) {
        // true gives PlantInvertersAddedManually and false gives PlantInverters.
        return addedManually? PLANT_INVERTERS_ADDED_MANUALLY : PLANT_INVERTERS;
    }
}
