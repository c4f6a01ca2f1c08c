// Stand-in for the InMobi SDK's InMobiNative (the ad SDK is not rebuilt): a native ad, which
// never fills here.
package com.inmobi.ads;

public class InMobiNative {
}
