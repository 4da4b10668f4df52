// Stand-in data access: the small gazetteer of the company's city (stubs/server/data/gazetteer.txt)
// that the stand-ins for Google geocoding/autocomplete, Foursquare and the geoportal read.
// Streets are straight segments with number ranges; a number is interpolated along its segment and a
// point is reverse-geocoded to the nearest point of the nearest segment.
package standin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Gazetteer {

    /** The data folder: -Dstandin.data, else stubs/server/data under the working directory (the project root). */
    static File dataFile(String name) {
        return new File(System.getProperty("standin.data", "stubs/server/data"), name);
    }

    private static Gazetteer instance;

    String city, stateCode, stateName, country, countryCode, cityPostcode;
    double cityLat, cityLng;
    final List<String[]> districts = new ArrayList<>();   // name, lat, lng
    final List<Segment> segments = new ArrayList<>();
    final List<String> streetNames = new ArrayList<>();   // street group ids are indexes here
    final List<String[]> categories = new ArrayList<>();  // id, name
    final List<Place> places = new ArrayList<>();

    static final class Segment {
        int group, from, to;
        String name, shortName, district, postcode;
        double lat1, lng1, lat2, lng2;
    }

    static final class Place {
        int index;
        String name, categoryId, street, number, district, city, state, postcode;
        double lat, lng;
    }

    /** One answer: an address, a street, a place, a district or the city. */
    static final class Hit {
        String kind;       // street_address, route, establishment, sublocality, locality
        String placeId, name, route, routeShort, number, district, city, stateCode, stateName, country, countryCode, postcode;
        double lat, lng;
        boolean interpolated;
        int score;
        Place place;

        String formatted() {
            StringBuilder sb = new StringBuilder();
            if (route != null) {
                sb.append(routeShort != null ? routeShort : route);
                if (number != null) sb.append(", ").append(number);
                if (district != null) sb.append(" - ");
            }
            if (district != null) sb.append(district).append(", ");
            sb.append(city).append(" - ").append(stateCode);
            if (postcode != null && !"locality".equals(kind)) sb.append(", ").append(postcode);
            return sb.append(", ").append(country).toString();
        }
    }

    static synchronized Gazetteer get() {
        if (instance == null) {
            try {
                instance = new Gazetteer(dataFile("gazetteer.txt"));
            } catch (Exception e) {
                throw new IllegalStateException("gazetteer not readable: " + dataFile("gazetteer.txt").getAbsolutePath(), e);
            }
        }
        return instance;
    }

    private Gazetteer(File file) throws Exception {
        List<String[]> pending = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "city":
                    city = f[1]; stateCode = f[2]; stateName = f[3]; country = f[4]; countryCode = f[5];
                    cityLat = Double.parseDouble(f[6]); cityLng = Double.parseDouble(f[7]); cityPostcode = f[8];
                    break;
                case "district":
                    districts.add(new String[] {f[1], f[2], f[3]});
                    break;
                case "street":
                    Segment s = new Segment();
                    s.name = f[1]; s.shortName = f[2]; s.district = f[3]; s.postcode = f[4];
                    s.from = Integer.parseInt(f[5]); s.to = Integer.parseInt(f[6]);
                    s.lat1 = Double.parseDouble(f[7]); s.lng1 = Double.parseDouble(f[8]);
                    s.lat2 = Double.parseDouble(f[9]); s.lng2 = Double.parseDouble(f[10]);
                    if (!streetNames.contains(s.name)) streetNames.add(s.name);
                    s.group = streetNames.indexOf(s.name);
                    segments.add(s);
                    break;
                case "category":
                    categories.add(new String[] {f[1], f[2]});
                    break;
                case "place":
                    pending.add(f);
                    break;
                default:
                    throw new IllegalArgumentException("gazetteer: unknown record " + line);
            }
        }
        for (String[] f : pending) {
            Place p = new Place();
            p.index = places.size();
            p.name = f[1]; p.categoryId = f[2]; p.street = f[3]; p.number = f[4].isEmpty() ? null : f[4];
            if (f.length > 5) {
                p.lat = Double.parseDouble(f[5]); p.lng = Double.parseDouble(f[6]);
                p.district = f[7]; p.city = f[8]; p.state = f[9]; p.postcode = f[10];
            } else {
                Hit h = streetHit(streetNames.indexOf(p.street), Integer.parseInt(p.number));
                if (h == null || h.number == null) throw new IllegalArgumentException("gazetteer: no such address for " + p.name);
                p.lat = h.lat; p.lng = h.lng; p.district = h.district; p.city = city; p.state = stateCode; p.postcode = h.postcode;
            }
            places.add(p);
        }
    }

    static double meters(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000, dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }

    String categoryName(String id) {
        for (String[] c : categories) if (c[0].equals(id)) return c[1];
        return null;
    }

    private Hit base(String kind, String placeId) {
        Hit h = new Hit();
        h.kind = kind; h.placeId = placeId; h.city = city; h.stateCode = stateCode; h.stateName = stateName;
        h.country = country; h.countryCode = countryCode; h.postcode = cityPostcode;
        return h;
    }

    Hit cityHit() {
        Hit h = base("locality", "gz-c");
        h.lat = cityLat; h.lng = cityLng;
        return h;
    }

    Hit districtHit(int i) {
        Hit h = base("sublocality", "gz-d" + i);
        h.district = districts.get(i)[0];
        h.lat = Double.parseDouble(districts.get(i)[1]); h.lng = Double.parseDouble(districts.get(i)[2]);
        h.postcode = null;
        for (Segment s : segments) if (s.district.equals(h.district)) { h.postcode = s.postcode; break; }
        return h;
    }

    /** The address of a number on a street (interpolated), or the street itself when number is null or out of range. */
    Hit streetHit(int group, Integer number) {
        if (group < 0 || group >= streetNames.size()) return null;
        Segment best = null;
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        for (Segment s : segments) {
            if (s.group != group) continue;
            min = Math.min(min, s.from); max = Math.max(max, s.to);
            if (number != null && number >= s.from && number <= s.to) best = s;
        }
        boolean exact = best != null;
        int n = exact ? number : (min + max) / 2;
        if (!exact) for (Segment s : segments) if (s.group == group && n >= s.from && n <= s.to) best = s;
        double t = best.to == best.from ? 0 : (n - best.from) / (double) (best.to - best.from);
        Hit h = base(exact ? "street_address" : "route", exact ? "gz-s" + group + "-" + n : "gz-s" + group);
        h.route = best.name; h.routeShort = best.shortName; h.number = exact ? String.valueOf(n) : null;
        h.district = best.district; h.postcode = best.postcode; h.interpolated = exact;
        h.lat = round6(best.lat1 + t * (best.lat2 - best.lat1));
        h.lng = round6(best.lng1 + t * (best.lng2 - best.lng1));
        return h;
    }

    Hit placeHit(Place p) {
        Hit h = base("establishment", "gz-p" + p.index);
        h.name = p.name; h.route = p.street; h.number = p.number; h.district = p.district; h.place = p;
        h.city = p.city; h.postcode = p.postcode; h.lat = p.lat; h.lng = p.lng;
        if (!p.state.equals(stateCode)) { h.stateCode = p.state; h.stateName = p.state; }
        for (Segment s : segments) if (s.name.equals(p.street)) h.routeShort = s.shortName;
        return h;
    }

    static double round6(double v) {
        return Math.round(v * 1e6) / 1e6;
    }

    /** Nearest street address within 1.5 km, else a place outside the city's streets within 1.5 km, else the nearest district within 4 km, else the city within 30 km, else null. */
    Hit reverse(double lat, double lng) {
        // Answers come only from this one city's data, so a point more than 30 km from the city
        // centre gets null, unlike the public reverse-geocoding service, which is not bound to one
        // city.
        double kx = 111320 * Math.cos(Math.toRadians(lat)), ky = 110540;
        Segment best = null;
        double bestD = Double.MAX_VALUE, bestT = 0;
        for (Segment s : segments) {
            double ax = (s.lng1 - lng) * kx, ay = (s.lat1 - lat) * ky, bx = (s.lng2 - lng) * kx, by = (s.lat2 - lat) * ky;
            double dx = bx - ax, dy = by - ay, len2 = dx * dx + dy * dy;
            double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / len2));
            double px = ax + t * dx, py = ay + t * dy, d = Math.sqrt(px * px + py * py);
            if (d < bestD) { bestD = d; best = s; bestT = t; }
        }
        if (best != null && bestD <= 1500) {
            return streetHit(best.group, best.from + (int) Math.round(bestT * (best.to - best.from)));
        }
        for (Place pl : places) {
            if (!pl.city.equals(city) && meters(lat, lng, pl.lat, pl.lng) <= 1500) return placeHit(pl);
        }
        int di = -1;
        double dd = Double.MAX_VALUE;
        for (int i = 0; i < districts.size(); i++) {
            double d = meters(lat, lng, Double.parseDouble(districts.get(i)[1]), Double.parseDouble(districts.get(i)[2]));
            if (d < dd) { dd = d; di = i; }
        }
        if (di >= 0 && dd <= 4000) return districtHit(di);
        return meters(lat, lng, cityLat, cityLng) <= 30000 ? cityHit() : null;
    }

    Hit byPlaceId(String id) {
        if (id == null) return null;
        // Only this gazetteer's own ids of the forms gz-c, gz-s, gz-p and gz-d match; a place id
        // handed out by the public geocoding or places services gives null here.
        Matcher m = Pattern.compile("gz-(s|p|d)(\\d+)(?:-(\\d+))?|gz-c").matcher(id);
        if (!m.matches()) return null;
        if (m.group(1) == null) return cityHit();
        int i = Integer.parseInt(m.group(2));
        switch (m.group(1)) {
            case "s":
                Hit h = streetHit(i, m.group(3) == null ? null : Integer.valueOf(m.group(3)));
                return h == null || (m.group(3) != null && h.number == null) ? null : h;
            case "p":
                return i < places.size() ? placeHit(places.get(i)) : null;
            default:
                return i < districts.size() && m.group(3) == null ? districtHit(i) : null;
        }
    }

    private Set<String> localityWords() {
        Set<String> w = new LinkedHashSet<>(WebReply.words(city + " " + stateCode + " " + stateName + " " + country));
        w.add("brazil");
        return w;
    }

    /** Points for the typed words found in a name: 100 each, 40 for a word that also names the city, state or country. */
    private static int matched(List<String> tokens, List<String> words, Set<String> locality) {
        int n = 0;
        for (String t : tokens) {
            boolean inLocality = false;
            for (String w : locality) inLocality |= w.startsWith(t);
            for (String w : words) if (w.startsWith(t)) { n += inLocality ? 40 : 100; break; }
        }
        return n;
    }

    private static boolean allMatched(List<String> tokens, List<String> words, Set<String> locality) {
        outer:
        for (String t : tokens) {
            for (String w : words) if (w.startsWith(t)) continue outer;
            for (String w : locality) if (w.startsWith(t)) continue outer;
            return false;
        }
        return true;
    }

    /**
     * Addresses, streets, places and districts whose names hold every word typed (each typed word is a
     * prefix of a name word; the city, state and country may be typed too). A number, typed as its own
     * comma part or after the street name, is interpolated along the street. Best matches first; with
     * bestOnly, only those that match as many typed words by their own name as the best one (geocoding).
     */
    List<Hit> search(String text, int limit, boolean bestOnly) {
        // Only the gazetteer's streets, places and districts can match, so a text naming anything
        // outside them gives an empty list, where the public geocoding and autocomplete services
        // search far wider.
        Integer number = null;
        List<String> tokens = new ArrayList<>();
        for (String part : text.split(",")) {
            String p = part.trim();
            Matcher m = Pattern.compile("^(.*\\D)?\\s*(?:n[ºo°.]?\\s*)?(\\d{1,5})$").matcher(p);
            if (number == null && m.matches() && (m.group(1) == null || !m.group(1).trim().endsWith("-"))) {
                number = Integer.valueOf(m.group(2));
                p = m.group(1) == null ? "" : m.group(1);
            }
            tokens.addAll(WebReply.words(p));
        }
        List<Hit> hits = new ArrayList<>();
        if (tokens.isEmpty()) return hits;
        Set<String> locality = localityWords();
        final List<Integer> scores = new ArrayList<>();
        boolean onlyLocality = true;
        for (String t : tokens) {
            boolean isLocality = false;
            for (String w : locality) if (w.startsWith(t)) isLocality = true;
            onlyLocality &= isLocality;
        }
        if (onlyLocality) {
            hits.add(cityHit());
            scores.add(100000);
            if (bestOnly) return hits;
        }
        for (int g = 0; g < streetNames.size(); g++) {
            List<String> own = new ArrayList<>(), all = new ArrayList<>();
            for (Segment s : segments) {
                if (s.group != g) continue;
                if (own.isEmpty()) { own.addAll(WebReply.words(s.name)); own.addAll(WebReply.words(s.shortName)); }
                all.addAll(WebReply.words(s.district));
            }
            all.addAll(own);
            int n = matched(tokens, own, locality);
            if (n > 0 && allMatched(tokens, all, locality)) {
                hits.add(streetHit(g, number));
                scores.add(n - WebReply.words(streetNames.get(g)).size() + (number != null ? 1 : 0));
            }
        }
        for (Place p : places) {
            List<String> own = WebReply.words(p.name), all = new ArrayList<>(own);
            all.addAll(WebReply.words(categoryName(p.categoryId) + " " + p.district + " " + p.city + " " + p.street));
            int n = matched(tokens, own, locality);
            if (n > 0 && allMatched(tokens, all, locality)) {
                hits.add(placeHit(p));
                scores.add(n - own.size() - (number != null ? 1 : 0));
            }
        }
        for (int i = 0; i < districts.size(); i++) {
            List<String> own = WebReply.words(districts.get(i)[0]);
            int n = matched(tokens, own, locality);
            if (n > 0 && allMatched(tokens, own, locality)) {
                hits.add(districtHit(i));
                scores.add(n - own.size() - 2);
            }
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < hits.size(); i++) order.add(i);
        Collections.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return scores.get(b) - scores.get(a);
            }
        });
        List<Hit> sorted = new ArrayList<>();
        for (int i = 0; i < order.size() && i < limit; i++) {
            Hit h = hits.get(order.get(i));
            h.score = scores.get(order.get(i));
            if (bestOnly && h.score < scores.get(order.get(0)) - 30) break;
            sorted.add(h);
        }
        return sorted;
    }
}
