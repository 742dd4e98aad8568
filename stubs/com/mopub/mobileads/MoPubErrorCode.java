// Stand-in for the MoPub ads SDK: no ad network here; see MoPub.
package com.mopub.mobileads;

public enum MoPubErrorCode { NO_FILL }
