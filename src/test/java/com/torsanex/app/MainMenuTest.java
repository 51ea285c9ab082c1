/*
 * Robolectric tests of MainActivity's menu, HelpActivity, the search key and the default crash
 * handler, each run on a fresh process from HostedCase. Login state comes from logIn with one of
 * two accounts the pool server accepts: listener lacks transfer rights and djmember has them. Menu
 * clicks are checked through the intent of the next started activity without launching it, except
 * where host.next launches it.
 */
package com.torsanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.google.gson.JsonObject;
import com.torsanex.app.activity.ChartsActivity;
import com.torsanex.app.activity.HelpActivity;
import com.torsanex.app.activity.HomeActivity;
import com.torsanex.app.activity.MainActivity;
import com.torsanex.app.activity.NewReleasesActivity;
import com.torsanex.app.activity.PreferencesActivity;
import com.torsanex.app.activity.SearchActivity;
import com.torsanex.app.activity.TrackUpdatesActivity;
import com.torsanex.app.activity.TransferStatusActivity;
import com.torsanex.app.utilities.SavedCredentialsManager;

import org.junit.Test;

import java.util.HashMap;

/** Jobs 4, 16, 17 and 19: the main menu, Help, the search key and crash reporting. */
public class MainMenuTest extends HostedCase {

	@Test
	public void statsLineAndNoTransfersForAUserWithoutDownloadRights() throws Exception {
		logIn("listener", "hear456");
		Activity main = open(MainActivity.class);
		View stats = main.findViewById(R.id.statsText);
		host.waitUntil(() -> stats.getVisibility() == View.VISIBLE);
		// The expected line is built from the counts the pool server itself answers to stats with
		// no parameters, so it does not depend on fixed numbers.
		JsonObject counts = host.pool.answer("stats", new HashMap<String, String>()).getAsJsonObject();
		assertTrue(shown(main).contains(counts.get("w").getAsInt() + " records added, " + counts.get("u").getAsInt()
				+ " tracks updated this past week!"));
		// A user without download rights gets no transfer status button, and the left button reads
		// Logout while logged in.
		assertEquals(View.GONE, main.findViewById(R.id.transferStatusButton).getVisibility());
		assertEquals("Logout", leftButton(main).getText().toString());
	}

	@Test
	public void logoutClearsTheTokenAndOpensHome() throws Exception {
		logIn("djmember", "spin123");
		Activity main = open(MainActivity.class);
		assertEquals(View.VISIBLE, main.findViewById(R.id.transferStatusButton).getVisibility());
		leftButton(main).performClick();
		// Logging out must remove the saved token, not only the in-memory login.
		assertNull(new SavedCredentialsManager(host.app).getCredentials().token);
		assertTrue(!ws.isLoggedIn() && main.isFinishing());
		assertEquals(HomeActivity.class, host.next().getClass());
	}

	@Test
	public void guestMenuOpensEachScreenAndHomeGoesBack() throws Exception {
		logIn("djmember", "spin123");
		Activity main = open(MainActivity.class);
		// This array and screens are parallel: button i must start screens[i], so a new menu entry
		// needs an entry in both.
		int[] buttons = { R.id.searchButton, R.id.newReleasesButton, R.id.chartsButton, R.id.trackUpdatesButton,
				R.id.transferStatusButton, R.id.helpButton, R.id.preferencesButton };
		Class<?>[] screens = { SearchActivity.class, NewReleasesActivity.class, ChartsActivity.class,
				TrackUpdatesActivity.class, TransferStatusActivity.class, HelpActivity.class, PreferencesActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			click(main, buttons[i]);
			// Reading each intent takes it off the queue, so the next iteration sees only its own
			// click.
			assertEquals(screens[i].getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
		}
		click(main, R.id.podcastsButton);
		Intent podcasts = shadowOf(host.app).getNextStartedActivity();
		// Podcasts opens an external view intent for the URL stored in the resources.
		assertEquals(Intent.ACTION_VIEW, podcasts.getAction());
		assertEquals(main.getString(R.string.torsanex_podcast_url), podcasts.getDataString());

		// After the logout a new MainActivity labels the left button Home, and clicking it only
		// finishes the screen.
		ws.logout();
		Activity guest = open(MainActivity.class);
		assertEquals("Home", leftButton(guest).getText().toString());
		leftButton(guest).performClick();
		assertTrue(guest.isFinishing());
	}

	@Test
	public void helpShowsTheHelpTextsAndBackCloses() throws Exception {
		Activity help = open(HelpActivity.class);
		String shown = shown(help);
		// The title must appear among the texts shown on screen, as well as the help strings
		// checked below.
		assertTrue(shown.contains(help.getString(R.string.help_title)));
		for (int id : new int[] { R.string.torsanex_help_description_1, R.string.torsanex_help_search,
				R.string.torsanex_help_transfers, R.string.torsanex_version }) {
			assertTrue(shown.contains(help.getString(id)));
		}
		leftButton(help).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void searchKeyOpensSearchFromAnyScreen() throws Exception {
		Activity help = open(HelpActivity.class);
		// what Android calls for the search key
		assertTrue(help.onSearchRequested());
		assertEquals(SearchActivity.class, host.next().getClass());
	}

	@Test
	public void everyScreenRegistersTheCrashReporter() {
		// Clearing the handler first means the check passes only if opening Home installs it.
		Thread.setDefaultUncaughtExceptionHandler(null);
		open(HomeActivity.class);
		assertEquals("com.nullwire.trace.ExceptionHandler$TraceHandler",
				Thread.getDefaultUncaughtExceptionHandler().getClass().getName());
	}

	private static Button leftButton(Activity activity) {
		// The title bar's left button, which the screens label Logout, Home or Back.
		return (Button) activity.getWindow().getDecorView().findViewById(R.id.leftButton);
	}
}
