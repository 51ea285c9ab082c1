/*
 * Shows paged search results for a query, category keys and BPM range passed in the launching
 * intent. onCreate reads the criteria and requests page 1, and the scroll listener requests each
 * later page when the last row comes into view. SearchAsyncTask appends each page's results to the
 * adapter and decides whether another page exists. nextPage and searchInProgress are the shared
 * state: nextPage names the page to fetch next and is 0 once the end is reached or a request
 * fails, and searchInProgress keeps at most one request running. Tapping a row opens
 * TrackDetailsActivity for that track.
 */
package com.torsanex.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torsanex.app.R;
import com.torsanex.app.adapters.TrackListAdapter;
import com.torsanex.app.models.Track;
import com.torsanex.app.utilities.ViewHelpers;
import com.torsanex.app.utilities.WebServiceAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class SearchResultsActivity extends TorsaNexBaseActivity {
    
    private String searchText;
    private ArrayList<String> categoryKeys;
    private int lowerBpm;
    private int upperBpm;
    /**
     * Page to request next, starting at 1; 0 means no further pages will be loaded.
     */
    private int nextPage = 1;
    /**
     * Set when a request starts and cleared in onPostExecute, so repeated onScroll calls do not
     * start overlapping requests.
     */
    private boolean searchInProgress = false;

    private ListView searchResultList;
    private View emptyResultsView;
    private TrackListAdapter searchResultAdapter;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_results);
        setTitle(R.string.search_results_title);
        
        Intent intent = getIntent();
        searchText = intent.getStringExtra("searchText");
        // Unchecked cast; the extra must have been put as a serializable ArrayList of strings.
        categoryKeys = (ArrayList<String>)intent.getSerializableExtra("categoryKeys");
        // Missing BPM extras fall back to 0.
        lowerBpm = intent.getIntExtra("lowerBpm", 0);
        upperBpm = intent.getIntExtra("upperBpm", 0);
        
        linkUIElements();
        setListeners();
        
        // Page 1 is fetched here; later pages come only from scrolling.
        loadNextPage();
    }
    
    protected void linkUIElements() {
    	super.linkUIElements();
    	
    	showTitleBarButton(LEFT_BUTTON, "Back", new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }});
    	
    	emptyResultsView = findViewById(R.id.emptyResults);
    	searchResultList = (ListView)findViewById(R.id.searchResultList);
        searchResultAdapter = new TrackListAdapter(this, R.layout.search_result_item);
        searchResultAdapter.setProgressLayoutId(R.layout.search_progress_list_item);
        searchResultList.setAdapter(searchResultAdapter);
        ViewHelpers.fixListViewHeaderFooter(searchResultList);
    }
    
    private void setListeners() {
    	searchResultList.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// visibleItemCount is 0 before the list has laid out any rows, so that case is
				// skipped; once nextPage is 0 nothing more is loaded.
				if(hasNextPage() && visibleItemCount > 0) {
					// True when the last row is on screen, e.g. rows 30 to 49 visible in a list of
					// 50 gives 30 + 20 = 50. onScroll keeps firing while at the bottom, so
					// loadNextPage relies on searchInProgress to ignore the repeats.
					if(firstVisibleItem + visibleItemCount == totalItemCount) {
						searchResultAdapter.showProgressAtBottom();
						loadNextPage();
					}
				}
			}
		});
    	
    	searchResultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Track selectedTrack = (Track)parent.getItemAtPosition(position);
                if(selectedTrack != null) {
                    
                    Intent intent = new Intent(getApplicationContext(), TrackDetailsActivity.class);
                    intent.putExtra("track", selectedTrack);
                    intent.putExtra("trackId", selectedTrack.getId());
                    
                    startActivityForResult(intent, 0);
                }
			}
		});
    }
    
    private boolean hasNextPage() {
    	return nextPage != 0;
    }
    
    private void loadNextPage() {
    	if(hasNextPage() && !searchInProgress) {
    		searchInProgress = true;
    		SearchAsyncTask asyncTask = new SearchAsyncTask(this);
            executeAsyncTask(asyncTask);
    	}
    }
    
    static class SearchAsyncTask extends WebServiceAsyncTask<SearchResultsActivity, List<Track>> {
        public SearchAsyncTask(SearchResultsActivity activity){
            super(activity);
        }
        @Override
        protected List<Track> doInBackground(final String... args) {
            SearchResultsActivity activity = activityReference.get();
            List<Track> response = null;
            if(activity != null) {
                // Reads the activity's criteria and current nextPage; the page number is advanced
                // only in onPostExecute, after this request finishes.
                response = activity.ws.search(activity.searchText, activity.categoryKeys,
                        activity.lowerBpm, activity.upperBpm, activity.nextPage, this);
            }
            return response;
        }

        protected void onPostExecute(List<Track> searchResults) {
            SearchResultsActivity activity = activityReference.get();
            if(activity != null) {
            	if(searchResults != null) {
                	// Only the first page decides which of the empty view and the list is made
                	// visible; later pages just append.
                	if(activity.nextPage == 1) {
                		if(searchResults.size() == 0) {
                			activity.emptyResultsView.setVisibility(View.VISIBLE);
                		}
                		else {
                			activity.searchResultList.setVisibility(View.VISIBLE);
                		}
                	}
                	activity.searchResultAdapter.addToList(searchResults);
                	
                	// a full page of 50 means more results may follow
                	if(searchResults.size() == 50) {
                		// Example: 50 rows on page 1 make nextPage 2; 17 rows on page 2 then set
                		// it to 0 below, and scrolling stops loading.
                		activity.nextPage++;
                	}
                	else {
                		activity.nextPage = 0;
                	}
                }
                else {
                	activity.showConnectionProblemDialog();
                	// A failed request, seen as a null result, also ends paging, so scrolling to
                	// the bottom will not retry.
                	activity.nextPage = 0;
                }
            	
            	activity.stopLoading();
            	activity.searchResultAdapter.hideProgressAtBottom();
            	// Cleared last, after the footer is hidden, so the next bottom scroll can start
            	// the following page.
            	activity.searchInProgress = false;
            }
            super.onPostExecute(searchResults);
        }
    }
}
