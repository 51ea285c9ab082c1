/*
 * Drives the track details screen and the related tracks screen through the HostedCase helpers and
 * checks what they show and what they send to the server. Each test opens one track, mostly by id
 * through showDetails. It then taps buttons or version rows and asserts on view visibility, texts,
 * dialogs, toasts and the records kept in host.pool. Work that finishes off the main thread is
 * awaited with host.waitUntil on a condition, so each assertion runs only after the toast, dialog
 * or row it depends on has appeared.
 */
package com.torsanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.torsanex.app.activity.RelatedTracksActivity;
import com.torsanex.app.activity.TrackDetailsActivity;
import com.torsanex.app.models.Track;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Jobs 10 and 14: track details and related tracks. */
public class TrackDetailsTest extends HostedCase {

	@Test
	public void detailsShowTheTrackOtherInfoVersionsAndRelated() throws Exception {
		// No logIn call comes first here, and the download button is expected gone, unlike the
		// next test, which logs in a member first and finds it visible.
		Activity details = showDetails(106);
		assertEquals("Zuri Vance", text(details, R.id.artistText));
		assertEquals("Echo Waves", text(details, R.id.titleText));
		assertEquals("Kaya Reed", text(details, R.id.featuringText));
		assertEquals("97", text(details, R.id.bpmText));
		assertEquals(View.GONE, details.findViewById(R.id.downloadButton).getVisibility());

		click(details, R.id.showOtherInfo);
		assertEquals(View.VISIBLE, details.findViewById(R.id.otherInfoText).getVisibility());
		assertEquals("Extended mix. Big room intro. Cue in at bar 16.", text(details, R.id.otherInfoText));
		click(details, R.id.hideOtherInfo);
		assertEquals(View.GONE, details.findViewById(R.id.otherInfoText).getVisibility());

		click(details, R.id.showVersionsButton);
		assertEquals(View.VISIBLE, details.findViewById(R.id.versionsPlaceholder).getVisibility());
		// The four version types are expected as one newline-joined text, in this order.
		assertTrue(shown(details).contains("Intro\nInstrumental\nDirty\nAcapella"));
		click(details, R.id.hideVersionsButton);
		assertEquals(View.GONE, details.findViewById(R.id.versionsPlaceholder).getVisibility());

		click(details, R.id.relatedButton);
		// The related button starts another activity, and host.next() returns it so its views can
		// be read.
		Activity related = host.next();
		assertEquals(RelatedTracksActivity.class, related.getClass());
		assertEquals("Zuri Vance - Echo Waves", text(related, R.id.trackInfo));
		// Four rows are expected, the related tracks the server gives for track 106.
		assertEquals(4, ((ListView) related.findViewById(R.id.relatedTracksListView)).getAdapter().getCount());
	}

	@Test
	public void aVersionTapEnablesDownloadForAUserWithDownloadRights() throws Exception {
		logIn("djmember", "spin123");
		Activity details = showDetails(106);
		View download = details.findViewById(R.id.downloadButton);
		// For a member the button shows but stays disabled until a version row is selected.
		assertTrue(download.getVisibility() == View.VISIBLE && !download.isEnabled());
		versionRows(details).get(1).performClick();
		assertTrue(download.isEnabled());
		// A second tap on the same row deselects it, so the button is disabled again and the
		// selection toggles per row.
		versionRows(details).get(1).performClick();
		assertFalse(download.isEnabled());
	}

