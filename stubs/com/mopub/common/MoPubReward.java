// Stand-in for the MoPub ads SDK: no ad network here; see MoPub.
package com.mopub.common;

public class MoPubReward {
}
