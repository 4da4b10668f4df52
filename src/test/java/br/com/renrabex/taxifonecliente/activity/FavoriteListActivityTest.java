/*
 * Drives a favourite address through the app under Robolectric. The map picks an origin by search,
 * and the call screen saves it as a favourite with a name and a reference, then confirms a cash
 * call. The favourite is then looked for in the map's favourites dialog, in the search's
 * favourites tab and in the favourites list screen, where it is deleted. callScreen and confirm
 * are shared steps, and confirm works on the activity that callScreen returns. The second test
 * fills the repository directly, then checks the list after a recreate and after a delete. Each
 * check builds a fresh FavoriteAddressRepository rather than keeping one.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

import br.com.renrabex.taxifonecliente.AppTestSupport;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.model.FavoriteAddress;
import br.com.renrabex.taxifonecliente.repository.FavoriteAddressRepository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A favourite saved on the call screen, offered on the map and in the search, edited, then deleted from the drawer's list. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteListActivityTest {

    /** The call screen as the map's call button opens it. */
    private static Activity callScreen(MapActivity map) {
        // The click only asks for CallTaxiActivity to start, so the test builds that activity
        // itself from the started intent, waiting up to 8000 for it.
        map.findViewById(R.id.callTaxiButton).performClick();
        // setup runs the create, start and resume steps, so the returned screen is ready to be
        // read and clicked.
        return Robolectric.buildActivity(CallTaxiActivity.class, AppTestSupport.nextStartedActivity(8000)).setup().get();
    }

    /** Gives the favourite's name and reference, pays cash and confirms the call. */
    private static void confirm(Activity call, String name, String reference) {
        ((CheckBox) call.findViewById(R.id.checkBoxFavorite)).setChecked(true);
        ((EditText) call.findViewById(R.id.text_favorite_name)).setText(name);
        ((EditText) call.findViewById(R.id.text_reference)).setText(reference);
        // Tapping the payment row starts CallTaxiPaymentActivity. Its intent is kept because the
        // result has to be handed back under that same intent.
        call.findViewById(R.id.paymentLayout).performClick();
        Intent payIntent = AppTestSupport.nextStartedActivity(3000);
        Activity pay = Robolectric.buildActivity(CallTaxiPaymentActivity.class, payIntent).setup().get();
        pay.findViewById(R.id.okButton).performClick();
        // Results are not passed between activities the test builds by hand, so the payment
        // screen's result code and intent are delivered to the call screen here. Without this the
        // call screen never gets the payment choice.
        shadowOf(call).receiveResult(payIntent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        // Confirming opens an AlertDialog, and its positive button sends the call. The latest
        // dialog is taken to be that one.
        call.findViewById(R.id.btnNext).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The condition never holds, so this is only a wait bounded by the 500 given, letting
        // queued work run before the caller looks again.
        AppTestSupport.runUntil(() -> false, 500);
    }

    @Test
    public void favouriteIsSavedOfferedEditedAndDeleted() throws Exception {
        // signedInMap and pick come from AddressSearchActivityTest. pick opens the search from the
        // origin row, passes the search screen to the lambda and returns the Address it hands
        // back.
        MapActivity map = AddressSearchActivityTest.signedInMap();
        AddressSearchActivityTest.pick(map, R.id.originLayout, picker -> {
            AddressSearchActivityTest.typeAfterNearbyPlaces(picker, "Rua Minas Gerais, 300");
            // The row is found by its text, so the visible label has to contain Minas Gerais, 300.
            AddressSearchActivityTest.clickRow(picker.findViewById(R.id.listView), "Minas Gerais, 300");
        });
        // First save, with name Casa and reference Portão azul. The later edit keeps the name and
        // changes only the reference.
        confirm(callScreen(map), "Casa", "Portão azul");

        // Offered by the map's button.
        map.findViewById(R.id.favoriteImageButton).performClick();
        AlertDialog offered = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dialog row joins the name, the street with its number, the sublocality and the city,
        // as in Casa Rua Minas Gerais, 300 Brasiléia, Betim. A change to the row format breaks
        // this match.
        AddressSearchActivityTest.clickRow(offered.getListView(), "Casa Rua Minas Gerais, 300 Brasiléia, Betim");
        AppTestSupport.runUntil(() -> false, 500);
        // Choosing a favourite from the map carries its name onto the next call screen.
        assertEquals("Casa", ((EditText) callScreen(map).findViewById(R.id.text_favorite_name)).getText().toString());

        // Offered in the search's favourites tab; picked there, the call screen edits it.
        Address picked = AddressSearchActivityTest.pick(map, R.id.originLayout, picker -> {
            ((ViewPager) picker.findViewById(R.id.viewPager)).setCurrentItem(1);
            // Page 1 is the favourites tab. The wait lets the pager build that page before its
            // child is read.
            AppTestSupport.runUntil(() -> false, 300);
            // The tab's list is looked up inside the pager's second child rather than on the whole
            // screen, where the first tab's R.id.listView would match first.
            View tab = ((ViewPager) picker.findViewById(R.id.viewPager)).getChildAt(1);
            AddressSearchActivityTest.clickRow(tab.findViewById(R.id.listView), "Casa");
        });
        // The search hands back the saved address, so its street survives the round trip through
        // the favourite.
        assertEquals("Rua Minas Gerais", picked.getThoroughfare());
        Activity call = callScreen(map);
        // A favourite picked in the search opens the call screen in edit form: the box is ticked
        // and both fields hold the saved values.
        assertTrue(((CheckBox) call.findViewById(R.id.checkBoxFavorite)).isChecked());
        assertEquals("Casa", ((EditText) call.findViewById(R.id.text_favorite_name)).getText().toString());
        assertEquals("Portão azul", ((EditText) call.findViewById(R.id.text_reference)).getText().toString());
        // Saving again under the same name with a new reference has to update the entry rather
        // than add one, which the count of 1 checks.
        confirm(call, "Casa", "Portão verde");
        assertEquals(1, new FavoriteAddressRepository().list().size());
        FavoriteAddress saved = new FavoriteAddressRepository().list().get(0);
        assertEquals("Portão verde", saved.getReference());
        // Brasiléia was never typed. It came with the address the search returned and has to be
        // kept in the saved favourite.
        assertEquals("Brasiléia", saved.getAddress().getSubLocality());

        // Deleted from the drawer's list.
        Activity list = Robolectric.buildActivity(FavoriteListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.list_favorites);
        // Clicking a row selects it for the delete button. The row is matched by its Brasiléia,
        // Betim text.
        AddressSearchActivityTest.clickRow(rows, "Brasiléia, Betim");
        list.findViewById(R.id.button_delete_favorite).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.runUntil(() -> false, 300);
        // After the dialog is confirmed, the adapter, the empty-text view and the repository all
        // have to show that nothing is left.
        assertEquals(0, rows.getAdapter().getCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.text_empty).getVisibility());
        assertTrue(new FavoriteAddressRepository().list().isEmpty());
    }

    @Test
    public void listSurvivesARecreateAndADeleteEndsTheSelection() {
        // Starts the services the app talks to and runs the splash screen. Its next started
        // activity is only awaited, never built.
        AppTestSupport.startStandins();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        AppTestSupport.nextStartedActivity(20000); // the company's config is in
        Address noStreet = new Address(Locale.getDefault()); // the geocoder gave no street name
        noStreet.setSubAdminArea("Betim");
        // Both favourites share the same address with no street, so only their names tell the rows
        // apart. The click below uses Casa.
        new FavoriteAddressRepository().addFavorite(new FavoriteAddress("Casa", noStreet, "150"));
        new FavoriteAddressRepository().addFavorite(new FavoriteAddress("Clube", noStreet, "20"));

        // recreate destroys and rebuilds the activity as a configuration change does. A fragment
        // count of 1 shows the rebuild did not add a second list fragment over the restored one.
        FavoriteListActivity list = Robolectric.buildActivity(FavoriteListActivity.class).setup().recreate().get();
        assertEquals(1, list.getSupportFragmentManager().getFragments().size());
        ListView rows = list.findViewById(R.id.list_favorites);
        // With no thoroughfare set, the row must not print the word null where the street would
        // go.
        assertFalse(AddressSearchActivityTest.TextOf.row(rows, 0).contains("null"));
        AddressSearchActivityTest.clickRow(rows, "Casa");
        list.findViewById(R.id.button_delete_favorite).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.runUntil(() -> false, 300);
        // Two favourites minus the deleted one leave one row.
        assertEquals(1, rows.getAdapter().getCount());
        // The deleted row was the selection, so with nothing selected the delete button has to be
        // disabled.
        assertFalse(list.findViewById(R.id.button_delete_favorite).isEnabled());
    }
}
