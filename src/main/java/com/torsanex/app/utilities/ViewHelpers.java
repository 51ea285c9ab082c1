package com.torsanex.app.utilities;

import android.widget.ListView;

public class ViewHelpers {
	/**
	 * Adds no header or footer view, so callers may still cast getAdapter() to their own adapter;
	 * it only turns the header and footer dividers off.
	 */
	public static void fixListViewHeaderFooter(ListView listView) {
		listView.setHeaderDividersEnabled(false);
		listView.setFooterDividersEnabled(false);
	}
}
