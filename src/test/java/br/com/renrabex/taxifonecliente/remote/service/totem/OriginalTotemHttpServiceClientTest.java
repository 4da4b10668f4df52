/*
 * Places a call through OriginalTotemHttpServiceClient, built with a base address on port 8887 and
 * 7000 as its second argument. It then asks for the status of the returned code under the same
 * totem id and expects an open ride carrying the passenger's latitude. Both requests go through
 * AppTestSupport.requiredAnswer with a 15 s wait.
 */
package br.com.renrabex.taxifonecliente.remote.service.totem;

import br.com.renrabex.taxifonecliente.AppTestSupport;
import br.com.renrabex.taxifonecliente.remote.model.totem.TotemCallRequest;
import br.com.renrabex.taxifonecliente.remote.model.totem.TotemCallResponse;
import br.com.renrabex.taxifonecliente.remote.model.totem.TotemCallStatusRequest;
import br.com.renrabex.taxifonecliente.remote.model.totem.TotemCallStatusResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OriginalTotemHttpServiceClientTest {

    @Test
    public void callAndItsStatusRoundTripThroughTheTotemClient() {
        AppTestSupport.startStandins();
        OriginalTotemHttpServiceClient client = new OriginalTotemHttpServiceClient("http://taxifone.example:8887", 7000);

        TotemCallRequest call = new TotemCallRequest("Recepção", "Marta Lopes", null, null, "12", "31977770013", "Dinheiro", null, null);
        // The totem id is set apart from the constructor arguments and must match the one used for
        // the status request.
        call.setTotemId("T2");
        TotemCallResponse placed = (TotemCallResponse) AppTestSupport.requiredAnswer(h -> client.call(call, h), 15000);
        assertTrue(placed.getError(), placed.isStatusSuccess());
        assertNotNull(placed.getCode());

        TotemCallStatusRequest status = new TotemCallStatusRequest();
        status.setTotemId("T2");
        // The status lookup needs both the totem id and the code the call returned.
        status.setCode(placed.getCode());
        TotemCallStatusResponse ride = (TotemCallStatusResponse) AppTestSupport.requiredAnswer(h -> client.status(status, h), 15000);
        assertEquals("ABERTA", ride.getStatus());
        // The latitude comes back as text, so it is parsed before the comparison, with a tolerance
        // of 1e-5.
        assertEquals(-19.95375, Double.parseDouble(ride.getLatPassenger()), 1e-5);
    }
}
