// Stand-in for the MoPub ads SDK: no ad network here; see MoPub.
package com.mopub.nativeads;

public enum NativeErrorCode { NETWORK_NO_FILL }
