// Stand-in for the MoPub SDK's MoPubErrorCode (the ad SDK is not rebuilt): the one code the
// stand-ins report, as no ad ever fills here.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL
}
