/*
 * Checks whether a newer app version is published, using Firebase Remote Config values, and offers
 * an update dialog when one is. A call to startRemoteConfig runs the chain: init applies fetch
 * settings and then the XML defaults, and fetchData fetches and activates, after which readData
 * compares the remote version with the installed one and may open the dialog. The configRunning
 * and alreadyOpen flags are shared across these asynchronous callbacks, so a second run cannot
 * start while one is in flight or a dialog is showing. When the defaults resource holds no
 * entries, Firebase is never touched and every entry point returns at once.
 */
package com.zenrevo.it.remoteconfig;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.util.Log;

import androidx.annotation.NonNull;

import com.zenrevo.it.util.DialogUtil;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import org.xmlpull.v1.XmlPullParser;

public class RemoteConfigService {
    private static String TAG = "RemoteConfigService";

    private FirebaseRemoteConfig mFirebaseRemoteConfig = null;
    private Context context = null;
    private static RemoteConfigService instance = null;
    /**
     * Set when a run starts and cleared on each failure callback and at the end of readData, so a
     * run that ends any way other than an exception lets the next startRemoteConfig proceed.
     */
    private boolean configRunning = false;
    /**
     * True from the moment the update dialog opens until its receiver fires, which keeps a second
     * dialog from stacking on the first.
     */
    private boolean alreadyOpen = false;
    private boolean initialized = false;
    private boolean mFirebaseDisabled = false;

    private static String INSTALLER_APP_UPDATE_URL = "android_update_url";
    private static String INSTALLER_APP_UPDATE_SUGGESTION_MESSAGE = "android_update_suggestion_message";
    private static String INSTALLER_APP_CURRENT_VERSION = "android_current_version";
    private static String INSTALLER_APP_FORCE_UPDATE = "android_force_update";

    /**
     * XML resource id holding the Remote Config defaults. It is read once here to decide whether
     * Firebase is used, and passed again to setDefaultsAsync in init.
     */
    private int mRemoteConfigurationDefaults;

    private RemoteConfigService(Context context, int defaults) {
        this.context = context;
        this.mRemoteConfigurationDefaults = defaults;
        // Validity must be checked before the Firebase instance is requested, so with an empty
        // defaults map FirebaseRemoteConfig.getInstance is never called.
        this.mFirebaseDisabled = !isDefaultConfigurationValid();

        if (!mFirebaseDisabled) {
            this.mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        }
    }

    /**
     * The first defaults resource is kept for the life of the process. Each later non-null context
     * replaces the kept one, so a recreated Activity is the one dialogs open on. A null context on
     * the first call returns null without creating the instance.
     */
    public static RemoteConfigService getInstance(Context context, int configurationDefaultsRef) {
        if (instance == null) {
            synchronized (RemoteConfigService.class) {
                if (instance == null) {
                    if (context == null)
                        return null;
                    else
                        instance = new RemoteConfigService(context, configurationDefaultsRef);
                }
            }
        } else if (context != null) {
            instance.context = context;
        }
        Log.d("INIT", "RemoteConfigService initialized");
        return instance;
    }

