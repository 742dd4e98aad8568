// Stand-in for the MoPub ads SDK: no ad network is reached. Initialising calls the listener; a rewarded
// video or interstitial that is asked for loads at once and says so to its listener; showing it runs the
// listener's started/completed/closed (shown/dismissed) calls; a native request loads an ad whose view is
// the ViewBinder's layout; the banner shows nothing; lifecycle calls do nothing.
package com.mopub.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MoPub {

    public static void initializeSdk(Context context, SdkConfiguration configuration, final SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onInitializationFinished);
    }

    public static void onCreate(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onRestart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void onBackPressed(Activity activity) {
    }
}
