/*
 * Supplies no agent: fetchUserAgent calls back synchronously with null, and getUserAgent returns
 * null.
 */
package common.ads.config;

import android.content.Context;

public class EmptyAgentSource implements AgentSource {

    @Override
    public void fetchUserAgent(Context context, AgentCallback callback) {
        callback.onResult(null);
    }

    @Override
    public String getUserAgent() {
        return null;
    }

}
