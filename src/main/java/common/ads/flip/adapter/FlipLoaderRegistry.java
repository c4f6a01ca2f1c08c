/*
 * Process-wide registry holding a replaceable loader factory, which defaults to DefaultFlipLoader,
 * and a config for each FlipType. loadAd looks up the config for a type and fills in the agent
 * string from AgentProvider when the token is empty. It then hands the result to the factory,
 * which returns the AdLoader.
 */
package common.ads.flip.adapter;

import android.content.Context;
import android.text.TextUtils;

import common.ads.config.AgentProvider;
import common.ads.flip.FlipAdProvider.FlipType;
import common.backflip.AdLoader;

import java.util.HashMap;
import java.util.Map;

public class FlipLoaderRegistry {

    private static FlipLoaderRegistry instance = new FlipLoaderRegistry();

    public static FlipLoaderRegistry getInstance() {
        return instance;
    }

    private FlipLoaderFactory factory = new DefaultFlipLoader();
    private Map<FlipType, FlipLoaderConfig> configs = new HashMap<FlipType, FlipLoaderConfig>();

    public FlipLoaderFactory getFactory() {
        return factory;
    }

    public void setFactory(FlipLoaderFactory factory) {
        this.factory = factory;
    }

    public FlipLoaderConfig getConfig(FlipType type) {
        FlipLoaderConfig config = configs.get(type);
        // A type without an entry yields a fresh empty config instead of null; that config is not
        // stored.
        if (config == null)
            config = new FlipLoaderConfig();
        return config;
    }

    public void putConfig(FlipType type, FlipLoaderConfig config) {
        configs.put(type, config);
    }

    public AdLoader loadAd(Context context, FlipType type) {
        FlipLoaderConfig config = getConfig(type);
        // The token is filled in from the agent source only when empty, and only into a copy, so
        // registered configs keep their own token. With EmptyAgentSource the token stays as
        // configured.
        if (TextUtils.isEmpty(config.token)) {
            String token = AgentProvider.getProvider().getUserAgent();
            if (!TextUtils.isEmpty(token)) {
                config = new FlipLoaderConfig(config);
                config.token = token;
            }
        }
        return getFactory().load(context, type, config);
    }

    public interface FlipLoaderFactory {
        public AdLoader load(Context context, FlipType flip, FlipLoaderConfig config);
    }

    public static class FlipLoaderConfig {
        public String source;
        public String token;
        public String region;

        public FlipLoaderConfig() {
        }

        /**
         * Copy constructor that loadAd uses so its token override never reaches the registered
         * config; the strings are copied as references.
         */
        public FlipLoaderConfig(FlipLoaderConfig config) {
            source = config.source;
            token = config.token;
            region = config.region;
        }
    }

}
