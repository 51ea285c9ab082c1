/*
 * Binds a list of Track objects to list rows and can add one extra row, drawn from a separate
 * progress layout, after the last track. When the progress flag is on, getCount reports one row
 * more than there are tracks, and getView gives that position (equal to the list size) the
 * progress layout. Every other position is bound from the track at that index. addToList, setList
 * and the two progress toggles each call notifyDataSetChanged so the list view redraws with the
 * new count.
 */
package com.torsanex.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torsanex.app.R;
import com.torsanex.app.models.Track;
import com.torsanex.app.views.RankView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

// Show a list of Tracks in a ListView
public class TrackListAdapter extends BaseAdapter {
	
	private int layoutId;
	/**
	 * Must be set through setProgressLayoutId before showProgressAtBottom, because getView
	 * inflates this id for the progress row.
	 */
	private int progressLayoutId;
	private boolean showBottomProgress = false;
	private List<Track> tracks;
	private Context context;
	
	public TrackListAdapter(Context context, int layoutId) {
		tracks = new ArrayList<Track>();
		this.layoutId = layoutId;
		this.context = context;
	}
	
	/**
	 * The caller's list is kept by reference, so a later addToList appends into that same list.
	 */
	public TrackListAdapter(Context context, int layoutId, List<Track> tracks) {
		this.tracks = tracks;
		this.layoutId = layoutId;
		this.context = context;
	}
	
	public void showProgressAtBottom() {
		showBottomProgress = true;
		notifyDataSetChanged();
	}
	
	public void hideProgressAtBottom() {
		showBottomProgress = false;
		notifyDataSetChanged();
	}

	public void setProgressLayoutId(int layoutId) {
		progressLayoutId = layoutId;
	}
	
	public void addToList(List<Track> tracks) {
		this.tracks.addAll(tracks);
		notifyDataSetChanged();
	}
	
	/**
	 * Passing null is allowed here: getCount then reports 0 rows, even while the progress flag is
	 * on.
	 */
	public void setList(List<Track> tracks) {
		this.tracks = tracks;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// Example: with 10 tracks and the progress row shown this returns 11, and position 10
		// becomes the progress row.
		if (tracks == null)
			return 0;
		else
			if (showBottomProgress)
				return tracks.size() + 1;
			else
				return tracks.size();
	}
	
	@Override
	public Object getItem(int position) {
		// Position tracks.size() is the progress row, which has no Track, so it yields null.
		if (position >= tracks.size())
			return null;
		else
			return tracks.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift whenever the list changes, which matches
		// hasStableIds returning false.
		return position;
	}
	
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		
		// The progress row is inflated fresh on every call and never reuses convertView.
		if (showBottomProgress && position == tracks.size()) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(progressLayoutId, parent, false);
			
		} else {
		    // A recycled view without a trackTitle child, such as a former progress row, cannot
		    // hold track data, so it is replaced by a freshly inflated row.
		    if (v == null || v.findViewById(R.id.trackTitle) == null) {
		        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        v = inflater.inflate(layoutId, parent, false);
		    }
	
		    final Track track = tracks.get(position);
		    
	        TextView textView = (TextView) v.findViewById(R.id.trackTitle);
	        if (textView != null) {
		        textView.setText(track.getTitle());
		        // Selecting the TextView is what lets a marquee-ellipsized label scroll.
		        textView.setSelected(true);
	        }
	        
	        textView = (TextView) v.findViewById(R.id.trackArtist);
	        if (textView != null) {
		        // The artist and the formatted featuring text are joined with a space, so an empty
		        // featuring text leaves a trailing space.
		        textView.setText(track.getArtist() + " " + track.getFormattedFeaturing());
		        textView.setSelected(true);
	        }
	        
	        textView = (TextView) v.findViewById(R.id.trackBpm);
	        if (textView != null) {
	        	textView.setText(track.getBpm() + " BPM");
	        }
	        
	        RankView rankView = (RankView) v.findViewById(R.id.rankView);
	        if (rankView != null)
	        	rankView.setRank(track.getRank());
	        
	        textView = (TextView) v.findViewById(R.id.trackChanges);
	        if (textView != null) {
	        	textView.setText(track.getChanges());
	        	textView.setSelected(true);
	        }
	        
	        textView = (TextView) v.findViewById(R.id.chartsRank);
	        if (textView != null) {
	        	// The chart number is one-based: position 0 shows "1)".
	        	textView.setText((position + 1) + ")");
	        }
	        
	    	textView = (TextView) v.findViewById(R.id.updatedDate);
	        if (textView != null) {
	        	// Dates show as month/day/year, and a track with no lastUpdated shows an empty
	        	// label.
	        	SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
	        	textView.setText(track.getLastUpdated() == null ? "" : df.format(track.getLastUpdated()));
	        }
		}
		
		return v;
	}
}
