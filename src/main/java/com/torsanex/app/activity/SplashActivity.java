/*
 * Splash screen that waits for three independent events before moving on: a background token
 * check, a background cache preload and the end of the logo fade-in. Each event sets its own flag
 * and calls startHomeActivity, which goes ahead only when all three flags are set. It then opens
 * MainActivity for a valid token or HomeActivity otherwise, and finishes the splash. These
 * callbacks all run on the main thread, so the flag checks happen one after another.
 */
package com.torsanex.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.torsanex.app.R;

public class SplashActivity extends TorsaNexBaseActivity {
    private boolean cacheLoaded = false;
    private boolean animationComplete = false;
    private boolean tokenValidationComplete = false;
    private boolean tokenValid = false;
    
    private ImageView logoView;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
		TorsaNexBaseActivity.startingProcess = false;
        super.onCreate(true, savedInstanceState);
        setContentView(R.layout.splash);
        
        new AsyncTask<String, String, Boolean>() {
              protected Boolean doInBackground(final String... args) {
                  // The token check runs off the main thread; its result reaches the flags only in
                  // onPostExecute.
                  return validateToken();
              }
              protected void onPostExecute(Boolean isValid) {
            	  // tokenValid is set before startHomeActivity reads it to choose the next screen.
            	  tokenValid = isValid;
            	  tokenValidationComplete = true;
                  startHomeActivity();
              }
            }.execute();
        
        new AsyncTask<String, String, String>() {
	          protected String doInBackground(final String... args) {
	              // The cache preload is started from this background thread; onPostExecute then
	              // marks the cache as loaded.
	              ws.preLoadCacheAsync();
	              return null;
	          }
	          protected void onPostExecute(String x) {
	              cacheLoaded = true;
	              startHomeActivity();
	          }
	        }.execute();
        
        linkUIElements();
        setListeners();
    }
	
	@Override
	protected void linkUIElements() {
		super.linkUIElements();
	
		logoView = (ImageView) findViewById(R.id.logo);
		Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.logo_fade_in);
		fadeIn.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				animationComplete = true;
				// startHomeActivity repeats the full three-flag check, so the token check must
				// also be done before anything launches.
				if(cacheLoaded) {
					startHomeActivity();
				}
			}
		});
		logoView.setAnimation(fadeIn);
	}
	
	private void setListeners() {
		
	}
	
	// Moves on only once token validation, cache loading and the logo animation have all finished
	private void startHomeActivity() {
		if(tokenValidationComplete && animationComplete && cacheLoaded) {
			Class<? extends Activity> nextActivityClass;
			if(tokenValid) {
				nextActivityClass = MainActivity.class;
			}
			else {
				nextActivityClass = HomeActivity.class;
			}
			Intent nextActivityIntent = new Intent(getApplicationContext(), nextActivityClass);
			startActivity(nextActivityIntent);
			// Cross-fades into the next screen; finish removes the splash so Back does not return
			// to it.
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			finish();
		}
	}
}
