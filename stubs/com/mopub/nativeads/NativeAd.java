// Stand-in for the MoPub ads SDK: no ad network here; see MoPub.
package com.mopub.nativeads;

public class NativeAd {
}
