package common.lib.ads.provider;

import common.ads.flip.FlipAdProvider.FlipType;
import common.ads.flip.FlipSettingsRegistry;

/**
 * Shows a loaded ad with the settings registered for its type.
 */
public class FlipAdPresenter {

    public static void show(FlipType type, AdController controller) {
        // Applied first, because show reads the config when it builds the dialog.
        FlipSettingsRegistry.applyTo(type, controller);
        controller.show();
    }

}
