// Stand-in for Google Play services' class of this name: the Play services program on the phone
// and the GCM server that hands out tokens cannot be had here. It does only what the app calls:
// a token for this app instance, made once and then kept.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private static final String PREFERENCES_NAME = "gms_stand_in_instance_id";
    private static final String KEY_INSTANCE_ID = "instance_id";

    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    /**
     * Gives "senderId:instanceId", where the instance id is a random UUID made on the first call
     * and kept in the app's private preferences, so every later call gives the same token.
     */
    public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
        synchronized (InstanceID.class) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            String instanceId = preferences.getString(KEY_INSTANCE_ID, null);
            if (instanceId == null) {
                instanceId = UUID.randomUUID().toString();
                preferences.edit().putString(KEY_INSTANCE_ID, instanceId).commit();
            }
            return authorizedEntity + ":" + instanceId;
        }
    }
}