    // The defaults resource counts as valid once it holds any tag besides the root defaultsMap.
    private boolean isDefaultConfigurationValid() {
        try (XmlResourceParser xml = context.getResources().getXml(mRemoteConfigurationDefaults)) {
            while (xml.next() != XmlPullParser.END_DOCUMENT) {
                int eventType = xml.getEventType();

                if (eventType == XmlPullParser.START_TAG || eventType == XmlPullParser.END_TAG) {
                    String name = xml.getName();

                    if (!name.equalsIgnoreCase("defaultsMap")) return true;
                }
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    private void init() {
        if (mFirebaseDisabled) {
            return;
        }

        // 10 * 60 gives a 600-second minimum fetch interval, so fetches within ten minutes of the
        // last one are served from the cached values.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(10 * 60).build();

        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "Completed Settings.");
                        // Defaults are set only after the settings succeed, and the fetch starts
                        // only after the defaults succeed, so any value missing remotely falls
                        // back to the XML.
                        mFirebaseRemoteConfig
                                .setDefaultsAsync(mRemoteConfigurationDefaults)
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        Log.d(TAG, "Completed Default async.");
                                        fetchData();
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Log.d(TAG, "Failed Default async.");
                                configRunning = false;
                            }
                        });
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.d(TAG, "Failed Settings.");
                configRunning = false;
            }
        });
    }

    private void readData() {
        if (mFirebaseDisabled) {
            return;
        }

        Log.d(TAG, "Starting reading values");
        String updateURL = mFirebaseRemoteConfig.getString(INSTALLER_APP_UPDATE_URL);
        String cVersion = mFirebaseRemoteConfig.getString(INSTALLER_APP_CURRENT_VERSION);
        boolean forceUpdate = mFirebaseRemoteConfig.getBoolean(INSTALLER_APP_FORCE_UPDATE);
        String updateMessage = mFirebaseRemoteConfig.getString(INSTALLER_APP_UPDATE_SUGGESTION_MESSAGE);
        boolean doUpdate = playStoreHasNewerVersion(cVersion, getInstalledVersion());
        Log.d(TAG, " updateURL: " + updateURL + " cVersion: " + cVersion + " forceUpdate: " + forceUpdate + " updateMessage: " + updateMessage + " doUpdate: " + doUpdate);
        Log.d(TAG, "market://details?id=" + context.getPackageName());
        if (doUpdate) {
            if (!alreadyOpen) {
                alreadyOpen = true;
                Log.d(TAG, "OPENING ALERT!!!!");
                // The cast requires the stored context to be an Activity, which is why getInstance
                // refreshes it from each caller.
                DialogUtil.alertWithOpenURL(updateMessage, "Update available", "Later", "Go to Play Store", updateURL, (Activity) context, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Log.d(TAG, "BUTTON PRESSED!!");
                        // The receiver unregisters itself on the first button press and clears
                        // alreadyOpen, so a later run can show the dialog again.
                        context.unregisterReceiver(this);
                        alreadyOpen = false;

                    }
                }, null);
            }
        }
        // Reached whether or not a dialog opened, which ends this run.
        configRunning = false;
    }

    /**
     * Returns true only when both strings have three dot-separated parts and the remote version is
     * greater. With installed 2.0.20, store 2.1.0 returns true, 2.0.20 returns false, and 2.0.21
     * returns true. A malformed or empty string returns false.
     */
    private boolean playStoreHasNewerVersion(String cVersion, String installerVersion) {

        Log.d(TAG, "current version on store: " + cVersion + " installer version : " + installerVersion);
        String[] vals = installerVersion.split("\\.");
        String[] cons = cVersion.split("\\.");
        boolean retval = true;
        if (vals.length == 3 && cons.length == 3) {
            // A part that is not a number makes Integer.valueOf throw NumberFormatException out of
            // this method.
            int s1val = Integer.valueOf(vals[0]);
            int s1con = Integer.valueOf(cons[0]);
            int s2val = Integer.valueOf(vals[1]);
            int s2con = Integer.valueOf(cons[1]);
            int s3val = Integer.valueOf(vals[2]);
            int s3con = Integer.valueOf(cons[2]);

            if (s1val > s1con) {
                return false;
            } else {
                // When the first part is lower, or the first parts match and the second is lower,
                // no inner branch returns, so the method falls through to retval, which is still
                // true.
                if (s1val == s1con) {
                    if (s2val > s2con) {
                        return false;
                    } else {
                        if (s2val == s2con) {
                            if (s3val > s3con) {
                                return false;
                            } else {
                                return s3val != s3con;
                            }
                        }
                    }
                }
            }
        } else {
            retval = false;
        }
        return retval;
    }

    private String getInstalledVersion() {
        // The empty default makes the version check return false when the package lookup fails,
        // since "" splits into a single part.
        String versionName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "Version Name:" + versionName);
        return versionName;
    }

    public void startRemoteConfig() {
        if (mFirebaseDisabled) {
            return;
        }

        Log.d(TAG, "Init fetch data. configRunning: " + configRunning + " alreadyOpen: " + alreadyOpen);
        // Skips the call entirely while a fetch is in flight or the dialog is still open.
        if (!configRunning && !alreadyOpen) {
            configRunning = true;
            Log.d(TAG, "Going to fetch data. initialized: " + initialized);
            if (!initialized)
                init();
            else
                fetchData();
        }
    }

    /**
     * Each completed fetch leads to readData, which reads the four keys and may open the dialog. A
     * failure only clears configRunning.
     */
    public void fetchData() {
        if (mFirebaseDisabled) {
            return;
        }

        mFirebaseRemoteConfig.fetchAndActivate()
                .addOnSuccessListener(new OnSuccessListener<Boolean>() {
                    @Override
                    public void onSuccess(Boolean activated) {
                        Log.d(TAG, "Config params updated: " + activated);
                        readData();
                        Log.d(TAG, "Config Fetch succeded");
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        configRunning = false;
                        Log.e(TAG, "Config Fetch failed");
                    }
                });
    }
}
