/*
 * Builds Track objects from Gson JSON objects that use short keys. The keys a, t, b and f are read
 * without a presence check, while the others are read only when present and otherwise keep their
 * field defaults. Entries under "tr" become TrackVersion objects, and entries under "r" become
 * lightweight related Tracks carrying only id, title, artist and rank. fixFeaturing runs last and
 * splits a combined "(feat ...; prod ...)" string into its featuring and producing parts.
 * trackListFromJson applies fromJson to each object in an array.
 */
package com.torsanex.app.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Track implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private int id;
	private String artist = "";
	private String title = "";
	private String bpm = "";
	private String featuring = "";
	/**
	 * Stays "" unless fixFeaturing recognises the parenthesised feat/prod form.
	 */
	private String formattedFeaturing = "";
	private String producing = "";
	private String description = "";
	private String previewUrl = "";
	private String changes = "";
	private Date lastUpdated = null;
	/**
	 * Never set by fromJson; it changes only through setDetailed.
	 */
	private boolean detailed;
	private boolean main;
	private boolean clean;
	private boolean dirty;
	private boolean instrumental;
	private boolean acapella;
	private boolean intro;
	private ArrayList<TrackVersion> versions = null;
	private ArrayList<Track> related = null;
	/**
	 * Only related tracks built in fromJson get a rank; every other track keeps 0.
	 */
	int rank;
	
	public static Track fromJson(JsonObject jsonObj) {
		// The "id" key is required; when it is missing, getAsJsonPrimitive yields null and the
		// chained getAsInt throws.
		int id = jsonObj.getAsJsonPrimitive("id").getAsInt();
		return fromJson(id, jsonObj);
	}
	
	public static Track fromJson(int id, JsonObject jsonObj) {
		Track track = new Track();
		track.id = id;
		track.artist = jsonObj.getAsJsonPrimitive("a").getAsString();
		track.title = jsonObj.getAsJsonPrimitive("t").getAsString();
		
		// BPM is rounded up: 127.2 becomes 128 and is stored as the string "128", while 128.0
		// stays "128".
		double bpmFloat = Math.ceil(jsonObj.getAsJsonPrimitive("b").getAsDouble());
		track.bpm = String.valueOf((int)bpmFloat);
		
		track.featuring = jsonObj.getAsJsonPrimitive("f").getAsString();
		
		if (jsonObj.has("z")) {
			JsonElement timeElem = jsonObj.get("z");
			if (timeElem.isJsonPrimitive())
				track.lastUpdated = new Date(timeElem.getAsInt() * 1000L);
		}
		if (jsonObj.has("o")) {
			JsonElement changesElem = jsonObj.get("o");
			if (changesElem.isJsonPrimitive())
				track.changes = changesElem.getAsString();
		}
		if (jsonObj.has("cm")) {
			// Each of these flags is true only when the value's string form is exactly "1"; "0" or
			// "true" give false, and a missing key leaves false.
			track.main = (jsonObj.getAsJsonPrimitive("cm").getAsString().equals("1"));
		}
		
		if (jsonObj.has("cc")) {
			track.clean = (jsonObj.getAsJsonPrimitive("cc").getAsString().equals("1"));
		}
		
		if (jsonObj.has("cd")) {
			track.dirty = (jsonObj.getAsJsonPrimitive("cd").getAsString().equals("1"));
		}
		
		if (jsonObj.has("ci")) {
			track.instrumental = (jsonObj.getAsJsonPrimitive("ci").getAsString().equals("1"));
		}
		
		if (jsonObj.has("ca")) {
			track.acapella = (jsonObj.getAsJsonPrimitive("ca").getAsString().equals("1"));
		}
		
		if (jsonObj.has("cn")) {
			track.intro = (jsonObj.getAsJsonPrimitive("cn").getAsString().equals("1"));
		}
		
		if (jsonObj.has("p"))
			track.producing = jsonObj.getAsJsonPrimitive("p").getAsString();
		
		if (jsonObj.has("d"))
			track.description = jsonObj.getAsJsonPrimitive("d").getAsString();
		
		if (jsonObj.has("pr"))
			track.previewUrl = jsonObj.getAsJsonPrimitive("pr").getAsString();
		
		// After fromJson, versions and related are always non-null lists, even when their keys are
		// absent.
		track.versions = new ArrayList<TrackVersion>();
		if (jsonObj.has("tr")) {
			JsonArray versions = jsonObj.getAsJsonArray("tr");
			for (JsonElement e : versions) {
				// Each element is cast directly, so a non-object element throws a
				// ClassCastException here, whereas trackListFromJson skips such elements.
				JsonObject versionJsonObj = (JsonObject) e;
				track.versions.add(new TrackVersion(versionJsonObj));
			}
		}
		
		track.related = new ArrayList<Track>();
		if (jsonObj.has("r")) {
			JsonArray related = jsonObj.getAsJsonArray("r");
			for (JsonElement e : related) {
				JsonObject relatedJsonObj = (JsonObject) e;
				Track t2 = new Track();
				// Related entries carry their id under "r" and their rank under "k"; all other
				// fields keep their defaults, such as bpm "".
				t2.id = relatedJsonObj.getAsJsonPrimitive("r").getAsInt();
				t2.title = relatedJsonObj.getAsJsonPrimitive("t").getAsString();
				t2.artist = relatedJsonObj.getAsJsonPrimitive("a").getAsString();
				t2.rank = relatedJsonObj.getAsJsonPrimitive("k").getAsInt();
				
				// Related tracks start with empty related and versions lists
				t2.related = new ArrayList<Track>();
				t2.versions = new ArrayList<TrackVersion>();
				track.related.add(t2);
			}
		}
		
		// This must run after "p" is read, because a non-empty producing value makes fixFeaturing
		// return without splitting.
		track.fixFeaturing();
		
		return track;
	}
	
	public static ArrayList<Track> trackListFromJson(JsonArray tracksJsonArray) {
		ArrayList<Track> tracks = new ArrayList<Track>();
		for (JsonElement e : tracksJsonArray) {
			// Elements that are not JSON objects are skipped without error.
			if (e.isJsonObject())
				tracks.add(Track.fromJson((JsonObject)e));
		}
		return tracks;
	}
	
	// Splits a "(feat ...; prod ...)" featuring string into featuring and producing
	// parts, keeping the original text as the formatted featuring
	private void fixFeaturing() {
		// When producing is already set, featuring is left untouched and formattedFeaturing stays
		// "".
		if (!producing.equals(""))
			return;

		if (featuring.endsWith(")") && (featuring.startsWith("(feat ") || featuring.startsWith("(prod "))) {
			formattedFeaturing = featuring;
			// Example: "(feat A; prod B)" gives featuring "A" from "(feat A;" and producing "B"
			// from " prod B)", while formattedFeaturing keeps the whole string. "(prod B)" gives
			// featuring "" and producing "B".
			Pattern featPattern = Pattern.compile("[\\( ]feat ([^;]+)[;\\)]");
			Matcher featMatcher = featPattern.matcher(formattedFeaturing);
			if (featMatcher.find())
				featuring = featMatcher.group(1);
			else
				featuring = "";
			
			// it might ALSO be producing
			Pattern prodPattern = Pattern.compile("[\\( ]prod ([^;]+)[;\\)]");
			Matcher prodMatcher = prodPattern.matcher(formattedFeaturing);
			if (prodMatcher.find())
				producing = prodMatcher.group(1);
		}
	}
	
	public void setDetailed(boolean detailed) {
		this.detailed = detailed;
	}
	
	public boolean isDetailed() {
		return detailed;
	}
	
	public String getChanges() {
		return changes;
	}
	
	public int getId() {
		return id;
	}
	
	public String getArtist() {
		return artist;
	}
	
	public String getTitle() {
		return title;
	}

	public Date getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(Date lastUpdated) {
		this.lastUpdated = lastUpdated;
	}
	
	public String getBpm() {
		return bpm;
	}
	
	public String getFeaturing() {
		return featuring;
	}
	
	public String getFormattedFeaturing() {
		return formattedFeaturing;
	}

	public boolean isMain() {
		return main;
	}

	public boolean isClean() {
		return clean;
	}

	public boolean isDirty() {
		return dirty;
	}

	public boolean isInstrumental() {
		return instrumental;
	}

	public boolean isAcapella() {
		return acapella;
	}

	public boolean isIntro() {
		return intro;
	}

	public String getProducing() {
		return producing;
	}

	public String getDescription() {
		return description;
	}

	public String getPreviewUrl() {
		return previewUrl;
	}

	public List<TrackVersion> getVersions() {
		return versions;
	}
	
	public List<Track> getRelated() {
		return related;
	}
	
	public int getRank() {
		return rank;
	}
}
