// Stand-in for the MoPub ads SDK: no ad network here; see MoPub.
package com.mopub.common.logging;

public class MoPubLog {
    public enum LogLevel { DEBUG, INFO, NONE }
}
