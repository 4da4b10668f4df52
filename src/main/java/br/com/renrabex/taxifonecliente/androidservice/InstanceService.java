/*
 * Empty started service that does no work per start and refuses binding; it only asks the system
 * to keep it running.
 */
package br.com.renrabex.taxifonecliente.androidservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class InstanceService extends Service {

    private static final String TAG = InstanceService.class.getSimpleName();

    public static Intent createIntent(Context context) {
        return new Intent(context, InstanceService.class);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY makes the system recreate the service after killing it, without
        // redelivering the intent.
        return Service.START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
