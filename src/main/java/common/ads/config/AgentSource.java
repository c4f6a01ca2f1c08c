/*
 * Supplies an agent string, either through a callback or directly.
 */
package common.ads.config;

import android.content.Context;

public interface AgentSource {
    void fetchUserAgent(Context context, AgentCallback callback);
    String getUserAgent();
}
