/*
 * Cache entry pairing data with its expiry date; a HashMap value is stored wrapped in a
 * SerializedHashMapFixer, while the live map sits in a transient field. After deserialization that
 * field is null, so getData rebuilds the map from the wrapper on first call and reuses it
 * afterwards, while other values pass through unchanged.
 */
package com.torsanex.app.utilities;

import android.util.Log;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

class CacheObject implements Serializable {
	private static final long serialVersionUID = 1L;
	public Date expirationDate;
	private Serializable data;
	
	private transient HashMap<Serializable, Serializable> origData;

	public CacheObject(Serializable data, Date expirationDate) {
		this.expirationDate = expirationDate;

		// Keep a reference to the original HashMap instance and store a
		// serializable wrapper of it.
		if (data instanceof HashMap) {
			Log.d("WebServiceCache", "Creating SerializedHashMapFixer.");
			origData = (HashMap) data;
			this.data = new SerializedHashMapFixer((HashMap) data);
		} else {
			this.data = data;
		}
	}

	public Serializable getData() {
		if (data instanceof SerializedHashMapFixer) {
			if (origData == null) {
				Log.d("WebServiceCache", "Loading SerializedHashMapFixer.");
				origData = ((SerializedHashMapFixer)data).getMap();
			}
			return origData;
		}
		
		return data;
	}
}
