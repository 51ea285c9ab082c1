/*
 * Displays a list of chart tracks for a time period picked from a spinner. onCreate inflates the
 * layout, wires up the list and spinner, then attaches listeners. Each spinner selection calls
 * updateCharts, which runs ChartsAsyncTask. That task maps the period label to a chart key and
 * fetches tracks through the activity's ws. Results replace the list adapter's contents, and a
 * null result shows a connection dialog. Tapping a track opens TrackDetailsActivity with the track
 * and its id.
 */
package com.torsanex.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.torsanex.app.R;
import com.torsanex.app.adapters.TrackListAdapter;
import com.torsanex.app.models.Track;
import com.torsanex.app.utilities.ViewHelpers;
import com.torsanex.app.utilities.WebServiceAsyncTask;

import java.util.List;

public class ChartsActivity extends TorsaNexBaseActivity {

	private Spinner timePeriodSpinner;
	private ListView chartsListView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.charts);
		setTitle(R.string.charts_title);
		linkUIElements();
		// linkUIElements must run first, because setListeners dereferences chartsListView and
		// timePeriodSpinner, which are only assigned there.
		setListeners();

	}

	@Override
	protected void linkUIElements() {
		super.linkUIElements();
		showTitleBarButton(LEFT_BUTTON, "Back", new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		chartsListView = (ListView)findViewById(R.id.chartsList);
		// onPostExecute casts this list's adapter back to TrackListAdapter to swap in results, so
		// setting an adapter of another type would break that cast.
		chartsListView.setAdapter(new TrackListAdapter(this, R.layout.charts_list_item));
		ViewHelpers.fixListViewHeaderFooter(chartsListView);
		timePeriodSpinner = (Spinner) findViewById(R.id.timePeriod);
		// doInBackground compares these labels as literal strings, and any label it doesn't
		// recognise falls through to the all-time key "A".
		String[] timePeriodOptions = {"2 weeks", "1 month", "3 months", "1 year", "All time"};
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, timePeriodOptions);
	    timePeriodSpinner.setAdapter(adapter);
	    // Index 0 makes "2 weeks" the default period.
	    timePeriodSpinner.setSelection(0);
	}

	private void setListeners() {

		chartsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Track selectedTrack = (Track)parent.getItemAtPosition(position);
				if(selectedTrack != null) {
					Intent trackDetailsIntent = new Intent(getApplicationContext(), TrackDetailsActivity.class);
					trackDetailsIntent.putExtra("track", selectedTrack);
					trackDetailsIntent.putExtra("trackId", selectedTrack.getId());
					startActivityForResult(trackDetailsIntent, 0);
				}
			}
		});
		
		timePeriodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Each selection starts a new fetch for the label that is now selected.
				updateCharts();				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}});		
	}
	
	private void updateCharts() {
		// The label is read here on the UI thread and handed to the task, so the background work
		// never touches the spinner.
		ChartsAsyncTask asyncTask = new ChartsAsyncTask(this, (String)timePeriodSpinner.getSelectedItem());
		executeAsyncTask(asyncTask);
	}
	
	static class ChartsAsyncTask extends WebServiceAsyncTask<ChartsActivity, List<Track>> {

		private String timePeriod;
		
		public ChartsAsyncTask(ChartsActivity activity, String timePeriod) {
			super(activity);
			this.timePeriod = timePeriod;
		}

		@Override
		protected List<Track> doInBackground(String... params) {
			// Starts at "A" for all time; for example "3 months" fails the first test, then
			// matches the fourth branch and yields "3M".
			String chartsKey = "A";
			
			if(!timePeriod.equals("All time")) {
				if(timePeriod.equals("1 week")) {
					chartsKey = "1W";
				}
				else if(timePeriod.equals("2 weeks")) {
					chartsKey = "2W";
				}
				else if(timePeriod.equals("1 month")) {
					chartsKey = "1M";
				}
				else if(timePeriod.equals("3 months")) {
					chartsKey = "3M";
				}
				else if(timePeriod.equals("1 year")) {
					chartsKey = "1Y";
				}
			}

			// If no activity can be obtained, null is returned and onPostExecute exits early.
			ChartsActivity activity = activityReference.get();
			if(activity != null) {
				return activity.ws.getCharts(chartsKey, this);
			}
			return null;
		}
	
		@Override
		protected void onPostExecute(List<Track> results) {
			ChartsActivity activity = activityReference.get();
			if(activity == null) {
				return;
			}
			
			// A null list shows the connection dialog and leaves the old entries in place, while
			// stopLoading is called only on success.
			if(results != null) {
				((TrackListAdapter)activity.chartsListView.getAdapter()).setList(results);
				// Scrolls back to the first row after the header, so a newly loaded period starts
				// at the top.
				activity.chartsListView.setSelectionAfterHeaderView();
				activity.stopLoading();
			}
			else {
				activity.showConnectionProblemDialog();
			}
			
			// Runs after both the success and the failure paths, but it is skipped when the
			// activity is gone.
			super.onPostExecute(results);
		}

	}
}
