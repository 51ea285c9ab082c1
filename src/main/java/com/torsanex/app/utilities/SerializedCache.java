/*
 * Serializable holder of cache keys and cache objects in two public lists, each starting empty and
 * filled by callers.
 */
package com.torsanex.app.utilities;

import java.io.Serializable;
import java.util.ArrayList;

class SerializedCache implements Serializable {
	private static final long serialVersionUID = 1L;
	public ArrayList<CacheKey> keys;
	public ArrayList<CacheObject> values;
	
	public SerializedCache() {
		keys = new ArrayList<CacheKey>();
		values = new ArrayList<CacheObject>();
	}
}
