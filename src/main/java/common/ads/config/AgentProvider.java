/*
 * Exposes one static AgentSource, which is always an EmptyAgentSource here.
 */
package common.ads.config;

public class AgentProvider {

    private static AgentSource provider = new EmptyAgentSource();

    public static AgentSource getProvider() {
        return provider;
    }

}
