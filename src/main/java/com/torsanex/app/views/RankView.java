/*
 * Shows a rank as a horizontal row of 25 small bars and lights more bars for better ranks. The
 * constructor builds the bars once, and setRank only recolours them.
 */
package com.torsanex.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.torsanex.app.R;

public class RankView extends LinearLayout {
	
	View[] nubViews;

	public RankView(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		
		setOrientation(LinearLayout.HORIZONTAL);
		
		nubViews = new View[25];
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// dp sizes are converted to pixels and truncated by the cast, giving bars 2dp wide and 6dp
		// tall with a 1dp gap on the right.
		int rightMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, metrics);
		int px6dp = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.0f, metrics);
		int px2dp = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0f, metrics);
		
		for (int i = 0; i < nubViews.length; i++) {
			
			View nubView = new View(context);
			nubView.setBackgroundResource(R.color.rank_inactive_color);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(px2dp, px6dp);
			params.setMargins(0, 0, rightMargin, 0);
			nubView.setLayoutParams(params);
			addView(nubView);
			
			nubViews[i] = nubView;
			
		}
		
	}
	
	public void setRank(int rank) {
		
		// ranks 1-25 are stored in inverse
		
		// rank 100 is unranked
		// we'll handle this as 0
		if (rank == 100) {
			rank = 0;
		}
		
		if (rank >= 1 && rank <= 25) {
			// Inversion means rank 1 lights all 25 bars and rank 25 lights one, so rank 3 becomes
			// 23. Values outside 1 to 25 pass through unchanged: 0 or a negative lights none, and
			// 26 to 99 light all.
			rank = 26 - rank;
		}
		
		Log.d("RankView", "rank: " + rank);
		
		// Lights the first rank bars from the left and resets the rest, so a worse new rank clears
		// bars that an earlier call lit.
		for (int i = 0; i < nubViews.length; i++) {
			
			if (i < rank) {
				nubViews[i].setBackgroundResource(R.color.rank_active_color);
			} else {
				nubViews[i].setBackgroundResource(R.color.rank_inactive_color);
			}
			
		}
		
	}
	
}
