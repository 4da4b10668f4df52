// Stand-in for PayPal (billing): the Classic NVP API (api-3t.paypal.com/nvp), the Express Checkout
// approval page (www.paypal.com/cgi-bin/webscr), the REST API (api.paypal.com and
// api.sandbox.paypal.com /v1/...) and the merchant's return pages (www.returnhost.example).
// It never takes a payment: every call that would is answered as failed or declined (a REST payment is only
// created, awaiting approval), in the format the caller reads,
// with the reason computed from the request.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

final class Paypal {

    private Paypal() {
    }

    static void handle(HttpExchange ex, String host) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (host.equals("api-3t.paypal.com")) {
            nvp(ex, path);
        } else if (host.equals("www.paypal.com")) {
            checkoutPage(ex, path);
        } else if (host.equals("www.returnhost.example")) {
            String token = WebReply.query(ex).get("token");
            String what = path.startsWith("/cancelar") ? "Pagamento cancelado." : path.startsWith("/sucesso") ? "Retorno do PayPal recebido." : null;
            if (what == null) {
                WebReply.send(ex, 404, "text/html; charset=UTF-8", page("Página não encontrada", path));
            } else {
                WebReply.send(ex, 200, "text/html; charset=UTF-8", page(what, token == null ? "Sem token." : "Token: " + token));
            }
        } else {
            rest(ex, path);
        }
    }

    private static String timestamp() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** NVP: one line K=V&K=V..., every value URL-encoded and non-empty, ACK always Failure. */
    private static void nvp(HttpExchange ex, String path) throws IOException {
        if (!path.equals("/nvp")) {
            WebReply.send(ex, 404, "text/plain", "Not Found");
            return;
        }
        Map<String, String> in = WebReply.params("POST".equals(ex.getRequestMethod()) ? WebReply.body(ex) : ex.getRequestURI().getRawQuery());
        String method = in.get("METHOD");
        String code, shortMsg, longMsg;
        if (isBlank(in.get("USER")) || isBlank(in.get("PWD")) || isBlank(in.get("SIGNATURE"))) {
            code = "10002"; shortMsg = "Security error"; longMsg = "Security header is not valid";
        } else if (isBlank(method)) {
            code = "81002"; shortMsg = "Unspecified Method"; longMsg = "Method Specified is not Supported";
        } else if (method.equals("SetExpressCheckout")) {
            if (isBlank(in.get("returnUrl")) && isBlank(in.get("RETURNURL"))) {
                code = "10471"; shortMsg = "Transaction refused because of an invalid argument. See additional error messages for details."; longMsg = "ReturnURL is missing.";
            } else {
                // In this stub ACK is always Failure, so even a call with valid credentials and a
                // return URL gets error 10417, where PayPal would answer ACK=Success with a TOKEN.
                code = "10417"; shortMsg = "Transaction cannot complete."; longMsg = "The transaction cannot complete successfully. Instruct the customer to use an alternative payment method.";
            }
        } else if (method.equals("CreateBillingAgreement") || method.equals("GetExpressCheckoutDetails") || method.equals("DoExpressCheckoutPayment")) {
            String token = in.get("TOKEN");
            code = isBlank(token) ? "10408" : "10410";
            shortMsg = isBlank(token) ? "Missing token" : "Invalid token";
            longMsg = isBlank(token) ? "Express Checkout token is missing." : "Invalid token.";
        } else {
            code = "81002"; shortMsg = "Unspecified Method"; longMsg = "Method Specified is not Supported";
        }
        Map<String, String> out = new LinkedHashMap<>();
        out.put("TIMESTAMP", timestamp());
        out.put("CORRELATIONID", WebReply.hashId(in.toString() + System.nanoTime(), 13).toLowerCase());
        out.put("ACK", "Failure");
        if (!isBlank(in.get("VERSION"))) out.put("VERSION", in.get("VERSION"));
        out.put("BUILD", "000000");
        out.put("L_ERRORCODE0", code);
        out.put("L_SHORTMESSAGE0", shortMsg);
        out.put("L_LONGMESSAGE0", longMsg);
        out.put("L_SEVERITYCODE0", "Error");
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : out.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(e.getKey()).append('=').append(enc(e.getValue()));
        }
        WebReply.send(ex, 200, "text/plain; charset=UTF-8", sb.toString());
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** The approval page: no Express Checkout session was ever opened here, so the token is refused. */
    private static void checkoutPage(HttpExchange ex, String path) throws IOException {
        Map<String, String> q = WebReply.query(ex);
        if (!path.equals("/cgi-bin/webscr")) {
            WebReply.send(ex, 404, "text/html; charset=UTF-8", page("Página não encontrada", path));
            return;
        }
        String token = q.get("token");
        String detail = !"_express-checkout".equals(q.get("cmd")) ? "Comando não suportado: " + q.get("cmd")
                : isBlank(token) ? "O token do checkout não foi informado."
                : "A sessão de checkout " + token + " não existe ou expirou. O pagamento não foi aprovado.";
        WebReply.send(ex, 200, "text/html; charset=UTF-8", page("PayPal - pagamento não aprovado", detail));
    }

    private static String page(String title, String text) {
        return "<!DOCTYPE html><html lang=\"pt-BR\"><head><meta charset=\"UTF-8\"><title>" + WebReply.xmlEscape(title)
                + "</title></head><body><h1>" + WebReply.xmlEscape(title) + "</h1><p>" + WebReply.xmlEscape(text) + "</p></body></html>";
    }

    /** REST v1: OAuth refused; a payment is created (401 without a bearer token) but never executed. */
    private static void rest(HttpExchange ex, String path) throws IOException {
        String debugId = WebReply.hashId(path + System.nanoTime(), 13).toLowerCase();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String body = WebReply.body(ex);
        if (path.equals("/v1/oauth2/token")) {
            // In this stub client credentials are never checked and every token request gets 401
            // invalid_client, whereas PayPal issues an access token for a valid client id and
            // secret.
            WebReply.json(ex, 401, WebReply.obj("error", "invalid_client", "error_description", "Client Authentication failed"));
            return;
        }
        if (!path.startsWith("/v1/payments/payment")) {
            WebReply.json(ex, 404, restError("NOT_FOUND", "The requested resource was not found.", debugId, null));
            return;
        }
        // In this stub any non-blank bearer token is accepted, whereas PayPal rejects tokens it
        // did not issue and tokens that have expired.
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
            WebReply.json(ex, 401, WebReply.obj("error", "invalid_token", "error_description", "The token passed in was not found in the system"));
            return;
        }
        if (!"POST".equals(ex.getRequestMethod())) {
            WebReply.json(ex, 404, restError("INVALID_RESOURCE_ID", "Requested resource ID was not found.", debugId, null));
            return;
        }
        if (path.matches("/v1/payments/payment/[^/]+/execute")) {
            // No payment was ever created here, so there is none to execute.
            WebReply.json(ex, 404, restError("INVALID_RESOURCE_ID", "Requested resource ID was not found.", debugId, null));
            return;
        }
        if (!path.equals("/v1/payments/payment")) {
            WebReply.json(ex, 404, restError("NOT_FOUND", "The requested resource was not found.", debugId, null));
            return;
        }
        String trimmed = body.trim();
        // In this stub only the outer braces and an intent field are checked, whereas PayPal also
        // validates the payer and the transactions before it creates a payment.
        if (!trimmed.startsWith("{") || !trimmed.endsWith("}") || WebReply.jsonField(body, "intent") == null) {
            List<Object> details = new ArrayList<>();
            details.add(WebReply.obj("field", "intent", "issue", "This field is required."));
            WebReply.json(ex, 400, restError("MALFORMED_REQUEST", "Incoming JSON request does not map to API request", debugId, details));
            return;
        }
        // The payment is only created: it waits for the payer's approval and is never executed here.
        String id = "PAY-" + WebReply.hashId(body + System.nanoTime(), 12);
        String token = "EC-" + WebReply.hashId(id, 17);
        String base = "https://" + StandinServer.host(ex) + "/v1/payments/payment/" + id;
        Map<String, Object> amount = WebReply.obj("total", WebReply.jsonField(body, "total"), "currency", WebReply.jsonField(body, "currency"));
        WebReply.json(ex, 201, WebReply.obj("id", id, "intent", WebReply.jsonField(body, "intent"), "state", "created", "create_time", timestamp(),
                "transactions", WebReply.arr(WebReply.obj("amount", amount, "description", WebReply.jsonField(body, "description"))),
                "links", WebReply.arr(WebReply.obj("href", base, "rel", "self", "method", "GET"),
                        WebReply.obj("href", "https://www.paypal.com/cgi-bin/webscr?cmd=_express-checkout&token=" + token, "rel", "approval_url", "method", "REDIRECT"),
                        WebReply.obj("href", base + "/execute", "rel", "execute", "method", "POST"))));
    }

    private static Map<String, Object> restError(String name, String message, String debugId, List<Object> details) {
        return WebReply.obj("name", name, "message", message,
                "information_link", "https://developer.paypal.com/docs/api/payments/#errors", "debug_id", debugId, "details", details);
    }
}
