/*
 * Wraps each subclass's layout in the mopub_bannerview layout: the subclass content goes into
 * frame_body and a MoPub banner into frame_mopub_banner. It also builds a 300x250 dp
 * rectangleContainer and loads a second preplay MoPub view for it. Both MoPub views report to
 * onBannerLoaded. That method puts either the two MoPub views, or an InMobi view carried in a
 * banner's tag, into the matching container. Both views are destroyed in onDestroy.
 */
package tin.app.activitys;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.inmobi.ads.InMobiBanner;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import info.fountainpig.stplay.mv.R;

public abstract class BannerActivity extends SherlockFragmentActivity implements MoPubView.BannerAdListener {
	public View contentView;
	String logTag = "BannerFragmentActivity";
	public MoPubView bannerView = null;
	public MoPubView preplayBannerView = null;
	public RelativeLayout bannerContainer;
	public RelativeLayout rectangleContainer;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.w(logTag, "onCreate");
		       
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a null parent, the inflated root itself becomes the window content through
		// setContentView below.
		View bannerLayout = inflater.inflate(R.layout.mopub_bannerview, null);	

		bannerContainer = (RelativeLayout) bannerLayout.findViewById(R.id.frame_mopub_banner);
		// MoPub banner
		   bannerContainer.removeAllViews();
		   bannerView = new MoPubView(this);
	       bannerView.setAdUnitId(getBannerAdUnitId());
	       bannerView.setKeywords("");
	       bannerView.setBannerAdListener(this);
	       bannerView.loadAd();
	       bannerContainer.addView(bannerView);
		
	     
		
		// The subclass supplies its layout through getLayoutResId.
		contentView = inflater.inflate(getLayoutResId(), null);
		FrameLayout layoutContent = (FrameLayout) bannerLayout.findViewById(R.id.frame_body);
		layoutContent.addView(contentView);
		
		setContentView(bannerLayout);
		
		// 300x250 rectangle container for the preplay banner
		rectangleContainer = new RelativeLayout(this);
    	// For example, at a density of 2.0 the 300 by 250 dp box becomes 600 by 500 px.
    	int widthPixels = dpToPx(300);
    	int heightPixels = dpToPx(250);
    	
	    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(widthPixels, heightPixels);
	    // Pinned to the bottom and centered horizontally within whatever RelativeLayout the
	    // container is added to.
	    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    rectangleContainer.setGravity(Gravity.CENTER);
	    rectangleContainer.setLayoutParams(layoutParams);
	    preplayBannerView = new MoPubView(this);
	    // The preplay_id resource gives the unit id; sharing this listener sends both banners
	    // through onBannerLoaded.
	    preplayBannerView .setAdUnitId(getString(R.string.preplay_id));
	    preplayBannerView .setBannerAdListener(this);	
	    bannerView.setKeywords("");

		preplayBannerView.loadAd();
		 
		
		
	}
	// Converts dp into its equivalent px
	private int dpToPx(int dp) {
	    float scale = getResources().getDisplayMetrics().density;
	    // Rounds to the nearest pixel; 250 dp at a density of 1.5 gives 375 px.
	    return Math.round(dp * scale);
	}
	@Override
	public void onStop(){
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		Log.w(logTag, "onDestroy");
	    
	    // Nulled after destroy so that each view is released once.
	    if (bannerView != null) {
	        bannerView.destroy();
	    	bannerView = null;
	    }

	    if (preplayBannerView != null) {
	    	preplayBannerView.destroy();
	    	preplayBannerView = null;
	    }
	    
		super.onDestroy();
	}
	
	public abstract int getLayoutResId();
	
	/**
	 * A subclass can override this to use another banner unit.
	 */
	public String getBannerAdUnitId() {
		return this.getResources().getString(R.string.banner_id);
	}

	//mopub
	@Override
	public void onBannerLoaded(MoPubView banner) {
		Log.w(logTag, "onBannerLoaded");

		if(banner != null){
	
			// a tagged banner carries an InMobi view to show instead of the MoPub one
			if(banner.getTag() != null){
				String adType = (String) banner.getTag(R.string.inmobi_account_id);
				InMobiBanner inmobiView = (InMobiBanner) banner.getTag();
				inmobiView.load();
				Log.w(logTag, "onBannerLoadedadtype" + adType);
				if(adType.equals("banner")){

					bannerContainer.removeAllViews();
					bannerContainer.addView(inmobiView);
	
				}
				else{

					rectangleContainer.removeAllViews();
					rectangleContainer.addView(inmobiView);
				}
			}
			else
			{
				// Clearing each container first detaches a view already placed there, since adding
				// a view that still has a parent throws.
				bannerContainer.removeAllViews();
				bannerContainer.addView(bannerView);
				rectangleContainer.removeAllViews();
				rectangleContainer.addView(preplayBannerView);
			}	
		}

	}
	
	private int dpToPx(Context context, int dp) {
	    float scale = context.getResources().getDisplayMetrics().density;
	    return Math.round(dp * scale);
	}
	
	@Override
	public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
		// A failure is only logged; the containers keep what they already hold.
		Log.w(logTag, "onBannerFailed");
	}
	@Override
	public void onBannerClicked(MoPubView banner) {
		Log.w(logTag, "onBannerClicked");
		
	}
	@Override
	public void onBannerExpanded(MoPubView banner) {
		Log.w(logTag, "onBannerExpanded");
		
	}
	@Override
	public void onBannerCollapsed(MoPubView banner) {
		Log.w(logTag, "onBannerCollapsed");
		
	}
}
