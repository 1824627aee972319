/*
 * Exposes SecureTokenServer to JavaScript through Cordova: execute dispatches on the action name,
 * reads positional arguments from the JSON array and either replies at once with a PluginResult or
 * hands a CallbackWrap to a server method that replies later. initialize must run first, since it
 * obtains the server singleton and the remote config service that onResume then starts.
 * Product-key actions call static SecureTokenServer methods with the activity, while login and
 * token actions go through the instance.
 */
package com.zenrevo.it.secureToken;

import android.util.Log;

import com.zenrevo.it.remoteconfig.RemoteConfigService;
import com.zenrevo.it.util.Callback;

import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecureTokenPlugin extends CordovaPlugin {

	private static final String TAG = "SecureTokenPlugin";

	private SecureTokenServer secureTokenServer = null;
	private RemoteConfigService m_remoteConfigService = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
		// secureTokenServer is set only here and is used by the login, logout, EULA, password and
		// token actions in execute.
		secureTokenServer = SecureTokenServer.getInstance(cordova.getActivity());
		Log.d(TAG, "Initializing SecureTokenPlugin");
		//// Init RCS
		final int remoteConfigDefaults =  cordova.getContext().getResources().getIdentifier("remote_config_defaults", "xml",
						cordova.getContext().getPackageName());
		m_remoteConfigService = RemoteConfigService.getInstance(cordova.getContext(), remoteConfigDefaults);
	}

	@Override
	public void onResume(boolean multitasking) {
		super.onResume(multitasking);
		// Runs on every resume and relies on initialize having set m_remoteConfigService.
		m_remoteConfigService.startRemoteConfig();
	}

	/**
     * Executes the request and returns PluginResult.
     *
     * @param action            The action to execute.
     * @param args              JSONArry of arguments for the plugin.
     * @param callbackContext   The callback context used when calling back into JavaScript.
     * @return                  True if the action was valid, or false if not.
     * @throws JSONException
     */
	@Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Each matched action returns true even when it reports an error through callbackContext;
		// only an unknown action returns false, which Cordova reports to the caller as an invalid
		// action.
		if (action.equals("login")) {
			// Arguments are positional: 0 username, 1 password, 2 login URL. A JSON null read with
			// getString comes back as the text null, which getStringOrNull turns back into Java
			// null.
			String username = getStringOrNull(args.getString(0));
			String password = getStringOrNull(args.getString(1));
			String loginUrl = getStringOrNull(args.getString(2));

			// Nothing is sent here; doLogin replies later through the wrapper, which holds the
			// Cordova callback.
			CallbackWrap wrap = CallbackWrap.create(callbackContext);
			
			secureTokenServer.doLogin(wrap, username, password, loginUrl);
			return true;
		}
		else if (action.equals("logout")) {
			// OK is sent right after logout returns, without any status taken from it.
			boolean keepPasswords = args.getBoolean(0);
			secureTokenServer.logout(keepPasswords);
			callbackContext.sendPluginResult(new PluginResult(Status.OK, "OK"));
			return true;
		}
		else if (action.equals("approveEula")) {
			String religId = getStringOrNull(args.getString(0));
			String religData = getStringOrNull(args.getString(1));
			String eulaUrl = getStringOrNull(args.getString(2));

			CallbackWrap wrap = CallbackWrap.create(callbackContext);
			
			secureTokenServer.doApproveEula(wrap, religId, religData, eulaUrl);
			return true;
		}
		else if (action.equals("setNewUserPassword")) {
			String username = getStringOrNull(args.getString(0));
			String password = getStringOrNull(args.getString(1));

			// The boolean from setNewUserPassword picks OK with an empty object or ERROR with an
			// ERR message; the single-quoted JSON text is accepted by the org.json parser.
			PluginResult retval = secureTokenServer.setNewUserPassword(username, password) ?
				new PluginResult(Status.OK, new JSONObject("{}")) :
				new PluginResult(Status.ERROR, new JSONObject("{'ERR':'Password not updated.'}"));
			callbackContext.sendPluginResult(retval);
			return true;
		}
		else if (action.equals("getAVAccessToken")) {
			String username = getStringOrNull(args.getString(0));
			CallbackWrap wrap = CallbackWrap.create(callbackContext);
			
			secureTokenServer.doGetAVAccessTokenFromSecureStorage(wrap, username);
			return true;
		}
		else if (action.equals("getInverterToken")) {
			String username = getStringOrNull(args.getString(0));
			CallbackWrap wrap = CallbackWrap.create(callbackContext);
			
			secureTokenServer.doGetInverterTokenFromSecureStorage(wrap, username);
			return true;
		}
		else if (action.equals("obtainInverterAccessToken")) {
			CallbackWrap wrap = CallbackWrap.create(callbackContext);
			
			secureTokenServer.doObtainInverterAccessToken(wrap);
			return true;
		}
		else if (action.equals("addInverterToken")) {
			// These three arguments are read with getString alone, so a JSON null reaches
			// addInverterToken as the text null.
			String username = args.getString(0);
			String inverterToken = args.getString(1);
			String expiryTimestamp = args.getString(2);

			if (secureTokenServer.addInverterToken(username, inverterToken, expiryTimestamp)) {
				callbackContext.sendPluginResult(new PluginResult(Status.OK, "OK"));
			}
			else {
				callbackContext.sendPluginResult(new PluginResult(Status.ERROR, "Error Saving Inverter Token for user: "+username));
			}
			return true;
		}
		else if (action.equals("listInvertersWithPKAvailable")) {
			boolean inverterOnly = args.getBoolean(0); 
			// The returned set becomes a JSON array of its strings, in the set's iteration order.
			Set<String> listInverters = SecureTokenServer.listInvertersWithPKAvailable(cordova.getActivity(), inverterOnly);
			JSONArray jsonInvList = new JSONArray(listInverters);
			callbackContext.sendPluginResult(new PluginResult(Status.OK, jsonInvList));
			return true; 
		}
		else if (action.equals("isProductKeyAvailable")) {
			String inverterSSID = args.getString(0);
			boolean inverterOnly = args.getBoolean(1);
			JSONObject retval = new JSONObject("{}");
			retval.put("pk_available", SecureTokenServer.isProductKeyAvailable(cordova.getActivity(), inverterSSID, inverterOnly));
			callbackContext.sendPluginResult(new PluginResult(Status.OK, retval));
			return true; 
		}
		else if (action.equals("getProductKey")) {
			String inverterSSID = args.getString(0);
			boolean inverterOnly = args.getBoolean(1);
			JSONObject retval = new JSONObject("{}");
			// When no key is available getProductKey is not called and pk is set to an empty
			// string, so this action always replies OK.
			retval.put("pk", SecureTokenServer.isProductKeyAvailable(cordova.getActivity(), inverterSSID, inverterOnly) ? 
					SecureTokenServer.getProductKey(cordova.getActivity(), inverterSSID, inverterOnly) : "");
			callbackContext.sendPluginResult(new PluginResult(Status.OK, retval));
			return true; 
		}
		else if (action.equals("addOrModifyProductKey")) {
			String inverterSSID = args.getString(0);
			String productKey = args.getString(1);
			boolean inverterOnly = args.getBoolean(2);
			if (SecureTokenServer.addInverterPK(cordova.getActivity(), inverterSSID, productKey, inverterOnly)) {
				callbackContext.sendPluginResult(new PluginResult(Status.OK, "OK"));
			}
			else {
				callbackContext.sendPluginResult(new PluginResult(Status.ERROR, "Product Key was not added."));
			}
			return true; 
		}
		else if (action.equals("deleteInverterPK")) {
			String inverterSSID = args.getString(0);
			boolean inverterOnly = args.getBoolean(1);
			// OK is sent once deleteInverterPK returns; the same holds for deleteAllInvertersPK
			// below.
			SecureTokenServer.deleteInverterPK(cordova.getActivity(), inverterSSID, inverterOnly);
			callbackContext.sendPluginResult(new PluginResult(Status.OK, "OK"));
			return true;
		}
		else if (action.equals("deleteAllInvertersPK")) {
			boolean inverterOnly = args.getBoolean(0);
			SecureTokenServer.deleteAllInvertersPK(cordova.getActivity(), inverterOnly);
			callbackContext.sendPluginResult(new PluginResult(Status.OK, "OK"));
			return true;
		}
		
		return false;
    }

	private String getStringOrNull(String s) {
		// The match ignores case, so NULL or Null also become null. s is never null here because
		// getString throws JSONException for a missing index, and execute passes that exception
		// on.
		return s.equalsIgnoreCase("null") ? null : s;
	}

	/**
	 * Adapts the project's Callback to a Cordova CallbackContext: success and error convert the
	 * Callback.PluginResult into a Cordova result with OK or ERROR status and send it.
	 */
	private static class CallbackWrap extends Callback {

		public static CallbackWrap create(CallbackContext cc) {
			return new CallbackWrap(cc);
		}

		private CallbackContext m_cordovaCallback;

		private CallbackWrap(CallbackContext cc) {
			super();
			m_cordovaCallback = cc;
		}

		@Override
		public void success(Callback.PluginResult r) {
			m_cordovaCallback.sendPluginResult(createPluginResult(r, org.apache.cordova.PluginResult.Status.OK));
		}

		@Override
		public void error(Callback.PluginResult r) {
			m_cordovaCallback.sendPluginResult(createPluginResult(r, org.apache.cordova.PluginResult.Status.ERROR));
		}

		private org.apache.cordova.PluginResult createPluginResult(Callback.PluginResult result, org.apache.cordova.PluginResult.Status status) {
			org.apache.cordova.PluginResult pres = null;
			// Picks the Cordova constructor that matches the payload type; for example, a String
			// payload with keepCallback true gives a string result that leaves the JavaScript
			// callback open. Any other data type returns null before keepCallback is set.
			switch (result.getDataType()) {
			case String:
				pres = new org.apache.cordova.PluginResult(status, result.getDataAsString());
				break;
			case JSONObject:
				pres = new org.apache.cordova.PluginResult(status, result.getDataAsJSONObject());
				break;
			case JSONArray:
				pres = new org.apache.cordova.PluginResult(status, result.getDataAsJSONArray());
				break;
			default: return null;
			}
			// Copying keepCallback lets a server method send several results to one JavaScript
			// call.
			pres.setKeepCallback(result.getKeepCallback());
			return pres;
		}
	}
}
