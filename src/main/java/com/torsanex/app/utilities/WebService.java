/*
 * Client for a remote web service: each public call posts form fields to the base URL plus a query
 * suffix through postData and turns the JSON reply into tracks, maps or status codes. One shared
 * instance holds the login state (token, tokenValid, downloadAllowed), which login, validateToken
 * and logout set and which queue, rating and detail calls send as the "t" field. Read calls first
 * look in a WebServiceCache created lazily from the last context given to getInstance, show
 * loading through the optional task only on a miss, and store fresh results with a lifetime.
 * preLoadCache chains those reads and then bulk-loads track details into the same cache.
 */
package com.torsanex.app.utilities;

import android.content.Context;
import android.util.Log;

import com.torsanex.app.models.Track;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class WebService {
	/**
	 * The base endpoint can be replaced through the torsanex.base_url system property, read once
	 * when the class loads; every suffix below is appended to it.
	 */
	private static final String BASE_URL = System.getProperty("torsanex.base_url", "https://www.musicpool.example/ws.aspx");
	private static final String LOGIN_EXT = "?authlogin";
	private static final String AUTHENTICATE_TOKEN_EXT = "?authval";
	private static final String ADD_TO_QUEUE_EXT = "?queue";
	private static final String UPDATES_EXT = "?updates";
	private static final String NEW_RELEASES_EXT = "?newrel";
	private static final String SEARCH_EXT = "?search";
	private static final String TRACK_DETAILS_EXT = "?detail";
	private static final String BULK_DETAILS_EXT = "?pload";
	private static final String RATE_TRACK_EXT = "?review";
	private static final String CHARTS_EXT = "?charts";
	private static final String STATS_EXT = "?stats";

	/**
	 * Status the queue endpoint returns in "s" on success; any other value makes addToQueue return
	 * false.
	 */
	public static final int ADD_TO_QUEUE_SUCCESS = 0;

	/**
	 * LOGIN_ERROR is produced locally when the reply lacks "s"; the other values are read from the
	 * reply, and 0 to 3 count as logged in.
	 */
	public static final int LOGIN_ERROR = -1;
	public static final int LOGIN_GOOD_DEVICE_EXISTS = 0;
	public static final int LOGIN_GOOD_DEVICE_ADDED = 1;
	public static final int LOGIN_GOOD_ANOTHER_DEVICE_REGISTERED = 2;
	public static final int LOGIN_GOOD_NOT_POOL_MEMBER = 3;
	public static final int LOGIN_BAD_PASSWORD = 5;
	public static final int LOGIN_BAD_NOT_REGISTERED = 6;

	/**
	 * Values for the "e" field sent by rateTrack.
	 */
	public static final String LIKE = "l";
	public static final String DISLIKE = "e";

	/**
	 * Returned by login when postData yields null, kept apart from every server status.
	 */
	public static final int CONNECTION_ERROR = -2;

	/**
	 * Cache names, combined with each call's parameters so results of different endpoints are
	 * stored apart.
	 */
	private static final String CACHE_WS_NAME_SEARCH = "search";
	private static final String CACHE_WS_NAME_CHARTS = "charts";
	private static final String CACHE_WS_NAME_UPDATES = "track updates";
	private static final String CACHE_WS_NAME_NEW_RELEASES = "new releases";
	private static final String CACHE_WS_NAME_TRACK_DETAILS = "track details";
	private static final String CACHE_WS_NAME_STATS = "stats";

	/**
	 * Created eagerly; with the private constructor, getInstance is the only way to reach it.
	 */
	private static WebService instance = new WebService();
	private Context context;

	private String token = null;

	/**
	 * Built on first use by getCache, so getInstance must have supplied a context before any
	 * cached call.
	 */
	private WebServiceCache instanceCache;
	private boolean tokenValid = false;
	private boolean downloadAllowed = false;
	private String deviceId;

	private WebService() {
	}

	/**
	 * Initializes the shared WebServiceCache with the current context the first time a read needs
	 * it; later calls reuse it even if getInstance has since brought a different context.
	 */
	private WebServiceCache getCache() {
		if (instanceCache != null) {
			return instanceCache;
		} else {
			WebServiceCache.initialize(context);
			instanceCache = WebServiceCache.getInstance();
			return instanceCache;
		}
	}

	/**
	 * Each call replaces the stored context, so the instance keeps the most recent one passed.
	 */
	public static WebService getInstance(Context context) {
		instance.context = context;
		return instance;
	}

	/**
	 * Checks a token together with the device id. A null reply returns false and leaves all state
	 * as it was; otherwise "v" and "d" equal to "1" set tokenValid and downloadAllowed, and the
	 * token is stored only when valid, so an invalid one clears tokenValid but leaves any earlier
	 * token in place.
	 */
	public boolean validateToken(String token) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("t", token);
		params.put("d", deviceId);

		JsonObject json = (JsonObject) postData(BASE_URL
				+ AUTHENTICATE_TOKEN_EXT, params);
		if (json == null) {
			return false;
		}

		this.tokenValid = "1".equals(json.getAsJsonPrimitive("v").getAsString());
		this.downloadAllowed = "1".equals(json.getAsJsonPrimitive("d")
				.getAsString());

		if (this.tokenValid) {
			this.token = token;
		}

		return this.tokenValid;
	}

	/**
	 * Sends username, password and device id. No reply gives CONNECTION_ERROR and a reply without
	 * "s" gives LOGIN_ERROR, both after logout. Statuses 0 to 3 store the returned token and
	 * download flag; any other status, such as 5 or 6, logs out and is returned as received.
	 */
	public int login(String username, String password) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("u", username);
		params.put("p", password);
		params.put("d", deviceId);

		JsonObject json = (JsonObject) postData(BASE_URL + LOGIN_EXT, params);

		if (json == null) {
			logout();
			return CONNECTION_ERROR;
		}
		if (!json.has("s")) {
			logout();
			return LOGIN_ERROR;
		}
		// Log only the status so the returned token stays out of the log
		Log.d("WebService", "Login status: " + json.get("s"));
		// getAsInt throws if "s" is not numeric; the check above only confirms it is present.
		int status = json.getAsJsonPrimitive("s").getAsInt();
		if (status == LOGIN_GOOD_ANOTHER_DEVICE_REGISTERED
				|| status == LOGIN_GOOD_DEVICE_ADDED
				|| status == LOGIN_GOOD_DEVICE_EXISTS
				|| status == LOGIN_GOOD_NOT_POOL_MEMBER) {
			this.token = json.getAsJsonPrimitive("t").getAsString();
			this.tokenValid = true;
			this.downloadAllowed = json.getAsJsonPrimitive("d").getAsString()
					.equals("1");
		} else {
			logout();
		}
		return status;
	}

	/**
	 * Clears all three login fields together; login calls this on every failed outcome.
	 */
	public void logout() {
		this.token = null;
		this.tokenValid = false;
		this.downloadAllowed = false;
	}

	public boolean isLoggedIn() {
		return tokenValid;
	}

	public boolean isDownloadAllowed() {
		return downloadAllowed;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	/**
	 * Queues a track with the current token; true only when the reply has "s" equal to
	 * ADD_TO_QUEUE_SUCCESS, false for no reply or a reply without "s".
	 */
	public boolean addToQueue(int trackId) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("r", "" + trackId);
		params.put("t", token);

		JsonObject json = (JsonObject) postData(BASE_URL + ADD_TO_QUEUE_EXT,
				params);

		if (json != null) {
			if (json.has("s")) {
				return (json.getAsJsonPrimitive("s").getAsInt() == ADD_TO_QUEUE_SUCCESS);
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Returns cached results for this exact mix of text, categories, bpm range and page, or
	 * fetches them. The callback shows loading only on a miss, so cached pages show no spinner.
	 * Fetched results are stored for one day (1 with Calendar.DATE); a failed request returns null
	 * and stores nothing.
	 */
	public List<Track> search(String searchText,
			ArrayList<String> categoryKeys, int lowerBpm, int upperBpm,
			int page, WebServiceAsyncTask<?, ?> loadingCallback) {
		WebServiceCache cache = getCache();
		ArrayList<Track> cacheResult = (ArrayList<Track>) cache.readCache(CACHE_WS_NAME_SEARCH, searchText, categoryKeys,
				lowerBpm, upperBpm, page);

		if (cacheResult != null) {
			return cacheResult;
		}

		if (loadingCallback != null) {
			loadingCallback.showLoading();
		}

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("s", searchText);
		params.put("sb", "" + lowerBpm);
		params.put("eb", "" + upperBpm);
		params.put("p", "" + page);
		// Each category key becomes its own form field set to "1"; a key equal to "s", "sb", "eb"
		// or "p" would replace that field.
		for (String categoryKey : categoryKeys) {
			params.put(categoryKey, "1");
		}

		JsonArray jsonArray = (JsonArray) postData(BASE_URL + SEARCH_EXT,
				params);
		if (jsonArray != null) {
			ArrayList<Track> result = Track.trackListFromJson(jsonArray);
			// The array lists the same values in the same order as the readCache call above, so a
			// later read with these arguments finds this entry.
			cache.addToCache(CACHE_WS_NAME_SEARCH,
					1,
					Calendar.DATE,
					result,
					new Serializable[] { searchText, categoryKeys, lowerBpm, upperBpm, page });
			return result;
		}

		return null;
	}

	/**
	 * Tracks for one chart key, stored for one day per key; preLoadCache asks for "2W".
	 */
	public List<Track> getCharts(String chartsKey,
			WebServiceAsyncTask<?, ?> loadingCallback) {
		WebServiceCache cache = getCache();
		ArrayList<Track> cacheResult = (ArrayList<Track>) cache.readCache(CACHE_WS_NAME_CHARTS,
				chartsKey);

		if (cacheResult != null) {
			return cacheResult;
		}

		if (loadingCallback != null) {
			loadingCallback.showLoading();
		}

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("t", chartsKey);

		JsonArray jsonArray = (JsonArray) postData(BASE_URL + CHARTS_EXT,
				params);

		if (jsonArray == null) {
			return null;
		}
		ArrayList<Track> result = Track.trackListFromJson(jsonArray);
		cache.addToCache(CACHE_WS_NAME_CHARTS,
				1,
				Calendar.DATE,
				result,
				new Serializable[] { chartsKey });
		return result;
	}

	/**
	 * Updated tracks, stored for one hour under a key with no parameters, so every caller shares
	 * one entry.
	 */
	public List<Track> getUpdates(WebServiceAsyncTask<?, ?> loadingCallback) {
		WebServiceCache cache = getCache();
		ArrayList<Track> cacheResult = (ArrayList<Track>) cache.readCache(CACHE_WS_NAME_UPDATES);

		if (cacheResult != null) {
			return cacheResult;
		}

		if (loadingCallback != null) {
			loadingCallback.showLoading();
		}

		HashMap<String, String> params = new HashMap<String, String>();
		JsonArray jsonArray = (JsonArray) postData(BASE_URL + UPDATES_EXT,
				params);

		if (jsonArray == null) {
			return null;
		}
		ArrayList<Track> result = Track.trackListFromJson(jsonArray);
		cache.addToCache(CACHE_WS_NAME_UPDATES,
				1,
				Calendar.HOUR,
				result,
				new Serializable[] {});
		return result;
	}

	/**
	 * forceUpdate skips the cache read, but the fresh result still replaces the stored one, which
	 * lasts five minutes.
	 */
	public Map<Date, List<Track>> newReleases(boolean forceUpdate, WebServiceAsyncTask<?,?> loadingCallback) {
		WebServiceCache cache = getCache();
		if (!forceUpdate) {
			Map<Date, List<Track>> cacheResult = (Map<Date, List<Track>>) cache.readCache(CACHE_WS_NAME_NEW_RELEASES);
			if (cacheResult != null) {
				return cacheResult;
			}
		}

		if (loadingCallback != null) {
			loadingCallback.showLoading();
		}

		HashMap<String, String> params = new HashMap<String, String>();
		HashMap<Date, List<Track>> result = new HashMap<Date, List<Track>>();
		// Reply dates come as month/day/year strings; each parsed date becomes the map key for
		// that day's tracks.
		SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");

		JsonArray jsonArray = (JsonArray) postData(BASE_URL
				+ NEW_RELEASES_EXT, params);

		if (jsonArray == null) {
			return null;
		}
		// Each element carries a date in "d" and its tracks in "r". An entry whose date does not
		// parse is skipped, and two entries with the same date leave only the later one.
		for (JsonElement elem : jsonArray) {
			JsonObject obj = (JsonObject) elem;

			try {
				Date date = df.parse(obj.getAsJsonPrimitive("d").getAsString());
				result.put(
						date,
						Track.trackListFromJson(obj.getAsJsonArray("r")));
			} catch (ParseException e) {
			}
		}
		cache.addToCache(CACHE_WS_NAME_NEW_RELEASES,
				5,
				Calendar.MINUTE,
				result,
				new Serializable[] {});
		return result;
	}

	/**
	 * Cached details are used only when the caller gives a lastUpdated equal to the cached
	 * track's; a null lastUpdated always downloads. Downloaded details are stored for three
	 * months.
	 */
	public Track getTrackDetails(int trackId, Date lastUpdated, WebServiceAsyncTask<?, ?> loadingCallback) {
		WebServiceCache cache = getCache();
		// Use the cached version only if its last updated date matches.
		if (lastUpdated != null) {
			Track cacheResult = (Track) cache.readCache(CACHE_WS_NAME_TRACK_DETAILS, trackId);

			if (cacheResult != null) {
				if (lastUpdated.equals(cacheResult.getLastUpdated())) {
					return cacheResult;
				} else {
					Log.d("WebService", "Cached track ignored due to last updated date: " + lastUpdated + " > " + cacheResult.getLastUpdated());
				}
			}
		}

		if (loadingCallback != null) {
			loadingCallback.showLoading();
		}

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("r", trackId + "");
		// The token is optional here; without one the request is sent with no "t" field.
		if (token != null) {
			params.put("t", token);
		}
		JsonObject json = (JsonObject) postData(BASE_URL
				+ TRACK_DETAILS_EXT, params);

		if (json == null) {
			return null;
		}
		Track track = Track.fromJson(trackId, json);
		track.setDetailed(true);
		// When the reply has no update date, the caller's is kept so the next call with the same
		// date matches the cached copy.
		if (track.getLastUpdated() == null) {
			track.setLastUpdated(lastUpdated);
		}
		cache.addToCache(CACHE_WS_NAME_TRACK_DETAILS,
				3,
				Calendar.MONTH,
				track,
				new Serializable[] { trackId });
		return track;
	}

	/**
	 * Copies the reply's "a", "w" and "u" fields into "all", "added" and "updated", stored for
	 * twelve hours; this call takes no loading callback.
	 */
	public HashMap<String, String> getStats() {
		WebServiceCache cache = getCache();
		HashMap<String, String> cacheResult = (HashMap<String, String>) cache.readCache(CACHE_WS_NAME_STATS);

		if (cacheResult != null) {
			return cacheResult;
		}

		HashMap<String, String> params = new HashMap<String, String>();
		JsonObject json = (JsonObject) postData(BASE_URL + STATS_EXT,
				params);

		if (json == null) {
			return null;
		}

		HashMap<String, String> result = new HashMap<String, String>();
		result.put("all", json.get("a").getAsString());
		result.put("added", json.get("w").getAsString());
		result.put("updated", json.get("u").getAsString());
		cache.addToCache(CACHE_WS_NAME_STATS,
				12,
				Calendar.HOUR,
				result,
				new Serializable[] {});
		return result;
	}

	/**
	 * Sends the opinion, such as LIKE or DISLIKE, as "e" with the token; the reply is not read.
	 */
	public void rateTrack(int trackId, String opinion) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("r", trackId + "");
		params.put("t", token);
		params.put("e", opinion);
		postData(BASE_URL + RATE_TRACK_EXT, params);
	}

	public String getToken() {
		return token;
	}

	/**
	 * Runs preLoadCache on a new thread so the caller does not wait on its several network
	 * requests.
	 */
	public void preLoadCacheAsync() {
		new Thread() {
			@Override
			public void run() {
				preLoadCache();
			}
		}.start();
	}

	/**
	 * Warms the cache in order: stats, the "2W" chart, new releases without forcing, then updates.
	 * Each of these reaches the network only on a cache miss, and the tracks they return, skipping
	 * null lists, are gathered for one bulk detail request.
	 */
	public void preLoadCache() {
        getStats();
        List<Track> tracksToLoad = new ArrayList<Track>();
        List<Track> chartsTracks = getCharts("2W", null);
        if (chartsTracks != null) {
                tracksToLoad.addAll(chartsTracks);
        }
        Map<Date, List<Track>> newReleases = newReleases(false, null);
        if (newReleases != null) {
                for (List<Track> trackList : newReleases.values()) {
                        if (trackList != null) {
                                tracksToLoad.addAll(trackList);
                        }
                }
        }
        List<Track> updatedTracks = getUpdates(null);
        if (updatedTracks != null) {
                tracksToLoad.addAll(updatedTracks);
        }

        // Preload track details for all tracks loaded.
        preLoadTrackCache(tracksToLoad);
	}

	/**
	 * Fetches details for many tracks in one request, stores each for three months and then writes
	 * the cache to disk. Tracks whose cached details already match their lastUpdated are left out
	 * of the request.
	 */
	public void preLoadTrackCache(List<Track> inputTracks) {
        WebServiceCache cache = getCache();
        HashMap<Integer, Date> tracksToUpdate = new HashMap<Integer, Date>();
        for (Track track : inputTracks) {
                Date lastUpdated = track.getLastUpdated();

                // The map keeps one entry per track id, so a track listed by several sources is
                // requested once.
                Date existingLastUpdated = tracksToUpdate.get(track.getId());
                if (existingLastUpdated != null) {
                        // Keep the earlier last updated date; a copy with none keeps the one found
                        if (lastUpdated != null && existingLastUpdated.compareTo(lastUpdated) >= 0) {
                                // Example: id 7 is stored with a later date and then seen with an
                                // earlier one; the comparison is positive, so the earlier date
                                // replaces it.
                                tracksToUpdate.put(track.getId(), lastUpdated);
                        }
                } else {
                        boolean useCacheVersion = false;
                        // Without a date the cached copy cannot be checked, so the track is always
                        // requested.
                        if (lastUpdated != null) {
                                Track cacheResult = (Track) cache.readCache(
                                		CACHE_WS_NAME_TRACK_DETAILS, track.getId());
                                if (cacheResult != null
                                                && lastUpdated.equals(cacheResult.getLastUpdated())) {
                                        // Track is already up to date in cache, no need to download.
                                        useCacheVersion = true;
                                }
                        }

                        if (!useCacheVersion) {
                                // The date stored here, possibly null, is later given to a
                                // downloaded track whose reply lacks one.
                                tracksToUpdate.put(track.getId(), lastUpdated);
                        }
                }
        }

        if (tracksToUpdate.isEmpty()) {
                // Return early to prevent bugs in processing empty record list.
                return;
        }

        HashMap<String, String> params = new HashMap<String, String>();
        StringBuilder recordListBuilder = new StringBuilder();
        // Builds a list such as ",12,40" and drops the leading comma to give "12,40"; on an empty
        // map substring(1) would throw, which is why the empty case returns first.
        for (int trackId : tracksToUpdate.keySet()) {
                recordListBuilder.append(",");
                recordListBuilder.append(trackId);
        }
        params.put("r", recordListBuilder.substring(1));

        JsonArray json = (JsonArray) postData(BASE_URL + BULK_DETAILS_EXT, params);

        if (json == null) {
                // Skip cacheing, allow trackDetail function to re-download as
                // needed.
                return;
        }

        for (JsonElement elem : json) {
                // Each bulk element holds the track under "rd", and the track id comes from that
                // JSON rather than from the request.
                Track track = Track.fromJson(elem.getAsJsonObject().getAsJsonObject("rd"));
                track.setDetailed(true);
                if (track.getLastUpdated() == null) {
                        track.setLastUpdated(tracksToUpdate.get(track.getId()));
                }
                cache.addToCache(true,
                                CACHE_WS_NAME_TRACK_DETAILS,
                                3,
                                Calendar.MONTH,
                                track,
                                new Serializable[] { track.getId() });
        }
        // Written to disk once after the loop rather than once per track.
        cache.forceWriteToDisk();
	}

	/**
	 * Posts params as a form body and returns the parsed JSON. It returns null on an I/O or
	 * protocol failure, an empty body or a body that is not JSON. Callers cast the result to the
	 * shape each endpoint returns; a different shape throws ClassCastException.
	 */
	public JsonElement postData(String url, HashMap<String, String> params) {
		// A new client is made for each call, and its connection manager is shut down in finally
		// on success and failure alike.
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);

		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			for (Map.Entry<String, String> me : params.entrySet()) {
				nameValuePairs.add(new BasicNameValuePair(me.getKey(),
						me.getValue()));
			}

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httppost);
			HttpEntity responseEntity = response.getEntity();
			// A response with no entity falls through to the null return.
			if (responseEntity != null) {
				JsonParser parser = new JsonParser();
				Reader reader = new InputStreamReader(
						responseEntity.getContent());
				// The whole body is parsed here before the finally block shuts the connection
				// down.
				return parser.parse(reader);
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} catch (JsonParseException e) {
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		// Reached after any caught failure or when the response has no entity.
		return null;
	}
}
