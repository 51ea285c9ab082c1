/*
 * Robolectric tests of the new-releases, charts and track-updates screens, each run on a fresh
 * process from HostedCase. A test opens its screen and waits with host.waitUntil until the pool
 * server's answers fill a list adapter. It then drives the UI with click, setSelection and tapRow,
 * and checks the shown text, the request log from requests() and the intent of the next started
 * activity. A row tap only records the TrackDetailsActivity intent and never launches that screen.
 */
package com.torsanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torsanex.app.activity.ChartsActivity;
import com.torsanex.app.activity.NewReleasesActivity;
import com.torsanex.app.activity.TrackDetailsActivity;
import com.torsanex.app.activity.TrackUpdatesActivity;
import com.torsanex.app.adapters.TrackListAdapter;
import com.torsanex.app.models.Track;

import org.junit.Test;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Jobs 7 to 9: new releases, charts and track updates. */
public class CatalogueTest extends HostedCase {

	@Test
	public void newReleasesPageThroughSevenDaysNewestFirstAndRefreshRefetches() throws Exception {
		Activity releases = open(NewReleasesActivity.class);
		List<ListView> days = dayLists(releases);
		// The pager holds one list per day, today and the six days before it.
		assertEquals(7, days.size());
		// Waits until the seventh page has rows before any date is read.
		host.waitUntil(() -> days.get(6).getAdapter().getCount() > 0);
		TextView date = (TextView) releases.findViewById(R.id.dateText);
		assertEquals(daysAgo(0), date.getText().toString());
		// Day 0 is the newest, so previousDay starts disabled and nextDay moves one day older per
		// click.
		assertFalse(releases.findViewById(R.id.previousDay).isEnabled());
		for (int day = 1; day < 7; day++) {
			click(releases, R.id.nextDay);
			// Each click advances the label by one day: after the loop it shows six days ago, the
			// oldest page.
			assertEquals(daysAgo(day), date.getText().toString());
		}
		// On the oldest page nextDay is disabled; one previousDay click goes back to five days
		// ago.
		assertFalse(releases.findViewById(R.id.nextDay).isEnabled());
		click(releases, R.id.previousDay);
		assertEquals(daysAgo(5), date.getText().toString());
		// The newest day's page must hold the four rows the pool server serves for it.
		assertEquals(4, days.get(0).getAdapter().getCount());

		click(releases, R.id.refreshButton);
		// One request loaded all seven pages, so the refresh makes exactly two, the second again a
		// newrel call.
		host.waitUntil(() -> requests().size() == 2);
		assertTrue(requests().get(1).startsWith("newrel"));
		tapRow(days.get(0), 0);
		assertEquals(TrackDetailsActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void eachChartsPeriodSendsItsKeyAndListsTheRanking() throws Exception {
		Activity charts = open(ChartsActivity.class);
		ListView list = (ListView) charts.findViewById(R.id.chartsList);
		Spinner period = (Spinner) charts.findViewById(R.id.timePeriod);
		// The keys follow the spinner's entries, so selecting index i must send keys[i], for
		// example index 2 sends t=3M.
		String[] keys = { "2W", "1M", "3M", "1Y", "A" };
		for (int i = 0; i < keys.length; i++) {
			period.setSelection(i);
			String key = keys[i];
			// Both the latest request's key and the row count are checked, so an answer still
			// showing from the previous period cannot pass.
			host.waitUntil(() -> requests().size() > 0 && requests().get(requests().size() - 1).contains("t=" + key)
					&& list.getAdapter().getCount() == host.pool.chart(key).size());
			host.idle();
			List<JsonObject> ranking = host.pool.chart(key);
			for (int row = 0; row < ranking.size(); row++) {
				// Rows must follow the ranking order, compared by track id.
				assertEquals(ranking.get(row).get("id").getAsInt(), ((Track) list.getAdapter().getItem(row)).getId());
			}
		}
		// Building row 0 with a null convertView gives a fresh view whose rank label is one-based,
		// "1)".
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("1)", ((TextView) first.findViewById(R.id.chartsRank)).getText().toString());
		tapRow(list, 0);
		// The loop ends on "A", the last key, so the first row must be that chart's top track,
		// passed as the trackId extra.
		assertEquals(host.pool.chart("A").get(0).get("id").getAsInt(),
				shadowOf(host.app).getNextStartedActivity().getIntExtra("trackId", -1));
	}

	@Test
	public void trackUpdatesListTheChangesAndDates() throws Exception {
		Activity updates = open(TrackUpdatesActivity.class);
		ListView list = (ListView) updates.findViewById(R.id.trackUpdatesList);
		host.waitUntil(() -> list.getAdapter().getCount() > 0);
		Track newest = (Track) list.getAdapter().getItem(0);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(newest.getChanges(), ((TextView) row.findViewById(R.id.trackChanges)).getText().toString());
		// A non-empty changes text keeps the equality above from passing on two empty strings.
		assertFalse(newest.getChanges().isEmpty());
		// The row shows the update date as MM/dd/yyyy.
		assertEquals(new SimpleDateFormat("MM/dd/yyyy").format(newest.getLastUpdated()),
				((TextView) row.findViewById(R.id.updatedDate)).getText().toString());
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			// No later row may be newer than row 0, so the list runs newest first.
			assertFalse(((Track) list.getAdapter().getItem(i)).getLastUpdated().after(newest.getLastUpdated()));
		}
		tapRow(list, 0);
		assertEquals(newest.getId(), shadowOf(host.app).getNextStartedActivity().getIntExtra("trackId", -1));
		// a track with no update date shows none
		Track undated = Track.fromJson(JsonParser.parseString("{'id':1,'a':'A','t':'T','b':90,'f':''}").getAsJsonObject());
		// An adapter built directly for one track whose JSON carries an empty date field shows how
		// a row renders without an update date.
		row = new TrackListAdapter(updates, R.layout.track_updates_list_item, new ArrayList<Track>(List.of(undated))).getView(0, null, list);
		assertEquals("", ((TextView) row.findViewById(R.id.updatedDate)).getText().toString());
	}

	private static String daysAgo(int days) {
		// Formats today minus the given days with the default locale's date style, as the screen's
		// date label does; Calendar.add carries across month and year ends.
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, -days);
		return DateFormat.getDateInstance().format(day.getTime());
	}

	/** The day pages inside the horizontal pager. */
	private static List<ListView> dayLists(Activity releases) {
		ViewGroup placeholder = (ViewGroup) releases.findViewById(R.id.horizontalScrollPlaceholder);
		// The pager's view tree is placeholder, then its first child, then that child's first
		// child, whose children are the day lists; a change to that nesting breaks these casts.
		ViewGroup wrapper = (ViewGroup) ((ViewGroup) placeholder.getChildAt(0)).getChildAt(0);
		List<ListView> lists = new ArrayList<ListView>();
		for (int i = 0; i < wrapper.getChildCount(); i++) {
			lists.add((ListView) wrapper.getChildAt(i));
		}
		return lists;
	}
}
