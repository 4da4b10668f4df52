// Stand-in for Google Play services Instance ID (not served here; no network): a per-install id kept in the app's preferences, and tokens made locally from it.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public final class InstanceID {

    private static final String PREFERENCES = "com.google.android.gms.iid.standin";
    private static final String KEY_ID = "id";

    private static InstanceID instance;

    private final String id;

    private InstanceID(String id) {
        this.id = id;
    }

    /** The same object for the whole process; the id survives restarts through the preferences file. */
    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            SharedPreferences preferences = context.getApplicationContext() != null
                    ? context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                    : context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String id = preferences.getString(KEY_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "").substring(0, 11);
                preferences.edit().putString(KEY_ID, id).apply();
            }
            instance = new InstanceID(id);
        }
        return instance;
    }

    /**
     * A token for the given sender and scope, the same on every call for one install, built
     * without asking any server. An empty sender or scope fails as a real registration would.
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("INVALID_PARAMETERS: no sender id");
        }
        if (scope == null || scope.isEmpty()) {
            throw new IOException("INVALID_PARAMETERS: no scope");
        }
        return id + ":" + scope + ":" + authorizedEntity;
    }
}
