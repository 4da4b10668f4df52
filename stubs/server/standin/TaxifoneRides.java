// Part of the stand-in for the taxi company's Taxifone server (see TaxifoneServer): rides and
// bookings, the company's fleet moving through each ride as the app polls, the radar, origins outside
// the tariff city, driver pictures, and the totem (kiosk) calls.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class TaxifoneRides {

    static final String ABERTA = "ABERTA", ENCAMINHADA = "ENCAMINHADA", INICIADA = "INICIADA", AVALIAR = "AVALIAR",
            CONCLUIDA = "CONCLUIDA", CANCELADA = "CANCELADA", AGENDADA = "AGENDADA", FECHAR = "FECHAR";

    static final class Taxi {
        String prefix, plate, model, color, driver, phone;
        double lat, lng;
        Ride ride;
    }

    static final class Ride {
        int code;
        TaxifoneServer.Account account;
        String totemId, status = ABERTA, address, number, district, city, state, destination, obs = "";
        double lat, lng, startLat, startLng;
        Double destLat, destLng;
        Date created = new Date(), scheduled;
        int polls, leg;
        boolean rated, discount;
        Taxi taxi;
        String priceGross = "", priceDiscount = "", priceTotal = "";
        final Map<String, String> request = new LinkedHashMap<>();
        final List<String> driverMessages = new ArrayList<>();
        final List<Map<String, String>> events = new ArrayList<>(); // cancel, rating, destination changes
    }

    private final TaxifoneServer srv;
    final List<Taxi> fleet = new ArrayList<>();
    final List<Ride> rides = new ArrayList<>();
    private int nextCode;

    TaxifoneRides(TaxifoneServer srv) {
        this.srv = srv;
        for (String[] row : srv.table("fleet")) {
            Taxi t = new Taxi();
            t.prefix = row[0];
            t.plate = row[1];
            t.model = row[2];
            t.color = row[3];
            t.driver = row[4];
            t.phone = row[5];
            t.lat = Double.parseDouble(row[6]);
            t.lng = Double.parseDouble(row[7]);
            fleet.add(t);
        }
        nextCode = (int) srv.num("ride.firstCode", 7301);
    }

    Map<String, Object> dispatch(String method, Map<String, String> q) {
        boolean totem = "Totem".equals(q.get("device"));
        switch (method) {
            case "call": return totem ? totemCall(q) : call(q);
            case "callStatus": return callStatus(q, totem);
            case "cancel": return cancel(q, totem);
            case "rating": return rating(q);
            case "changeDestination": return changeDestination(q);
            case "history": return list(q, totem, false);
            case "agenda": return list(q, totem, true);
            case "status": return rideStatus(q);
            case "radar": return radar(q);
            case "originNonStandard": return originNonStandard(q);
            case "driverpicture": return driverPicture(q);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- calls and bookings

    private Map<String, Object> call(Map<String, String> q) {
        TaxifoneServer.Account a = srv.findAccount(q);
        if (a == null || (!TaxifoneServer.empty(q.get("password")) && !srv.passwordMatches(a, q.get("password")))) {
            return TaxifoneServer.result(TaxifoneServer.STATUS_AUTH_ERROR, "Usuário não identificado. Entre novamente.");
        }
        double[] origin = latLng(q.get("latlng"), q.get("lat"), q.get("lng"));
        if (origin == null) return TaxifoneServer.fail("Endereço de origem sem localização.");
        Date date = null;
        if (!TaxifoneServer.empty(q.get("date"))) {
            try {
                date = new SimpleDateFormat("yyyyMMddHHmm").parse(q.get("date").trim());
            } catch (ParseException e) {
                return TaxifoneServer.fail("Data do agendamento inválida.");
            }
            if (date.getTime() < System.currentTimeMillis() + (long) srv.num("booking.minMinutesAhead", 10) * 60000) {
                return TaxifoneServer.fail("O agendamento deve ser feito com antecedência mínima de "
                        + (int) srv.num("booking.minMinutesAhead", 10) + " minutos.");
            }
        } else if (currentRide(a) != null) {
            return TaxifoneServer.fail("Já existe um pedido em andamento (" + currentRide(a).code + ").");
        }
        Ride r = newRide(q, origin);
        r.account = a;
        r.address = q.get("address");
        r.number = q.get("number");
        r.district = q.get("district");
        r.city = q.get("city");
        r.state = q.get("state");
        r.destination = TaxifoneServer.nvl(q.get("destination"));
        double[] dest = latLng(q.get("destination_latlng"), null, null);
        if (dest != null) {
            r.destLat = dest[0];
            r.destLng = dest[1];
        }
        r.discount = "true".equalsIgnoreCase(q.get("discount")) || "1".equals(q.get("discount"));
        Map<String, Object> m = TaxifoneServer.ok();
        m.put("error", "");
        m.put("code", String.valueOf(r.code));
        if (date != null) {
            r.scheduled = date;
            r.status = AGENDADA;
            m.put("obs", "Agendamento confirmado para " + new SimpleDateFormat("dd/MM/yyyy 'às' HH:mm").format(date) + ".");
        } else {
            m.put("obs", "Pedido " + r.code + " registrado. Acompanhe seu táxi pelo aplicativo.");
        }
        return m;
    }

    private Map<String, Object> totemCall(Map<String, String> q) {
        String[] totem = totem(q.get("totemId"));
        if (totem == null) return TaxifoneServer.fail("Totem não cadastrado.");
        Ride r = newRide(q, new double[]{Double.parseDouble(totem[7]), Double.parseDouble(totem[8])});
        r.totemId = totem[0];
        r.address = totem[2];
        r.number = totem[3];
        r.district = totem[4];
        r.city = totem[5];
        r.state = totem[6];
        r.destination = "";
        r.obs = totem[1] + (TaxifoneServer.empty(q.get("suite")) ? "" : " - quarto " + q.get("suite"));
        Map<String, Object> m = TaxifoneServer.ok();
        m.put("error", "");
        m.put("code", String.valueOf(r.code));
        m.put("obs", "Pedido " + r.code + " registrado para " + TaxifoneServer.nvl(q.get("name")) + " em " + totem[1] + ".");
        return m;
    }

    private Ride newRide(Map<String, String> q, double[] origin) {
        Ride r = new Ride();
        r.code = nextCode++;
        r.request.putAll(q);
        r.lat = origin[0];
        r.lng = origin[1];
        rides.add(r);
        return r;
    }

    private String[] totem(String id) {
        for (String[] row : srv.table("totems")) if (row[0].equals(id)) return row;
        return null;
    }

    static double[] latLng(String pair, String lat, String lng) {
        try {
            if (!TaxifoneServer.empty(pair)) {
                String[] p = pair.split(",");
                return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
            }
            if (!TaxifoneServer.empty(lat) && !TaxifoneServer.empty(lng)) {
                return new double[]{Double.parseDouble(lat.trim()), Double.parseDouble(lng.trim())};
            }
        } catch (RuntimeException e) {
            // no usable position
        }
        return null;
    }

    /** A booking whose time has come becomes a live ride, and the passenger is told so. */
    void dispatchBookings(TaxifoneServer.Account a) {
        long limit = System.currentTimeMillis() + (long) srv.num("booking.dispatchMinutes", 20) * 60000;
        for (Ride r : rides) {
            if (r.account == a && a != null && AGENDADA.equals(r.status) && r.scheduled.getTime() <= limit
                    && currentRide(a) == null) {
                r.status = ABERTA;
                a.msgClient = "Seu táxi agendado para " + new SimpleDateFormat("HH:mm").format(r.scheduled)
                        + " (pedido " + r.code + ") está sendo despachado.";
            }
        }
    }

    Ride currentRide(TaxifoneServer.Account a) {
        if (a == null) return null;
        for (int i = rides.size() - 1; i >= 0; i--) {
            Ride r = rides.get(i);
            if (r.account == a && (ABERTA.equals(r.status) || ENCAMINHADA.equals(r.status) || INICIADA.equals(r.status)
                    || AVALIAR.equals(r.status))) return r;
        }
        return null;
    }

    int bookingCount(TaxifoneServer.Account a) {
        int n = 0;
        for (Ride r : rides) if (a != null && r.account == a && AGENDADA.equals(r.status)) n++;
        return n;
    }

    private Ride byCode(String code) {
        for (Ride r : rides) if (String.valueOf(r.code).equals(TaxifoneServer.nvl(code))) return r;
        return null;
    }

    /** The ride named by code, when the request does not speak for someone else. */
    private Ride ownRide(String code, Map<String, String> q, boolean totem) {
        Ride r = byCode(code);
        if (r == null) return null;
        if (totem) return q.get("totemId") != null && q.get("totemId").equals(r.totemId) ? r : null;
        TaxifoneServer.Account a = srv.findAccount(q);
        boolean identified = !TaxifoneServer.empty(q.get("mobile")) || !TaxifoneServer.empty(q.get("email"))
                || (!TaxifoneServer.empty(q.get("companyid")) && !TaxifoneServer.empty(q.get("re")));
        return identified && a != r.account ? null : r;
    }

    // ---------------------------------------------------------------- following a ride

    private Map<String, Object> callStatus(Map<String, String> q, boolean totem) {
        Ride r;
        if (totem) {
            r = ownRide(q.get("code"), q, true);
            if (r == null) return TaxifoneServer.fail("Pedido não encontrado.");
        } else {
            TaxifoneServer.Account a = srv.findAccount(q);
            if (a == null) return TaxifoneServer.result(TaxifoneServer.STATUS_AUTH_ERROR, "Usuário não identificado. Entre novamente.");
            dispatchBookings(a);
            r = currentRide(a);
            if (r == null) {
                for (Ride x : rides) if (x.account == a && (x.scheduled == null || x.polls > 0)) r = x; // the last live ride
                Map<String, Object> m = r == null ? TaxifoneServer.ok() : statusElements(r);
                m.put("code", r == null ? "" : String.valueOf(r.code));
                m.put("ride_status", r != null && CANCELADA.equals(r.status) ? CANCELADA : FECHAR);
                m.put("Msg_client", srv.takeMessage(a));
                return m;
            }
            String msg = q.get("msg_driver");
            if (!TaxifoneServer.empty(msg)) { // each msg_driver reaches the driver, a repeated one too
                r.driverMessages.add(msg);
                r.obs = "Mensagens ao motorista: " + String.join(" | ", r.driverMessages);
            }
        }
        advance(r);
        Map<String, Object> m = statusElements(r);
        if (totem) {
            m.put("status", r.status);
            m.put("password", "");
        } else {
            m.put("Msg_client", srv.takeMessage(r.account)); // a ride rated before it ended answers CONCLUIDA once, then FECHAR
        }
        return m;
    }

    private Map<String, Object> statusElements(Ride r) {
        Map<String, Object> m = TaxifoneServer.ok();
        m.put("code", String.valueOf(r.code));
        m.put("ride_status", r.status);
        m.put("obs", r.obs);
        m.put("lat_passenger", coord(r.lat));
        m.put("lng_passenger", coord(r.lng));
        Taxi t = r.taxi;
        m.put("lat_taxi", t == null ? "" : coord(t.lat));
        m.put("lng_taxi", t == null ? "" : coord(t.lng));
        m.put("prefix", t == null ? "" : t.prefix);
        m.put("model", t == null ? "" : t.model + " " + t.color + " - " + t.plate);
        m.put("phone", t == null ? "" : t.phone);
        m.put("nome_motorista", t == null ? "" : t.driver);
        m.put("phone_motorista", t == null ? "" : t.phone);
        m.put("nome_cooperativa", srv.company.getProperty("company.name"));
        m.put("phone_cooperativa", srv.company.getProperty("company.phone"));
        m.put("coop", "Pedido: " + r.code + " - " + srv.company.getProperty("company.name") + " - " + srv.company.getProperty("company.phone"));
        m.put("destination", r.destination);
        m.put("lat_destination", r.destLat == null ? "" : coord(r.destLat));
        m.put("lng_destination", r.destLng == null ? "" : coord(r.destLng));
        m.put("price_gross", r.priceGross);
        m.put("price_discount", r.priceDiscount);
        m.put("price_total", r.priceTotal);
        return m;
    }

    /** One poll: the ride waits for a taxi, the taxi drives to the passenger, then to the destination. */
    private void advance(Ride r) {
        r.polls++;
        if (ABERTA.equals(r.status) && r.polls > srv.num("ride.pollsOpen", 2)) {
            Taxi best = null;
            for (Taxi t : fleet) {
                if (t.ride == null && (best == null || km(t.lat, t.lng, r.lat, r.lng) < km(best.lat, best.lng, r.lat, r.lng))) best = t;
            }
            if (best != null) {
                r.taxi = best;
                best.ride = r;
                r.status = ENCAMINHADA;
                r.startLat = best.lat;
                r.startLng = best.lng;
                r.leg = 0;
            }
        } else if (ENCAMINHADA.equals(r.status)) {
            int steps = (int) srv.num("ride.pollsToPassenger", 4);
            r.leg++;
            move(r, r.lat, r.lng, steps);
            if (r.leg >= steps) {
                r.status = INICIADA;
                r.startLat = r.lat;
                r.startLng = r.lng;
                r.leg = 0;
            }
        } else if (INICIADA.equals(r.status)) {
            int steps = (int) srv.num("ride.pollsToDestination", 4);
            r.leg++;
            if (r.destLat != null) move(r, r.destLat, r.destLng, steps);
            if (r.leg >= steps) finish(r);
        }
    }

    private void move(Ride r, double toLat, double toLng, int steps) {
        double f = Math.min(1.0, r.leg / (double) steps);
        r.taxi.lat = r.startLat + (toLat - r.startLat) * f;
        r.taxi.lng = r.startLng + (toLng - r.startLng) * f;
    }

    private void finish(Ride r) {
        double km = r.destLat == null ? 0 : km(r.lat, r.lng, r.destLat, r.destLng) * Double.parseDouble(srv.cfg("straight_line_factor"));
        double gross = (Double.parseDouble(srv.cfg("tarifa_bandeirada"))
                + km * Double.parseDouble(srv.cfg(isB1(new Date()) ? "tarifa_km_b1" : "tarifa_km_b2")))
                * Double.parseDouble(srv.cfg("tarifa_fator"));
        gross = Math.max(gross, Double.parseDouble(srv.cfg("ride_cost_min")));
        double discount = 0;
        String value = srv.cfg("desconto_valor");
        if (r.discount && value.contains("%")) {
            discount = gross * Double.parseDouble(value.replace("%", "").trim()) / 100;
        } else if (r.discount && value.contains("R$")) {
            discount = Math.min(gross, Double.parseDouble(value.replace("R$", "").trim()));
        }
        r.priceGross = money(gross);
        r.priceDiscount = money(discount);
        r.priceTotal = money(gross - discount);
        r.status = r.rated ? CONCLUIDA : AVALIAR;
        r.taxi.ride = null; // free again, where the ride ended
    }

    private boolean isB1(Date when) {
        Calendar c = Calendar.getInstance();
        c.setTime(when);
        int minute = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        int day = c.get(Calendar.DAY_OF_WEEK);
        if (day == Calendar.SUNDAY) return false;
        if (day == Calendar.SATURDAY) {
            return minute >= minutes(srv.cfg("tarifa_bandeira1_inicio_sabado")) && minute < minutes(srv.cfg("tarifa_bandeira1_fim_sabado"));
        }
        return minute >= minutes(srv.cfg("tarifa_bandeira1_inicio")) && minute < minutes(srv.cfg("tarifa_bandeira2_inicio"));
    }

    private static int minutes(String hhmm) {
        if (TaxifoneServer.empty(hhmm)) return -1;
        String[] p = hhmm.trim().split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    private Map<String, Object> cancel(Map<String, String> q, boolean totem) {
        Ride r = ownRide(q.get("code"), q, totem);
        if (r == null) return TaxifoneServer.fail("Pedido " + TaxifoneServer.nvl(q.get("code")) + " não encontrado.");
        if (!(ABERTA.equals(r.status) || ENCAMINHADA.equals(r.status) || INICIADA.equals(r.status) || AGENDADA.equals(r.status))) {
            return TaxifoneServer.fail("O pedido " + r.code + " não pode mais ser cancelado.");
        }
        r.status = CANCELADA;
        if (r.taxi != null) r.taxi.ride = null;
        r.events.add(q);
        Map<String, Object> m = TaxifoneServer.ok();
        m.put("error", "");
        return m;
    }

    private Map<String, Object> rating(Map<String, String> q) {
        Ride r = ownRide(q.get("code"), q, false);
        if (r == null) return TaxifoneServer.fail("Pedido não encontrado.");
        if (!(ENCAMINHADA.equals(r.status) || INICIADA.equals(r.status) || AVALIAR.equals(r.status))) {
            return TaxifoneServer.fail("O pedido " + r.code + " não pode ser avaliado.");
        }
        r.rated = true;
        r.events.add(q);
        if (AVALIAR.equals(r.status)) r.status = CONCLUIDA;
        Map<String, Object> m = TaxifoneServer.ok();
        m.put("error", "");
        return m;
    }

    private Map<String, Object> changeDestination(Map<String, String> q) {
        Ride r = ownRide(q.get("qru"), q, false);
        if (r == null || !(ABERTA.equals(r.status) || ENCAMINHADA.equals(r.status) || INICIADA.equals(r.status))) {
            return TaxifoneServer.fail("Não é possível alterar o destino deste pedido.");
        }
        StringBuilder text = new StringBuilder(TaxifoneServer.nvl(q.get("destination")));
        for (String part : new String[]{q.get("locality"), q.get("city")}) {
            if (!TaxifoneServer.empty(part)) text.append(text.length() > 0 ? " - " : "").append(part.trim());
        }
        double[] dest = latLng(q.get("destination_latlng"), null, null);
        r.destination = text.toString();
        r.destLat = dest == null ? null : dest[0];
        r.destLng = dest == null ? null : dest[1];
        if (INICIADA.equals(r.status)) { // the taxi heads for the new destination from where it is
            r.startLat = r.taxi.lat;
            r.startLng = r.taxi.lng;
            r.leg = 0;
        }
        r.events.add(q);
        Map<String, Object> m = TaxifoneServer.ok();
        m.put("error", "");
        m.put("msg", "Destino alterado para " + r.destination + ".");
        return m;
    }

    // ---------------------------------------------------------------- history, bookings, one ride

    private Map<String, Object> list(Map<String, String> q, boolean totem, boolean bookingsOnly) {
        TaxifoneServer.Account a = totem ? null : srv.findAccount(q);
        if (!totem) dispatchBookings(a);
        List<Map<String, Object>> items = new ArrayList<>();
        for (int i = rides.size() - 1; i >= 0; i--) {
            Ride r = rides.get(i);
            boolean mine = totem ? q.get("totemId") != null && q.get("totemId").equals(r.totemId) : a != null && r.account == a;
            if (mine && (!bookingsOnly || AGENDADA.equals(r.status))) items.add(item(r));
        }
        Map<String, Object> m = TaxifoneServer.ok(); // TotemHistoryResponse's STATUS_SUCCESS / STATUS_FAIL
        m.put("agenda", items);
        return m;
    }

    private Map<String, Object> item(Ride r) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmm");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", r.status);
        m.put("code", String.valueOf(r.code));
        m.put("taxi_id", r.taxi == null ? "" : r.taxi.prefix);
        m.put("model", r.taxi == null ? "" : r.taxi.model + " " + r.taxi.color + " - " + r.taxi.plate);
        m.put("date", f.format(r.created));
        m.put("date_scheduled", r.scheduled == null ? "" : f.format(r.scheduled));
        m.put("address", TaxifoneServer.nvl(r.address) // "street, number", as the app's call screen already sends it
                + (TaxifoneServer.empty(r.number) || TaxifoneServer.nvl(r.address).contains(r.number.trim()) ? "" : ", " + r.number.trim()));
        m.put("number", r.number);
        m.put("district", r.district);
        m.put("city", r.city);
        m.put("state", r.state);
        m.put("destination", r.destination);
        return m;
    }

    private Map<String, Object> rideStatus(Map<String, String> q) {
        Ride r = byCode(q.get("code"));
        if (r == null) return TaxifoneServer.fail("Pedido não encontrado.");
        Map<String, Object> m = item(r);
        m.put("obs", r.obs);
        m.put("price", r.priceGross);
        m.put("discount", r.priceDiscount);
        m.put("final_price", r.priceTotal);
        return m;
    }

    // ---------------------------------------------------------------- radar, origins, pictures

    private Map<String, Object> radar(Map<String, String> q) {
        Map<String, Object> m = TaxifoneServer.ok();
        double lat, lng;
        int radius, max;
        try {
            lat = Double.parseDouble(q.get("customer_lat"));
            lng = Double.parseDouble(q.get("customer_lng"));
            radius = Integer.parseInt(q.get("radius").trim());
            max = TaxifoneServer.empty(q.get("numberOfCabs")) ? 50 : Integer.parseInt(q.get("numberOfCabs").trim());
        } catch (RuntimeException e) {
            return TaxifoneServer.fail("Posição inválida.");
        }
        List<Taxi> free = new ArrayList<>();
        for (Taxi t : fleet) if (t.ride == null) free.add(t);
        free.sort((x, y) -> Double.compare(km(x.lat, x.lng, lat, lng), km(y.lat, y.lng, lat, lng)));
        StringBuilder cars = new StringBuilder();
        for (Taxi t : free) {
            if (km(t.lat, t.lng, lat, lng) * 1000 > radius || max-- <= 0) break;
            cars.append(cars.length() > 0 ? "," : "").append("{\"taxi_lat\":").append(coord(t.lat)).append(",\"taxi_lng\":")
                    .append(coord(t.lng)).append(",\"driver_number\":\"").append(t.prefix).append("\"}");
        }
        m.put("carlist", cars.toString());
        String eta = "";
        if (!free.isEmpty()) {
            Taxi t = free.get(0);
            double road = km(t.lat, t.lng, lat, lng) * Double.parseDouble(srv.cfg("straight_line_factor"));
            if (km(t.lat, t.lng, lat, lng) <= srv.num("company.serviceRadiusKm", 35)) {
                eta = String.valueOf(Math.max(1, (int) Math.ceil(road / srv.num("ride.taxiSpeedKmh", 30) * 60)));
            }
        }
        m.put("eta", eta);
        return m;
    }

    private Map<String, Object> originNonStandard(Map<String, String> q) {
        String city = TaxifoneServer.nvl(q.get("city")), state = TaxifoneServer.nvl(q.get("state"));
        for (String[] row : srv.table("regions")) {
            if (plain(row[0]).equals(plain(city)) && plain(row[1]).equals(plain(state))) {
                Map<String, Object> m = TaxifoneServer.ok();
                m.put("error", "");
                String[] names = {"msg", "desconto", "desconto_valor", "desconto_msg", "fixed_price", "ride_cost_descr_particular", "ride_cost_descr_company"};
                for (int i = 0; i < names.length; i++) m.put(names[i], row[i + 2]);
                if (TaxifoneServer.empty(row[4])) m.put("desconto_valor", "0");
                return m;
            }
        }
        double[] p = latLng(q.get("latlng"), null, null);
        if (p != null && km(p[0], p[1], srv.num("company.lat", 0), srv.num("company.lng", 0)) <= srv.num("company.serviceRadiusKm", 35)) {
            Map<String, Object> m = TaxifoneServer.ok();
            m.put("error", "");
            m.put("msg", "Origem fora de " + srv.company.getProperty("company.city") + ": o táxi sai de "
                    + srv.company.getProperty("company.city") + " e o valor final é o do taxímetro.");
            m.put("desconto_valor", "0");
            return m;
        }
        return TaxifoneServer.fail("A " + srv.company.getProperty("company.name") + " não atende em "
                + (city.isEmpty() ? "esta localidade" : city + (state.isEmpty() ? "" : "/" + state)) + ".");
    }

    private static String plain(String s) {
        return java.text.Normalizer.normalize(s.trim().toLowerCase(Locale.ROOT), java.text.Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
    }

    private Map<String, Object> driverPicture(Map<String, String> q) {
        Ride r = byCode(q.get("cod_qru"));
        if (r == null || r.taxi == null || !r.taxi.prefix.equals(q.get("prefixo"))) return TaxifoneServer.fail("Foto não disponível.");
        Map<String, Object> m = TaxifoneServer.ok();
        m.put("image", Base64.getEncoder().encodeToString(portrait(r.taxi.driver)));
        m.put("error", "");
        return m;
    }

    /** A 96x96 PNG silhouette (head and shoulders) whose colours come from the driver's name. */
    static byte[] portrait(String name) {
        int size = 96, h = name.hashCode();
        int[] bg = {160 + (h & 63), 160 + ((h >> 6) & 63), 160 + ((h >> 12) & 63)};
        int[] fg = {40 + ((h >> 18) & 63), 40 + ((h >> 24) & 63), 60 + ((h >> 3) & 63)};
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                double dx = x - 48, dyHead = y - 38, dyBody = y - 100;
                boolean person = dx * dx + dyHead * dyHead < 18 * 18 || (dx * dx / (38.0 * 38) + dyBody * dyBody / (40.0 * 40) < 1);
                int[] c = person ? fg : bg;
                raw.write(c[0]);
                raw.write(c[1]);
                raw.write(c[2]);
            }
        }
        try {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(png);
            out.write(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(ihdr);
            d.writeInt(size);
            d.writeInt(size);
            d.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
                raw.writeTo(z);
            }
            chunk(out, "IDAT", idat.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        out.writeInt(data.length);
        byte[] t = type.getBytes("US-ASCII");
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeInt((int) crc.getValue());
    }

    // ---------------------------------------------------------------- numbers

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static String coord(double v) {
        return String.format(Locale.US, "%.6f", v);
    }

    static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }
}
