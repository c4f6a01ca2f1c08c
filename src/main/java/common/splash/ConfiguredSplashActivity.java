/*
 * Configures the base splash flow from the app's merged metadata bundle and network state instead
 * of fixed defaults. The bundle is read in onCreate before the base onCreate runs, because that
 * call starts the flow, which immediately reads getSplashConfig. The config is copied from the
 * base one and overridden once, then cached together with the network flag for the activity's
 * lifetime. When no target class is configured, the next screen is reached by an action string
 * from AppConfig.
 */
package common.splash;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import common.appinfo.AppConfig;

/**
 * A splash activity configured from the application's settings bundle
 */
public class ConfiguredSplashActivity extends SplashActivity {

    private Bundle prefs;

    private SplashConfig cachedConfig;
    private Boolean cachedNetworkFlag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This must come before super.onCreate, because the base onCreate starts the splash flow,
        // which calls getSplashConfig and reads prefs.
        prefs = AppConfig.getMergedMetaData(getApplicationContext());
        super.onCreate(savedInstanceState);
    }

    @Override
    protected SplashConfig getSplashConfig() {
        if (cachedConfig == null) {
            SplashConfig config = new SplashConfig(super.getSplashConfig());

            // A missing key yields 0, and the base class treats resource id 0 as no background.
            config.backgroundRes = prefs.getInt(AppConfig.KEY_BG_IMG, 0);
            config.closeRes = prefs.getInt(AppConfig.KEY_AD_CLOSE_IMG, 0);
            // The ad flow needs network plus an enabled access log; the timer and the legacy flag
            // need network plus isAdEnabled; enableAd follows isAdEnabled alone.
            config.enableAdFlow = isNetworkConnected() && AppConfig.isAccessLogEnabled(getApplicationContext());
            boolean adEnabled = isAdEnabled();
            config.enableTimer = isNetworkConnected() && adEnabled;
            config.enableAd = adEnabled;
            config.legacyEnabled = isNetworkConnected() && adEnabled;

            // Caching means later changes to the bundle or the network have no effect on this
            // activity.
            cachedConfig = config;
        }
        return cachedConfig;
    }

    @Override
    protected void onBeforeFinish() {
        super.onBeforeFinish();
    }

    @Override
    protected Intent createNextIntent() {
        // With no target class name the next screen is found through an implicit intent that
        // carries only an action.
        if (getSplashConfig().targetClassName != null) {
            return super.createNextIntent();
        }

        Intent intent = new Intent();
        intent.setAction(AppConfig.getGotoKey(this));
        return intent;
    }

    @Override
    protected void loadPrimaryAd() {
        Log.v(TAG, "runBackflipAdvertisement");
        super.loadPrimaryAd();
    }

    /**
     * Returns the network flag from the app config, cached after the first call.
     */
    protected boolean isNetworkConnected() {
        // A Boolean is used so that null means not yet queried; the first answer is then reused
        // for all three config flags.
        if (cachedNetworkFlag == null) {
            cachedNetworkFlag = AppConfig.isNetworkConnected(getApplicationContext());
        }
        return cachedNetworkFlag;
    }

    /**
     * Subclasses can return false here to turn off enableAd, the timer and the legacy flag
     * together.
     */
    protected boolean isAdEnabled() {
        return true;
    }

}
