package androidx.appcompat.app;

import android.app.Activity;

/**
 * Stand-in for androidx.appcompat's AppCompatActivity: a plain Activity. The real class needs the
 * androidx.appcompat.R that only an Android Gradle resource merge makes. Cordova's
 * CordovaInterface.getActivity() returns this type.
 */
public class AppCompatActivity extends Activity {
}
