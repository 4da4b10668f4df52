// Stand-in for the other map services the app calls: Foursquare venue search (api.foursquare.com/v2),
// the geoportal reverse geocoder and route (www.geoportal.com.br), Bing Maps (dev.virtualearth.net, a
// refusal: the stand-in knows no Bing key) and the fare lookup (fare-lookup.example:8699/consultar,
// from stubs/server/data/fares.txt). Answers are computed from the request and the data files.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class MapServices {

    private MapServices() {
    }

    // ---- Foursquare v2 venues/search ----

    static void foursquare(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = WebReply.query(ex);
        String requestId = WebReply.hashId(ex.getRequestURI().toString(), 24).toLowerCase(Locale.ROOT);
        if (!path.equals("/v2/venues/search")) {
            WebReply.json(ex, 404, fsError(404, "endpoint_error", "Foursquare API endpoint not found: " + path, requestId));
            return;
        }
        String id = q.get("client_id"), secret = q.get("client_secret"), token = q.get("oauth_token");
        if ((id == null || id.isEmpty() || secret == null || secret.isEmpty()) && (token == null || token.isEmpty())) {
            WebReply.json(ex, 400, fsError(400, "invalid_auth", "Missing access credentials. See https://developer.foursquare.com/docs/api/configuration/authentication for details.", requestId));
            return;
        }
        if (q.get("v") == null || !q.get("v").matches("\\d{8}")) {
            WebReply.json(ex, 410, fsError(410, "param_error", "The Foursquare API no longer supports requests that do not pass in a version parameter.", requestId));
            return;
        }
        double[] ll = WebReply.latLng(q.get("ll"));
        if (ll == null) {
            WebReply.json(ex, 400, fsError(400, "param_error", "Must provide parameters (ll and radius) or (sw and ne) or (near and radius)", requestId));
            return;
        }
        try {
            Gazetteer gz = Gazetteer.get();
            List<String> categories = q.get("categoryId") == null ? null : Arrays.asList(q.get("categoryId").split(","));
            List<String> tokens = WebReply.words(q.get("query"));
            double radius = parse(q.get("radius"), 100000);
            int limit = (int) Math.max(1, Math.min(50, parse(q.get("limit"), 30)));
            List<Object[]> found = new ArrayList<>();
            for (Gazetteer.Place p : gz.places) {
                if (categories != null && !categories.contains(p.categoryId)) continue;
                List<String> words = WebReply.words(p.name + " " + gz.categoryName(p.categoryId));
                boolean all = true;
                for (String t : tokens) {
                    boolean one = false;
                    for (String w : words) one |= w.startsWith(t);
                    all &= one;
                }
                double d = Gazetteer.meters(ll[0], ll[1], p.lat, p.lng);
                if (all && d <= radius) found.add(new Object[] {d, p});
            }
            found.sort((a, b) -> Double.compare((Double) a[0], (Double) b[0]));
            List<Object> venues = new ArrayList<>();
            for (Object[] f : found.subList(0, Math.min(limit, found.size()))) {
                Gazetteer.Place p = (Gazetteer.Place) f[1];
                String address = p.number != null ? p.street + ", " + p.number : p.street;
                Map<String, Object> location = WebReply.obj("address", address, "lat", p.lat, "lng", p.lng,
                        "distance", Math.round((Double) f[0]), "postalCode", p.postcode, "cc", gz.countryCode, "city", p.city,
                        "state", p.state, "country", gz.country,
                        "formattedAddress", WebReply.arr(address + " (" + p.district + ")", p.city + ", " + p.state, p.postcode, gz.country));
                String cat = gz.categoryName(p.categoryId);
                venues.add(WebReply.obj("id", WebReply.hashId(p.name, 24).toLowerCase(Locale.ROOT), "name", p.name, "location", location,
                        "categories", WebReply.arr(WebReply.obj("id", p.categoryId, "name", cat, "pluralName", cat, "shortName", cat, "primary", true))));
            }
            WebReply.json(ex, 200, WebReply.obj("meta", WebReply.obj("code", 200, "requestId", requestId),
                    "response", WebReply.obj("venues", venues, "confident", false)));
        } catch (Exception e) {
            WebReply.json(ex, 500, fsError(500, "server_error", String.valueOf(e), requestId));
        }
    }

    private static double parse(String s, double orElse) {
        try {
            return s == null ? orElse : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return orElse;
        }
    }

    private static Map<String, Object> fsError(int code, String type, String detail, String requestId) {
        return WebReply.obj("meta", WebReply.obj("code", code, "errorType", type, "errorDetail", detail, "requestId", requestId),
                "response", WebReply.obj());
    }

    // ---- geoportal: /xgeocoder/cxinfo.aspx (reverse geocoding, XML) and /WS/service.asmx/rota (route) ----

    static void geoportal(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.equalsIgnoreCase("/xgeocoder/cxinfo.aspx")) {
                Map<String, String> q = WebReply.query(ex);
                String ticket = q.get("Ticket");
                if (ticket == null || ticket.trim().isEmpty() || ticket.startsWith("YOUR_")) {
                    WebReply.xml(ex, 403, "<ERRO>Ticket inválido.</ERRO>");
                    return;
                }
                double[] p = WebReply.latLng(q.get("y") + "," + q.get("x"));
                if (p == null) {
                    WebReply.xml(ex, 400, "<ERRO>Coordenadas inválidas: x=" + WebReply.xmlEscape(q.get("x")) + " y=" + WebReply.xmlEscape(q.get("y")) + "</ERRO>");
                    return;
                }
                Gazetteer gz = Gazetteer.get();
                Gazetteer.Hit h = gz.reverse(p[0], p[1]);
                StringBuilder sb = new StringBuilder("<SERVMAPA>");
                if (h != null) {
                    if (h.route != null && h.number != null) {
                        int n = Integer.parseInt(h.number), ini = n - n % 100, fim = ini + 99;
                        for (Gazetteer.Segment s : gz.segments) {
                            if (s.name.equals(h.route) && n >= s.from && n <= s.to) { ini = Math.max(ini, s.from); fim = Math.min(fim, s.to); }
                        }
                        sb.append("<INFO Categoria=\"Logradouros\" NroIni=\"").append(ini).append("\" NroFim=\"").append(fim)
                                .append("\" Bairro=\"").append(WebReply.xmlEscape(h.district)).append("\" CEP=\"").append(h.postcode).append("\">")
                                .append(WebReply.xmlEscape(h.route)).append("</INFO>");
                    }
                    sb.append("<INFO Categoria=\"Cidade\">").append(WebReply.xmlEscape(h.city)).append("</INFO>")
                            .append("<INFO Categoria=\"Estado\">").append(h.stateCode).append("</INFO>")
                            .append("<INFO Categoria=\"Pais\">").append(WebReply.xmlEscape(h.country)).append("</INFO>");
                }
                WebReply.xml(ex, 200, sb.append("</SERVMAPA>").toString());
            } else if (path.equalsIgnoreCase("/WS/service.asmx/rota")) {
                String body = "POST".equals(ex.getRequestMethod()) ? WebReply.body(ex) : "";
                String coords = WebReply.jsonField(body, "coordenadas");
                if (coords == null) coords = WebReply.params(body).get("coordenadas");
                if (coords == null) coords = WebReply.query(ex).get("coordenadas");
                String[] c = coords == null ? new String[0] : coords.split(";");
                double[] a = c.length == 4 ? WebReply.latLng(c[1] + "," + c[0]) : null, b = c.length == 4 ? WebReply.latLng(c[3] + "," + c[2]) : null;
                if (a == null || b == null) {
                    WebReply.json(ex, 500, WebReply.obj("Message", "Parâmetro 'coordenadas' inválido: esperado lng;lat;lng;lat.", "ExceptionType", "System.ArgumentException"));
                    return;
                }
                double m = GoogleApis.routeMeters(a, b);
                WebReply.json(ex, 200, WebReply.obj("d", WebReply.obj("nome", WebReply.jsonField(body, "nome"),
                        "distancia", Math.round(m), "tempo", GoogleApis.routeSeconds(m))));
            } else {
                WebReply.send(ex, 404, "text/html; charset=UTF-8", "<html><body>404 - Página não encontrada</body></html>");
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            WebReply.xml(ex, 500, "<ERRO>" + WebReply.xmlEscape(String.valueOf(e)) + "</ERRO>");
        }
    }

    // ---- Bing Maps REST: refused, the key the app would send is not one this stand-in issued ----

    static void bing(HttpExchange ex) throws IOException {
        // In this stub every request is refused with 401, even one carrying a valid key, whereas
        // Bing Maps answers a valid key with results.
        String key = WebReply.query(ex).get("key");
        WebReply.json(ex, 401, WebReply.obj("authenticationResultCode", key == null || key.isEmpty() ? "NoCredentials" : "InvalidCredentials",
                "errorDetails", WebReply.arr("Access was denied. You may have entered your credentials incorrectly, or you might not have access to the requested resource or operation."),
                "resourceSets", WebReply.arr(), "statusCode", 401, "statusDescription", "Unauthorized"));
    }

    // ---- fare lookup: GET /consultar?cidade=&estado= -> XML ----

    static void fareLookup(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!path.equals("/consultar")) {
            WebReply.send(ex, 404, "text/plain; charset=UTF-8", "Not Found: " + path);
            return;
        }
        Map<String, String> q = WebReply.query(ex);
        String city = WebReply.norm(q.get("cidade")), state = WebReply.norm(q.get("estado"));
        try {
            String[] exact = null, capital = null;
            for (String line : Files.readAllLines(Gazetteer.dataFile("fares.txt").toPath(), StandardCharsets.UTF_8)) {
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\\|", -1);
                boolean sameState = state.equals(WebReply.norm(f[1])) || state.equals(WebReply.norm(f[2]));
                if (!sameState) continue;
                if (city.equals(WebReply.norm(f[0]))) exact = f;
                if ("1".equals(f[9])) capital = f;
            }
            String[] f = exact != null ? exact : capital;
            StringBuilder sb = new StringBuilder("<response>");
            if (city.isEmpty() || state.isEmpty() || f == null) {
                sb.append("<erro>1</erro><tem_cadastro>0</tem_cadastro><mensagem>")
                        .append(city.isEmpty() || state.isEmpty() ? "Informe cidade e estado." : "Estado sem tarifa cadastrada: " + WebReply.xmlEscape(q.get("estado")))
                        .append("</mensagem>");
            } else {
                sb.append("<erro>0</erro><tem_cadastro>").append(exact != null ? 1 : 0).append("</tem_cadastro>")
                        .append("<cidade>").append(WebReply.xmlEscape(f[0])).append("</cidade><estado>").append(f[1]).append("</estado>")
                        .append("<valor_bandeirada>").append(f[3]).append("</valor_bandeirada>")
                        .append("<valor_km_b1>").append(f[4]).append("</valor_km_b1><valor_km_b2>").append(f[5]).append("</valor_km_b2>")
                        .append("<valor_moto_bandeirada>").append(f[6]).append("</valor_moto_bandeirada>")
                        .append("<valor_moto_km_b1>").append(f[7]).append("</valor_moto_km_b1><valor_moto_km_b2>").append(f[8]).append("</valor_moto_km_b2>");
            }
            WebReply.xml(ex, 200, sb.append("</response>").toString());
        } catch (Exception e) {
            WebReply.xml(ex, 500, "<response><erro>1</erro><mensagem>" + WebReply.xmlEscape(String.valueOf(e)) + "</mensagem></response>");
        }
    }
}
