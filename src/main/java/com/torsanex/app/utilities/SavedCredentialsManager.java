/*
 * Stores the username and token in private shared preferences and reads them back as a credentials
 * object. The two saves are separate commits, so either value can be written without the other.
 */
package com.torsanex.app.utilities;

import android.content.Context;
import android.content.SharedPreferences;

public class SavedCredentialsManager {
    private static final String CREDENTIALS_PATH = "torsanex_credentials";

    private TorsaNexCredentials cachedCredentials = null;
    private Context context;

    /**
     * Each read or write opens the private "torsanex_credentials" preferences through this context.
     */
    public SavedCredentialsManager(Context context) {
        this.context = context;
    }

    public void saveUsername(String username) {
        SharedPreferences sp = context.getSharedPreferences(CREDENTIALS_PATH,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();
        editor.putString("username", username);
        // commit writes synchronously, so the value is on disk before the method returns.
        editor.commit();
    }

    public void saveToken(String token) {
        SharedPreferences sp = context.getSharedPreferences(CREDENTIALS_PATH,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();
        editor.putString("token", token);
        editor.commit();
    }

    /**
     * Builds a new credentials object on every call. A key that was never saved reads as null, so
     * callers must check both fields, for example a saved username with no token yet.
     */
    public TorsaNexCredentials getCredentials() {
        if (cachedCredentials != null) {
            // Return copy of credentials object to avoid direct references.
            TorsaNexCredentials result = new TorsaNexCredentials();
            result.username = cachedCredentials.username;
            result.token = cachedCredentials.token;
            return result;
        }

        SharedPreferences sp = context.getSharedPreferences(CREDENTIALS_PATH,
                Context.MODE_PRIVATE);

        TorsaNexCredentials results = new TorsaNexCredentials();
        results.username = sp.getString("username", null);
        results.token = sp.getString("token", null);
        return results;
    }
}
