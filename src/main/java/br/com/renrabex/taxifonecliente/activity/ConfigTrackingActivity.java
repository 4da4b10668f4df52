/*
 * Base activity that keeps a ConfigTracker running only while the screen is in the foreground:
 * onResume creates and starts one, onPause stops and discards it, and every subclass inflates the
 * shared action bar icon menu.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

import br.com.renrabex.taxifonecliente.ConfigTracker;
import br.com.renrabex.taxifonecliente.R;

public class ConfigTrackingActivity extends AppCompatActivity {

    protected ConfigTracker configTracker;

    /**
     * A tracker that is still running is stopped before it is replaced, so this activity runs at
     * most one tracker at a time.
     */
    public void startTrackingConfig() {
        if (configTracker != null && !configTracker.isStopped()) {
            configTracker.stopTracking();
        }

        configTracker = new ConfigTracker(this);
        configTracker.startTracking();
    }

    public void stopTrackingConfig() {
        if (configTracker != null) {
            configTracker.stopTracking();
            // Clearing the field turns later stop calls into no-ops.
            configTracker = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startTrackingConfig();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopTrackingConfig();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.action_bar_icon_menu, menu);
        return true;
    }
}
