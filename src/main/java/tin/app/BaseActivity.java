/*
 * The application class, despite its name. It installs MultiDex and then, in onCreate, prepares
 * the flip ad settings, starts a caching proxy, registers video sources and calls the onAfterInit
 * hook. As the AnalyticsHost, it tells activities which fragment forms the main screen and whether
 * a Nicovideo login dialog is needed. It also hands out the proxy and holds a middleflip flag that
 * activities read and reset. The inner AdInfoProvider gives Nicovideo sources the saved account
 * data and a session cookie, which it renews by logging in again.
 */
package tin.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import common.lib.ads.provider.FlipConfig;
import common.ads.flip.FlipAdProvider;
import common.ads.flip.FlipSettingsRegistry;
import common.backflip.BackFlip;
import common.analytics.AnalyticsTracker;

import info.fountainpig.stplay.mv.R;

import playmusic.android.app.AnalyticsHost;
import playmusic.android.source.DailymotionSource;
import playmusic.android.source.NicovideoLinkSource;
import playmusic.android.source.NicovideoStreamSource;
import playmusic.android.source.SourceRegistry;
import playmusic.android.source.YoutubeSource;
import playmusic.android.fragment.DashboardFragment;
import playmusic.android.fragment.TopFragment;
import playmusic.android.fragment.dialog.NoAccountDialog;
import playmusic.android.helper.NiconicoSession;
import playmusic.android.helper.ProxyUtil;
import playmusic.android.helper.SettingsPrefs;
import playmusic.android.helper.VideoServiceCapabilities;

public abstract class BaseActivity extends MultiDexApplication implements AnalyticsHost {
	private static final String TAG = BaseActivity.class.getSimpleName();
	private ProxyUtil proxy;
	private AnalyticsTracker appTracker;
	private AnalyticsTracker analyticsTracker;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Installed in attachBaseContext so that classes in secondary dex files can be loaded
		// before onCreate uses them.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Order matters: the flip ad settings are prepared before the proxy and video sources
		// start, and onAfterInit runs last so subclasses see everything set up.
		initFlipSettings();
		startProxy();
		registerVideoSources();

