package com.torsanex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torsanex.app.activity.TrackDetailsActivity;
import com.torsanex.app.models.Track;
import com.torsanex.app.utilities.SavedCredentialsManager;
import com.torsanex.app.utilities.WebService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

/** A test run in a new process of the app, on the host and the music pool's stand-in. */
@RunWith(AndroidHost.Runner.class)
public abstract class HostedCase {
	protected static final String CONNECTION_PROBLEM = "There was an error connecting to TorsaNex.";
	protected AndroidHost host;
	protected WebService ws;
	private int firstRequest;

	@Before
	public void startProcess() throws Exception {
		host = new AndroidHost();
		ws = WebService.getInstance(host.app);
		// requests still on their way from an earlier test belong to it
		do {
			firstRequest = host.pool.requests.size();
			Thread.sleep(50);
		} while (firstRequest != host.pool.requests.size());
	}

	/** The requests the music pool received in this test: "call [params]". */
	protected List<String> requests() {
		synchronized (host.pool.requests) {
			return new ArrayList<String>(host.pool.requests.subList(firstRequest, host.pool.requests.size()));
		}
	}

	@After
	public void endProcess() {
		host.close();
	}

	/** A login as LoginActivity makes it, with the token saved for the next screens. */
	protected void logIn(String username, String password) {
		ws.setDeviceId("android_id");
		ws.login(username, password);
		new SavedCredentialsManager(host.app).saveToken(ws.getToken());
	}

	protected <T extends Activity> T open(Class<T> type) {
		return host.launch(type, new Intent(host.app, type));
	}

	protected Track trackFromCharts(int id) {
		for (Track track : ws.getCharts("A", null)) {
			if (track.getId() == id) {
				return track;
			}
		}
		throw new AssertionError("no track " + id);
	}

	protected Intent detailsIntent(Track track) {
		return new Intent(host.app, TrackDetailsActivity.class)
				.putExtra("track", track).putExtra("trackId", track.getId());
	}

	/** Opens a track as the lists do and waits for its details. */
	protected Activity showDetails(int id) throws Exception {
		Activity details = host.launch(TrackDetailsActivity.class, detailsIntent(trackFromCharts(id)));
		host.waitUntil(() -> !versionRows(details).isEmpty());
		return details;
	}

	protected static List<View> versionRows(Activity details) {
		return rowsWith(details, R.id.versionsPlaceholder, R.id.versionType);
	}

	/** The rows of a layout the code fills, told from the dividers between them by a view they hold. */
	protected static List<View> rowsWith(Activity activity, int layoutId, int rowViewId) {
		ViewGroup layout = (ViewGroup) activity.findViewById(layoutId);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i).findViewById(rowViewId) != null) {
				rows.add(layout.getChildAt(i));
			}
		}
		return rows;
	}

	protected void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		host.idle();
	}

	protected static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	/** Taps a list row as a user would. */
	protected void tapRow(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		host.idle();
	}

	/** The texts a screen shows. */
	protected static String shown(Activity activity) {
		return String.join("\n", AndroidHost.texts(activity.getWindow().getDecorView()));
	}
}
