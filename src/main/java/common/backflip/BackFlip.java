package common.backflip;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;

import common.appinfo.AppConfig;

/**
 * Manage how to deliver advertisements. The root object for BackFlip feature.
 * <p>
 * This manager will behave differently according to the version you configure.
 * To configure the version, you can use the meta data
 * {@value BackFlip#VERSION_KEY} in
 * <code>&lt;application&gt;</code> tag of AndroidManifest.xml or call method
 * {@link #setVersion(int)} explicitly. Version 0 will be used by default.
 */
public class BackFlip {

    /**
     * The key to version meta data.
     */
    public static final String VERSION_KEY = "BackFlip_Version";

    /**
     * BackFlip version 0.
     */
    public static final int VERSION_0 = 0;

    /**
     * BackFlip version 1.
     */
    public static final int VERSION_1 = 1;

    private static final int DEFAULT_VERSION = VERSION_0;

    /**
     * Process-wide and static. The first getVersion reads the manifest, and later calls ignore
     * their context until setVersion changes it.
     */
    private static Integer cachedVersion = null;

    private Context context;

    private int version;

    @SuppressWarnings("unused")
    private BackFlip() {
    }

    public BackFlip(Context context) {
        this(context, getVersion(context));
    }

    /**
     * The version is copied here, so a later setVersion does not affect existing instances.
     */
    public BackFlip(Context context, int version) {
        checkVersion(version);
        this.context = context;
        this.version = version;
    }

    /**
     * Get version from the application specified in the given context.
     * 
     * @param context
     * @return 0, 1, ...
     */
    public static int getVersion(Context context) {
        if (cachedVersion == null) {
            cachedVersion = readVersion(AppConfig.getApplicationInfo(context));
        }
        return (cachedVersion == null) ? DEFAULT_VERSION : cachedVersion;
    }

    /**
     * Read the version value from the meta data of the application.
     * 
     * @param info
     *            application info whose meta data holds the version
     * @return 0, 1, ...
     */
    public static int readVersion(ApplicationInfo info) {
        int version = DEFAULT_VERSION;
        if (info != null && info.metaData != null) {
            // The meta-data must be an integer. Another type reads as the default, and an
            // out-of-range value is ignored silently.
            int v = info.metaData.getInt(VERSION_KEY, DEFAULT_VERSION);
            try {
                checkVersion(v);
                version = v;
            } catch (IllegalArgumentException e) {
                // leave default value
            }
        }
        return version;
    }

    /**
     * Affects only BackFlip instances created afterwards with the Context constructor.
     */
    public static void setVersion(int version) {
        checkVersion(version);
        cachedVersion = version;
    }

    /**
     * Only 0 and 1 are accepted. A new version needs this range and the switch in createFetcher
     * updated together.
     */
    private static void checkVersion(int version) {
        if (!(VERSION_0 <= version && version <= VERSION_1)) {
            throw new IllegalArgumentException("version must be " + VERSION_0
                    + " or " + VERSION_1 + ".");
        }
    }

    /**
     * An utility class to configure how to fetch advertisements.
     */
    public static class AdOptions {

        /** Optional package ID */
        public String packageId;

        /** Identifier of the client application */
        public String clientId;

        /** Optional locale for language */
        public String locale;

        /** Optional source platform */
        public String platform;

        public AdOptions() {
        }

        public AdOptions(AdOptions options) {
            this.packageId = options.packageId;
            this.clientId = options.clientId;
            this.locale = options.locale;
            this.platform = options.platform;
        }

    }

    /**
     * Get AdLoader corresponding to the configured version.
     * 
     * @return an {@link AdFetcher} for the configured version.
     */
    public AdLoader fetchAds(AdOptions options) {
        // clientId is passed separately. Any null option falls back to the app's package name, the
        // default locale or "android".
        return createFetcher(version, options.clientId, toBundle(options));
    }

    /**
     * Get an AdLoader which fetches advertisements from the given location.
     */
    public AdLoader fetchAdsFromUri(Uri uri, AdOptions options) {
        Bundle bundle = toBundle(options);
        // The configured version is not used here. The given uri alone decides the server.
        return new AdFetcher(context, options.clientId, bundle, uri);
    }

    private Bundle toBundle(AdOptions options) {
        Bundle bundle = new Bundle();
        if (options.packageId != null) {
            bundle.putString(AdFetcher.Option.PKG_ID, options.packageId);
        }
        if (options.locale != null) {
            bundle.putString(AdFetcher.Option.LOCALE, options.locale);
        }
        if (options.platform != null) {
            bundle.putString(AdFetcher.Option.PLATFORM, options.platform);
        }
        return bundle;
    }

    private AdLoader createFetcher(int version, String clientId, Bundle bundle) {
        checkVersion(version);

        AdLoader result;
        switch (version) {
        case VERSION_0:
            result = new AdFetcher(context, clientId, bundle,
                    AdFetcher.INDEX_URL);
            break;
        case VERSION_1:
            result = new AdFetcher(context, clientId, bundle,
                    AdFetcher.BFAD_URL);
            break;
        default:
            // unreachable
            assert (false);
            result = null;
            break;
        }

        return result;
    }

}
