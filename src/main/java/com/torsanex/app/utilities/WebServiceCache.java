/*
 * Keeps web-service responses in one process-wide map keyed by call name and parameters, each
 * entry with an expiration date, and mirrors the whole map to a single private app file.
 * initialize must run before getInstance. It reads the file back, falls back to an empty map on
 * any failure, and then drops entries that have already expired. Each add rewrites the file unless
 * the caller delays the write, in which case forceWriteToDisk flushes later. Reads return data
 * only before its expiration date. An expired entry is removed and the file rewritten.
 */
package com.torsanex.app.utilities;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WebServiceCache {
	
	private static final String CACHE_PATH = "torsanex_cache";
	
	private static WebServiceCache instance;
	
	private Context context;
	private ConcurrentHashMap<CacheKey, CacheObject> cacheData;
	
	/**
	 * This replaces any existing instance, so calling it again discards in-memory entries that
	 * were never written and reloads them from the file.
	 */
	public static synchronized void initialize(Context context) {
		instance = new WebServiceCache();
		instance.context = context;
		instance.loadFromDisk();
		instance.removeExpired();
	}
	
	public static WebServiceCache getInstance() {
		if (instance == null) {
			throw new IllegalStateException("WebServiceCache.getInstance() called before WebServiceCache.initialize()");
		}
		return instance;
	}
	
	private WebServiceCache() {}
	
	/**
	 * The file holds one SerializedCache with parallel keys and values lists, where index i of
	 * each forms one pair. Ending up after the try, whether by any exception or by a null object,
	 * leaves an empty map, so later calls never see a null cacheData.
	 */
	private void loadFromDisk() {
		
		Log.d("WebServiceCache", "Loading cache from disk.");
		
		try {
			
			FileInputStream in = context.openFileInput(CACHE_PATH);
		    ObjectInputStream ois = new ObjectInputStream(in);
		    SerializedCache sc = (SerializedCache)ois.readObject();
		    ois.close();
			
		    if (sc != null) {
				
				cacheData = new ConcurrentHashMap<CacheKey, CacheObject>(sc.keys.size());
				for (int i = 0; i < sc.keys.size(); i++) {
					cacheData.put(sc.keys.get(i), sc.values.get(i));
				}
				
				Log.d("WebServiceCache", "Loaded cache from disk. (" + sc.keys.size() + " objects)");
				return;
				
			}
			
		} catch (FileNotFoundException e) {
			// No cache on disk? No problem, we'll start with a new one
		} catch (StreamCorruptedException e) {
			// We won't worry about errors since they probably won't be critical, we'll just start from scratch
		} catch (IOException e) {
		} catch (ClassNotFoundException e) {
		} catch (ClassCastException e) {
		} catch (Exception e) {}
		
		cacheData = new ConcurrentHashMap<CacheKey, CacheObject>();

		Log.d("WebServiceCache", "Failed to load cache from disk.");
		
	}
	
	/**
	 * Keys are collected first and removed in a second pass, so the entry set is not changed while
	 * it is being walked. An entry that expires exactly now is kept, because before is strict.
	 */
	private void removeExpired() {
		
		Log.d("WebServiceCache", "Removing expired cache entries.");
		
		ArrayList<CacheKey> keysToRemove = new ArrayList<CacheKey>();
		Date now = new Date();
		
		for (Map.Entry<CacheKey, CacheObject> entry : cacheData.entrySet()) {
			if (entry.getValue().expirationDate.before(now)) {
				keysToRemove.add(entry.getKey());
			}
		}
		
		for (CacheKey key : keysToRemove) {
			cacheData.remove(key);
		}
		
		Log.d("WebServiceCache", "Removed expired cache entries.");
		
	}
	
	/**
	 * Rewrites the file from scratch with every current entry. On an I/O error it only logs and
	 * returns, without retrying.
	 */
	private synchronized void writeToDisk() {
		
		Log.d("WebServiceCache", "Writing cache to disk.");
		
		try {
			
			FileOutputStream so = context.openFileOutput(CACHE_PATH, Context.MODE_PRIVATE);
		    ObjectOutputStream oos = new ObjectOutputStream(so);
		    
		    SerializedCache sc = new SerializedCache();
		    for (Map.Entry<CacheKey, CacheObject> entry : this.cacheData.entrySet()) {
		    	sc.keys.add(entry.getKey());
		    	sc.values.add(entry.getValue());
			}
		    
		    oos.writeObject(sc);
		    oos.close();
		    
			
			return;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		
		Log.d("WebServiceCache", "Error writing cache to disk");
		
	}
	
	public void forceWriteToDisk() {
		Log.d("WebServiceCache", "Being forced to write cache to disk.");
		writeToDisk();
	}
	
	public void addToCache(String wsCall, int timeLength, int timeUnits, Serializable data, Serializable... params) {
		addToCache(false, wsCall, timeLength, timeUnits, data, params);
	}
	
	public void addToCache(boolean delayWrite, String wsCall, int timeLength, int timeUnits, Serializable data, Serializable... params) {
		Calendar cal = Calendar.getInstance();
		// timeUnits is a Calendar field constant, so timeLength 2 with Calendar.HOUR gives an
		// expiry two hours from now.
		cal.add(timeUnits, timeLength);
		addToCache(delayWrite, wsCall, cal.getTime(), data, params);
	}
	
	public void addToCache(String wsCall, Date expirationDate, Serializable data, Serializable... params) {
		addToCache(false, wsCall, expirationDate, data, params);
	}
	
	public void addToCache(boolean delayWrite, String wsCall, Date expirationDate, Serializable data, Serializable... params) {
		
		// A null payload is ignored, so null is never stored as a cached value.
		if (data == null) {
			return;
		}
		
		CacheKey cacheKey = new CacheKey(wsCall, params);
		CacheObject cacheObject = new CacheObject(data, expirationDate);
		// put replaces any earlier entry for an equal key, which also resets its expiry.
		cacheData.put(cacheKey, cacheObject);
		
		if (!delayWrite) {
			writeToDisk();
		}
		
	}
	
	public Serializable readCache(String wsCall, Serializable... params) {
		
		CacheKey cacheKey = new CacheKey(wsCall, params);
		CacheObject cacheObject = cacheData.get(cacheKey);
		
		if (cacheObject != null) {
			
			Date now = new Date();
			
			// The comparison is strict, so at the exact expiration instant the entry already
			// counts as expired.
			if (now.before(cacheObject.expirationDate)) {
				// It's a good cache hit
				Log.d("WebServiceCache", "Cache hit: " + wsCall);
				return cacheObject.getData();
			}
			
			Log.d("WebServiceCache", "Cache expired: " + wsCall);
			// The expired entry is evicted and the file rewritten at once, then control falls
			// through to the miss path and returns null.
			cacheData.remove(cacheKey);
			writeToDisk();
			
		}
		
		Log.d("WebServiceCache", "Cache miss: " + wsCall);
		return null;
		
	}
	
}
