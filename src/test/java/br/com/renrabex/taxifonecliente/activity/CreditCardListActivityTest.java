/*
 * Robolectric tests for the saved-card list. Cards left under the older serialized preferences key
 * are moved into the list and that key is emptied. A recreated screen holds one list. Deleting
 * removes only the cards checked since the list was last resumed. CreditCardRepository is used
 * directly to seed and count saved cards.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import br.com.renrabex.taxifonecliente.AppTestSupport;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.CreditCard;
import br.com.renrabex.taxifonecliente.remote.model.CreditCardValues;
import br.com.renrabex.taxifonecliente.repository.CreditCardRepository;
import br.com.zenrodex.commons.utils.PreferencesUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CreditCardListActivityTest {

    private static CreditCard card(String alias, String number) {
        // Builds a CreditCardValues typed as its parent CreditCard, with a fixed expiry; callers
        // cast it back when saving through the repository.
        CreditCard card = new CreditCardValues();
        card.setAlias(alias);
        card.setNumber(number);
        card.setExpirationDate("12/30");
        return card;
    }

    @Test
    public void listsCardsSavedUnderTheOldKeyAsWellAsNewOnes() {
        AppTestSupport.startStandins();
        CreditCard old = new CreditCard();
        old.setAlias("1881 Visa");
        old.setNumber("4012888888881881");
        ArrayList<CreditCard> oldCards = new ArrayList<>();
        oldCards.add(old);
        // The old format is written straight into preferences, bypassing the repository.
        PreferencesUtils.storeSerialized(CreditCardRepository.PREFS_KEY_SAVED_CREDIT_CARDS, oldCards);

        CreditCardListActivity screen = Robolectric.buildActivity(CreditCardListActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.list_favorites);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("1881 Visa", ((CreditCardValues) list.getAdapter().getItem(0)).getAlias());
        // With this one card listed, the add button is expected to be hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.addButton).getVisibility());
        // After loading, the old key holds an empty string, so its cards are read once and are not
        // listed again on the next load.
        assertEquals("", PreferencesUtils.getString(CreditCardRepository.PREFS_KEY_SAVED_CREDIT_CARDS));
    }

    @Test
    public void recreatedScreenShowsOneList() {
        AppTestSupport.startStandins();
        // setup followed by recreate plays a configuration change; the container must have one
        // child, not a second list view added on top.
        ActivityController<CreditCardListActivity> screen = Robolectric.buildActivity(CreditCardListActivity.class).setup().recreate();
        assertEquals(1, ((ViewGroup) screen.get().findViewById(R.id.fragment_container)).getChildCount());
    }

    @Test
    public void deletesOnlyTheCardCheckedSinceTheListWasLastShown() {
        AppTestSupport.startStandins();
        CreditCardRepository repository = new CreditCardRepository();
        repository.save((CreditCardValues) card("4444 Mastercard", "5555555555554444"));
        repository.save((CreditCardValues) card(null, "4111111111111111"));

        ActivityController<CreditCardListActivity> controller = Robolectric.buildActivity(CreditCardListActivity.class).setup();
        CreditCardListActivity screen = controller.get();
        ListView list = (ListView) screen.findViewById(R.id.list_favorites);
        // populateItems makes the shadow ListView create its row views so performItemClick can
        // reach them; it is called again after resume before the next click.
        shadowOf(list).populateItems();
        // With nothing checked, the delete button starts disabled.
        assertFalse(screen.findViewById(R.id.deleteButton).isEnabled());
        shadowOf(list).performItemClick(0);
        // The check on row 0 made before this pause and resume must be forgotten, so only row 1 is
        // deleted.
        controller.pause().resume();
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(1);
        assertTrue(screen.findViewById(R.id.deleteButton).isEnabled());
        screen.findViewById(R.id.deleteButton).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Deseja remover os itens selecionados?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the work started by the confirm button finish before the
        // list and repository are read.
        shadowOf(Looper.getMainLooper()).idle();

        // The card left is the one saved with an alias, so the deleted row 1 was the card saved
        // with a null alias.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("4444 Mastercard", ((CreditCardValues) list.getAdapter().getItem(0)).getAlias());
        // Storage agrees with the adapter: one card is left in the repository as well.
        assertEquals(1, repository.list().size());
    }
}
