/*
 * Hub screen that wires each menu button to open its own screen. The title bar's left button
 * either logs out or just closes the screen, chosen by the web service's logged-in state when
 * listeners are set. On creation it starts a stats task through the base class's tracked task
 * list, so stopping the activity cancels it. When the task returns data, a weekly summary line
 * becomes visible. The transfer status button is hidden when the web service disallows downloads.
 */
package com.torsanex.app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torsanex.app.R;
import com.torsanex.app.utilities.SavedCredentialsManager;
import com.torsanex.app.utilities.WebServiceAsyncTask;

import java.util.HashMap;

public class MainActivity extends TorsaNexBaseActivity {
	private View searchButton;
	private View newReleasesButton;
	private View chartsButton;
	private View trackUpdatesButton;
	private View transferStatusButton;
	private View podcastsButton;
	private View helpButton;
	private TextView statsText;
	private View preferencesButton;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    setContentView(R.layout.main);
    	
	    linkUIElements();
	    
	    setListeners();
	    
	    // Started through executeAsyncTask rather than execute, so the base class lists it and
	    // onStop can cancel it.
	    StatsAsyncTask asyncTask = new StatsAsyncTask(this);
		executeAsyncTask(asyncTask);
    }
    
    @Override
    protected void linkUIElements() {
    	super.linkUIElements();
    	searchButton = findViewById(R.id.searchButton);
    	newReleasesButton = findViewById(R.id.newReleasesButton);
    	chartsButton = findViewById(R.id.chartsButton);
    	trackUpdatesButton = findViewById(R.id.trackUpdatesButton);
    	transferStatusButton = findViewById(R.id.transferStatusButton);
    	podcastsButton = findViewById(R.id.podcastsButton);
    	helpButton = findViewById(R.id.helpButton);
    	statsText = (TextView) findViewById(R.id.statsText);
    	preferencesButton = findViewById(R.id.preferencesButton);
	    
    	// Visibility is decided once here; setListeners still attaches a listener to the hidden
    	// button.
    	if (!ws.isDownloadAllowed()) {
		    transferStatusButton.setVisibility(View.GONE);
	    }
    }
    
    private void setListeners() {
    	// Chosen once when listeners are set; a later login or logout does not swap the button.
    	if (ws.isLoggedIn()) {
    		showTitleBarButton(LEFT_BUTTON, "Logout", new View.OnClickListener() {
        		
        		public void onClick(View v) {
        			// Clearing the saved token before logging out leaves the token check at the
        			// next process start with nothing to validate.
        			new SavedCredentialsManager(getApplicationContext()).saveToken(null);
        			ws.logout();
        			
        			// Opens the home screen and finishes this one, so going back from home does
        			// not return to the logged-out menu.
        			Intent homeIntent = new Intent(getApplicationContext(), HomeActivity.class);
    				startActivity(homeIntent);
    				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    				finish();
        		}
        	});
    	}
    	else {
    		showTitleBarButton(LEFT_BUTTON, "Home", new View.OnClickListener() {
        		
        		public void onClick(View v) {
        			finish();
        		}
        	});
    	}
    	
    	
    	searchButton.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				showSearch();
			}
		});
    	
    	newReleasesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showNewReleases();
			}
		});
    	
    	chartsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showCharts();
			}
		});
    	
    	trackUpdatesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTrackUpdates();
			}
		});
    	
    	transferStatusButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTransferStatus();
			}
		});
    	
    	podcastsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPodcasts();
			}
		});
    	
    	helpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showHelp();
			}
		});
    	
    	preferencesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPreferences();
			}
		});
    }
    
    protected void showSearch() {
    	Intent searchIntent = new Intent(getApplicationContext(), SearchActivity.class);
		// Request code 0 is shared by every screen opened from here; this class has no result
		// handling.
		startActivityForResult(searchIntent, 0);
    }
    
    protected void showNewReleases() {
    	Intent newReleasesIntent = new Intent(getApplicationContext(), NewReleasesActivity.class);
		startActivityForResult(newReleasesIntent, 0);
    }
    
    protected void showCharts() {
    	Intent chartsIntent = new Intent(getApplicationContext(), ChartsActivity.class);
		startActivityForResult(chartsIntent, 0);
    }
    
    protected void showTrackUpdates() {
    	Intent trackUpdatesIntent = new Intent(getApplicationContext(), TrackUpdatesActivity.class);
		startActivityForResult(trackUpdatesIntent, 0);
    }
    
    protected void showTransferStatus() {
    	Intent transferStatusIntent = new Intent(getApplicationContext(), TransferStatusActivity.class);
		startActivityForResult(transferStatusIntent, 0);
    }
    
    protected void showPodcasts() {
    	// The podcast address comes from resources and opens in whatever app handles ACTION_VIEW
    	// for it. Plain startActivity is used because no result is expected.
    	Uri podcastUri = Uri.parse(getResources().getString(R.string.torsanex_podcast_url));
    	Intent podcastsIntent = new Intent(Intent.ACTION_VIEW, podcastUri);
		startActivity(podcastsIntent);
    }
    
    protected void showHelp() {
    	Intent helpIntent = new Intent(getApplicationContext(), HelpActivity.class);
		startActivityForResult(helpIntent, 0);
    }
    
    protected void showPreferences() {
    	Intent preferencesIntent = new Intent(getApplicationContext(), PreferencesActivity.class);
		startActivityForResult(preferencesIntent, 0);
    }
    
    /**
     * Static, so it reaches the activity only through activityReference, which can return null
     * once the activity is gone. Both callbacks check for that.
     */
    static class StatsAsyncTask extends WebServiceAsyncTask<MainActivity, HashMap<String, String>> {
		public StatsAsyncTask(MainActivity activityInstance) {
			super(activityInstance, false);
		}
		
		@Override
    	protected HashMap<String, String> doInBackground(String... args) {
			MainActivity activity = activityReference.get();
    		// Returns null when the activity is gone, which onPostExecute treats the same as no
    		// stats.
    		return activity != null ? activity.ws.getStats() : null;
    	}
		
		protected void onPostExecute(HashMap<String, String> statsInfo) {
			MainActivity activity = activityReference.get();
			if (activity != null) {
				if (statsInfo != null) {
					String added = statsInfo.get("added");
					String updated = statsInfo.get("updated");
					// For example, added "12" and updated "40" give "12 records added, 40 tracks
					// updated this past week!".
					activity.statsText.setText(added + " records added, " + updated + " tracks updated this past week!");
					activity.statsText.setVisibility(View.VISIBLE);
				}
			}
			// Reached on every path, including a gone activity or null stats, so the base class's
			// completion handling always runs.
			super.onPostExecute(statsInfo);
		}
	}
}
