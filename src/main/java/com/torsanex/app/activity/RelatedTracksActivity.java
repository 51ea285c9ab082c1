/*
 * Lists the related tracks of the Track passed in the "track" extra, ranked tracks first, and
 * opens a track's details when it is tapped. onCreate reads the extra before linkUIElements
 * because that method uses it for both the header and the list.
 */
package com.torsanex.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.torsanex.app.R;
import com.torsanex.app.adapters.TrackListAdapter;
import com.torsanex.app.models.Track;
import com.torsanex.app.utilities.ViewHelpers;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RelatedTracksActivity extends TorsaNexBaseActivity {

	private TextView trackInfo;
	private ListView relatedTracksListView;
	private Track track;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.related_tracks);
		this.setTitle(R.string.related_tracks_title);
		
		track = (Track)getIntent().getSerializableExtra("track");
		
		linkUIElements();
		setListeners();
	}


	@Override
	protected void linkUIElements() {
		super.linkUIElements();
		showTitleBarButton(LEFT_BUTTON, "Back", new View.OnClickListener() {
			
			public void onClick(View v) {
				RelatedTracksActivity.this.finish();
			}
		});
		
		trackInfo = (TextView)findViewById(R.id.trackInfo);
		trackInfo.setText(track.getArtist() + " - " + track.getTitle());
		
		// Collections.sort reorders whatever list getRelated returns, rather than a separate copy
		// made here.
		List<Track> related = track.getRelated();
		// Ranks 1 to 25 come first, in ascending order, ahead of unranked tracks (rank 0) and ranks
		// above 25, which compare equal to each other. Because Collections.sort is stable, they
		// keep their incoming order.
		Collections.sort(related, new Comparator<Track>() {
			public int compare(Track track1, Track track2) {
				int result = 0;
				int rank1 = track1.getRank();
				int rank2 = track2.getRank();
				// Worked example: ranks [0, 3, 40, 1] sort to [1, 3, 0, 40]. Comparing 0 with 3
				// returns 1, putting 3 first, while 40 against 0 returns 0, so those two keep
				// their order.
				if(rank1 != rank2) {
					if(rank1 > 25 || rank1 == 0) {
						result = (rank2 <= 25 && rank2 != 0) ? 1 : 0;
					} else if(rank2 > 25 || rank2 == 0) {
						result = -1;
					} else {
						result = rank1 < rank2 ? -1 : 1;
					}
				}
				return result;
			}
		});
		relatedTracksListView = (ListView)findViewById(R.id.relatedTracksListView);
		relatedTracksListView.setAdapter(new TrackListAdapter(this, R.layout.related_tracks_list_item, related));
		ViewHelpers.fixListViewHeaderFooter(relatedTracksListView);
	}


	private void setListeners() {
		relatedTracksListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped track goes to the details screen both as the object and as its id.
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