	@Test
	public void addToQueueAndAVoteReachTheServer() throws Exception {
		logIn("djmember", "spin123");
		Activity details = showDetails(110);
		// back from another app, the screen shows its progress dialog again
		host.leaveAndReturn(details);
		// The queue request shows a ProgressDialog, which must be closed by the time the success
		// toast appears.
		details.findViewById(R.id.queueButton).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		host.waitUntil(() -> "Track added to your website queue".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(progress.isShowing());
		assertTrue(host.pool.queues.get("djmember").contains(110));
		int votes = host.pool.votes.size();
		click(details, R.id.thumbsUp);
		host.waitUntil(() -> "Voted!".equals(ShadowToast.getTextOfLatestToast()));
		// Reading the vote at the index counted before the click picks out exactly the vote this
		// tap added.
		assertEquals("djmember 110 l", host.pool.votes.get(votes));
		// After a vote the opposite thumb is disabled, so the other vote cannot be cast as well.
		assertFalse(details.findViewById(R.id.thumbsDown).isEnabled());
	}

	@Test
	public void thePreviewPlaysAndPauses() throws Exception {
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Every MediaPlayer created during the test is collected, so the count checked below shows
		// whether the screen made one player or one per load.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// opened with a track that has its preview, then refreshed with the details
		Activity details = host.launch(TrackDetailsActivity.class, detailsIntent(ws.getTrackDetails(106, null, null)));
		Dialog loading = ShadowDialog.getLatestDialog();
		// The loading dialog closing marks the end of the refresh with the full details.
		host.waitUntil(() -> !loading.isShowing());
		View play = details.findViewById(R.id.playButton);
		View pause = details.findViewById(R.id.pauseButton);
		assertTrue(play.isEnabled());
		click(details, R.id.playButton);
		host.waitUntil(() -> pause.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, play.getVisibility());
		click(details, R.id.pauseButton);
		assertTrue(play.getVisibility() == View.VISIBLE && pause.getVisibility() == View.GONE);
		// the details' refresh kept the one player, which leaving the screen releases
		assertEquals(1, players.size());
		host.close();
		// END is the state a released MediaPlayer reaches.
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
	}

	@Test
	public void withOnlyAnIdTheDetailsLoad() throws Exception {
		// Only the trackId extra is given, so the screen must fetch the details itself, and the
		// version rows appearing marks that fetch as done.
		Activity details = host.launch(TrackDetailsActivity.class, new Intent(host.app, TrackDetailsActivity.class).putExtra("trackId", 106));
		host.waitUntil(() -> !versionRows(details).isEmpty());
		assertEquals("Zuri Vance", text(details, R.id.artistText));
	}

	@Test
	public void withoutAnIdTheScreenSaysInvalidTrackId() {
		Activity details = open(TrackDetailsActivity.class);
		// open gives the screen no track, and it answers with this alert.
		assertEquals("Invalid Track ID.", dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// host.idle() runs the queued main-thread work, so the finish started by the OK button has
		// taken effect.
		host.idle();
		assertTrue(details.isFinishing());
	}

	@Test
	public void relatedTracksRanked1To25ComeFirstInOrder() throws Exception {
		// JsonParser reads the single-quoted JSON leniently. The k values 0, 100, 7, 100, 25 and 1
		// give the order checked below: k 1, 7 and 25 lead in ascending order (ids 15, 12, 14),
		// then the ids with k 0 and 100 follow in their given order (10, 11, 13).
		Track track = Track.fromJson(JsonParser.parseString("{'id':1,'a':'A','t':'T','b':90,'f':'','r':["
				+ "{'r':10,'t':'x','a':'y','k':0},{'r':11,'t':'x','a':'y','k':100},{'r':12,'t':'x','a':'y','k':7},{'r':13,'t':'x','a':'y','k':100},"
				+ "{'r':14,'t':'x','a':'y','k':25},{'r':15,'t':'x','a':'y','k':1}]}").getAsJsonObject());
		Activity related = host.launch(RelatedTracksActivity.class,
				new Intent(host.app, RelatedTracksActivity.class).putExtra("track", track));
		ListView list = (ListView) related.findViewById(R.id.relatedTracksListView);
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			order.add(((Track) list.getAdapter().getItem(i)).getId());
		}
		assertEquals(List.of(15, 12, 14, 10, 11, 13), order);
		tapRow(list, 0);
		// Tapping the first row starts the details screen for that track, passed as the trackId
		// extra.
		assertEquals(15, shadowOf(host.app).getNextStartedActivity().getIntExtra("trackId", -1));
	}

	/**
	 * The view with this id must be a TextView, or the cast throws.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
