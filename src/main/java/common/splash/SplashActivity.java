/*
 * Shows a splash screen and finishes into the next activity only when two conditions hold: the
 * minimum display delay has passed (or been forced) and the pending-task set is empty. onCreate
 * starts runSplashFlow, which registers BACKFLIP_TASK, schedules the delay and an optional timer,
 * and then asks AgentProvider for a user agent. That answer either starts a task handler, loads
 * the primary ad, or removes the task. Showing an ad waits for both the timer and the ad callback.
 * Failure, timeout, dismissal and skip paths each remove the task, and the finishing flag keeps
 * finishSplash from running twice.
 */
package common.splash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import common.lib.ads.provider.AdController;
import common.lib.ads.provider.AdController.DrawableProvider;
import common.lib.ads.provider.AdSession.ErrorCode;
import common.lib.ads.provider.AdListener;
import common.lib.ads.provider.FlipAdPresenter;
import common.ads.flip.FlipAdProvider;
import common.ads.flip.FlipAdProvider.FlipType;
import common.ads.config.AgentCallback;
import common.ads.config.AgentProvider;
import common.backflip.BackFlip;
import common.backflip.BackFlip.AdOptions;
import common.ads.backflip.BackflipApi;
import common.ads.backflip.BackflipApi.AdSourceItem;
import common.ads.backflip.BackflipApi.BackflipCallback;
import common.ads.backflip.BackflipApi.BackflipResult;
import common.ads.backflip.BackflipClient;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SplashActivity extends Activity {

    protected static String TAG = "SplashActivity";

    /**
     * Returned by getListener when no static listener is set, so callers never need a null check.
     */
    private static final SplashCallback NO_OP_LISTENER = new SplashCallback() {
        @Override
        public void onReady() {
        }
    };

    /**
     * The only task id used here; removing it is what usually lets the splash finish.
     */
    public static final String BACKFLIP_TASK = "task.backflip";

    private SplashConfig config;

    private AdTaskHandler taskHandler;

    /**
     * Set when an ad or task handler reports ready; the timeout runnables check it to decide
     * whether to cancel.
     */
    private boolean adLoaded;
    private boolean delayPassed;
    /**
     * Set inside finishSplash; finishIfReady checks it so that later removals or delay marks do
     * not finish again.
     */
    private boolean finishing;
    /**
     * tryProceed needs timerDone and callbackDone together before it shows anything.
     */
    private boolean timerDone;
    private boolean callbackDone;

    private Handler handler;
    private View contentView;
    /**
     * Static, so one listener is shared by every instance of this activity until it is replaced.
     */
    private static SplashCallback listener;
    /**
     * Holds the controller from the moment it is requested, so dismissAd can destroy it whether or
     * not it has loaded.
     */
    private AdController pendingAd;

    /**
     * A set, so adding the same id twice leaves one entry and a single removal clears it.
     */
    private Set<String> pendingTasks = new HashSet<String>();

    /**
     * Passed to the task handler in tryShow: ready follows the same wait as a loaded ad, skip only
     * drops the task, and error clears the background and forces finishing.
     */
    private TaskListener taskListener = new TaskListener() {

        @Override
        public void onReady() {
            adLoaded = true;
            awaitAdCallback();
        }

        @Override
        public void onSkip() {
            removePendingTask(BACKFLIP_TASK);
        }

        @Override
        public void onError() {
            skipSplash();
        }
    };

    /**
     * Returns a splash config for the activity
     */
    protected final SplashConfig getConfig() {
        // Lazily creates an all-defaults config; subclasses override getSplashConfig rather than
        // this final method.
        if (config == null) {
            config = new SplashConfig();
        }
        return config;
    }

    protected SplashConfig getSplashConfig() {
        return getConfig();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // contentView must exist before startSplash because applyBackground and skipSplash both
        // use it.
        contentView = createContentView();
        setContentView(contentView);

        startSplash();
    }

    protected void startSplash() {
        runSplashFlow();
    }

    /**
     * Returns a minimum display time in millis
     */
    protected long getMinDisplayMillis() {
        return 2000L;
    }

    /**
     * With the defaults the timer fires at 1 s, before the 2 s minimum delay, so an ad can be
     * shown while the splash is still required to stay up.
     */
    protected long getTimerDelayMillis() {
        return 1000L;
    }

    /**
     * Runs the whole flow of splash
     */
    protected final void runSplashFlow() {
        setupImageProvider();
        applyBackground();

        // Runnables run later on the same handler, so the task added below is always in the set by
        // the time this marks the delay.
        runAfter(getMinDisplayMillis(), new Runnable() {

            @Override
            public void run() {
                markDelayPassed();
            }
        });

        // Added before any ad step runs so that their removals find the task; a removal that came
        // before this add would be lost.
        addPendingTask(BACKFLIP_TASK);

        if (getSplashConfig().enableTimer) {
            runAfter(getTimerDelayMillis(), new Runnable() {

                @Override
                public void run() {
                    onTimerElapsed();
                }
            });
        }

        // Both callbacks of the ad source request are empty, so its result never affects
        // finishing.
        if (getSplashConfig().enableAdFlow) {
            fetchAdSource();
        }

        initAds();
    }

    /**
     * Returns a default content view of the splash
     */
    protected View createContentView() {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT, 0f));
        return view;
    }

    protected Handler getHandler() {
        if (handler == null) {
            // Created on first use on the calling thread; called from onCreate, so its runnables
            // run on the main thread together with the flag logic.
            handler = new Handler();
        }
        return handler;
    }

    protected void runAfter(long delayMillis, Runnable runnable) {
        getHandler().postDelayed(runnable, delayMillis);
    }

    /**
     * Applies a default background drawable
     */
    protected final void applyBackground() {
        Drawable background = loadBackgroundDrawable();
        if (background != null) {
            contentView.setBackgroundDrawable(background);
        }
    }

    protected int getBackgroundImageRes() {
        return getSplashConfig().backgroundRes;
    }

    /**
     * Loads a drawable from a resource for background
     */
    protected Drawable loadBackgroundDrawable() {
        int resId = getBackgroundImageRes();
        // Id 0 returns null, and applyBackground then leaves the view's background unchanged.
        return resId == 0 ? null : getResources().getDrawable(resId);
    }

    protected void initAds() {
        AgentProvider.getProvider().fetchUserAgent(this, new AgentCallback() {

            @Override
            public void onResult(String agentId) {
                onAdInitialized(agentId);
            }
        });
    }

    /**
     * Cases: timer on runs onPreAd, shares fallback options if ads are on, and tries a task
     * handler or the primary ad; timer off with ads on shares options and drops the task at once;
     * both off only drops the task. The agentId value is not used here.
     */
    protected void onAdInitialized(String agentId) {
        if (getSplashConfig().enableTimer || getSplashConfig().enableAd) {
            onPreAd();
            if (getSplashConfig().enableAd) {
                showFallbackAd();
            }
        }

        if (getSplashConfig().enableTimer) {
            // False only when a task handler refused to show, in which case nothing is left to
            // wait for.
            if (!handleTaskOrFallback()) {
                removePendingTask(BACKFLIP_TASK);
            }
        } else {
            removePendingTask(BACKFLIP_TASK);
        }
    }

    protected int getCloseImageRes() {
        return getSplashConfig().closeRes;
    }

    protected void setupImageProvider() {
        final int closeRes = getCloseImageRes();
        final Context context = getApplicationContext();
        AdController.setDrawableProvider(new DrawableProvider() {

            @Override
            public Drawable getDrawable() {
                // The resource id is captured when setupImageProvider runs, but the drawable is
                // looked up again on each call.
                return context.getResources().getDrawable(closeRes);
            }
        });
    }

    /**
     * Does stuffs before showing an advertisement
     */
    protected void onPreAd() {

    }

    protected AdOptions createAdRequest() {
        AdOptions adOptions = new AdOptions();
        adOptions.locale = AgentProvider.getProvider().getUserAgent();
        adOptions.platform = "android";
        return adOptions;
    }

    protected final void onTimerElapsed() {
        timerDone = true;
        tryProceed();
    }

    protected final void onCallbackDone() {
        callbackDone = true;
        tryProceed();
    }

    /**
     * The default continues at once; a subclass can delay the flow, or cancel it, which skips the
     * splash.
     */
    protected void runCallback(FlowCallback callback) {
        callback.onContinue();
    }

    private void awaitAdCallback() {
        runCallback(new FlowCallback() {

            @Override
            public void onContinue() {
                onCallbackDone();
            }

            @Override
            public void onCancel() {
                skipSplash();
            }
        });
    }

    /**
     * Example: timer at 1000 ms, ad loaded at 1500 ms, so the callback at 1500 ms completes the
     * pair and shows the ad. Clearing callbackDone stops another callback from showing it and
     * notifying again. If nothing is ready, the splash is forced to finish. With the timer
     * disabled timerDone never becomes true, so finishing then relies on the other removal paths.
     */
    private void tryProceed() {
        if (timerDone && callbackDone) {
            if (showReadyAd()) {
                callbackDone = false;
                getListener().onReady();
            } else {
                markDelayPassed();
                removePendingTask(BACKFLIP_TASK);
            }
        }
    }

    protected AdOptions createPrimaryRequest() {
        AdOptions adOptions = new AdOptions(createAdRequest());
        adOptions.packageId = getSplashConfig().primaryAdKey;
        return adOptions;
    }

    protected void loadPrimaryAd() {
        loadAd(createPrimaryRequest());
    }

    /**
     * Measured from the moment requestAd or showTaskHandler schedules its timeout, not from
     * onCreate.
     */
    protected long getAdTimeoutMillis() {
        return 5000L;
    }

    protected FlipAdProvider buildAd(AdOptions adRequest) {
        BackFlip backFlip = new BackFlip(this);
        return FlipAdProvider.createWith(FlipType.Backflip, backFlip, adRequest);
    }

    protected void loadAd(AdOptions adRequest) {
        requestAd(buildAd(adRequest));
    }

    protected void requestAd(FlipAdProvider adProvider) {
        // A missing provider drops the task at once, so the splash finishes as soon as the delay
        // allows.
        if (adProvider == null) {
            Log.w(TAG, "cannot request an advertisement");
            removePendingTask(BACKFLIP_TASK);
            return;
        }

        final AdController adController = new AdController(this);
        adController.setListener(new AdListener() {

            @Override
            public void onDismissed(AdController controller) {
                // Clearing pendingAd first keeps dismissAd from destroying a controller that is
                // already gone.
                pendingAd = null;
                skipSplash();
            }

            @Override
            public void onError(AdController controller, ErrorCode code) {
                // An error only drops the task; the minimum delay still applies before finishing.
                removePendingTask(BACKFLIP_TASK);
            }

            @Override
            public void onLoaded(AdController controller) {
                pendingAd = controller;
                // Setting adLoaded before the 5 s timeout fires keeps that runnable from
                // destroying the loaded controller.
                adLoaded = true;
                SplashActivity.this.onAdLoaded(controller);
            }

            @Override
            public void onClicked(AdController controller) {
            }

            @Override
            public void onClosed(AdController controller) {
            }
        });

        // Example: if no load arrives within 5000 ms the controller is destroyed and the task
        // dropped, so the splash ends at max(delay, 5 s).
        runAfter(getAdTimeoutMillis(), new Runnable() {

            @Override
            public void run() {
                if (!adLoaded) {
                    adController.destroy();
                    removePendingTask(BACKFLIP_TASK);
                }
            }
        });

        // Stored before load so dismissAd can destroy a controller that is still loading.
        this.pendingAd = adController;
        adController.setProvider(adProvider);
        adController.load();
    }

    /**
     * Skips the splash after clearing its background
     */
    private void skipSplash() {
        // Forces both finish conditions, so the splash ends at once unless other tasks are still
        // pending.
        contentView.setBackgroundDrawable(null);
        markDelayPassed();
        removePendingTask(BACKFLIP_TASK);
    }

    /**
     * Called on advertisement load
     */
    @Deprecated
    protected void onAdLoaded(AdController controller) {
        awaitAdCallback();
    }

    protected void dismissAd() {
        // When a task handler is set it alone is cancelled and pendingAd is left untouched.
        AdTaskHandler handler = getTaskHandler();
        if (handler != null) {
            handler.cancel();
        } else {

            if (pendingAd != null) {
                pendingAd.destroy();
            }

            pendingAd = null;
        }
    }

    /**
     * Creates an ad request by using config.
     */
    protected AdOptions createFallbackRequest() {
        AdOptions adOptions = new AdOptions(createAdRequest());
        adOptions.packageId = getSplashConfig().fallbackAdKey;
        return adOptions;
    }

    protected void showFallbackAd() {
        // Only stores the options as shared on FlipAdProvider; nothing is shown or loaded here.
        dispatchAdRequest(createFallbackRequest());
    }

    protected void dispatchAdRequest(AdOptions adOptions) {
        FlipAdProvider.setSharedOptions(adOptions);
    }

    protected BackflipApi createAdSource() {
        return new BackflipClient(getApplicationContext());
    }

    protected void fetchAdSource() {
        BackflipApi backflipApi = createAdSource();
        backflipApi.request(new BackflipCallback() {

            @Override
            public void onSuccess(AdSourceItem sourceItem, String body) {
            }

            @Override
            public void onFailure(AdSourceItem item, BackflipResult result) {
            }
        });
    }

    protected AdTaskHandler getTaskHandler() {
        return taskHandler;
    }

    protected void setTaskHandler(AdTaskHandler taskHandler) {
        this.taskHandler = taskHandler;
    }

    /**
     * Starts the task handler if one is set, otherwise loads the primary advertisement
     */
    private boolean handleTaskOrFallback() {
        // Without a handler this reports true even if the primary request later fails, because
        // requestAd drops the task itself on every failure path.
        AdTaskHandler taskHandler = getTaskHandler();
        if (taskHandler != null) {
            return showTaskHandler(taskHandler);
        }

        loadPrimaryAd();
        return true;
    }

    private boolean showTaskHandler(final AdTaskHandler taskHandler) {
        // A refusal returns false with no timeout scheduled; onAdInitialized then drops the task.
        if (!taskHandler.tryShow(taskListener, this)) {
            return false;
        }

        runAfter(getAdTimeoutMillis(), new Runnable() {

            @Override
            public void run() {
                if (!adLoaded) {
                    taskHandler.cancel();
                    removePendingTask(BACKFLIP_TASK);
                }
            }
        });
        return true;
    }

    /**
     * Shows the loaded advertisement, returning false when there is none
     */
    private boolean showReadyAd() {
        // With a task handler this only asks whether it is ready; without one it shows the
        // pending ad before returning true.
        AdTaskHandler taskHandler = getTaskHandler();
        // A task handler is only asked whether it is ready; it does not show anything here.
        if (taskHandler != null) {
            return taskHandler.isReady();
        }

        if (pendingAd == null) {
            return false;
        }

        FlipAdPresenter.show(FlipType.Backflip, pendingAd);
        return true;
    }

    /**
     * Adds a pending task identifier
     */
    protected final void addPendingTask(String id) {
        pendingTasks.add(id);
    }

    /**
     * Removes a pending task identifier
     */
    protected final void removePendingTask(String id) {
        // Every removal rechecks the finish conditions, so the last removal can end the splash
        // immediately.
        pendingTasks.remove(id);
        finishIfReady();
    }

    /**
     * Returns unmodifiable set of pending tasks
     */
    protected final Set<String> getPendingTasks() {
        // A read-only view of the live set, so it reflects later adds and removals.
        return Collections.unmodifiableSet(pendingTasks);
    }

    /**
     * Mark a passing time on splash screen
     */
    protected final void markDelayPassed() {
        delayPassed = true;
        finishIfReady();
    }

    /**
     * Finishes immediately if all conditions are ready
     */
    private void finishIfReady() {
        // All three must hold; the finishing check makes any later removal or delay mark harmless.
        if (pendingTasks.size() == 0 && delayPassed && !finishing) {
            finishSplash();
        }
    }

    /**
     * Creates an intent to open when splash is finished
     */
    protected Intent createNextIntent() {
        Intent intent = new Intent();
        // Relies on targetClassName being set; ConfiguredSplashActivity avoids this path when it
        // is null.
        intent.setClassName(this, getSplashConfig().targetClassName);
        return intent;
    }

    protected void onBeforeFinish() {

    }

    /**
     * Finishes default logic of splash
     */
    protected void finishSplash() {
        // Ads are released before the next activity starts; passing 0 and 0 to
        // overridePendingTransition disables the transition animation, and the hook runs last.
        dismissAd();
        startActivity(createNextIntent());
        finishing = true;
        finish();
        overridePendingTransition(0, 0);

        onBeforeFinish();
    }

    protected SplashCallback getListener() {
        return listener == null ? NO_OP_LISTENER : listener;
    }

    /**
     * A listener that will be called on ads rendered successfully
     */
    public static void setListener(SplashCallback listener) {
        SplashActivity.listener = listener;
    }

    /**
     * copyFrom copies every field of this class one by one, so any new field must also be added
     * there or copies will silently keep its default.
     */
    public static class SplashConfig {

        public boolean enabledSplash = true;

        public SplashConfig() {
        }

        public SplashConfig(SplashConfig other) {
            copyFrom(other);
        }

        public void copyFrom(SplashConfig other) {
            this.targetClassName = other.targetClassName;
            this.backgroundRes = other.backgroundRes;
            this.closeRes = other.closeRes;
            this.enabledSplash = other.enabledSplash;
            this.enableTimer = other.enableTimer;
            this.enableAd = other.enableAd;
            this.legacyEnabled = other.legacyEnabled;
            this.enableAdFlow = other.enableAdFlow;
            this.enableExtra = other.enableExtra;
            this.primaryAdKey = other.primaryAdKey;
            this.fallbackAdKey = other.fallbackAdKey;
            this.legacyKey = other.legacyKey;
        }

        // target
        public String targetClassName;

        // image ids
        public int backgroundRes;
        public int closeRes;

        /**
         * Timer, ad and ad flow all default to on, so a plain SplashActivity runs the full flow.
         */
        public boolean enableTimer = true;
        public boolean enableAd = true;
        @Deprecated
        public boolean legacyEnabled = true;

        public boolean enableAdFlow = true;
        public boolean enableExtra = true;

        /**
         * Used as packageId in createPrimaryRequest; fallbackAdKey plays the same role in
         * createFallbackRequest. Both default to null.
         */
        public String primaryAdKey;
        public String fallbackAdKey;

        @Deprecated
        public String legacyKey;

    }

    /**
     * Definition of task between advertisements
     */
    public interface AdTaskHandler {

        /**
         * Checked by tryProceed in place of showing pendingAd.
         */
        boolean isReady();

        /**
         * Returning true starts the ad timeout; returning false makes the splash drop its task.
         */
        boolean tryShow(TaskListener listener, Activity activity);

        /**
         * Called by the ad timeout when no ready signal came and by dismissAd when the splash
         * finishes.
         */
        void cancel();
    }

    public interface TaskListener {
        void onReady();

        void onSkip();

        void onError();
    }

    public interface FlowCallback {

        /**
         * onContinue marks the ad callback done; onCancel skips the splash.
         */
        void onContinue();

        void onCancel();
    }
}
