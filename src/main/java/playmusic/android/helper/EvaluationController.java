/*
 * Gates the app-evaluation prompt behind an enabled flag and drives one EvaluationPrompt through
 * its load, show and discard steps for a listener.
 */
package playmusic.android.helper;

public class EvaluationController {
    private static final String TAG = EvaluationController.class.getSimpleName();

    private EvaluationPrompt prompt;

    private EvaluationPrompt.EvaluationListener listener;

    private boolean enabled = true;

    public EvaluationController(EvaluationPrompt.EvaluationListener listener, boolean enabled) {
        // The prompt is always the MoPub-backed subclass and reports to the same listener.
        prompt = new MoPubInterstitialAd(listener);
        this.listener = listener;
        this.enabled = enabled;
    }

    public void show() {
        if (enabled) {
            // Loading and showing happen back to back, so only an ad that is already usable
            // appears. A network ad requested on this call is still loading and is kept for a
            // later show, while the evaluation-dialog variant is ready at once.
            prompt.loadAd();
            prompt.showAd();
        }
    }

    public boolean isActive() {
        return false;
    }

    public void dismiss() {
        // Runs even when disabled, so it clears any ad still cached from earlier.
        prompt.discardAd();
    }
}
