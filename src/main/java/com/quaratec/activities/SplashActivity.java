/*
 * Gates app start on the network and on remote switches. On create it loads the background image,
 * builds 300 ms fade animations for a dimming overlay and checks connectivity. Offline, it shows
 * an error message and a retry button; online, it registers as listener on the shared
 * ParseSwitches instance and handles an already loaded config at once. When config arrives it
 * fades the overlay out and shows a sign-in-disabled or cannot-reach-server message, or opens the
 * app intro or landing screen. Retry re-checks the network and refetches, and onDestroy
 * unregisters the listener.
 */
package com.quaratec.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.utility.ConnectionUtils;
import com.quaratec.utility.ParseSwitches;
import com.quaratec.utility.Utils;

import java.text.DecimalFormat;

public class SplashActivity extends AppCompatActivity implements ParseSwitches.ConfigListener, View.OnClickListener {

	public static final boolean DEBUG_CLASS = false;
	public static final boolean DEBUG_METHOD_CALLS = DEBUG_CLASS ? true : false;
	
	public static final String CLASS_NAME = SplashActivity.class.getSimpleName();

	/**
	 * Activity components
	 */
	private RelativeLayout mRlProgressOverlay;
	private AlphaAnimation mProgressOverlayFadeIn;
	private AlphaAnimation mProgressOverlayFadeOut;
	private ParseSwitches mParseSwitches;
	
	private TextView mTvMessage;
	private Button mBtnRetry;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Timestamp from System.nanoTime, paired with the mark taken after the background image
		// request to time layout inflation and image setup.
		long lTimeInMsBeforeSetContentView = System.nanoTime();
		
		setContentView(R.layout.activity_splash);
		
		/**
		 * activity components
		 */
		mTvMessage = (TextView) findViewById(R.id.splash_tv_message);
		
		mBtnRetry = (Button) findViewById(R.id.splash_btn_retry);
		
		// background image
		ImageView ivBackground = (ImageView) findViewById(R.id.splash_iv_background);
		assert(ivBackground != null);
		// Glide loads the drawable asynchronously, so the end mark below covers only setting up
		// the request, not drawing the image.
		Glide.with(this)
				.load(R.drawable.background)
				.into(ivBackground);

		long lTimeInMsDrawBackgroundImage = System.nanoTime();
		
		// setup progress overlay and animations
		mRlProgressOverlay = (RelativeLayout) findViewById(R.id.splash_rl_dimming_loading_overlay);
		// Built before the connectivity branch because both branches fade the overlay out through
		// hideDimmingOverlay, which does nothing while these are null.
		mProgressOverlayFadeIn = Utils.setupFadeAnimation(300, 0f, 1f, mRlProgressOverlay);
		mProgressOverlayFadeOut = Utils.setupFadeAnimation(300, 1f, 0f, mRlProgressOverlay);
		
		// Offline, no listener is registered and mParseSwitches stays null; onClick later reads
		// that null to tell that no fetch was ever started here.
		if (!ConnectionUtils.isConnectedToInternet(this)) {

			Utils.trackThisEventWithGA(SplashActivity.this,
					getString(R.string.ga_category_splash_activity),
					getString(R.string.ga_action_view),
					getString(R.string.ga_label_no_internet));
		
			hideDimmingOverlay();
			
			mTvMessage.setText(getString(R.string.error_message_internet));
			mTvMessage.setVisibility(View.VISIBLE);
			
			mBtnRetry.setOnClickListener(this);
			mBtnRetry.setVisibility(View.VISIBLE);
			
			// Show no internet dialog
			Utils.showNoInternetDialog(this);
			
		} else {
			
			// get switches
			mParseSwitches = ParseSwitches.getInstance();
			// The listener is set before the loaded check, so a config arriving in between still
			// calls back, and one already loaded is caught by the check.
			mParseSwitches.setConfigListener(this);
			
			// config may already be loaded before the listener was set
			if (mParseSwitches.getParseConfig() != null) {
				onConfigReceived();
			}
		}
		
		DecimalFormat df = new DecimalFormat("0.000");
		
