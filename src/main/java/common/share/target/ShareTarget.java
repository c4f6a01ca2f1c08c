package common.share.target;

import android.content.Context;

/**
 * An app that content can be shared to.
 */
public interface ShareTarget {
	/**
	 * True when this target's app is on the device.
	 */
	boolean isInstalled(Context context);
}
