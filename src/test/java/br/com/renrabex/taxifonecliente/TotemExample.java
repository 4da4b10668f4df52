/*
 * Calls the kiosk client's five operations in order as totem T1, against the server that
 * StandinServer.start brings up. Each answer is cast to its response type and a few of its fields
 * are printed. The code that call returns ties the later steps together: status and cancel ask
 * about that same ride, so the call must succeed before them. Every request goes through answer,
 * which advances the main looper until the client's handler has fired. It ends the run on a
 * failure message or after 15 s with nothing.
 */
package br.com.renrabex.taxifonecliente;

import br.com.renrabex.taxifonecliente.remote.model.AgendaItem;
import br.com.renrabex.taxifonecliente.remote.model.totem.TotemCallRequest;
import br.com.renrabex.taxifonecliente.remote.model.totem.TotemCallResponse;
import br.com.renrabex.taxifonecliente.remote.model.totem.TotemCallStatusRequest;
import br.com.renrabex.taxifonecliente.remote.model.totem.TotemCallStatusResponse;
import br.com.renrabex.taxifonecliente.remote.model.totem.TotemCancelRequest;
import br.com.renrabex.taxifonecliente.remote.model.totem.TotemCancelResponse;
import br.com.renrabex.taxifonecliente.remote.model.totem.TotemConfigRequest;
import br.com.renrabex.taxifonecliente.remote.model.totem.TotemConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.totem.TotemHistoryRequest;
import br.com.renrabex.taxifonecliente.remote.model.totem.TotemHistoryResponse;
import br.com.renrabex.taxifonecliente.remote.service.OriginalServiceResultHandler;
import br.com.renrabex.taxifonecliente.remote.service.totem.OriginalTotemHttpServiceClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Consumer;

/**
 * The README's example of a kiosk ("totem") front end: it calls config, call, status, history and
 * cancel through OriginalTotemHttpServiceClient against the stand-in Taxifone server, as totem T1,
 * and prints each answer.
 */
@RunWith(RobolectricTestRunner.class)
public class TotemExample {

    @Test
    public void run() {
        standin.StandinServer.start();
        // The same host and port that the other tests use for the local server.
        OriginalTotemHttpServiceClient client = new OriginalTotemHttpServiceClient("http://taxifone.example:8887", 7000);

        TotemConfigRequest configRequest = new TotemConfigRequest();
        configRequest.setTotemId("T1");
        // answer gives the handler to config and returns only once the main looper has delivered
        // the response.
        TotemConfigResponse config = (TotemConfigResponse) answer(h -> client.config(configRequest, h));
        System.out.println("config: particular=" + config.showParticular() + " empresa=" + config.showEmpresa()
                + " cancelar=" + config.canCancel() + " pagamentos=" + config.getFormaPagamentoList());

        TotemCallRequest callRequest = new TotemCallRequest("Recepção", "Maria Silva", null, null, "204",
                "31988880000", "Dinheiro", null, null);
        // The totem id is set apart from the constructor, as for each request here.
        callRequest.setTotemId("T1");
        TotemCallResponse call = (TotemCallResponse) answer(h -> client.call(callRequest, h));
        System.out.println("call: status=" + call.getStatus() + " code=" + call.getCode() + " obs=" + call.getObs());

        TotemCallStatusRequest statusRequest = new TotemCallStatusRequest();
        statusRequest.setTotemId("T1");
        // Status and cancel reuse the code from the call's answer, so they refer to the ride just
        // requested.
        statusRequest.setCode(call.getCode());
        TotemCallStatusResponse status = (TotemCallStatusResponse) answer(h -> client.status(statusRequest, h));
        System.out.println("status: " + status.getStatus() + " passageiro=" + status.getLatPassenger() + ","
                + status.getLngPassenger() + " coop=" + status.getCoop());

        TotemHistoryRequest historyRequest = new TotemHistoryRequest();
        historyRequest.setTotemId("T1");
        TotemHistoryResponse history = (TotemHistoryResponse) answer(h -> client.history(historyRequest, h));
        // History items are AgendaItem objects, the type that AgendaItemAdapter shows as list
        // rows.
        for (AgendaItem item : history.getHistoryItems()) {
            System.out.println("history: code=" + item.getCode() + " status=" + item.getStatus() + " "
                    + item.getDateFormated() + " " + item.getAddress());
        }

        TotemCancelRequest cancelRequest = new TotemCancelRequest();
        cancelRequest.setTotemId("T1");
        // The cancel comes last, after status and history have been asked about the same ride.
        cancelRequest.setCode(call.getCode());
        TotemCancelResponse cancel = (TotemCancelResponse) answer(h -> client.cancel(cancelRequest, h));
        System.out.println("cancel: status=" + cancel.getStatus() + " error=" + cancel.getError());
    }

    /**
     * Runs the main looper, where the client answers, until the handler has the answer; a failure message, or no
     * answer within 15 s, stops the example.
     */
    private static Object answer(Consumer<OriginalServiceResultHandler> request) {
        Object answer = AppTestSupport.answer(request, 15000);
        // onFailure stores a String, so a String means the call failed, and null means 15 s passed
        // with no answer. Both cases end the run with that value in the message.
        if (!(answer instanceof String) && answer != null) {
            return answer;
        }
        throw new IllegalStateException("no answer: " + answer);
    }
}
