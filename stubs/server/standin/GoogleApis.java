// Stand-in for Google's web APIs that the app calls: Geocoding (maps.googleapis.com/maps/api/geocode),
// Directions (/maps/api/directions), Place Autocomplete (/maps/api/place/autocomplete) and the URL
// shortener (www.googleapis.com/urlshortener/v1/url). Answers are computed from the request and the
// gazetteer; short links are remembered for the life of the process.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class GoogleApis {

    private static final Map<String, String> shortByLong = new HashMap<>();
    private static final Map<String, String> longByShort = new HashMap<>();
    static final String SHORT_PREFIX = "https://goo.gl/";

    private GoogleApis() {
    }

    static void maps(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = WebReply.query(ex);
        try {
            if (path.startsWith("/maps/api/geocode/json")) {
                geocode(ex, q);
            } else if (path.startsWith("/maps/api/directions/json")) {
                directions(ex, q);
            } else if (path.startsWith("/maps/api/place/autocomplete/json")) {
                autocomplete(ex, q);
            } else {
                WebReply.send(ex, 404, "text/plain; charset=UTF-8", "Not Found: " + path);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            WebReply.json(ex, 500, WebReply.obj("status", "UNKNOWN_ERROR", "error_message", String.valueOf(e)));
        }
    }

    /** A key that is present but still the placeholder of an unconfigured app is refused, as Google would. */
    private static String deniedKey(Map<String, String> q, boolean required) {
        String key = q.get("key");
        if (key == null || key.isEmpty()) return required ? "You must use an API key to authenticate each request to Google Maps Platform APIs." : null;
        return key.startsWith("YOUR_") ? "The provided API key is invalid." : null;
    }

    private static void geocode(HttpExchange ex, Map<String, String> q) throws Exception {
        // A request with no key is answered in this stub, because the key is checked only when one
        // is present; Google's Geocoding API refuses a keyless request with REQUEST_DENIED.
        String denied = deniedKey(q, false);
        if (denied != null) {
            WebReply.json(ex, 200, WebReply.obj("error_message", denied, "results", WebReply.arr(), "status", "REQUEST_DENIED"));
            return;
        }
        Gazetteer gz = Gazetteer.get();
        List<Gazetteer.Hit> hits = new ArrayList<>();
        String components = q.get("components");
        boolean otherCountry = components != null && components.toLowerCase(Locale.ROOT).matches(".*country:(?!" + gz.countryCode.toLowerCase(Locale.ROOT) + "\\b).*");
        if (q.containsKey("latlng")) {
            double[] p = WebReply.latLng(q.get("latlng"));
            if (p == null) {
                WebReply.json(ex, 200, WebReply.obj("error_message", "Invalid request. Invalid 'latlng' parameter.", "results", WebReply.arr(), "status", "INVALID_REQUEST"));
                return;
            }
            Gazetteer.Hit h = gz.reverse(p[0], p[1]);
            if (h != null) {
                hits.add(h);
                // Google lists the enclosing areas after the address.
                if (h.district != null) {
                    for (int i = 0; i < gz.districts.size(); i++) if (gz.districts.get(i)[0].equals(h.district)) hits.add(gz.districtHit(i));
                }
                if (!"locality".equals(h.kind)) hits.add(gz.cityHit());
            }
        } else if (q.containsKey("place_id")) {
            Gazetteer.Hit h = gz.byPlaceId(q.get("place_id"));
            if (h == null) {
                WebReply.json(ex, 200, WebReply.obj("results", WebReply.arr(), "status", q.get("place_id").matches("gz-.*") ? "NOT_FOUND" : "INVALID_REQUEST"));
                return;
            }
            hits.add(h);
        } else if (q.containsKey("address") && !q.get("address").trim().isEmpty()) {
            if (!otherCountry) hits.addAll(gz.search(q.get("address"), 10, true));
        } else {
            WebReply.json(ex, 200, WebReply.obj("error_message", "Invalid request. Missing the 'address', 'components', 'latlng' or 'place_id' parameter.", "results", WebReply.arr(), "status", "INVALID_REQUEST"));
            return;
        }
        List<Object> results = new ArrayList<>();
        for (Gazetteer.Hit h : hits) results.add(result(h));
        WebReply.json(ex, 200, WebReply.obj("results", results, "status", hits.isEmpty() ? "ZERO_RESULTS" : "OK"));
    }

    private static Map<String, Object> component(String longName, String shortName, Object... types) {
        return WebReply.obj("long_name", longName, "short_name", shortName, "types", WebReply.arr(types));
    }

    static Map<String, Object> result(Gazetteer.Hit h) {
        List<Object> c = new ArrayList<>();
        if (h.number != null) c.add(component(h.number, h.number, "street_number"));
        if (h.route != null) c.add(component(h.route, h.routeShort != null ? h.routeShort : h.route, "route"));
        if (h.district != null) c.add(component(h.district, h.district, "political", "sublocality", "sublocality_level_1"));
        c.add(component(h.city, h.city, "administrative_area_level_2", "political"));
        c.add(component(h.stateName, h.stateCode, "administrative_area_level_1", "political"));
        c.add(component(h.country, h.countryCode, "country", "political"));
        if (h.postcode != null && !"locality".equals(h.kind)) c.add(component(h.postcode, h.postcode, "postal_code"));
        double span = "locality".equals(h.kind) ? 0.08 : "sublocality".equals(h.kind) ? 0.015 : 0.0014;
        Map<String, Object> geometry = WebReply.obj(
                "location", WebReply.obj("lat", h.lat, "lng", h.lng),
                "location_type", h.interpolated ? "RANGE_INTERPOLATED" : "APPROXIMATE",
                "viewport", WebReply.obj(
                        "northeast", WebReply.obj("lat", Gazetteer.round6(h.lat + span), "lng", Gazetteer.round6(h.lng + span)),
                        "southwest", WebReply.obj("lat", Gazetteer.round6(h.lat - span), "lng", Gazetteer.round6(h.lng - span))));
        List<Object> types = "establishment".equals(h.kind) ? WebReply.arr("establishment", "point_of_interest")
                : "sublocality".equals(h.kind) ? WebReply.arr("political", "sublocality", "sublocality_level_1")
                : "locality".equals(h.kind) ? WebReply.arr("administrative_area_level_2", "political")
                : WebReply.arr(h.kind);
        String formatted = h.name != null ? h.name + " - " + h.formatted() : h.formatted();
        return WebReply.obj("address_components", c, "formatted_address", formatted, "geometry", geometry,
                "place_id", h.placeId, "types", types);
    }

    /** A point given as "lat,lng", or the first geocoding match of a typed address. */
    private static double[] point(String s) throws Exception {
        double[] p = WebReply.latLng(s);
        if (p != null || s == null || s.trim().isEmpty()) return p;
        List<Gazetteer.Hit> hits = Gazetteer.get().search(s, 1, true);
        return hits.isEmpty() ? null : new double[] {hits.get(0).lat, hits.get(0).lng};
    }

    /** Length in metres of a route between two points, along a grid of streets (the sum of north-south and east-west legs). */
    static double routeMeters(double[] a, double[] b) {
        return Gazetteer.meters(a[0], a[1], b[0], a[1]) + Gazetteer.meters(b[0], a[1], b[0], b[1]);
    }

    /** Seconds to drive that far: 25 km/h for the first 8 km (city streets), 60 km/h beyond, plus 30 s per km for lights and turns. */
    static long routeSeconds(double m) {
        double city = Math.min(m, 8000), road = m - city;
        return Math.round(city / (25 / 3.6) + road / (60 / 3.6) + m / 1000 * 30);
    }

    private static boolean inBrazil(double[] p) {
        return p[0] > -34 && p[0] < 5.5 && p[1] > -74 && p[1] < -34;
    }

    private static void directions(HttpExchange ex, Map<String, String> q) throws Exception {
        if (!q.containsKey("origin") || !q.containsKey("destination")) {
            WebReply.json(ex, 200, WebReply.obj("error_message", "Invalid request. Missing the 'origin' or 'destination' parameter.", "routes", WebReply.arr(), "status", "INVALID_REQUEST"));
            return;
        }
        double[] a = point(q.get("origin")), b = point(q.get("destination"));
        if (a == null || b == null) {
            WebReply.json(ex, 200, WebReply.obj("geocoded_waypoints", WebReply.arr(WebReply.obj("geocoder_status", a == null ? "ZERO_RESULTS" : "OK"),
                    WebReply.obj("geocoder_status", b == null ? "ZERO_RESULTS" : "OK")), "routes", WebReply.arr(), "status", "NOT_FOUND"));
            return;
        }
        // Only points inside this fixed latitude and longitude box get a route in this stub, so
        // any trip outside it gives ZERO_RESULTS, unlike Google Directions, which routes wherever
        // it has roads.
        if (!inBrazil(a) || !inBrazil(b)) {
            WebReply.json(ex, 200, WebReply.obj("routes", WebReply.arr(), "status", "ZERO_RESULTS"));
            return;
        }
        Gazetteer gz = Gazetteer.get();
        // In this stub the distance is the grid sum from routeMeters and the time is the
        // fixed-speed formula from routeSeconds, and the single leg has no steps or polyline,
        // whereas Google measures along real roads and returns both.
        long m = Math.round(routeMeters(a, b));
        long s = routeSeconds(m);
        Gazetteer.Hit ha = gz.reverse(a[0], a[1]), hb = gz.reverse(b[0], b[1]);
        Map<String, Object> leg = WebReply.obj(
                "distance", WebReply.obj("text", m < 1000 ? m + " m" : String.format(Locale.ROOT, "%.1f km", m / 1000.0).replace('.', ','), "value", m),
                "duration", WebReply.obj("text", Math.max(1, Math.round(s / 60.0)) + " min", "value", s),
                "start_address", ha != null ? ha.formatted() : q.get("origin"),
                "end_address", hb != null ? hb.formatted() : q.get("destination"),
                "start_location", WebReply.obj("lat", a[0], "lng", a[1]),
                "end_location", WebReply.obj("lat", b[0], "lng", b[1]));
        Map<String, Object> route = WebReply.obj("legs", WebReply.arr(leg),
                "summary", ha != null && ha.route != null ? ha.route : "", "warnings", WebReply.arr());
        WebReply.json(ex, 200, WebReply.obj("geocoded_waypoints", WebReply.arr(WebReply.obj("geocoder_status", "OK"), WebReply.obj("geocoder_status", "OK")),
                "routes", WebReply.arr(route), "status", "OK"));
    }

    private static void autocomplete(HttpExchange ex, Map<String, String> q) throws Exception {
        String denied = deniedKey(q, true);
        if (denied != null) {
            WebReply.json(ex, 200, WebReply.obj("error_message", denied, "predictions", WebReply.arr(), "status", "REQUEST_DENIED"));
            return;
        }
        String input = q.get("input");
        if (input == null || input.trim().isEmpty()) {
            WebReply.json(ex, 200, WebReply.obj("predictions", WebReply.arr(), "status", "INVALID_REQUEST"));
            return;
        }
        final Gazetteer gz = Gazetteer.get();
        String components = q.get("components");
        List<Gazetteer.Hit> hits = components != null && !components.toLowerCase(Locale.ROOT).contains("country:" + gz.countryCode.toLowerCase(Locale.ROOT))
                ? new ArrayList<Gazetteer.Hit>() : gz.search(input, 20, false);
        final double[] bias = WebReply.latLng(q.get("location"));
        if (bias != null) {
            // Among equally good matches, the nearer to the given location first.
            hits.sort((x, y) -> (x.score + 25) / 50 != (y.score + 25) / 50 ? y.score - x.score
                    : Double.compare(Gazetteer.meters(bias[0], bias[1], x.lat, x.lng), Gazetteer.meters(bias[0], bias[1], y.lat, y.lng)));
        }
        List<Object> predictions = new ArrayList<>();
        for (Gazetteer.Hit h : hits.subList(0, Math.min(5, hits.size()))) {
            String main, secondary;
            if (h.name != null) {
                main = h.name;
                secondary = h.formatted();
            } else if (h.route != null) {
                main = (h.routeShort != null ? h.routeShort : h.route) + (h.number != null ? ", " + h.number : "");
                secondary = (h.district != null ? h.district + ", " : "") + h.city + " - " + h.stateCode + ", " + h.country;
            } else if (h.district != null) {
                main = h.district;
                secondary = h.city + " - " + h.stateCode + ", " + h.country;
            } else {
                main = h.city;
                secondary = h.stateCode + ", " + h.country;
            }
            predictions.add(WebReply.obj("description", main + ", " + secondary, "place_id", h.placeId,
                    "structured_formatting", WebReply.obj("main_text", main, "secondary_text", secondary),
                    "types", "street_address".equals(h.kind) ? WebReply.arr("street_address", "geocode")
                            : "establishment".equals(h.kind) ? WebReply.arr("establishment", "point_of_interest")
                            : WebReply.arr(h.kind, "geocode")));
        }
        WebReply.json(ex, 200, WebReply.obj("predictions", predictions, "status", predictions.isEmpty() ? "ZERO_RESULTS" : "OK"));
    }

    /** POST .../urlshortener/v1/url {"longUrl": ...} shortens (the same long URL keeps its link); GET ...?shortUrl= expands. */
    static void urlShortener(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!path.equals("/urlshortener/v1/url")) {
            WebReply.send(ex, 404, "text/plain; charset=UTF-8", "Not Found: " + path);
            return;
        }
        if ("POST".equals(ex.getRequestMethod())) {
            String longUrl = WebReply.jsonField(WebReply.body(ex), "longUrl");
            if (longUrl == null || !longUrl.matches("(?i)https?://[^\\s/]+.*")) {
                WebReply.json(ex, 400, error(longUrl == null ? "required" : "invalid", longUrl == null ? "Required" : "Invalid Value"));
                return;
            }
            String id;
            synchronized (shortByLong) {
                id = shortByLong.get(longUrl);
                if (id == null) {
                    id = SHORT_PREFIX + Long.toString(100000 + shortByLong.size() * 7919L + (longUrl.hashCode() & 0xff), 36);
                    shortByLong.put(longUrl, id);
                    longByShort.put(id, longUrl);
                }
            }
            WebReply.json(ex, 200, WebReply.obj("kind", "urlshortener#url", "id", id, "longUrl", longUrl));
        } else {
            String shortUrl = WebReply.query(ex).get("shortUrl");
            String longUrl;
            synchronized (shortByLong) {
                longUrl = shortUrl == null ? null : longByShort.get(shortUrl);
            }
            if (longUrl == null) {
                WebReply.json(ex, shortUrl == null ? 400 : 404, error(shortUrl == null ? "required" : "notFound", shortUrl == null ? "Required" : "Not Found"));
            } else {
                WebReply.json(ex, 200, WebReply.obj("kind", "urlshortener#url", "id", shortUrl, "longUrl", longUrl, "status", "OK"));
            }
        }
    }

    /** GET https://goo.gl/<code>: redirects to the remembered long URL. */
    static void shortLink(HttpExchange ex) throws IOException {
        String longUrl;
        synchronized (shortByLong) {
            longUrl = longByShort.get(SHORT_PREFIX + ex.getRequestURI().getPath().substring(1));
        }
        if (longUrl == null) {
            WebReply.send(ex, 404, "text/plain; charset=UTF-8", "Not Found");
        } else {
            ex.getResponseHeaders().set("Location", longUrl);
            WebReply.send(ex, 301, null, null);
        }
    }

    private static Map<String, Object> error(String reason, String message) {
        int code = "notFound".equals(reason) ? 404 : 400;
        return WebReply.obj("error", WebReply.obj("errors", WebReply.arr(WebReply.obj("domain", "global", "reason", reason, "message", message,
                "locationType", "parameter", "location", "resource.longUrl")), "code", code, "message", message));
    }
}
