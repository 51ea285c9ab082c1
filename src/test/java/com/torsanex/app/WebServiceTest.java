/*
 * Tests WebService and WebServiceCache: replies cached by call and parameters, expired entries, a
 * cache read back after initialize, preloading of track details, login result codes with token
 * checks, and how Track splits its featuring field. The requests() counts show whether a call
 * reached the server or was answered from the cache.
 */
package com.torsanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;
import com.torsanex.app.models.Track;
import com.torsanex.app.utilities.WebService;
import com.torsanex.app.utilities.WebServiceCache;

import org.junit.Test;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/** Job 18, the web service's cache, and the rules the catalogue jobs rest on. */
public class WebServiceTest extends HostedCase {

	@Test
	public void aSecondRequestComesFromTheCacheAndANewProcessReadsItBack() {
		HashMap<String, String> stats = ws.getStats();
		List<Track> chart = ws.getCharts("1M", null);
		// Two requests are expected, one for the stats and one for the charts.
		assertEquals(2, requests().size());
		assertEquals(stats, ws.getStats());
		assertEquals(chart.size(), ws.getCharts("1M", null).size());
		// Still two, because both repeats were answered from the cache.
		assertEquals(2, requests().size());

		// Initializing again from the app context reads the cache back from storage, as a new
		// process would.
		WebServiceCache.initialize(host.app);
		WebServiceCache cache = WebServiceCache.getInstance();
		assertEquals(stats, cache.readCache("stats"));
		assertEquals(chart.get(0).getId(), ((List<Track>) cache.readCache("charts", "1M")).get(0).getId());
		// an array parameter is a key by its content
		cache.addToCache("charts", new Date(System.currentTimeMillis() + 60000), new ArrayList<Track>(), new Serializable[] { new String[] { "2W" } });
		assertEquals(new ArrayList<Track>(), cache.readCache("charts", new Serializable[] { new String[] { "2W" } }));
	}

	@Test
	public void preloadFetchesATrackListedTwiceOnceWithItsDateAndNonJsonIsNoAnswer() {
		Track dated = Track.fromJson(JsonParser.parseString("{'id':106,'a':'A','t':'T','b':90,'f':'','z':1700000000}").getAsJsonObject());
		Track undated = Track.fromJson(JsonParser.parseString("{'id':106,'a':'A','t':'T','b':90,'f':''}").getAsJsonObject());
		ws.preLoadTrackCache(List.of(dated, undated));
		// The same id is listed twice, yet only one pload request is made, for r=106.
		assertEquals(List.of("pload [r=106]"), requests());
		// a reply that is not JSON, such as a page of audio
		assertNull(ws.postData("http://" + host.pool.address() + "/preview/106.mp3", new HashMap<String, String>()));
	}

	@Test
	public void anExpiredEntryIsFetchedAgain() {
		ws.getStats();
		// The 2W charts entry expired a second ago, so getCharts goes back to the server.
		WebServiceCache.getInstance().addToCache("charts", new Date(System.currentTimeMillis() - 1000), new ArrayList<Track>(), "2W");
		assertEquals(host.pool.chart("2W").size(), ws.getCharts("2W", null).size());
		// It is the second request because getStats made the first.
		assertTrue(requests().get(1).startsWith("charts"));
	}

	@Test
	public void loginCodesDecideTheLoginState() {
		ws.setDeviceId("android_id");
		assertEquals(WebService.LOGIN_BAD_NOT_REGISTERED, ws.login("nobody", "x"));
		assertEquals(WebService.LOGIN_BAD_PASSWORD, ws.login("djmember", "wrong"));
		// A failed login leaves the user logged out.
		assertFalse(ws.isLoggedIn());
		assertEquals(WebService.LOGIN_GOOD_NOT_POOL_MEMBER, ws.login("visitor", "look789"));
		assertTrue(ws.isLoggedIn() && !ws.isDownloadAllowed());
		ws.login("djmember", "spin123");
		// A second login from the same device id reports the device as already known.
		assertEquals(WebService.LOGIN_GOOD_DEVICE_EXISTS, ws.login("djmember", "spin123"));
		ws.setDeviceId("another phone");
		// A new device id reports another device registered and still grants downloads.
		assertEquals(WebService.LOGIN_GOOD_ANOTHER_DEVICE_REGISTERED, ws.login("djmember", "spin123"));
		assertTrue(ws.isLoggedIn() && ws.isDownloadAllowed());
		String token = ws.getToken();
		ws.setDeviceId("android_id");
		// Back on the first id, the token issued to the other device fails validation and download
		// rights are lost.
		assertFalse(ws.validateToken(token));
		assertFalse(ws.isDownloadAllowed());
	}

	@Test
	public void featuringIsSplitFromFeatAndProd() {
		Track both = track("'(feat Kaya Reed; prod Brisa Kaine)'");
		assertEquals("Kaya Reed", both.getFeaturing());
		assertEquals("Brisa Kaine", both.getProducing());
		// The formatted form keeps both parts, while getFeaturing and getProducing each return one
		// name.
		assertEquals("(feat Kaya Reed; prod Brisa Kaine)", both.getFormattedFeaturing());
		Track producedOnly = track("'(prod Brisa Kaine)'");
		assertEquals("", producedOnly.getFeaturing());
		assertEquals("Brisa Kaine", producedOnly.getProducing());
		Track plain = track("'Kaya Reed'");
		assertEquals("Kaya Reed", plain.getFeaturing());
		// Without a feat or prod marker, the whole text counts as featuring and there is no
		// formatted form.
		assertEquals("", plain.getFormattedFeaturing());
		Track given = track("'(feat Kaya Reed)','p':'Dex Lane'");
		assertEquals("(feat Kaya Reed)", given.getFeaturing());
		assertEquals("Dex Lane", given.getProducing());
		// When p is given, the featuring text is kept as written, and the bpm of 97.2 reads back
		// as 98.
		assertEquals("98", given.getBpm());
	}

	private static Track track(String featuring) {
		return Track.fromJson(JsonParser.parseString("{'id':1,'a':'A','t':'T','b':97.2,'f':" + featuring + "}").getAsJsonObject());
	}
}
