// Stand-in for the InMobi SDK's InMobiAdRequestStatus (the ad SDK is not rebuilt): why a load
// failed; here always for want of a fill.
package com.inmobi.ads;

public class InMobiAdRequestStatus {
}