		onAfterInit();
	}

	/**
	 * Always true here; a subclass can override it.
	 */
	public boolean isAdsAllowed() {
		return true;
	}

	protected void initFlipSettings() {
		// Reads the static flag on the SGApplication subclass; it defaults to true, so this block
		// runs unless the flag is changed first.
		if (SGApplication.loggingEnabled) {
			BackFlip.setVersion(1);

			FlipSettingsRegistry registry = FlipSettingsRegistry.getInstance();

			// Backflip gets a copy of the Middleflip settings that keeps Backflip's ad settings
			FlipConfig backflipConfig = registry.getSettings(FlipAdProvider.FlipType.Backflip);
			FlipConfig middleflipConfig = new FlipConfig(registry.getSettings(FlipAdProvider.FlipType.Middleflip));
			middleflipConfig.adSettings = backflipConfig.adSettings;
			// From now on, readers of the Backflip type get Middleflip's settings with Backflip's
			// adSettings.
			registry.putSettings(FlipAdProvider.FlipType.Backflip, middleflipConfig);
		}
	}

	protected void startProxy() {
		// Kept for getCacheProxy, which returns null until onCreate has reached this step.
		proxy = new ProxyUtil(getApplicationContext());
		proxy.startProxy();
	}

	protected void registerVideoSources() {
		// Registers three sources; the Nicovideo one reads account data through AdInfoProvider.
		SourceRegistry.getInstance().register(
				new YoutubeSource(getApplicationContext()));

		SourceRegistry.getInstance().register(new DailymotionSource());

		SourceRegistry.getInstance().register(
				new NicovideoLinkSource(new AdInfoProvider(), true));
	}

	/**
	 * Empty by default; it runs after all other setup in onCreate.
	 */
	protected void onAfterInit() {
	}

	public boolean openUri(Context context, Uri uri) {
		Intent i = new Intent(Intent.ACTION_VIEW,
				uri);
		// The browsable category limits the intent to activities that accept links.
		i.addCategory(Intent.CATEGORY_BROWSABLE);

		try {
			context.startActivity(i);
		} catch (ActivityNotFoundException e) {
			// No app can open the URI, so the caller gets false instead of an exception.
			return false;
		}

		return true;
	}

	/**
	 * Each getter reads the credentials from SettingsPrefs again, so it returns null whenever no
	 * account is saved.
	 */
	private class AdInfoProvider implements
			NicovideoStreamSource.NicovideoUserInfo {
		@Override
		public String getUserId() {
			SettingsPrefs.NicovideoCredentials credentials = SettingsPrefs
					.getNicovideoCredentials(getApplicationContext());
			// The saved email serves as the user id.
			return credentials != null ? credentials.email : null;
		}

		@Override
		public String getAccessToken() {
			SettingsPrefs.NicovideoCredentials credentials = SettingsPrefs
					.getNicovideoCredentials(getApplicationContext());
			// The saved password is handed over as the access token.
			return credentials != null ? credentials.password : null;
		}

		@Override
		public String getSessionCookie() {
			SettingsPrefs.NicovideoCredentials credentials = SettingsPrefs
					.getNicovideoCredentials(getApplicationContext());
			if (credentials == null) {
				return null;
			}

			// Logs in again and stores the new cookie when the saved one is no longer valid
			NiconicoSession.setUserAgent(getUserAgent());
			// An invalid cookie triggers a fresh login; only a successful login replaces and saves
			// the cookie.
			if (!NiconicoSession.isSessionValid(credentials.cookie)) {
				NiconicoSession.LoginResult result = NiconicoSession.login(
						credentials.email, credentials.password);
				if (result.success) {
					credentials.cookie = result.cookie;
					SettingsPrefs.setNicovideoCredentials(
							getApplicationContext(), credentials);
				}
			}

			// If the login failed, this is still the old cookie.
			return credentials.cookie;
		}

		@Override
		public String getUserAgent() {
			// A fixed mobile browser user agent, which is also set on NiconicoSession before the
			// session check.
			return "Mozilla/5.0 (Linux; Android 4.4.2; Nexus 5 Build/KOT49H) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/33.0.1750.170 Mobile Safari/537.36";
		}

		@Override
		public String getAlternateUserAgent() {
			return "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_8_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/33.0.1750.152 Safari/537.36";
		}
	}

	@Override
	public AppComponents getAppComponents() {
		Bundle arguments = new Bundle();
		AppComponents components;

		// The resource flag picks TopFragment with empty arguments, or DashboardFragment with its
		// own layout and flags.
		if (getResources().getBoolean(R.bool.capabilities__use_top_fragment)) {
			components = new AppComponents(TopFragment.class, arguments);
		} else {
			arguments.putBoolean("useFragment", true);
			arguments.putBoolean("setTitle", true);
			arguments.putInt("layout", R.layout.fragment_dashboard2);
			components = new AppComponents(DashboardFragment.class, arguments);
		}
		return components;
	}

	@Override
	public void ensureNicovideoLogin(FragmentActivity activity) {
		// The dialog appears only when the app is Nicovideo-only and the email or password is
		// missing.
		if (VideoServiceCapabilities.isNicovideoOnly(activity)) {
			SettingsPrefs.NicovideoCredentials credentials = SettingsPrefs
					.getNicovideoCredentials(activity);
			if (credentials == null
					|| TextUtils.isEmpty(credentials.email)
					|| TextUtils.isEmpty(credentials.password)) {
				NoAccountDialog.newInstance().show(
						activity.getSupportFragmentManager(), "dialog");
			}
		}
	}

	@Override
	public ProxyUtil getCacheProxy() {
		return proxy;
	}

	/**
	 * Starts false; ExitActivity reads it on resume and clears it before showing its interstitial.
	 */
	private boolean middleflipShown;

	@Override
	public boolean isMiddleflipShown() {
		return middleflipShown;
	}

	@Override
	public void setMiddleflipShown(boolean shown) {
		middleflipShown = shown;
	}
	
	@Override
	public AnalyticsTracker getAnalyticsTracker() {
		return analyticsTracker;
	}
}
