// Stand-in for Google Play Services' InstanceID (not served): an id made once for this install and
// kept in the app's data, and tokens derived from it, so that a token stays the same until the
// install's data is cleared.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private final SharedPreferences store;

    private InstanceID(Context context) {
        store = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    /** A token that lets authorizedEntity (the GCM sender) reach this install for scope. */
    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        String id = store.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            store.edit().putString("id", id).commit();
        }
        // The token is built locally and never throws IOException, unlike Play Services' network
        // call.
        return id + ":" + scope + "-" + authorizedEntity;
    }
}
