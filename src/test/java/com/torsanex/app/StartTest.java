/*
 * Robolectric tests of the launch path through SplashActivity, HomeActivity and LoginActivity,
 * each run on a fresh process from HostedCase. Tests follow each hand-off by waiting for the
 * current screen to finish and then launching the next started intent with host.next. calls()
 * reduces what the pool server received to the call names.
 */
package com.torsanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.torsanex.app.activity.HomeActivity;
import com.torsanex.app.activity.LoginActivity;
import com.torsanex.app.activity.MainActivity;
import com.torsanex.app.activity.SplashActivity;
import com.torsanex.app.utilities.SavedCredentialsManager;
import com.torsanex.app.utilities.TorsaNexCredentials;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Jobs 1 to 3: the splash, Home and Login. */
public class StartTest extends HostedCase {

	@Test
	public void splashWithoutTokenPreloadsTheCacheAndOpensHome() throws Exception {
		Activity splash = open(SplashActivity.class);
		host.waitUntil(splash::isFinishing);
		assertEquals(HomeActivity.class, host.next().getClass());
		host.waitUntil(() -> calls().contains("pload"));
		// Without a token the splash sends exactly these five calls in this order, ending with
		// pload.
		assertEquals(List.of("stats", "charts", "newrel", "updates", "pload"), calls());
	}

	@Test
	public void splashWithValidTokenOpensMain() throws Exception {
		logIn("djmember", "spin123");
		// The logout clears only the in-memory login, so the saved token must be what the splash
		// uses to log back in.
		ws.logout();
		Activity splash = open(SplashActivity.class);
		host.waitUntil(splash::isFinishing);
		assertEquals(MainActivity.class, host.next().getClass());
		assertTrue(ws.isLoggedIn());
		host.waitUntil(() -> calls().contains("pload"));
	}

	@Test
	public void homeButtonsOpenLoginAndMain() throws Exception {
		Activity home = open(HomeActivity.class);
		click(home, R.id.loginButton);
		assertEquals(LoginActivity.class, host.next().getClass());
		click(home, R.id.guestButton);
		assertEquals(MainActivity.class, host.next().getClass());
	}

	@Test
	public void goodLoginSavesCredentialsOpensMainAndClosesHome() throws Exception {
		Activity home = open(HomeActivity.class);
		click(home, R.id.loginButton);
		Activity login = host.next();
		// The trailing space in the username must be trimmed before the username is saved.
		type(login, "djmember ", "spin123");
		click(login, R.id.loginButton);
		host.waitUntil(login::isFinishing);
		TorsaNexCredentials saved = new SavedCredentialsManager(host.app).getCredentials();
		assertEquals("djmember", saved.username);
		assertEquals(ws.getToken(), saved.token);
		assertEquals(MainActivity.class, host.next().getClass());
		// Delivering the login's RESULT_OK to Home makes Home finish.
		host.returnResult(home, login);
		assertTrue(home.isFinishing());
	}

	@Test
	public void wrongPasswordToastsAndTheUsernameIsPrefilledNextTime() throws Exception {
		Activity login = open(LoginActivity.class);
		type(login, "djmember", "wrong");
		click(login, R.id.loginButton);
		host.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Invalid username or password.", ShadowToast.getTextOfLatestToast());
		// A failed login saves no token.
		assertNull(new SavedCredentialsManager(host.app).getCredentials().token);
		click(login, R.id.cancelButton);
		assertTrue(login.isFinishing());
		Activity again = open(LoginActivity.class);
		// The username is saved even though the login failed, and it is prefilled on the next
		// LoginActivity.
		assertEquals("djmember", ((EditText) again.findViewById(R.id.username)).getText().toString());
	}

	@Test
	public void loginWithTheServerDownShowsTheConnectionDialog() throws Exception {
		Activity login = open(LoginActivity.class);
		type(login, "djmember", "spin123");
		// The server goes down only after the fields are filled, so only the login request fails.
		host.pool.stop();
		try {
			click(login, R.id.loginButton);
			host.waitUntil(() -> CONNECTION_PROBLEM.equals(dialogMessage()));
		} finally {
			host.pool.start(0);
		}
		assertEquals(CONNECTION_PROBLEM, dialogMessage());
		// On a connection failure the login screen stays open and starts nothing.
		assertTrue(!login.isFinishing() && shadowOf(host.app).getNextStartedActivity() == null);
	}

	private void type(Activity login, String username, String password) {
		((EditText) login.findViewById(R.id.username)).setText(username);
		((EditText) login.findViewById(R.id.password)).setText(password);
	}

	private List<String> calls() {
		// A request logged as "stats [params]" becomes "stats", since the call name comes before
		// the first space.
		List<String> calls = new ArrayList<String>();
		for (String request : requests()) {
			calls.add(request.split(" ")[0]);
		}
		return calls;
	}
}
