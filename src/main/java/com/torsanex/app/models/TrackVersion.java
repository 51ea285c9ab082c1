/*
 * Holds one track version read from a Gson JSON object: a type string, a download flag and a URL,
 * all set once in the constructor and only read afterwards.
 */
package com.torsanex.app.models;

import com.google.gson.JsonObject;

import java.io.Serializable;

public class TrackVersion implements Serializable {
	private String type;
	private boolean maxDownload;
	private String url;
	
	public TrackVersion(JsonObject jsonObj) {
		type = jsonObj.getAsJsonPrimitive("t").getAsString();
		// The flag is true only when the "m" value's string form is exactly "1"; "0", "true" or "
		// 1" all give false.
		maxDownload = (jsonObj.getAsJsonPrimitive("m").getAsString().equals("1"));
		url = jsonObj.getAsJsonPrimitive("u").getAsString();
	}
	
	public String getType() {
		return type;
	}
	
	public boolean isMaxDownload() {
		return maxDownload;
	}
	
	public String getUrl() {
		return url;
	}
}
