// Stand-in for Google Play services' class of this name: the Play services program on the phone
// and the GCM server cannot be had here. It does only what the app calls: a message delivered as
// an Intent with the RECEIVE action is handed to onMessageReceived, then the service stops.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
            // The extras are the message; "from" is the sender and is not part of the data.
            Bundle data = new Bundle();
            if (intent.getExtras() != null) {
                data.putAll(intent.getExtras());
            }
            String from = data.getString("from");
            data.remove("from");
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(String from, Bundle data) {
    }
}
