/*
 * Robolectric test of the partner list screen after the splash has loaded the company config. It
 * sets the current state, then checks that the state spinner opens on it with that state's
 * partners listed. It then picks another state and waits for the list to change to that state's
 * single partner.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.Activity;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import br.com.renrabex.taxifonecliente.AppTestSupport;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.TaxifoneClientApplication;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PartnerListActivityTest {

    @Test
    public void listsThePartnersOfTheCurrentThenTheChosenState() {
        AppTestSupport.startStandins();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        AppTestSupport.nextStartedActivity(20000); // the company's config (parceiros) is in
        TaxifoneClientApplication.setCurrentState("MG"); // as the map's origin in Betim sets it

        Activity partners = Robolectric.buildActivity(PartnerListActivity.class).setup().get();
        ListView list = partners.findViewById(R.id.listView);
        Spinner states = partners.findViewById(R.id.stateSpinner);
        // The spinner starts on the state set above, and the list holds three partners for it.
        assertEquals("Minas Gerais", states.getSelectedItem());
        assertEquals(3, list.getAdapter().getCount());

        // Position 2 of the spinner is Rio de Janeiro, as the assertion below confirms.
        states.setSelection(2);
        // The adapter count changes only after the new selection is handled, so the check waits up
        // to 3000 for exactly one row.
        AppTestSupport.runUntil(() -> list.getAdapter().getCount() == 1, 3000);
        assertEquals("Rio de Janeiro", states.getSelectedItem());
        // Splitting the row text on " Rio de Janeiro" keeps only the partner name that comes
        // before the state name, so a row reading "Rádio Táxi Parceiro Rio Rio de Janeiro …"
        // yields just the name.
        assertEquals("Rádio Táxi Parceiro Rio", AddressSearchActivityTest.TextOf.row(list, 0).split(" Rio de Janeiro")[0]);
    }
}
