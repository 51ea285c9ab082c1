/*
 * At construction, copies a HashMap's entries into two parallel serializable lists, keeping each
 * key at the same index as its value; getMap rebuilds a new HashMap from those pairs.
 */
package com.torsanex.app.utilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Serializable holder of a HashMap, kept as two parallel lists like SerializedCache.
 */
class SerializedHashMapFixer implements Serializable {
	private static final long serialVersionUID = 1L;
	private ArrayList<Serializable> keys = new ArrayList<Serializable>();
	private ArrayList<Serializable> values = new ArrayList<Serializable>();

	public SerializedHashMapFixer(HashMap<?, ?> map) {
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			// A key or value that is not Serializable makes this cast throw ClassCastException, so
			// the map may hold only serializable entries.
			keys.add((Serializable) entry.getKey());
			values.add((Serializable) entry.getValue());
		}
	}

	public HashMap<Serializable, Serializable> getMap() {
		HashMap<Serializable, Serializable> map = new HashMap<Serializable, Serializable>();
		for (int i = 0; i < keys.size(); i++) {
			map.put(keys.get(i), values.get(i));
		}
		return map;
	}
}
