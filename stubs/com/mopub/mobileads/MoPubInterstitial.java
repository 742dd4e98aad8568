// Stand-in for the MoPub ads SDK: no ad network here; see MoPub.
package com.mopub.mobileads;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

public class MoPubInterstitial {
    private final Activity activity;
    private InterstitialAdListener listener;
    private boolean ready;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        this.activity = activity;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    /**
     * Always succeeds on a later main-loop turn; onInterstitialFailed is never called here.
     */
    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            ready = true;
            if (listener != null) listener.onInterstitialLoaded(this);
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Shows a dialog reading Ad, not a full-screen ad; dismissing it reports dismissed.
     */
    public boolean show() {
        if (!ready) return false;
        ready = false;
        TextView ad = new TextView(activity);
        ad.setText("Ad");
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(ad);
        dialog.setOnDismissListener(d -> listener.onInterstitialDismissed(this));
        dialog.show();
        listener.onInterstitialShown(this);
        return true;
    }

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);
        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);
        void onInterstitialShown(MoPubInterstitial interstitial);
        void onInterstitialClicked(MoPubInterstitial interstitial);
        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }
}
