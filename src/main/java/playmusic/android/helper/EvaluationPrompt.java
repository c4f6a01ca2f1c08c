/*
 * Picks and caches one "prompt" per round: either the app's own rate-this-app dialog or an
 * interstitial ad, and shows it once. loadAd fills the ad field with a CachedAd, which wraps a
 * show action, a load time and a cleanup action. Network ads are marked loaded later from their
 * callbacks, so showAd succeeds only once that has happened and within an hour of loading. Every
 * variant reports the end of the prompt through listener.onFinished, and the dialog variant also
 * reports the rate button through onRate. A "never" choice is stored in shared preferences and
 * turns the dialog off for good.
 */
package playmusic.android.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import common.lib.ads.provider.AdController;
import common.lib.ads.provider.AdListener;
import common.lib.ads.provider.AdSession.ErrorCode;
import common.lib.ads.provider.FlipAdPresenter;
import common.ads.flip.FlipAdProvider;

import info.fountainpig.stplay.mv.R;

public abstract class EvaluationPrompt {
    public interface EvaluationListener {
        Activity getActivity();
        void onRate();
        void onFinished();
    }

    /**
     * Blocks construction without a listener; every path needs one to reach the Activity.
     */
    private EvaluationPrompt() {
    }

    public EvaluationPrompt(EvaluationListener listener) {
        init(null, listener);
    }

    /**
     * The fixed unit id is captured by the provider; a null or empty id still takes the fallback
     * ad path in loadAd.
     */
    public EvaluationPrompt(final String unitId, EvaluationListener listener) {

        init(new UnitIdProvider() {
            @Override
            public String getUnitId() {
                return unitId;
            }
        }, listener);
    }

    private void init(UnitIdProvider unitIdProvider, EvaluationListener listener) {

        // Without an explicit provider, the unit id is looked up by resource name at the time of
        // each load, so builds without that string resource still compile.
        this.unitIdProvider = (unitIdProvider != null) ? unitIdProvider : new UnitIdProvider() {
            @Override
            public String getUnitId() {
                Context context = getActivity();
                int identifier = context.getResources().getIdentifier(
                        "admob_interstitial_unit_id_midl", "string", context.getPackageName());
                // getIdentifier returns 0 when the resource is missing; null then sends loadAd to
                // the Middleflip ad.
                return (identifier == 0) ? null : context.getString(identifier);
            }
        };
        this.listener = listener;
    }

    protected Activity getActivity() {
        return listener.getActivity();
    }

    /**
     * Texts for the evaluation dialog: the message and the labels for the rate, never and later
     * buttons.
     */
    public static class EvaluationMessages {
        public CharSequence message;
        public CharSequence positiveLabel;
        public CharSequence negativeLabel;
        public CharSequence neutralLabel;

        public static EvaluationMessages fromContext(Context context) {
            EvaluationMessages params = new EvaluationMessages();
            params.message = context.getString(R.string.appeval_message);
            params.positiveLabel = context.getString(R.string.appeval_eval);
            params.negativeLabel = context.getString(R.string.appeval_never);
            params.neutralLabel = context.getString(R.string.appeval_later);

            return params;
        }
    }

    private EvaluationMessages messages;

    /**
     * Lazily built from the activity's resources on first use, unless setMessages supplied texts
     * before that.
     */
    public EvaluationMessages getMessages() {
        if (messages == null) {
            messages = EvaluationMessages.fromContext(this.getActivity());
        }
        return messages;
    }

    public void setMessages(EvaluationMessages messages) {
        this.messages = messages;
    }

    private static final String DISABLED_KEY = "disabled";

    public SharedPreferences getPreferences() {
        Context context = getActivity();
        // Private preferences file holding only the "never ask again" flag.
        return context.getSharedPreferences("appevaluation", 0);
    }

    public boolean isDisabled() {
        return getPreferences().getBoolean(DISABLED_KEY, false);
    }

    /**
     * Writes synchronously with commit and returns whether the write succeeded.
     */
    public boolean setDisabled(boolean disabled) {
        SharedPreferences pref = getPreferences();
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(DISABLED_KEY, disabled);
        return editor.commit();
    }

    /**
     * One prepared prompt: a show action, the time it became ready, and an optional cleanup that
     * releases the underlying ad. An empty instance stays not ready until a load callback supplies
     * the show action.
     */
    static class CachedAd {
        private CachedAd() {

        }

        /**
         * For prompts that are usable at once, such as the evaluation dialog; the load time is set
         * now.
         */
        public static CachedAd ofShowable(Runnable showable) {
            CachedAd ad = new CachedAd();
            ad.loadedAt = System.currentTimeMillis();
            ad.showAction = showable;
            return ad;
        }

        /**
         * For network ads: loadedAt stays 0 and showAction null until markLoaded is called.
         */
        public static CachedAd createEmpty() {
            return new CachedAd();
        }

        private long loadedAt;
        private Runnable showAction;
        private Runnable cleanupAction;

        public void setCleanup(Runnable action) {
            this.cleanupAction = action;
        }

        /**
         * Called from load callbacks; the one-hour expiry window starts here, not at request time.
         */
        public void markLoaded(Runnable showable) {
            this.loadedAt = System.currentTimeMillis();
            this.showAction = showable;
        }

        public boolean isReady() {
            return showAction != null;
        }

        public boolean isExpired() {
            return isExpiredAt(System.currentTimeMillis());
        }

