/*
 * Hosts the call status fragment under a toolbar that has an up arrow and an icon menu. Leaving by
 * either the up arrow or the back button sets ConfigTracker's force-config-update flag to true.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import br.com.renrabex.taxifonecliente.ConfigTracker;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.view.CallStatusFragment;

public class CallStatusActivity extends AppCompatActivity {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_conteiner);

        toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String fragmentTag = CallStatusFragment.class.getName();
        FragmentManager fragmentManager = getSupportFragmentManager();

        // Adds the fragment only when none with this tag exists, so recreating the activity, for
        // example on rotation, reuses the restored fragment instead of stacking a second one.
        if (fragmentManager.findFragmentByTag(fragmentTag) == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment = new CallStatusFragment();

            transaction.add(R.id.fragment_container, fragment, fragmentTag);
            transaction.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.action_bar_icon_menu, menu);

        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isOptionSelected = true;

        switch (item.getItemId()) {
            // Sets the same flag as onBackPressed, before finish, so both ways out leave it set.
            case android.R.id.home:
                ConfigTracker configTracker = new ConfigTracker(this);
                configTracker.setForceConfigUpdate(true);

                finish();
                break;

            default:
                isOptionSelected = super.onOptionsItemSelected(item);
                break;
        }

        return isOptionSelected;
    }

    @Override
    public void onBackPressed() {
        // super runs the default back handling first, then the flag is written through a new
        // tracker built on this activity.
        super.onBackPressed();

        ConfigTracker configTracker = new ConfigTracker(this);
        configTracker.setForceConfigUpdate(true);
    }
}
