/*
 * Hosts CallTaxiFragment inside a ConfigTrackingActivity and passes both ways out, the up arrow
 * and the back button, on to the fragment's onBackPressed. show is the entry point: it packs the
 * call request, the origin, an optional destination and an optional config into an intent under
 * keys defined by CallTaxiFragment.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.view.CallTaxiFragment;

public class CallTaxiActivity extends ConfigTrackingActivity {

    private Toolbar toolbar;

    /**
     * Set in onCreate from either the restored fragment or a newly added one, so the menu and back
     * handlers can call it.
     */
    private CallTaxiFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_conteiner);

        toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After recreation, such as rotation, the FragmentManager has already restored the
        // fragment, and `fragment` points at that one; otherwise it is created and added here.
        fragment = (CallTaxiFragment) getSupportFragmentManager().findFragmentByTag(CallTaxiFragment.class.getName());
        if (fragment == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            fragment = new CallTaxiFragment();
            transaction.add(R.id.fragment_container, fragment, CallTaxiFragment.class.getName());
            transaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isOptionSelected;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            isOptionSelected = true;
            // The fragment is told before finish, while the back button path notifies it only
            // after super has run.
            fragment.onBackPressed();
            finish();
        } else {
            isOptionSelected = super.onOptionsItemSelected(item);
        }
        return isOptionSelected;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        fragment.onBackPressed();
    }

    /**
     * Request and origin are required; the destination is put even when null, while the config is
     * added only when given, so a missing config leaves no EXTRA_CONFIG key at all.
     */
    public static void show(
            @NonNull CallTaxiRequest callTaxiRequest,
            @NonNull Address origin,
            @Nullable Address destination,
            @Nullable ConfigResponse confirmCallConfig,
            Context context) {
        Intent intent = new Intent(context, CallTaxiActivity.class);
        intent.putExtra(CallTaxiFragment.EXTRA_REQUEST, callTaxiRequest);
        intent.putExtra(CallTaxiFragment.EXTRA_ADDRESS, origin);
        intent.putExtra(CallTaxiFragment.EXTRA_DESTINATION, destination);
        if (confirmCallConfig != null) {
            intent.putExtra(CallTaxiFragment.EXTRA_CONFIG, confirmCallConfig);
        }
        context.startActivity(intent);
    }
}
