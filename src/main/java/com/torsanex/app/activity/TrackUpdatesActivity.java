/*
 * Shows the list of track updates, fetched once when the screen opens. onCreate attaches an empty
 * TrackListAdapter to the list and starts TrackUpdatesAsyncTask, which fetches updates through the
 * web service; onPostExecute then hands the result to that adapter. Tapping a row opens
 * TrackDetailsActivity for the chosen track.
 */
package com.torsanex.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torsanex.app.R;
import com.torsanex.app.adapters.TrackListAdapter;
import com.torsanex.app.models.Track;
import com.torsanex.app.utilities.ViewHelpers;
import com.torsanex.app.utilities.WebServiceAsyncTask;

import java.util.List;

public class TrackUpdatesActivity extends TorsaNexBaseActivity {
    private ListView trackUpdatesList;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.track_updates);
        setTitle(R.string.track_updates_title);
        
        linkUIElements();
        
        TrackUpdatesAsyncTask asyncTask = new TrackUpdatesAsyncTask(this);
        // The result is delivered on the main thread, which is busy until onCreate returns, so the
        // listeners set below are in place before the list fills.
        executeAsyncTask(asyncTask);
        
        setListeners();
    }
    
    protected void linkUIElements() {
        super.linkUIElements();
        
        showTitleBarButton(LEFT_BUTTON, "Back", new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }});
        
        trackUpdatesList = (ListView) findViewById(R.id.trackUpdatesList);
        // The adapter starts empty and is read back from the list in onPostExecute rather than
        // kept in a field.
        trackUpdatesList.setAdapter(new TrackListAdapter(this, R.layout.track_updates_list_item));
        ViewHelpers.fixListViewHeaderFooter(trackUpdatesList);
    }
    
    private void setListeners() {
    	trackUpdatesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the adapter at the tapped position; rows with no track are
                // ignored.
                Track selectedTrack = (Track)parent.getItemAtPosition(position);
                if(selectedTrack != null) {
                    Intent intent = new Intent(getApplicationContext(), TrackDetailsActivity.class);
                    intent.putExtra("track", selectedTrack);
                    intent.putExtra("trackId", selectedTrack.getId());
                    startActivityForResult(intent, 0);
                }
            }});
    }
    
    static class TrackUpdatesAsyncTask extends WebServiceAsyncTask <TrackUpdatesActivity, List<Track>> {
        
        public TrackUpdatesAsyncTask(TrackUpdatesActivity activity) {
            super(activity);
        }
        
        protected List<Track> doInBackground(final String... args) {
            TrackUpdatesActivity activity = activityReference.get();
            // If the activity is gone no request is made and null is returned; onPostExecute then
            // also finds no activity and skips the update.
            return activity != null ? activity.ws.getUpdates(this) : null;
        }
    
        protected void onPostExecute(List<Track> updates) {
            TrackUpdatesActivity activity = activityReference.get();
            if(activity != null) {
            	TrackListAdapter adapter = (TrackListAdapter)activity.trackUpdatesList.getAdapter();
            	// Replaces the adapter's contents with the fetched updates before stopLoading is
            	// called.
            	adapter.setList(updates);
                activity.stopLoading();
            }
            super.onPostExecute(updates);
        }
    }
}
