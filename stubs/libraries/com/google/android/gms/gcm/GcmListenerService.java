// Stand-in for Google Play services GCM (not served here): a Service that hands each received message intent's extras to onMessageReceived(from, data).
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    /** Extra naming the sender of a message; it is taken out of the data handed on. */
    private static final String EXTRA_FROM = "from";

    /**
     * A started intent that carries extras is a message: its extras, less "from", go to
     * onMessageReceived on the calling thread, then the service stops itself for that start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Bundle extras = intent == null ? null : intent.getExtras();
            if (extras != null) {
                Bundle data = new Bundle(extras);
                String from = data.getString(EXTRA_FROM);
                data.remove(EXTRA_FROM);
                onMessageReceived(from, data);
            }
        } finally {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(String from, Bundle data) {
    }
}