		// Elapsed nanoseconds divided by 1,000,000 give milliseconds, printed with three decimals:
		// 12,345,678 ns prints 12.346 ms.
		System.out.println("TOTAL TIME FOR SPLASH ACTIVITY ON CREATE: " +
				df.format((lTimeInMsDrawBackgroundImage - lTimeInMsBeforeSetContentView) / 1000000f) + " ms");
	}
	
	@Override
	public void onConfigReceived() {
		
		Utils.trackThisEventWithGA(SplashActivity.this,
				getString(R.string.ga_category_splash_activity),
				getString(R.string.ga_action_view),
				getString(R.string.ga_label_config_received));
		
		// Fades the overlay from opaque to clear over 300 ms before the next screen is chosen.
		hideDimmingOverlay();
		
		showMessageOnDisabledOrNavigateHome();
	}
	
	/**
	 * Picks one of three outcomes from the switches. No config means the server could not be
	 * reached. Sign-up and sign-in both disabled shows the server's message. Otherwise it leaves
	 * for the intro or landing screen. Both message cases wire and show the retry button.
	 */
	private void showMessageOnDisabledOrNavigateHome() {
		
		// Show message
		if (mParseSwitches.getParseConfig() != null) {
			
			if (!mParseSwitches.isSignUpEnabled() && !mParseSwitches.isSignInEnabled()) {
				
				mTvMessage.setText(mParseSwitches.getSignInDisabledMessage());
				mTvMessage.setVisibility(View.VISIBLE);
				
				mBtnRetry.setOnClickListener(this);
				mBtnRetry.setVisibility(View.VISIBLE);
				
			} else {
				
				// cancel if any animation is still running..
				cancelAnimations();
				
				// show app intro if enabled and the app is opened for the first time
				if (getString(R.string.flavor_settings_intro_enabled).equals("true") && Utils.isAppsFirstTimeOpened(getApplicationContext())) {
					// The intro opens only when the flavor string resource is exactly "true" and
					// first-open is reported. The three flags make it the root of a fresh task
					// with the back stack cleared, and finish() removes the splash as well.
					Intent landingIntent = new Intent(this, ActivityAppIntro.class);
					landingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					landingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					landingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(landingIntent);
					finish();
				} else {
					CoPhotoApplication.goToLanding(this);
				}				
			}
			
		} else {
			mTvMessage.setText(getString(R.string.splash_cannot_reach_server));
			mTvMessage.setVisibility(View.VISIBLE);
			
			mBtnRetry.setOnClickListener(this);
			mBtnRetry.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Cancels whatever animation is attached to the overlay, such as a running fade, before the
	 * activity is left.
	 */
	private void cancelAnimations() {
		
		if (mRlProgressOverlay != null) {
			if (mRlProgressOverlay.getAnimation() != null) {
				mRlProgressOverlay.getAnimation().cancel();
			}
		}
	}
	
	private void showDimmingOverlay() {
		
		if (null != mRlProgressOverlay
				&& null != mProgressOverlayFadeIn) {
			mRlProgressOverlay.startAnimation(mProgressOverlayFadeIn);
		}
	}
	
	private void hideDimmingOverlay() {
		
		if (null != mRlProgressOverlay
				&& null != mProgressOverlayFadeOut) {
			mRlProgressOverlay.startAnimation(mProgressOverlayFadeOut);
		}
	}
	
	@Override
	public void onClick(View v) {
		
		if (v.getId() == R.id.splash_btn_retry) {
			
			Utils.trackThisEventWithGA(SplashActivity.this,
					getString(R.string.ga_category_splash_activity),
					getString(R.string.ga_action_click),
					getString(R.string.ga_label_refresh_btn));
			
			// sanity check for network
			if (ConnectionUtils.isConnectedToInternet(this)) {
				
				// A fetch that has ended calls back no more, so it is started again. An instance made
				// here starts its own fetch, and a config loaded meanwhile is handled at once, as in
				// onCreate. When offline, a click does nothing beyond tracking.
				boolean fetchEnded = mParseSwitches != null;
				// fetchEnded is computed before this reassignment: non-null means onCreate or an
				// earlier retry already registered with the shared instance.
				mParseSwitches = ParseSwitches.getInstance();
				mParseSwitches.setConfigListener(this);
				if (fetchEnded) {
					mParseSwitches.setupAllSwitches();
				} else if (mParseSwitches.getParseConfig() != null) {
					onConfigReceived();
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (mParseSwitches != null) {
			// Removes this activity as listener so the shared instance stops calling back into it
			// after destruction.
			mParseSwitches.setConfigListener(null);
		}
	}
}
