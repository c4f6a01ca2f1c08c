/*
 * Receives the agent string; EmptyAgentSource always passes null.
 */
package common.ads.config;

public interface AgentCallback {
    void onResult(String agent);
}
