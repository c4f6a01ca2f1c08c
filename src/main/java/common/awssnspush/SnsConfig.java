/*
 * Fixed sender id key plus the US East 1 region, as enum and resolved Region, used for client
 * setup.
 */
package common.awssnspush;

import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;

public class SnsConfig {
    public static final String SENDER_ID = "senderId";
    public static final Regions REGION = Regions.US_EAST_1;
    public static final Region REGION_INFO = Region.getRegion(REGION);
}
