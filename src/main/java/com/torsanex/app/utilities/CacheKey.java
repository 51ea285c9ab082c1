package com.torsanex.app.utilities;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Key for one cached web service result: the call name plus its parameters. The hash is computed
 * once here, so the params array must not change after construction.
 */
class CacheKey implements Serializable {
	private int hashCode;

	private String wsCall;
	private Serializable params[];

	public CacheKey(String wsCall, Serializable params[]) {
		// Combine the hashes of the call name and all parameters
		hashCode = wsCall.hashCode();
		for (int i = 0; i < params.length; i++) {
			Serializable obj = params[i];
			// Same multiply-by-31 fold as List.hashCode. Each parameter, an array too, is hashed by
			// its content, as equals compares it.
			hashCode = (hashCode * 31) + Arrays.deepHashCode(new Object[] { obj });
		}

		this.wsCall = wsCall;
		this.params = params;
	}

	// This approach assumes that hashCode() will usually be different if the
	// keys are not equal.
	@Override
	public int hashCode() {
		return hashCode;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof CacheKey)) {
			return false;
		} else {
			CacheKey otherKey = (CacheKey) other;
			if (otherKey.hashCode != hashCode) {
				return false;
			} else if (!otherKey.wsCall.equals(wsCall)) {
				return false;
			} else {
				// Nested arrays are compared by content, not identity.
				return Arrays.deepEquals(otherKey.params, params);
			}
		}
	}
}
