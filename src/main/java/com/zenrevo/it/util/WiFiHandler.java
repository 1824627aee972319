/*
 * Static helpers that save, update and enable Wi-Fi profiles through WifiManager, and report the
 * SSID the device is associated with. Below API 28 that SSID comes from ConnectivityManager, and
 * from API 28 it comes from WifiManager connection info. connectToWifi first tries
 * updateWificonfigurationBySSID on an existing profile and adds a new one only when that returns
 * -1. Both paths give the profile a priority one above the highest saved priority found by
 * getMaxPriority. SSIDs are stored and compared wrapped in double quotes, while the query methods
 * strip quotes before returning or comparing. The public MockEnabled flag switches every public
 * method except updateWificonfigurationBySSID and listWificonfigurations to a path that reads or
 * writes MockConnectedSsid instead of the system services.
 */
package com.zenrevo.it.util;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class WiFiHandler {

	public static String LOG_TAG = WiFiHandler.class.getSimpleName();
	/**
	 * When true, the connect and query methods skip WifiManager and ConnectivityManager and use
	 * MockConnectedSsid instead.
	 */
	public static boolean MockEnabled=false;
	/**
	 * Returned by connectToWifi in mock mode; -2 keeps it apart from the -1 failure value.
	 */
	public static int MOCKED_CONNECTION_CONF_ID=-2;
	/**
	 * Last SSID passed to a connect method in mock mode; a null or empty value counts as not
	 * connected.
	 */
	public static String MockConnectedSsid="";

	private WiFiHandler(){}

	/**
	 * This method add a new network on Wifi configurations and connect to the provided SSID. If that SSID is already present in the list, gets update with the new password
	 * @param ssid
	 * @param password
	 * @param context
	 */
	public static int connectToWifi(String ssid, String password, final Context context, BroadcastReceiver receiver) {

		// -1 is the failure value; if an exception is caught after an id was obtained, that id is
		// still returned.
		int net_conf_id=-1;
		if(MockEnabled){
			MockConnectedSsid=ssid;
			return MOCKED_CONNECTION_CONF_ID;
		}
		try{
			WifiConfiguration wifiConf;

			WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

			// Returns -1 at once if Wi-Fi cannot be switched on.
			if(!wifiManager.setWifiEnabled(true))
				return -1;

			wifiConf = new WifiConfiguration();
			// -1 here means no saved profile matched or its update failed, and either case falls
			// through to adding a new profile.
			net_conf_id = WiFiHandler.updateWificonfigurationBySSID(ssid, password, context);
			if (net_conf_id == -1) {
				// WifiConfiguration expects the SSID and key in double quotes, so MyNet is stored
				// as "MyNet".
				wifiConf.SSID = "\"" + ssid + "\"";
				wifiConf.preSharedKey = "\"" + password + "\"";
				// One above the highest saved priority, e.g. saved priorities 3 and 7 give 8, so
				// this profile outranks the others.
				wifiConf.priority = WiFiHandler.getMaxPriority(context) + 1;
				Log.d("wificonf creation", "SSID " + ssid + " priority " + wifiConf.priority);
				net_conf_id = wifiManager.addNetwork(wifiConf);
				Log.d("wificonf creation 2","SSID " + ssid + "CREATED NET ID IS " + net_conf_id);
			}
			if(net_conf_id==-1) {

				Log.d(LOG_TAG, "Cannot configure the wifi network profile");
				// Both the update and the add failed; the alert text comes from the
				// remove_wifi_configuration label filled with the SSID.
				DialogUtil.alertWithOpenSettings(ResourceUtil.getLabel(context,"remove_wifi_configuration",ssid),
						ResourceUtil.getLabel(context,"alert"),
						ResourceUtil.getLabel(context,"ok"),
						context,null,null);

				return -1;
			}

			// The receiver is registered for supplicant state changes before enabling, so it sees
			// the connection attempt. It is registered on the application context and is not
			// unregistered here.
			if(receiver!=null) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
                context.getApplicationContext().registerReceiver(receiver, filter);
            }
			Log.d("*************",ssid);

			// Passing true makes the system try this network and disable the other saved ones.
			wifiManager.enableNetwork(net_conf_id, true);
			Log.d("-----------------------", "ENABLE!!!!!!!!!!!!!!!!");

		}catch(Exception e){
			e.printStackTrace();
		}
		return net_conf_id;

	}

	/**
	 * This method enables the already configured network with the provided SSID, if present
	 * @param ssid
	 * @param context
	 */
	public static boolean connectToWifiBySSID(String ssid, Context context) {

		if(MockEnabled){
			MockConnectedSsid=ssid;
			return true;
		}

		WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();

		// The match is exact and case-sensitive on the quoted SSID. The method returns false when
		// no saved profile matches.
		for(WifiConfiguration wC : configs) {
			if(wC.SSID!=null && wC.SSID.equals("\"" + ssid + "\"")) {
				Log.d("-----------------------", "ENABLE!!!!!!!!!!!!!!!!!!");
				// As in connectToWifi, true makes the system attempt this network and disable the
				// others.
				wifiManager.enableNetwork(wC.networkId, true);
				return true;
			}
		}
		return false;
	}

	/**
	 * This method update password for an already existing configured network in wifi configurations
	 * @param ssid
	 * @param context
	 */
	public static int  updateWificonfigurationBySSID(String ssid, String password, Context context){

		WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
		Log.d("TRYING wifi update","SSID " + ssid);

		// The match is exact on the quoted SSID, and only the first matching profile is changed. The
		// result of updateNetwork, possibly -1, is returned as is.
		for(WifiConfiguration wC : configs) {
			// The quoted literal is the receiver of equals, so a profile with a null SSID simply
			// does not match.
			if (("\"" + ssid + "\"").equals(wC.SSID)) {
				wC.preSharedKey = "\"" + password + "\"";
				// The maximum includes this profile's own priority, so after the update it
				// outranks every saved profile.
				wC.priority = WiFiHandler.getMaxPriority(context) + 1;
				Log.d("Wifi updating","SSID " + wC.SSID + " netId: " + wC.networkId);
				int out = wifiManager.updateNetwork(wC);
				Log.d("Wifi updated","SSID " + ssid + " netId: " + out);
				return out;
			}
		}
		return -1;
	}

	/**
	 * This method logs the configurations whose enterprise identity is "tls_user"
	 * @param context
	 * @return always true
	 */
	public static boolean listWificonfigurations(Context context){

		WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
		for(WifiConfiguration wC : configs){
			// Only profiles with an enterprise config are checked, and the identity comparison
			// ignores case.
			if(wC.enterpriseConfig!=null && wC.enterpriseConfig.getIdentity().equalsIgnoreCase("tls_user"))
				Log.i(LOG_TAG,wC.SSID + " , ");
		}
		return true;
	}


	/**
	 * Scans every saved profile for the highest priority. It starts at 0, so no profiles or only
	 * negative priorities give 0.
	 */
	private static int getMaxPriority(Context context) {
		final WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		final List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
		int pri = 0;
		for(final WifiConfiguration config : configuredNetworks) {
			if(config.priority > pri) {
				pri = config.priority;
			}
		}
		return pri;
	}

	/**
	 * Returns the associated Wi-Fi SSID without quotes, or null when none is found.
	 */
	public static String getSsidAlreadyAssociated(Context context) {

		if(MockEnabled)
			return getSsidAlreadyAssociatedMocked();
		else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P){
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			Network[] networks = connManager.getAllNetworks();
			NetworkInfo networkInfo;
			// The first Wi-Fi network with non-empty extra info wins, e.g. extra info "Home"
			// returns Home.
			for (Network network : networks) {
				if (network != null) {

					networkInfo = connManager.getNetworkInfo(network);

					Log.d(LOG_TAG, " ========== Network HandleID: " + network.getNetworkHandle());
					if (networkInfo != null && "WIFI".equalsIgnoreCase(networkInfo.getTypeName())) {
						Log.d(LOG_TAG, "TYPE NAME: " + networkInfo.getTypeName() + " SUBTYPE NAME: " + networkInfo.getExtraInfo());
						Log.d(LOG_TAG, "Detailed State: " + networkInfo.getDetailedState().name());
						String ssid = networkInfo.getExtraInfo();
						if (ssid != null && !ssid.isEmpty()) {
							return ssid.replace("\"", "");
						}
					}
				}
			}
			return null;
		}else
			return getSSIDForAndroidNine(context);

	}

	/**
	 * An empty mocked SSID becomes null, matching the not-associated result of the real path.
	 */
	private static String  getSsidAlreadyAssociatedMocked(){
		if(MockConnectedSsid!=null && !MockConnectedSsid.isEmpty())
			return MockConnectedSsid;
		else
			return null;
	}

	/**
	 * Wraps the single SSID in a list so both overloads share one check.
	 */
	public static boolean ssidAlreadyAssociated(Context context, String ssid) {
		List<String> ssidList = new ArrayList<String>();
		ssidList.add(ssid);
		return ssidAlreadyAssociated(context,ssidList);
	}

	/**
	 * True if the current Wi-Fi SSID, unquoted, equals any entry; List.contains uses equals, so
	 * the match is exact and case-sensitive.
	 */
	public static boolean ssidAlreadyAssociated(Context context, List<String> idSsid){

		if(MockEnabled)
			return ssidAlreadyAssociatedMock(idSsid);

		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			Network[] networks = connManager.getAllNetworks();
			NetworkInfo networkInfo;
			for (Network network : networks) {
				if (network != null) {

					networkInfo = connManager.getNetworkInfo(network);

					Log.d(LOG_TAG, " ========== Network HandleID: " + network.getNetworkHandle());
					if (networkInfo != null && "WIFI".equalsIgnoreCase(networkInfo.getTypeName())) {
						Log.d(LOG_TAG, "TYPE NAME: " + networkInfo.getTypeName() + " SUBTYPE NAME: " + networkInfo.getExtraInfo());
						Log.d(LOG_TAG, "Detailed State: " + networkInfo.getDetailedState().name());
						String ssid = String.valueOf(networkInfo.getExtraInfo());
						// Quotes are stripped before the lookup, so entries must be plain SSIDs,
						// e.g. extra info "Home" matches the entry Home.
						if (ssid != null && !ssid.isEmpty() && idSsid.contains(ssid.replace("\"", ""))) {
							return true;
						}
					}
				}
			}
			return false;
		}else
			return idSsid.contains(getSSIDForAndroidNine(context));
	}

	/**
	 * Returns true if the mocked SSID is in the provided list
	 */
	private static boolean ssidAlreadyAssociatedMock(List<String> idSsid){
		return idSsid.contains(MockConnectedSsid);
	}



	/**
	 * get SSID for Android 9 API 28, read from the current WifiManager connection info
	 */
	@TargetApi(Build.VERSION_CODES.P)
	private static String getSSIDForAndroidNine(Context context) {

		// Uses the given context directly, where the other WifiManager lookups go through the
		// application context.
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (wifiInfo != null && wifiInfo.getSSID() != null) {
			String ssid = wifiInfo.getSSID();
			if (ssid != null) {
				// Strips the double quotes the system puts around SSIDs that decode as UTF-8.
				return ssid.replace("\"", "");
			}
		}
		return null;
	}

	/**
	 * This method checks if the first available WiFi network is connected
	 * @param context
	 * @return true if connected
	 */
	public static boolean isWifiConnected(Context context){


		if(MockEnabled)
			return isWifiConnectedMocked();

		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		Network[] networks = connManager.getAllNetworks();
		NetworkInfo networkInfo;
		for (Network network : networks) {
			if (network != null) {

				networkInfo = connManager.getNetworkInfo(network);

				// String.valueOf turns a null type name into the text null, which does not match
				// WIFI.
				if(networkInfo!=null && String.valueOf(networkInfo.getTypeName()).equalsIgnoreCase("WIFI")){
					if(networkInfo.isAvailable()){
						// The first available Wi-Fi network decides the result, and later Wi-Fi
						// networks are not checked.
						return networkInfo.isConnected();
					}
				}
			}
		}
		return false;
	}

	/**
	 * Mock mode counts as connected whenever a non-empty SSID was recorded.
	 */
	private static boolean isWifiConnectedMocked(){
		return MockConnectedSsid!=null && !MockConnectedSsid.isEmpty();
	}

}
