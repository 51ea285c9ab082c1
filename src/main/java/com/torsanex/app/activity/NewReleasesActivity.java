/*
 * Shows up to seven days of newly released tracks as side-by-side lists in a horizontally paging
 * scroller, moved between with previous and next buttons, flings, or a drag that snaps to the
 * nearest page. onCreate builds seven ListViews, wraps them in the inner DayPagerScrollView, wires
 * the listeners, then starts a background fetch. When the fetch returns a map of dates to tracks,
 * setData sorts the dates newest first, fills one list per date and records those dates, and
 * setDay(0) shows the first page. visibleDay and dates are shared by the buttons, the gesture
 * handling and the async task. Tapping a track opens its details screen.
 */
package com.torsanex.app.activity;

import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torsanex.app.R;
import com.torsanex.app.adapters.TrackListAdapter;
import com.torsanex.app.models.Track;
import com.torsanex.app.utilities.ViewHelpers;
import com.torsanex.app.utilities.WebServiceAsyncTask;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class NewReleasesActivity extends TorsaNexBaseActivity {
	
	private TextView dateText;
	private DateFormat dateFormat;
	private View previousButton;
	private View nextButton;
	private View refreshButton;
	private View refreshProgress;
	
	private DayPagerScrollView horizontalScroller;
	private ArrayList<ListView> listViews;
	
	/**
	 * Index of the page on screen, used for both listViews and dates; after setData, 0 is the
	 * newest date.
	 */
	private int visibleDay = 0;
	/**
	 * Stays null until the first successful load, which is how setDay ignores navigation before
	 * any data exists.
	 */
	private ArrayList<Date> dates;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_releases);

		this.setTitle(R.string.new_releases_title);
				
		linkUIElements();		
		setListeners();

		// The first load is not forced and shows a progress dialog; the refresh button instead
		// forces an update without the dialog.
		updateNewReleases(false, true);
	}
	
	
	@SuppressWarnings("deprecation")
	@Override
	protected void linkUIElements() {
		super.linkUIElements();
		previousButton = findViewById(R.id.previousDay);
		nextButton = findViewById(R.id.nextDay);
		refreshButton = findViewById(R.id.refreshButton);
		refreshProgress = findViewById(R.id.refreshProgress);
		dateText = (TextView)findViewById(R.id.dateText);
		// The label shows today's date until data arrives, and previous starts disabled because
		// page 0 is the first page.
		dateFormat = DateFormat.getDateInstance();
		dateText.setText(dateFormat.format(new Date()));
		previousButton.setEnabled(false);
		
		listViews = new ArrayList<ListView>();
		Display display = getWindowManager().getDefaultDisplay(); 
		// Starting width is the display width minus 15dp on each side, e.g. a 480px screen at
		// density 1.5 gives 480 - 2 * 22.5 = 435px; DayPagerScrollView.onDraw later replaces it
		// with the scroller's own width.
		float marginSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
		int listViewWidth = (int) (display.getWidth() - (2 * marginSize));
		// One list per day; setData fills at most this many, so older dates beyond seven are
		// dropped.
		for (int i = 0; i < 7; i++) {
			ListView listView = new ListView(this);
			ViewHelpers.fixListViewHeaderFooter(listView);
			listView.setAdapter(new TrackListAdapter(this, R.layout.search_result_item));
			
			listView.setLayoutParams(new ViewGroup.LayoutParams(listViewWidth, ViewGroup.LayoutParams.FILL_PARENT));
			
			listViews.add(listView);
		}
		
		// The scroller's constructor adds every entry of listViews, so the lists must be created
		// before this line.
		horizontalScroller = new DayPagerScrollView();
		horizontalScroller.setHorizontalFadingEdgeEnabled(false);
		horizontalScroller.setHorizontalScrollBarEnabled(false);
		
		ViewGroup placeholder = (ViewGroup)findViewById(R.id.horizontalScrollPlaceholder);
		placeholder.addView(horizontalScroller);
		showTitleBarButton(LEFT_BUTTON, "Back", new View.OnClickListener() {
			
			public void onClick(View v) {
				NewReleasesActivity.this.finish();
			}
		});
	}

	
	private void setListeners() {
		previousButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setDay(visibleDay - 1);
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setDay(visibleDay + 1);
			}
		});

		refreshButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				updateNewReleases(true, false);
			}
		});

		// Each list gets its own listener; the tapped track goes to the details screen both as the
		// object and as its id.
		for (ListView listView: listViews) {
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Track selectedTrack = (Track) parent.getItemAtPosition(position);
					if (selectedTrack != null) {
						Intent trackDetailsIntent = new Intent(getApplicationContext(), TrackDetailsActivity.class);
						trackDetailsIntent.putExtra("track", selectedTrack);
						trackDetailsIntent.putExtra("trackId", selectedTrack.getId());
						startActivityForResult(trackDetailsIntent, 0);
					}
				}
			});
		}
	}
	
	
	@Override
	public void startLoading(boolean showProgress) {
		super.startLoading(showProgress);
		// Skips the swap when this runs before linkUIElements has assigned the views.
		if(refreshButton != null) {
			refreshButton.setVisibility(View.GONE);
			refreshProgress.setVisibility(View.VISIBLE);
		}
	}
	
	
	@Override
	protected void stopLoading() {
		super.stopLoading();
		refreshProgress.setVisibility(View.GONE);
		refreshButton.setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * Changes page only when the day is inside the seven lists and a loaded date exists for it. It
	 * updates the date label, sets the buttons for the first, last or middle page, then scrolls so
	 * the page's left edge lines up, e.g. day 2 with a 480px scroller scrolls to x = 960. The
	 * last-page test uses listViews.size(), so with fewer loaded dates next stays enabled and
	 * extra presses fall through the bounds check.
	 */
	private void setDay(int day) {
		// ignore day changes until the dates for that day have been loaded
		if(day >= 0 && day < listViews.size() && dates != null && day < dates.size()) {
			visibleDay = day;
			
			dateText.setText(dateFormat.format(dates.get(visibleDay)));
			
			if(visibleDay == 0) {
				previousButton.setEnabled(false);
				nextButton.setEnabled(true);
			} else if(visibleDay == listViews.size() - 1) {
				previousButton.setEnabled(true);
				nextButton.setEnabled(false);
			} else {
				previousButton.setEnabled(true);
				nextButton.setEnabled(true);
			}
			
			// After onDraw resizes the lists, each page is exactly one scroller width wide, so the
			// offset is the day times that width.
			int featureWidth = horizontalScroller.getMeasuredWidth();
			horizontalScroller.smoothScrollTo(visibleDay * featureWidth, 0);
		}
	}
	
	
	// ASYNC TASK METHODS AND CLASSES
	private void updateNewReleases(boolean forceUpdate, boolean showProgressDialog) {
		NewReleasesAsyncTask asyncTask = new NewReleasesAsyncTask(this, forceUpdate, showProgressDialog);
		executeAsyncTask(asyncTask);
	}
	
	
	/**
	 * Runs the new-releases request off the main thread and reaches the activity only through
	 * activityReference, checking for null each time so nothing touches an activity that is gone.
	 */
	static class NewReleasesAsyncTask extends WebServiceAsyncTask<NewReleasesActivity, Map<Date, List<Track>>> {
		boolean forceUpdate;
			
		public NewReleasesAsyncTask(NewReleasesActivity activity, boolean forceUpdate, boolean showProgressDialog) {
			super(activity, showProgressDialog);
			this.forceUpdate = forceUpdate;
		}
		
		@Override
		protected Map<Date, List<Track>> doInBackground(String... params) {
			NewReleasesActivity activity = activityReference.get();
			// Returns null when the activity is gone, which onPostExecute then treats like a
			// failed fetch.
			return activity != null ? activity.ws.newReleases(forceUpdate, this) : null;
		}
		
		@Override
		protected void onPostExecute(Map<Date, List<Track>> trackData) {
			NewReleasesActivity activity = activityReference.get();
			if(activity != null) {
				// A null result means the fetch failed, so a connection dialog is shown instead of
				// data; loading indicators are stopped in both cases.
				if(trackData != null) {
					activity.horizontalScroller.setData(trackData);
					activity.setDay(0);
				} else {
					activity.showConnectionProblemDialog();
				}
				activity.stopLoading();
			}
			super.onPostExecute(trackData);
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			TorsaNexBaseActivity activity = activityReference.get();
			if(activity == null) {
				// With no activity left, the task cancels itself; otherwise each progress update
				// switches the activity into its loading state.
				cancel(true);
			} else {
				activity.startLoading();
			}
		}
	}
	
	
	/**
	 * Non-static inner class, so it reads listViews, visibleDay and setDay of the enclosing
	 * activity. It holds one horizontal LinearLayout containing the seven lists.
	 */
	class DayPagerScrollView extends HorizontalScrollView {
		
		private static final int SWIPE_THRESHOLD_VELOCITY = 300;
		
		private GestureDetector mGestureDetector;
		
		boolean firstDraw = true;
		
		public DayPagerScrollView() {
			super(NewReleasesActivity.this);
			setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
			
			LinearLayout internalWrapper = new LinearLayout(getContext());
			internalWrapper.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
			internalWrapper.setOrientation(LinearLayout.HORIZONTAL);			
			addView(internalWrapper);			
			
			for (ListView listView: listViews) {
				internalWrapper.addView(listView);
			}				
			
			// A leftward fling (negative velocityX) goes to the next, older day and a rightward
			// one to the previous day, each clamped to the ends; the speed must exceed 300 px/s,
			// otherwise the fling is left unhandled.
			mGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
				
				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					boolean handled = true;
					if (velocityX < 0 && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {						
						setDay(visibleDay < listViews.size() - 1 ? visibleDay + 1 : listViews.size() - 1);			            
					} else if (velocityX > 0 && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
						setDay(visibleDay > 0 ? visibleDay - 1 : 0);						
					} else {
						handled = false;
					}
					return handled;
				}
			});
			 
			setOnTouchListener(new View.OnTouchListener() {
				
				public boolean onTouch(View v, MotionEvent event) {
					boolean handled = true;
					// A fling already handled by the gesture detector ends here. On release or
					// cancel, the drag snaps to the nearest page by rounding: with width 480,
					// scrollX 700 gives (700 + 240) / 480 = 1 and scrollX 730 gives 970 / 480 = 2.
					// Other events return false so the HorizontalScrollView still drags normally.
					if(mGestureDetector.onTouchEvent(event)) {
						// do nothing
					} else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
						int scrollX = getScrollX();
						int featureWidth = v.getMeasuredWidth();
						setDay(((scrollX + (featureWidth / 2)) / featureWidth));		                
					} else {
						handled = false;
					}
					return handled;
				}
			});
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int listViewWidth = this.getWidth();
								
			// On the first draw the real width is known, so each list is set to exactly one
			// scroller width and fills a page; firstDraw stops this repeating.
			if (firstDraw) {
				for (ListView listView: listViews) {
					listView.setLayoutParams(new LinearLayout.LayoutParams(listViewWidth, MarginLayoutParams.FILL_PARENT));
				}
				firstDraw = false;
			}
			super.onDraw(canvas);
		}
		
		
		/**
		 * Sorts the map's keys newest first with a reversed comparator; the TreeSet also drops
		 * dates that compare equal. The first seven dates fill lists 0 to 6 in order and replace
		 * the dates list. Lists past the number of loaded dates keep whatever adapter content they
		 * held before.
		 */
		public void setData(Map<Date, List<Track>> data) {
			TreeSet<Date> sortedDates = new TreeSet<Date>(new Comparator<Date>() {
				public int compare(Date object1, Date object2) {
					return object1.compareTo(object2) * -1;
				}
			});
			sortedDates.addAll(data.keySet());
			
			dates = new ArrayList<Date>();
			int i = 0;
			for (Date date: sortedDates) {
				if(i >= listViews.size()) {
					break;
				}
				dates.add(date);
				((TrackListAdapter)listViews.get(i).getAdapter()).setList(data.get(date));
				i++;
			}
		}
	}
	
}
