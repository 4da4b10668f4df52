/*
 * Exercises the service client that TaxifoneServiceClientFactory builds, after
 * AppTestSupport.startStandins. Reading the config records the server host and port in the default
 * shared preferences. A registration followed by logins steps through the pin states, and a placed
 * call shows up in the history for that phone. configSync and loginSync return their response
 * directly, while call and history take a handler, so AppTestSupport.requiredAnswer waits up to 20
 * s for their answer. Each test uses a different email and phone.
 */
package br.com.renrabex.taxifonecliente.remote.service;

import android.content.SharedPreferences;
import android.location.Address;
import android.preference.PreferenceManager;

import br.com.renrabex.taxifonecliente.AppTestSupport;
import br.com.renrabex.taxifonecliente.remote.model.AgendaItem;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.remote.model.TaxiAgendaRequest;
import br.com.renrabex.taxifonecliente.remote.model.TaxiAgendaResponse;
import br.com.renrabex.taxifonecliente.remote.model.TaxiCallResponse;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TaxifoneServiceClientTest {

    /**
     * One password serves both registration and login; the refusal check swaps in a different one.
     */
    private static final String PASSWORD = "0AFEDC80760B2F62CDDA";

    @Test
    public void companyPropertiesFileLeadsTheClientToTheServerWhoseConfigItReads() throws Exception {
        AppTestSupport.startStandins();

        // The config is read with an empty request. The host and port it leaves in the preferences
        // are checked next.
        ConfigResponse config = TaxifoneServiceClientFactory.create().configSync(new ConfigRequest());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Reading these keys back shows which server the client was pointed at.
        assertEquals("taxifone.example", prefs.getString("taxifoneService.hosts.current", null));
        assertEquals("8887", prefs.getString("taxifoneService.hosts.port", null));
        assertEquals("1", config.getStatus());
        assertEquals("8887", config.getCallStatusPort());
        assertEquals(5.5, config.getTarifaBandeirada(), 1e-9);
    }

    @Test
    public void accountCreatedWithRegistryLogsInWithItsPasswordAndAWrongOneIsRefused() throws Exception {
        AppTestSupport.startStandins();
        TaxifoneServiceClient client = TaxifoneServiceClientFactory.create();
        // The registry action takes a name, mobile and email; the two nulls are left unset.
        LoginRequest registry = new LoginRequest(LoginRequest.ACTION_REGISTRY, null, null, "Paula Teixeira", "31977770001", "proto.registry@betim.example");
        registry.setPassword(PASSWORD);
        LoginResponse created = client.loginSync(registry);
        assertTrue(created.getError(), created.isStatusSuccess());
        // A new account comes back with a 4-character pin.
        assertEquals(4, created.getPin().length());

        LoginRequest login = new LoginRequest(LoginRequest.ACTION_LOGIN, null, null, null, null, "proto.registry@betim.example");
        login.setPassword(PASSWORD);
        LoginResponse beforePin = client.loginSync(login);
        // Until pinValidated is called, login reports that the pin is not validated and returns
        // the same pin, not a new one.
        assertTrue(beforePin.isStatusPinNotValidated());
        assertEquals(created.getPin(), beforePin.getPin());

        // pinValidated marks the account, after which the same login request succeeds and returns
        // the registered name and mobile.
        client.pinValidated("proto.registry@betim.example", PASSWORD);
        LoginResponse loggedIn = client.loginSync(login);
        assertTrue(loggedIn.getError(), loggedIn.isStatusSuccess());
        assertEquals("Paula Teixeira", loggedIn.getName());
        assertEquals("31977770001", loggedIn.getMobile());

        login.setPassword("FFFFFFFFFFFFFFFFFFFF");
        LoginResponse refused = client.loginSync(login);
        // A wrong password must give neither success nor pin-not-validated, and it must carry an
        // error text.
        assertFalse(refused.isStatusSuccess() || refused.isStatusPinNotValidated());
        assertNotNull(refused.getError());
    }

    @Test
    public void callIsListedInHistoryWithTheOriginItWasPlacedFrom() throws Exception {
        AppTestSupport.startStandins();
        TaxifoneServiceClient client = TaxifoneServiceClientFactory.create();
        LoginRequest registry = new LoginRequest(LoginRequest.ACTION_REGISTRY, null, null, "Rui Campos", "31977770002", "proto.call@betim.example");
        registry.setPassword(PASSWORD);
        // The registration result is not checked; the call below only needs the account to exist.
        client.loginSync(registry);

        Address origin = new Address(Locale.getDefault());
        origin.setThoroughfare("Rua Minas Gerais");
        origin.setSubThoroughfare("300");
        origin.setSubLocality("Centro");
        origin.setSubAdminArea("Betim");
        origin.setAdminArea("MG");
        origin.setLatitude(-19.953905);
        origin.setLongitude(-44.183204);
        final CallTaxiRequest call = new CallTaxiRequest();
        call.setOrigin(origin);
        call.setName("Rui Campos");
        call.setMobile("31977770002");
        call.setEmail("proto.call@betim.example");
        call.setPassword(PASSWORD);
        call.setDestination("Avenida Governador Valadares");
        // The destination coordinates are passed as one "lat,lng" string.
        call.setDestinationLatLng("-19.96266,-44.20334");
        // requiredAnswer passes the handler h into client.call and returns what that handler
        // receives, hence the cast.
        TaxiCallResponse placed = (TaxiCallResponse) AppTestSupport.requiredAnswer(h -> client.call(call, h), 20000);
        assertTrue(placed.getError(), placed.isStatusSuccess());

        TaxiAgendaResponse history = (TaxiAgendaResponse) AppTestSupport.requiredAnswer(
                h -> client.history(new TaxiAgendaRequest(null, null, null, "31977770002"), h), 20000);
        // History is looked up by mobile alone. Exactly one item is expected, since this phone
        // placed one call.
        assertEquals(1, history.getAgendaItems().size());
        AgendaItem ride = history.getAgendaItems().get(0);
        assertEquals(placed.getCode(), ride.getCode());
        // The history address joins thoroughfare and subThoroughfare with ", ", while the district
        // comes from subLocality.
        assertEquals("Rua Minas Gerais, 300", ride.getAddress());
        assertEquals("Centro", ride.getDistrict());
        assertEquals("Avenida Governador Valadares", ride.getDestination());
    }
}
