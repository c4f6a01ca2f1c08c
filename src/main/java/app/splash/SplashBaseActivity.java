/*
 * Shows a splash screen, starts push registration and the InMobi SDK, and loads a MoPub
 * interstitial, then hands off to the screen given by the subclass's launchNext. Three routes lead
 * out: the back key, dismissal of a shown ad, or a 3.5 second timer started on each resume. The
 * adShown and exitPressed flags are shared between the ad callbacks, the key handler and the timer
 * thread, and they decide whether the timer still moves on.
 */
package app.splash;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;

import com.inmobi.sdk.InMobiSdk;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import common.awssnspush.PushManager;

import info.fountainpig.stplay.mv.R;

public abstract class SplashBaseActivity extends FragmentActivity implements MoPubInterstitial.InterstitialAdListener{
	String tag = "BaseSplashActivity";
    public MoPubInterstitial interstitial;
    public Activity activity;
    /**
     * Set by onInterstitialShown; once true, the timer leaves the handoff to
     * onInterstitialDismissed.
     */
    boolean adShown = false;
    /**
     * Set by the back key; it keeps an ad that loads later from being shown, and it stops the
     * timer.
     */
    boolean exitPressed = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.w(tag, "onCreate");
        activity = this;
        PushManager.startRegistration(this);
        setContentView (R.layout.activity_splash);
        
        InMobiSdk.setLogLevel(InMobiSdk.LogLevel.DEBUG);
        // initialize the SDK
        InMobiSdk.init(this, "YOUR_INMOBI_ACCOUNT_ID");

        String splashId = getApplicationContext().getString(R.string.splash_id);
        // The ad unit id comes from the splash_id string resource.
        interstitial = new MoPubInterstitial(this, splashId);
        interstitial.setInterstitialAdListener(this);
        // Loading is asynchronous; the outcome arrives in onInterstitialLoaded or
        // onInterstitialFailed.
        interstitial.load();
    }

    /// Lifecycle //////////////////////////////////////
    @Override
    protected void onResume() {
        super.onResume();
        Log.w(tag, "onResume");


		// start a handler thread
		final HandlerThread handlerThread = new HandlerThread("handler thread");
		handlerThread.start();
		Handler handler= new Handler(handlerThread.getLooper());
		handler.post(new Runnable(){
			 @Override
			 public void run() {
				 try {
					 // For example, resumed at 0 s with no ad shown by 3.5 s, the check below
					 // passes and the next screen opens.
					 Thread.sleep(3500);
				 } catch (InterruptedException e) {
					 e.printStackTrace();
				 }
				 
				 // runs on background thread; a back press, a dismissed ad or an earlier timer
				 // (from an earlier resume) has already moved on and finished the splash
				 if(!adShown && !exitPressed && !isFinishing()){
					 launchNext();
					 finish();
				 }
				 // Quitting the looper lets the thread end once this single task is done.
				 handlerThread.quit();
			 }
		 });
    }

    @Override
    public void onDestroy() {
        Log.w(tag, "onDestroy");

        if (interstitial != null) {
            // Detaching the listener first keeps later ad callbacks from reaching this activity.
            interstitial.setInterstitialAdListener(null);
            interstitial.destroy();
            interstitial = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitPressed = true;
            launchNext();
            this.finish();
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    /* MoPub interstitial listener */
    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        Log.w(tag, "onInterstitialLoaded");
        // If back was pressed before the ad loaded, the ad is not shown.
        if (!exitPressed)
        this.interstitial.show();
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        Log.w(tag, "onInterstitialFailed");
        // A failed load leaves the move on to the timer.
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
        Log.w(tag, "onInterstitialShown");
        adShown = true;
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
        Log.w(tag, "onInterstitialClicked");
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        Log.w(tag, "onInterstitialDismissed");
        // When an ad was shown, this is the route out, because the timer skips once adShown is
        // set.
        launchNext();
        this.finish();
    }

    /**
     * Starts the next activity; this class calls finish after it on every route.
     */
    public abstract void launchNext();
}
