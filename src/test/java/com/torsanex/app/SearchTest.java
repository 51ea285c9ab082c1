/*
 * Robolectric tests of SearchActivity's form and SearchResultsActivity's paged list, each run on a
 * fresh process from HostedCase. Form tests read the intent the form starts without launching it.
 * Result tests launch SearchResultsActivity directly with an intent from query and wait for the
 * pool server's pages to fill the list.
 */
package com.torsanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.torsanex.app.activity.SearchActivity;
import com.torsanex.app.activity.SearchResultsActivity;
import com.torsanex.app.activity.TrackDetailsActivity;
import com.torsanex.app.models.Track;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 5 and 6: the search form and its results. */
public class SearchTest extends HostedCase {

	@Test
	public void noCategoryShowsAToast() {
		Activity search = open(SearchActivity.class);
		// The category rows start checked, so clicking every row leaves none selected.
		for (View row : categoryRows(search)) {
			row.performClick();
		}
		click(search, R.id.searchButton);
		assertEquals("You must select at least one category.", ShadowToast.getTextOfLatestToast());
		// With no category the form starts nothing.
		assertNull(shadowOf(host.app).getNextStartedActivity());
	}

	@Test
	public void keyboardSearchOpensTheResultsWithTheCategoryKeysAndBpmRange() {
		Activity search = open(SearchActivity.class);
		// Unchecking the second row drops "ca" from the nine keys, leaving the eight asserted
		// below.
		categoryRows(search).get(1).performClick();
		((Spinner) search.findViewById(R.id.bpmLowerBound)).setSelection(14);
		EditText text = (EditText) search.findViewById(R.id.textSearchField);
		text.setText("neon");
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Intent results = shadowOf(host.app).getNextStartedActivity();
		assertEquals(SearchResultsActivity.class.getName(), results.getComponent().getClassName());
		assertEquals(Arrays.asList("cd", "ch", "ce", "cp", "cr", "co", "cu", "cn"), results.getSerializableExtra("categoryKeys"));
		assertEquals(70, results.getIntExtra("lowerBpm", -1));
		assertEquals(200, results.getIntExtra("upperBpm", -1));
		assertEquals("neon", results.getStringExtra("searchText"));
		// enter, pressed and released, opens the results once
		text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals(SearchResultsActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(host.app).getNextStartedActivity());
	}

	@Test
	public void resultsComeInPagesOf50AndTheNextLoadsAtTheBottom() throws Exception {
		Activity results = host.launch(SearchResultsActivity.class, query(""));
		ListView list = (ListView) results.findViewById(R.id.searchResultList);
		// The first page holds exactly 50 rows.
		host.waitUntil(() -> list.getAdapter().getCount() == 50);
		assertEquals(View.VISIBLE, list.getVisibility());
		// Selecting the last row loads the next page: 50 plus 14 rows gives 64, sent as the second
		// request with p=2.
		list.setSelection(49);
		host.waitUntil(() -> list.getAdapter().getCount() == 64);
		assertTrue(requests().get(1).contains("p=2"));
		// a page short of 50 is the last
		list.setSelection(63);
		host.idle();
		assertEquals(2, requests().size());
		tapRow(list, 63);
		Intent details = shadowOf(host.app).getNextStartedActivity();
		assertEquals(TrackDetailsActivity.class.getName(), details.getComponent().getClassName());
		// The tapped row's track id is passed as the trackId extra.
		assertEquals(((Track) list.getAdapter().getItem(63)).getId(), details.getIntExtra("trackId", -1));
	}

	@Test
	public void noMatchShowsTheEmptyView() throws Exception {
		Activity results = host.launch(SearchResultsActivity.class, query("nothing matches this"));
		host.waitUntil(() -> results.findViewById(R.id.emptyResults).getVisibility() == View.VISIBLE);
		// With no match, the empty view replaces the list rather than sitting beside it.
		assertEquals(View.GONE, results.findViewById(R.id.searchResultList).getVisibility());
	}

	@Test
	public void aFailedRequestShowsTheConnectionDialog() throws Exception {
		// Stopping the pool server before launch makes the first page request fail.
		host.pool.stop();
		try {
			host.launch(SearchResultsActivity.class, query("neon"));
			host.waitUntil(() -> CONNECTION_PROBLEM.equals(dialogMessage()));
		} finally {
			// Restarting in finally keeps the server up for later tests even when the wait times
			// out.
			host.pool.start(0);
		}
		// The dialog must still be showing after the server is back.
		assertEquals(CONNECTION_PROBLEM, dialogMessage());
	}

	private Intent query(String text) {
		// Nine category keys and a 0 to 200 BPM range; the text decides the match.
		return new Intent(host.app, SearchResultsActivity.class).putExtra("searchText", text)
				.putExtra("categoryKeys", new ArrayList<String>(Arrays.asList("cd", "ca", "ch", "ce", "cp", "cr", "co", "cu", "cn")))
				.putExtra("lowerBpm", 0).putExtra("upperBpm", 200);
	}

	private static List<View> categoryRows(Activity search) {
		List<View> rows = rowsWith(search, R.id.categoryLayout, R.id.checkBox1);
		// Rows are told apart from dividers by their checkbox, and the count check makes a layout
		// change fail here first.
		assertEquals(7, rows.size());
		return rows;
	}
}
