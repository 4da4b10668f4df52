/*
 * Keeps the user's saved cards in preferences as one list of CreditCardValues and moves cards
 * found under an older serialized key into the new key. Every operation goes through list(), so
 * that move happens on the first read after an upgrade. save and remove each read the whole list,
 * change it in memory and write the whole list back.
 */
package br.com.renrabex.taxifonecliente.repository;

import android.util.Log;

import br.com.zenrodex.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.remote.model.CreditCard;
import br.com.renrabex.taxifonecliente.remote.model.CreditCardValues;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CreditCardRepository {
    public static final String PREFS_KEY_SAVED_CREDIT_CARDS = "savedCreditCards";
    public static final String PREFS_KEY_SAVED_CREDIT_CARD_VALUES = "savedCreditCardValues";

    private static final String TAG = CreditCardRepository.class.getSimpleName();

    /**
     * Returns a non-null list on every path that completes: the migrated cards, the list stored
     * under the new key, or an empty list.
     */
    public List<CreditCardValues> list() {
        List<CreditCardValues> creditCardValues = new ArrayList<>();

        // converte cartões salvos no modelo antigo
        try {
            // Removing the old key after a successful conversion makes the next call find nothing
            // there and read the new key instead.
            ArrayList<CreditCard> creditCards = (ArrayList<CreditCard>) PreferencesUtils.readSerialized(PREFS_KEY_SAVED_CREDIT_CARDS);
            if (creditCards != null && !creditCards.isEmpty()) {
                // When this branch runs, the converted list is returned directly and the new key
                // is not read again, because a non-empty list skips the block below.
                creditCardValues = convertOldCreditCards(creditCards);
                PreferencesUtils.setObject(PREFS_KEY_SAVED_CREDIT_CARD_VALUES, creditCardValues);
                PreferencesUtils.remove(PREFS_KEY_SAVED_CREDIT_CARDS);
            }

        } catch (Exception e) {
            Log.e(LogUtil.getTag(CreditCardRepository.class), "erro ao converter cartões");
            // Any failure in reading, casting, converting or writing drops the partial result, so
            // the method falls back to whatever is stored under the new key.
            creditCardValues = new ArrayList<>();
        }

        if (creditCardValues.isEmpty()) {
            //obtem a partir do novo modelo
            Type listType = new TypeToken<ArrayList<CreditCardValues>>() {
            }.getType();
            creditCardValues = PreferencesUtils.getObject(PREFS_KEY_SAVED_CREDIT_CARD_VALUES, listType);
            if (creditCardValues == null) {
                creditCardValues = new ArrayList<>();
            }
        }

        return creditCardValues;
    }

    /**
     * Copies the six fields one to one, keeping the input's order and size.
     */
    public ArrayList<CreditCardValues> convertOldCreditCards(ArrayList<CreditCard> creditCards) {
        ArrayList<CreditCardValues> creditCardValuesList = new ArrayList<>();

        for (CreditCard creditCard : creditCards) {
            CreditCardValues creditCardValues = new CreditCardValues();
            creditCardValues.setAlias(creditCard.getAlias());
            creditCardValues.setNetwork(creditCard.getNetwork());
            creditCardValues.setHolderName(creditCard.getHolderName());
            creditCardValues.setNumber(creditCard.getNumber());
            creditCardValues.setExpirationDate(creditCard.getExpirationDate());
            creditCardValues.setSecurityCode(creditCard.getSecurityCode());
            creditCardValuesList.add(creditCardValues);
        }
        return creditCardValuesList;
    }

    public List<String> listAliases() {
        List<CreditCardValues> creditCards = list();
        List<String> aliases;

        if (creditCards == null || creditCards.isEmpty()) {
            aliases = new ArrayList<>();
        } else {
            aliases = new ArrayList<>();
            for (CreditCardValues creditCard : creditCards) {
                aliases.add(creditCard.getAlias());
            }

        }
        return aliases;
    }

    public void save(CreditCardValues creditCard) {
        List<CreditCardValues> creditCards = list();
        if (creditCards == null) {
            creditCards = new ArrayList<>();
        }
        // Appends without checking for an existing entry, so saving the same alias twice stores
        // two cards that both carry it.
        creditCards.add(creditCard);
        PreferencesUtils.setObject(PREFS_KEY_SAVED_CREDIT_CARD_VALUES, creditCards);
    }

    public void remove(CreditCardValues creditCard) {
        List<CreditCardValues> creditCards = list();
        if (creditCards == null) {
            creditCards = new ArrayList<>();
        }

        // Matching relies on CreditCardValues.equals, and List.remove drops only the first equal
        // entry. The list is written back even when nothing matched.
        if (creditCards.contains(creditCard)) {
            creditCards.remove(creditCard);
        }

        PreferencesUtils.setObject(PREFS_KEY_SAVED_CREDIT_CARD_VALUES, creditCards);
    }

    /**
     * Returns the first card whose alias equals the argument. Cards with a null alias are skipped,
     * and a null argument returns null because equals(null) is false.
     */
    public CreditCardValues findByAlias(String alias) {
        List<CreditCardValues> creditCards = list();
        for (CreditCardValues creditCard : creditCards) {
            if (creditCard.getAlias() != null && creditCard.getAlias().equals(alias)) {
                return creditCard;
            }
        }
        return null;
    }
}
