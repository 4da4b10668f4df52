// Stand-in for the taxi company's Taxifone server: the XML-over-HTTP back end the app (and the totem
// client) calls as GET /<method>?<query>, plus the company properties file the app downloads from
// config.example and the password-recovery portal at taxi-portal.example. Accounts and rides live in
// memory; the company's configuration, fleet, corporate registry, regions and totems come from
// stubs/server/data/. Dispatched to by standin.StandinServer.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

public class TaxifoneServer implements HttpHandler {

    /** The Taxifone port (also named as call_status_port and radar_port in the config answer). */
    public static final int[] PORTS = {8887};

    public static final Set<String> HOSTS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "config.example", "taxi-portal.example", "taxifone.example")));

    static final File DATA = new File("stubs/server/data");

    static final String STATUS_OK = "1", STATUS_FAIL = "2", STATUS_PIN_NOT_VALIDATED = "3", STATUS_AUTH_ERROR = "9";

    /** One account of the company's passengers (private, or corporate from the registry). */
    static class Account {
        String email, password, name, mobile, gender, cpf, companyid, re, fcbkid, pin, remcard;
        String empresaId, unidadeId, departamentoId, centroCusto, msgClient;
        boolean corporate, pinValidated;
        int clientCode, pinSent;
        final Map<String, String> lastStatusQuery = new LinkedHashMap<>();
    }

    final Properties company = new Properties();
    final Map<String, List<String[]>> tables = new HashMap<>();
    final List<Account> accounts = new ArrayList<>();
    final List<Map<String, String>> recorded = new ArrayList<>(); // serviceError, PayPal, portal requests
    final Random random = new Random();
    final TaxifoneRides rides;

    public TaxifoneServer() {
        try (Reader r = new InputStreamReader(new FileInputStream(new File(DATA, "taxifone-company.properties")), StandardCharsets.UTF_8)) {
            company.load(r);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the company data", e);
        }
        loadTables(new File(DATA, "taxifone-tables.txt"));
        for (String[] row : table("accounts")) {
            Account a = newAccount(row[0], row[1], row[2], row[3], row[4], row[5], "", "");
            a.fcbkid = row[6].isEmpty() ? null : row[6];
            a.pinValidated = true;
        }
        for (String[] row : table("corporate")) {
            Account a = newAccount(row[3], row[5], row[2], row[4], "", "", row[0], row[1]);
            a.corporate = true;
            a.pinValidated = true;
            a.empresaId = row[6];
            a.unidadeId = row[7];
            a.departamentoId = row[8];
            a.centroCusto = row[9];
        }
        rides = new TaxifoneRides(this);
    }

    private void loadTables(File file) {
        List<String[]> current = null;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (line.startsWith("[")) {
                    current = new ArrayList<>();
                    tables.put(line.substring(1, line.length() - 1), current);
                } else if (current != null) {
                    current.add(line.split("\\|", -1));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
    }

    List<String[]> table(String name) {
        List<String[]> t = tables.get(name);
        return t == null ? Collections.<String[]>emptyList() : t;
    }

    String cfg(String element) {
        return company.getProperty("config." + element, "");
    }

    double num(String key, double def) {
        String v = company.getProperty(key);
        return v == null || v.trim().isEmpty() ? def : Double.parseDouble(v.trim());
    }

    Account newAccount(String email, String password, String name, String mobile, String gender, String cpf,
                       String companyid, String re) {
        Account a = new Account();
        a.email = email;
        a.password = password;
        a.name = name;
        a.mobile = mobile;
        a.gender = gender;
        a.cpf = cpf;
        a.companyid = companyid;
        a.re = re;
        a.clientCode = 3000 + accounts.size() + 1;
        accounts.add(a);
        return a;
    }

    // ---------------------------------------------------------------- HTTP

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/config/company_") && path.endsWith(".properties")) {
                companyProperties(ex);
            } else if (path.equals("/portal/usuarioDeTaxi/recuperarSenha")) {
                boolean known;
                synchronized (this) {
                    known = byEmail(q.get("email")) != null;
                    record("recuperarSenha", q);
                }
                send(ex, 200, "application/json; charset=UTF-8", "{\"sucesso\": " + known + "}");
            } else {
                String method = path.startsWith("/") ? path.substring(1) : path;
                Map<String, Object> out;
                synchronized (this) {
                    out = dispatch(method, q);
                }
                if (out == null) {
                    send(ex, 404, "text/xml; charset=UTF-8", xml(fail("Método desconhecido: " + method)));
                } else {
                    send(ex, 200, "text/xml; charset=UTF-8", xml(out));
                }
            }
        } catch (Exception e) {
            send(ex, 500, "text/xml; charset=UTF-8", xml(fail("Erro interno: " + e)));
        } finally {
            ex.close();
        }
    }

    private void companyProperties(HttpExchange ex) throws IOException {
        String expected = "Basic " + Base64.getEncoder().encodeToString((company.getProperty("properties.user") + ":"
                + company.getProperty("properties.password")).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"config\"");
            send(ex, 401, "text/plain; charset=UTF-8", "unauthorized");
            return;
        }
        send(ex, 200, "text/plain; charset=UTF-8", "hostsPref=" + company.getProperty("properties.hostsPref")
                + "\nportPrefClient=" + company.getProperty("properties.portPrefClient") + "\n");
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            q.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** Values: String (text element) or List of Maps (a list element of &lt;taxi&gt; entries). */
    static String xml(Map<String, Object> response) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>");
        appendElements(sb, response);
        return sb.append("</response>").toString();
    }

    @SuppressWarnings("unchecked")
    private static void appendElements(StringBuilder sb, Map<String, ?> elements) {
        for (Map.Entry<String, ?> e : elements.entrySet()) {
            sb.append('<').append(e.getKey()).append('>');
            if (e.getValue() instanceof List) {
                for (Map<String, ?> entry : (List<Map<String, ?>>) e.getValue()) {
                    sb.append("<taxi>");
                    appendElements(sb, entry);
                    sb.append("</taxi>");
                }
            } else if (e.getValue() != null) {
                sb.append(e.getValue().toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
            }
            sb.append("</").append(e.getKey()).append('>');
        }
    }

    static Map<String, Object> ok() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", STATUS_OK);
        return m;
    }

    static Map<String, Object> fail(String error) {
        return result(STATUS_FAIL, error);
    }

    static Map<String, Object> result(String status, String error) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", status);
        m.put("error", error);
        return m;
    }

    static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    void record(String what, Map<String, String> q) {
        Map<String, String> r = new LinkedHashMap<>(q);
        r.put("_method", what);
        r.put("_time", String.valueOf(System.currentTimeMillis()));
        recorded.add(r);
    }

    // ---------------------------------------------------------------- methods

    Map<String, Object> dispatch(String method, Map<String, String> q) {
        switch (method) {
            case "config": return config(q);
            case "currentStatus": return currentStatus(q);
            case "login": return login(q);
            case "checkAuth": return checkAuth(q);
            case "setPassword": return setPassword(q);
            case "checkCorporateRegistry": return checkCorporateRegistry(q);
            case "pinValidated": return pinValidated(q);
            case "getfcbkuser": {
                boolean known = !empty(q.get("id")) && byFacebook(q.get("id")) != null;
                return known ? ok() : fail("Usuário do Facebook não cadastrado.");
            }
            case "serviceError":
                record(method, q);
                return ok();
            case "sendClientMessage": {
                // The centre's operators write to a passenger (by mobile or e-mail); the next currentStatus or callStatus delivers it once.
                Account a = findAccount(q);
                if (a == null || empty(q.get("msg"))) return fail("Passageiro não encontrado.");
                a.msgClient = q.get("msg");
                return ok();
            }
            case "getpaypalplustoken": {
                // An access token for the app's PayPal REST calls; it allows creating a payment, never taking one.
                record(method, q);
                Map<String, Object> m = ok();
                m.put("token", "A21AA" + WebReply.hashId(q.toString() + System.nanoTime(), 13));
                return m;
            }
            case "executePaypalPayment":
                record(method, q);
                return fail("Pagamento não realizado.");
            default:
                return rides.dispatch(method, q);
        }
    }

    private Map<String, Object> config(Map<String, String> q) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String name : new java.util.TreeSet<>(company.stringPropertyNames())) {
            if (name.startsWith("config.")) m.put(name.substring(7), company.getProperty(name));
        }
        if ("Totem".equals(q.get("device"))) m.put("rate", cfg("rating"));
        Account a = findAccount(q);
        rides.dispatchBookings(a);
        m.put("TemPedidoEmAndamento", rides.currentRide(a) != null ? "1" : "0");
        m.put("QtdePedidosAgendados", String.valueOf(rides.bookingCount(a)));
        m.put("Msg_client", "");
        return m;
    }

    private Map<String, Object> currentStatus(Map<String, String> q) {
        Map<String, Object> m = ok();
        Account a = findAccount(q);
        if (a != null) {
            a.lastStatusQuery.putAll(q); // position and usage counters the app reports
            rides.dispatchBookings(a);
        }
        m.put("TemPedidoEmAndamento", rides.currentRide(a) != null ? "1" : "0");
        m.put("QtdePedidosAgendados", String.valueOf(rides.bookingCount(a)));
        m.put("Msg_client", takeMessage(a));
        m.put("error", "");
        return m;
    }

    String takeMessage(Account a) {
        if (a == null || a.msgClient == null) return "";
        String msg = a.msgClient;
        a.msgClient = null;
        return msg;
    }

    private Map<String, Object> login(Map<String, String> q) {
        String action = q.get("action");
        if ("registry".equals(action)) return registry(q);
        if ("update".equals(action)) return update(q);
        Account a = !empty(q.get("fcbkid")) ? byFacebook(q.get("fcbkid")) : null;
        if (a == null) a = byEmail(q.get("email"));
        if (a == null) return fail("Usuário não cadastrado.");
        if (!passwordMatches(a, q.get("password")) && !(q.get("fcbkid") != null && q.get("fcbkid").equals(a.fcbkid))) {
            return fail("E-mail ou senha incorretos.");
        }
        if (!a.pinValidated) {
            a.pinSent++; // same PIN sent again
            return accountData(a, STATUS_PIN_NOT_VALIDATED, "PIN não validado.");
        }
        return accountData(a, STATUS_OK, "");
    }

    private Map<String, Object> registry(Map<String, String> q) {
        String email = q.get("email"), mobile = q.get("mobile");
        if (empty(email) || empty(mobile) || empty(q.get("name"))) return fail("Informe nome, celular e e-mail.");
        Account a = byEmail(email);
        if (a != null) {
            if (!a.pinValidated && passwordMatches(a, q.get("password"))) {
                a.pinSent++; // same PIN sent again
                return accountData(a, STATUS_OK, "");
            }
            return fail("E-mail já cadastrado.");
        }
        if (byMobile(mobile) != null) return fail("Celular já cadastrado.");
        a = newAccount(email.trim(), nvl(q.get("password")), q.get("name").trim(), mobile.trim(), nvl(q.get("gender")),
                nvl(q.get("cpf")), nvl(q.get("companyid")), nvl(q.get("re")));
        a.fcbkid = empty(q.get("fcbkid")) ? null : q.get("fcbkid");
        int digits = (int) num("pin.digits", 4);
        int low = (int) Math.pow(10, digits - 1);
        a.pin = String.valueOf(low + random.nextInt(9 * low));
        a.pinSent = 1;
        return accountData(a, STATUS_OK, "");
    }

    private Map<String, Object> update(Map<String, String> q) {
        Account a = null;
        if (!empty(q.get("companyid")) && !empty(q.get("re"))) a = byCorporate(q.get("companyid"), q.get("re"));
        if (a == null) a = byEmail(q.get("email"));
        if (a == null) a = byMobile(q.get("mobile"));
        if (a == null) return fail("Usuário não encontrado.");
        String password = q.get("password");
        if (!empty(a.password) && !passwordMatches(a, password)) return fail("Senha atual incorreta.");
        Account other = byMobile(q.get("mobile"));
        if (other != null && other != a) return fail("Celular já cadastrado em outra conta.");
        other = byEmail(q.get("email"));
        if (other != null && other != a) return fail("E-mail já cadastrado em outra conta.");
        if (empty(a.password) && !empty(password)) a.password = password;
        if (!empty(q.get("new_pswrd"))) a.password = q.get("new_pswrd");
        if (!empty(q.get("name"))) a.name = q.get("name").trim();
        if (!empty(q.get("email"))) a.email = q.get("email").trim();
        if (!empty(q.get("mobile"))) a.mobile = q.get("mobile").trim();
        if (!empty(q.get("gender"))) a.gender = q.get("gender");
        if (q.get("cpf") != null) a.cpf = q.get("cpf");
        if (!empty(q.get("fcbkid"))) a.fcbkid = q.get("fcbkid");
        return accountData(a, STATUS_OK, "");
    }

    private Map<String, Object> accountData(Account a, String status, String error) {
        Map<String, Object> m = result(status, error);
        m.put("pin", a.pinValidated ? "" : a.pin);
        m.put("name", a.name);
        m.put("email", a.email);
        m.put("mobile", a.mobile);
        m.put("gender", a.gender);
        m.put("cpf", a.cpf);
        m.put("companyid", a.companyid);
        m.put("re", a.re);
        m.put("client_code", String.valueOf(a.clientCode));
        m.put("account_type", a.corporate ? "corporate" : "particular");
        m.put("empresas", a.corporate ? company.getProperty("corporate." + a.companyid + ".empresas", "") : "");
        m.put("empresa_id_default", a.corporate ? a.empresaId : "");
        m.put("unidade_id_default", a.corporate ? a.unidadeId : "");
        m.put("departamento_id_default", a.corporate ? a.departamentoId : "");
        m.put("centro_custo_default", a.corporate ? a.centroCusto : "");
        m.put("paypal_plus_balance", "");
        m.put("paypal_plus_remcard", a.remcard);
        return m;
    }

    private Map<String, Object> checkAuth(Map<String, String> q) {
        Account a = !empty(q.get("fcbkid")) ? byFacebook(q.get("fcbkid")) : null;
        if (a == null) a = findAccount(q);
        if (a == null) {
            Map<String, Object> m = fail("Usuário não encontrado.");
            m.put("password_status", "0");
            return m;
        }
        Map<String, Object> m = ok();
        m.put("password_status", empty(a.email) ? "0" : "1");
        m.put("email", a.email);
        m.put("error", "");
        return m;
    }

    private Map<String, Object> setPassword(Map<String, String> q) {
        Account a = findAccount(q);
        if (a == null) return fail("Usuário não encontrado.");
        if (empty(q.get("password"))) return fail("Informe a senha.");
        Account other = byEmail(q.get("email"));
        if (other != null && other != a) return fail("E-mail já cadastrado em outra conta.");
        if (!empty(q.get("email"))) a.email = q.get("email").trim();
        a.password = q.get("password");
        Map<String, Object> m = ok();
        m.put("error", "");
        return m;
    }

    private Map<String, Object> checkCorporateRegistry(Map<String, String> q) {
        Account a = empty(q.get("companyid")) || empty(q.get("re")) ? null : byCorporate(q.get("companyid"), q.get("re"));
        if (a == null || !a.corporate) return fail("Empresa ou RE não encontrados.");
        Map<String, Object> m = ok();
        m.put("error", "");
        m.put("name", a.name);
        m.put("email", a.email);
        m.put("mobile", a.mobile);
        m.put("password", a.password);
        return m;
    }

    private Map<String, Object> pinValidated(Map<String, String> q) {
        Account a = byEmail(q.get("email"));
        if (a == null || !passwordMatches(a, q.get("password"))) return fail("Usuário não encontrado.");
        a.pinValidated = true;
        Map<String, Object> m = ok();
        m.put("error", "");
        return m;
    }

    // ---------------------------------------------------------------- accounts

    static String nvl(String s) {
        return s == null ? "" : s.trim();
    }

    boolean passwordMatches(Account a, String password) {
        if (password == null) return false;
        return password.equals(a.password) || (a.fcbkid != null && password.equals("fb-" + a.fcbkid));
    }

    Account byEmail(String email) {
        if (empty(email)) return null;
        for (Account a : accounts) if (email.trim().equalsIgnoreCase(a.email)) return a;
        return null;
    }

    Account byMobile(String mobile) {
        if (empty(mobile)) return null;
        for (Account a : accounts) if (mobile.trim().equals(a.mobile)) return a;
        return null;
    }

    Account byCorporate(String companyid, String re) {
        for (Account a : accounts) if (companyid.trim().equals(a.companyid) && re.trim().equals(a.re)) return a;
        return null;
    }

    Account byFacebook(String id) {
        for (Account a : accounts) if (id.equals(a.fcbkid)) return a;
        return null;
    }

    /** The account a request speaks for: by mobile, else e-mail, else company id and RE. */
    Account findAccount(Map<String, String> q) {
        Account a = byMobile(q.get("mobile"));
        if (a == null) a = byEmail(q.get("email"));
        if (a == null && !empty(q.get("companyid")) && !empty(q.get("re"))) a = byCorporate(q.get("companyid"), q.get("re"));
        return a;
    }
}
