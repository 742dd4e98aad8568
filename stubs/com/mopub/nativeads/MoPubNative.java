// Stand-in for the MoPub ads SDK: no ad network here; see MoPub.
package com.mopub.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MoPubNative {
    private final MoPubNativeNetworkListener listener;

    public MoPubNative(Context context, String adUnitId, MoPubNativeNetworkListener listener) {
        this.listener = listener;
    }

    public void registerAdRenderer(MoPubStaticNativeAdRenderer renderer) {
    }

    /**
     * Always delivers a blank NativeAd here; onNativeFail is never called.
     */
    public void makeRequest() {
        new Handler(Looper.getMainLooper()).post(() -> listener.onNativeLoad(new NativeAd()));
    }

    public interface MoPubNativeNetworkListener {
        void onNativeLoad(NativeAd nativeAd);
        void onNativeFail(NativeErrorCode errorCode);
    }
}