        public boolean isExpiredAt(long time) {
            // Expires one hour (3,600,000 ms) after loading; an ad marked loaded at t expires for
            // any time after t + 3600000.
            return time > loadedAt + 3600*1000;
        }

        /**
         * Shown only when loaded and unexpired; an empty ad is never shown.
         */
        public boolean isUsable() {
            return isReady() && !isExpired();
        }

        public void show() {
            showAction.run();
        }

        /**
         * Returns false when no cleanup was set, as with the evaluation dialog.
         */
        public boolean runCleanup() {
            if (cleanupAction == null) {
                return false;
            } else {
                cleanupAction.run();
                return true;
            }
        }
    }

    private static interface UnitIdProvider {
        String getUnitId();
    }

    EvaluationListener listener;
    /**
     * The current cached prompt; callbacks null it out on failure, and showAd clears it after
     * showing.
     */
    protected CachedAd ad;
    private UnitIdProvider unitIdProvider;

    public void loadAd() {
        // A new prompt is made only when none is cached or the cached one has loaded and expired.
        // An ad still loading is kept, so repeated calls do not start a second request. An expired
        // ad is dropped without running its cleanup.
        if (ad == null || (ad.isReady() && ad.isExpired())) {
            ad = null;
            // The dialog is chosen only when it is not disabled and the random draw is at least
            // 0.5, so about half the time. Otherwise, or always after "never", an ad is loaded.
            if (!isDisabled() && !(Math.random() < 0.5)) {
                ad = createEvaluationDialog();
            } else {
                String unitId = getUnitId();
                // No usable unit id means the Middleflip network ad; otherwise the subclass builds
                // its own ad for that id.
                if (TextUtils.isEmpty(unitId)) {
                    ad = createMiddleflipAd();
                } else {
                    ad = createAd(unitId);
                }
            }
        }
    }

    /**
     * Releases the ad's resources before forgetting it; safe to call when nothing is cached.
     */
    public void discardAd() {
        if (ad != null) {
            ad.runCleanup();
        }
        ad = null;
    }

    public boolean showAd() {
        if (ad != null && ad.isUsable()) {
            ad.show();
            // Cleared after showing, so each cached prompt is shown at most once and the next
            // loadAd makes a new one.
            ad = null;
            return true;
        } else {
            return false;
        }
    }

    private String getUnitId() {
        return unitIdProvider.getUnitId();
    }

    protected abstract CachedAd createAd(String unitId);

    private CachedAd createMiddleflipAd() {

        FlipAdProvider provider = FlipAdProvider.create(getActivity(), FlipAdProvider.FlipType.Middleflip);
        // No provider means no ad this round, so the ad field stays null.
        if (provider == null) {
            Log.d("Middleflip", "newAdRequest() returned null");
            return null;
        }

        // The ad starts empty and becomes showable only when onLoaded runs.
        final CachedAd cached = CachedAd.createEmpty();
        final AdController adController = new AdController(getActivity());
        adController.setListener(new AdListener() {
            @Override
            public void onError(AdController controller, ErrorCode errorCode) {
                // On error, the field is cleared only if it still holds this ad, so a newer ad
                // that replaced it is left alone.
                if (ad == cached) {
                    ad = null;
                }
            }

            @Override
            public void onLoaded(final AdController source) {
                // Showing needs the loaded controller, so the show action is built here instead of
                // up front.
                cached.markLoaded(new Runnable() {
                    @Override
                    public void run() {
                        FlipAdPresenter.show(FlipAdProvider.FlipType.Middleflip, source);
                    }
                });
            }

            @Override
            public void onDismissed(AdController source) {
                // Both dismissal and a click end the prompt for the host; onClosed is left out so
                // the end is not reported twice.
                listener.onFinished();
            }

            @Override
            public void onClicked(AdController source) {
                listener.onFinished();
            }

            @Override
            public void onClosed(AdController source) {
                // do nothing
            }
        });
        adController.setProvider(provider);
        adController.load();

        // The cleanup is attached after load starts; discardAd uses it to destroy the controller.
        cached.setCleanup(new Runnable() {
            @Override
            public void run() {
                adController.destroy();
            }
        });

        return cached;
    }

    private CachedAd createEvaluationDialog() {
        EvaluationMessages params = getMessages();
        // Not cancelable, so the prompt only ends through one of the three buttons, each of which
        // calls onFinished.
        final AlertDialog dialog =  new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setMessage(params.message)
                .setPositiveButton(params.positiveLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Rate first opens the rating page and then ends the prompt; it does not
                        // disable future dialogs.
                        listener.onRate();
                        listener.onFinished();
                    }
                })
                .setNegativeButton(params.negativeLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "Never" saves the disabled flag, which keeps loadAd from picking the
                        // dialog again and stops an already cached dialog from showing.
                        setDisabled(true);
                        listener.onFinished();
                    }
                })
                .setNeutralButton(params.neutralLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "Later" only ends the prompt, so the dialog can be picked again on a
                        // later load.
                        listener.onFinished();
                    }
                })
                .create();

        return CachedAd.ofShowable(new Runnable() {
            @Override
            public void run() {
                // The flag is checked again at show time, so a dialog cached before "never" was
                // chosen stays hidden. In that case onFinished is not called.
                if (!isDisabled()) {
                    dialog.show();
                }
            }
        });
    }
}
