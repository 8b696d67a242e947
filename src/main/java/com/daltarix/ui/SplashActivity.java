/*
 * Shows a full-screen splash and, 3000 ms after the window first gains focus, opens one screen
 * chosen from the session state and finishes. The order of the checks sets the priority: a pending
 * confirmation wins over a race in progress, which wins over the main screen.
 */
package com.daltarix.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.daltarix.MainActivity;
import com.daltarix.DaltarixApplication;
import com.daltarix.R;
import com.daltarix.utils.Constants;

/**
 * Activity for showing up a Splash Screen
 * 
 */
public class SplashActivity extends AppCompatActivity {
	
	private static int splashDelayMs = 3000;
	/**
	 * Keeps a later focus gain, such as after a dialog closes, from scheduling a second
	 * navigation.
	 */
	private boolean started = false;
    private DaltarixApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the splash theme applies to the window as it is created.
		setTheme(R.style.SplashTheme);
        app = (DaltarixApplication)getApplication();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Lets the layout extend behind the status and navigation bars.
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_activity);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus && !started) {
			started = true;
			scheduleNavigation();
			super.onWindowFocusChanged(hasFocus);
		}
	}
	
	private void scheduleNavigation() {
		// A Handler created on the main thread posts to its looper, so run executes on the UI
		// thread.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Nothing opens once Back has closed the splash.
				if (isFinishing()) return;
				if (app.getSession().isAwaitingConfirmation() ){
					Intent i = new Intent(SplashActivity.this, ConfirmarActivity.class);
					i.putExtra(Constants.EXTRA_RESUME_REQUEST, true);
					startActivity(i);
					finish();
				} else if (app.getSession().isRaceInProgress()) {
					Intent i = new Intent(SplashActivity.this,TrafficCorrida.class);
					i.putExtra(Constants.EXTRA_RACE_FROM_SPLASH, true);
					startActivity(i);
					finish();
				} else {
					Intent i = new Intent(SplashActivity.this, MainActivity.class);
					startActivity(i);
					finish();
				}
			}
		}, splashDelayMs);
	}
}
