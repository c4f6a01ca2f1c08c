/*
 * Process-wide map from FlipType to FlipConfig, seeded when the class loads: Backflip gets a
 * full-screen fit-xy layout with the default options, and Middleflip gets an overlay layout.
 * applyTo pushes a type's config into an AdController; a type with no entry passes null.
 */
package common.ads.flip;

import common.lib.ads.provider.AdController;
import common.lib.ads.provider.FlipConfig;
import common.ads.flip.FlipAdProvider.FlipType;

import java.util.HashMap;
import java.util.Map;

public class FlipSettingsRegistry {

    private static FlipSettingsRegistry instance = new FlipSettingsRegistry();

    public static FlipSettingsRegistry getInstance() {
        return instance;
    }

    private Map<FlipType, FlipConfig> settings = new HashMap<FlipType, FlipConfig>();

    static {
        FlipConfig back = new FlipConfig(FlipConfig.Layout.FULLSCREEN_FIT_XY);
        back.options = FlipConfig.DEFAULT_OPTIONS;
        instance.putSettings(FlipType.Backflip, back);

        FlipConfig middle = new FlipConfig(FlipConfig.Layout.OVERLAY);
        instance.putSettings(FlipType.Middleflip, middle);
    }

    public FlipConfig getSettings(FlipType type) {
        return settings.get(type);
    }

    public void putSettings(FlipType type, FlipConfig config) {
        settings.put(type, config);
    }

    public static void applyTo(FlipType type, AdController controller) {
        controller.setConfig(getInstance().getSettings(type));
    }

}
