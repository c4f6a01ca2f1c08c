/*
 * A main-tab base that loads two MoPub interstitials. One is shown on resume when the
 * application's middleflip flag is set and the ad is ready; the other is shown from the exit
 * confirmation dialog. Closing the exit ad finishes the activity, and so does confirming the exit
 * while that ad is not ready. The flag lives on the application through AnalyticsHost and is
 * cleared before the ad is shown, so one set flag leads to one ad.
 */
package tin.app.activitys;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import info.fountainpig.stplay.mv.R;

import playmusic.android.activity.MainTabBaseActivity;
import playmusic.android.app.AnalyticsHost;

public abstract class ExitActivity extends MainTabBaseActivity  implements MoPubInterstitial.InterstitialAdListener{

	String logTag = "ExitFragmentActivity";
    /**
     * Interstitial for the middleflip, shown from onResume.
     */
    public MoPubInterstitial interstitial;
    /**
     * Interstitial shown when the user confirms the exit.
     */
    public MoPubInterstitial exitInterstitial;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String interstitial_id = getApplicationContext().getString(R.string.interstitial_id);
	    interstitial = new MoPubInterstitial(this, interstitial_id);
        interstitial.setInterstitialAdListener(this);

        
        interstitial.load();
        
	    String exit_id = getApplicationContext().getString(R.string.exit_id);
	    exitInterstitial = new MoPubInterstitial(this, exit_id);
        exitInterstitial.setInterstitialAdListener(this);
        exitInterstitial.load();
	}
	/// Lifecycle //////////////////////////////////////

	@Override
	public void onDestroy() {
		Log.w(logTag, "onDestroy");

		if (interstitial != null) {
	        interstitial.setInterstitialAdListener(null);
	    	interstitial.destroy();
	    	interstitial = null;
	    }
		
		if (exitInterstitial != null) {
	        exitInterstitial.setInterstitialAdListener(null);
	    	exitInterstitial.destroy();
	    	exitInterstitial = null;
	    }
		super.onDestroy();
	}
	@Override
	public void onResume() {
		Log.w(logTag, "onResume");
		super.onResume();

		// The application must implement AnalyticsHost, as BaseActivity does; otherwise this cast
		// throws.
		boolean shouldMiddleflipShow = ((AnalyticsHost)getApplication()).isMiddleflipShown();
		Log.w(logTag, "onResume:shouldMiddleflipShow=" + shouldMiddleflipShow);
		if (interstitial != null && shouldMiddleflipShow ) {
			if  (interstitial.isReady()) {
				((AnalyticsHost)getApplication()).setMiddleflipShown(false);
	            interstitial.show();
	            // Starts loading the next ad right after showing this one.
	            interstitial.load();
	        }
		}
	}
	
	
    /// UI event handlers ///////////////////////////

	public void showExitDialog() {
	    Log.w(logTag, "doExit");
	    new AlertDialog.Builder(this)
    	.setMessage(R.string.exitad_confirm_message)
    	.setCancelable(false)
    	.setPositiveButton(R.string.exitad_button_exit, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int id) {
    		 // If the exit ad is ready, finishing waits for its dismissal; otherwise the activity
    		 // finishes at once.
    		 if(exitInterstitial != null && exitInterstitial.isReady()) {
    			exitInterstitial.show();
    		 }
    		 else
	    		finish();
    		}
    	})
    	.setNegativeButton(R.string.exitad_button_cancel, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int id) {
    		}
    	})
    	.show();
	}
	
	 /* InterstitialAdListener implementation */
	@Override
	public void onInterstitialLoaded(MoPubInterstitial interstitial) {
		Log.w(logTag, "onInterstitialLoaded");
	}

	@Override
	public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
		Log.w(logTag, "onInterstitialFailed");
	}

	@Override
	public void onInterstitialShown(MoPubInterstitial interstitial) {
		Log.w(logTag, "onInterstitialShown");
	}

	@Override
	public void onInterstitialClicked(MoPubInterstitial interstitial) {
		Log.w(logTag, "onInterstitialClicked");
	}

	@Override
	public void onInterstitialDismissed(MoPubInterstitial interstitial) {
		Log.w(logTag, "onInterstitialDismissed");
		// closing the exit ad ends the activity
		if(this.exitInterstitial.equals(interstitial))
			this.finish();
	}
}
