package com.melberen.stubs;

// Stands in for the shop's server, which can't be had here: the app_api endpoints, the shop and
// info pages, the pass downloads and (PushLines) the push server, all computed from one state
// loaded from /server-state.json. Times are epoch seconds of Vienna wall-clock time read as UTC.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;
import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.time.*;
import java.time.format.*;
import java.util.*;
import java.util.concurrent.*;

public class ReplacementServer {
    static final ZoneId WIEN = ZoneId.of("Europe/Vienna");
    static final String[] PERF_KEYS = {"VORST_NUM", "VORST_BEZ", "VORST_DATZT", "DAUER", "WERK_BESCH", "VERANSTALTER_NUM",
            "AUTOR_VNAME", "AUTOR_NNAME", "AUTOR_INTERNET_ANZEIGE_JN"};
    static final String[] USER_KEYS = {"ANREDE", "TITEL", "VORNAME", "NACHNAME", "STRASSE", "LAND_KZ", "PLZ", "ORT", "LOGIN_NAME",
            "EMAIL", "GEB_DATUM", "LAND_VORWAHL_TEL1", "TEL_1", "VORWAHL_TEL1"};

    final JSONObject st;
    private HttpServer http;
    private ExecutorService pool;
    PushLines pushLines;

    ReplacementServer(JSONObject state) {
        st = state;
    }

    public static ReplacementServer start() throws IOException {
        ReplacementServer s;
        try (InputStream in = ReplacementServer.class.getResourceAsStream("/server-state.json")) {
            if (in == null) throw new IOException("server-state.json is not on the class path");
            JSONObject o = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            resolve(o);
            s = new ReplacementServer(o);
            JSONArray q = o.getJSONArray("push");
            for (int i = 0; i < q.length(); i++)
                q.getJSONObject(i).getJSONObject("payload").put("id", s.nextId("push"));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("bad server-state.json: " + e, e);
        }
        s.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "replacement-server");
            t.setDaemon(true);
            return t;
        });
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::handle);
        s.http.start();
        s.pushLines = new PushLines(s, s.pool);
        return s;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public int pushPort() {
        return pushLines.port();
    }

    public void stop() {
        http.stop(0);
        pushLines.close();
        pool.shutdownNow();
    }

    /** The live state; synchronize on this server while reading or changing it. */
    public JSONObject state() {
        return st;
    }

    /** Queues a push line "key|payload" for the customer (payload gets its "id") and writes it at once when connected. */
    public synchronized void push(long kdnr, String key, JSONObject payload) {
        try {
            payload.put("id", nextId("push"));
            st.getJSONArray("push").put(o("kdnr", kdnr, "key", key, "payload", payload));
            pushLines.send(kdnr, key + "|" + payload);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The performance keys (VORST_*, HAUS_BEZ, ORT, AUTOR_*, calendar keys) the app reads, from the state. */
    public synchronized JSONObject performance(long vorstNum) {
        try {
            JSONObject p = st.getJSONObject("performances").optJSONObject("" + vorstNum);
            if (p == null) return null;
            JSONObject h = st.getJSONObject("houses").getJSONObject(p.getString("HAUS"));
            JSONObject o = new JSONObject();
            for (String k : PERF_KEYS) o.put(k, p.opt(k));
            for (String k : new String[]{"HAUS_BEZ", "ORT", "STRASSE", "PLZ", "ANSCHRIFT_ORT"}) o.put(k, h.opt(k));
            o.put("AUSTRITTSZEITPUNKT", p.getLong("VORST_DATZT") + 60 * p.optLong("DAUER", 180));
            o.put("UNTERDRUECKE_ZEIT", p.optString("UNTERDRUECKE_ZEIT", "N"));
            return o;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- time and state helpers

    public static long now() {
        return LocalDateTime.now(WIEN).toEpochSecond(ZoneOffset.UTC);
    }

    static String datum(long s) {
        return LocalDateTime.ofEpochSecond(s, 0, ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"));
    }

    /** Turns "@<days> <HH:MM>" strings into epoch seconds. */
    static Object resolve(Object v) throws Exception {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                o.put(k, resolve(o.get(k)));
            }
        } else if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.length(); i++) a.put(i, resolve(a.get(i)));
        } else if (v instanceof String && ((String) v).matches("@[+-]?\\d+( \\d\\d:\\d\\d)?")) {
            String[] p = ((String) v).substring(1).split(" ");
            LocalDate d = LocalDate.now(WIEN).plusDays(Long.parseLong(p[0]));
            return LocalDateTime.of(d, p.length > 1 ? LocalTime.parse(p[1]) : LocalTime.MIDNIGHT).toEpochSecond(ZoneOffset.UTC);
        }
        return v;
    }

    long nextId(String k) throws Exception {
        JSONObject n = st.getJSONObject("next");
        long v = n.getLong(k);
        n.put(k, v + 1);
        return v;
    }

    JSONObject customer(long kdnr) {
        return st.optJSONObject("customers").optJSONObject("" + kdnr);
    }

    JSONObject customer(Req q) {
        JSONObject c = customer(q.l("kunden_num"));
        return c != null && c.optString("USER_CODE").equals(q.s("user_code")) ? c : null;
    }

    /** A JSON object of the key/value pairs given. */
    static JSONObject o(Object... kv) throws Exception {
        JSONObject r = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    static JSONObject merge(JSONObject to, JSONObject from) throws Exception {
        for (Iterator<String> k = from.keys(); k.hasNext(); ) {
            String key = k.next();
            to.put(key, from.get(key));
        }
        return to;
    }

    static JSONObject err(int nr, String text) throws Exception {
        return o("error_hash", o("error_nr", nr, "error_text", text));
    }

    /** The case of this number that belongs to the customer, or null. */
    JSONObject ownCase(JSONObject c, long gf) {
        JSONObject cs = st.optJSONObject("cases").optJSONObject("" + gf);
        return cs != null && cs.optLong("KUNDEN_NUM") == c.optLong("KUNDEN_NUM") ? cs : null;
    }

    JSONObject seat(long gf, long vorst, long platz) throws Exception {
        JSONObject cs = st.getJSONObject("cases").optJSONObject("" + gf);
        JSONArray a = cs == null ? new JSONArray() : cs.getJSONArray("tickets");
        for (int i = 0; i < a.length(); i++) {
            JSONObject t = a.getJSONObject(i);
            if (t.getLong("VORST_NUM") == vorst && t.getLong("PLATZ_SEQ_NUM") == platz) return t;
        }
        return null;
    }

    /** The seat named by gf_seq/vorst_num/platz_seq_num when the customer holds it, else null. */
    JSONObject heldSeat(JSONObject c, Req q) throws Exception {
        JSONObject t = seat(q.l("gf_seq"), q.l("vorst_num"), q.l("platz_seq_num"));
        return t != null && t.getLong("HOLDER") == c.getLong("KUNDEN_NUM") ? t : null;
    }

    static boolean is(JSONObject t, String status) {
        return t != null && status.equals(t.optString("STATUS"));
    }

    JSONObject userData(JSONObject c) throws Exception {
        JSONObject u = new JSONObject();
        for (String k : USER_KEYS) u.put(k, c.opt(k));
        u.put("account", o("ZAHLUNGSKONTO", c.optString("ZAHLUNGSKONTO", "N"), "BANK_KUNDEN_NUM", c.optLong("BANK_KUNDEN_NUM")));
        return o("user_data", u);
    }

    /** The keys of one seat as the print-at-home and ticket calls give them. */
    JSONObject ticketJson(JSONObject cs, JSONObject t) throws Exception {
        JSONObject o = performance(t.getLong("VORST_NUM"));
        JSONObject h = st.getJSONObject("houses").getJSONObject(st.getJSONObject("performances")
                .getJSONObject(t.getString("VORST_NUM")).getString("HAUS"));
        o.put("GF_SEQ", cs.getLong("GF_SEQ")).put("PLATZ_SEQ_NUM", t.getLong("PLATZ_SEQ_NUM"));
        o.put("BARCODE", t.optString("BARCODE")).put("SECURITY_CODE", t.optString("SECURITY_CODE"));
        o.put("DRUCK_KZ", t.optString("DRUCK_KZ", "N")).put("DEVICE_IDENTIFIER", t.optString("DEVICE_IDENTIFIER", ""));
        o.put("GUTSCHEIN_JN", t.optString("GUTSCHEIN_JN", "N")).put("KARTENTYP", t.optString("KARTENTYP")).put("IST_KARTENPREIS", t.getDouble("PREIS"));
        o.put("MWST_SATZ", t.optDouble("MWST_SATZ", 13.0)).put("SONDERKOND_BEZ", "").put("ERMAESSIGUNG_BEZ", t.optString("ERMAESSIGUNG_BEZ"));
        o.put("FKUS_KUNDEN_NUM", cs.getLong("KUNDEN_NUM"));
        for (String k : new String[]{"REIHE", "PLATZ_ART_BEZ", "SEITENBEZEICHNUNG", "LOGE", "EINGANGBEZ", "PLATZ"}) o.put(k, t.optString(k));
        o.put("REIHE_DRUCKEN", "J").put("PLATZART_DRUCKEN", "J").put("SEITE_DRUCKEN", "J").put("PLATZNUM_DRUCKEN", "J");
        o.put("WARENKORB_TEXT", t.optString("WARENKORB_TEXT")).put("reprint_num", t.optInt("reprint_num", 0));
        o.put("www_logo", o("1", o("LOGO_ID", h.getLong("LOGO_ID"))));
        o.put("COMMISSION_BLOCKED_TEXT", is(t, "kommission") ? "Diese Karte wird zum Weiterverkauf angeboten." : "");
        return o;
    }

    long stornoUntil(JSONObject t) throws Exception {
        JSONObject p = st.getJSONObject("performances").getJSONObject(t.getString("VORST_NUM"));
        return p.getLong("VORST_DATZT") - 3600 * p.optLong("STORNO_STUNDEN", 24);
    }

    boolean future(JSONObject t) throws Exception {
        return now() < st.getJSONObject("performances").getJSONObject(t.getString("VORST_NUM")).getLong("VORST_DATZT");
    }

    /** Creates a business case for the customer from the given seats; returns it. */
    JSONObject newCase(JSONObject c, JSONArray tickets, String zahlart, int zahlartKz) throws Exception {
        long gf = nextId("gf");
        JSONObject cs = o("GF_SEQ", gf, "KUNDEN_NUM", c.getLong("KUNDEN_NUM"), "DATUM", now(), "RECH_NUM", "" + nextId("rech"), "ABHOL_CODE", Long.toString(gf * 7919, 36).toUpperCase(), "DELIVERY_NAME", "Print at home", "ZAHLART_BEZ", zahlart, "ZAHLART_KZ", zahlartKz, "tickets", tickets);
        st.getJSONObject("cases").put("" + gf, cs);
        return cs;
    }

    // ---- HTTP

    static class Req {
        final Map<String, List<String>> m = new HashMap<>();

        void parse(String s) {
            if (s == null) return;
            for (String kv : s.split("&")) {
                if (kv.isEmpty()) continue;
                int i = kv.indexOf('=');
                m.computeIfAbsent(dec(i < 0 ? kv : kv.substring(0, i)), x -> new ArrayList<>()).add(i < 0 ? "" : dec(kv.substring(i + 1)));
            }
        }

        static String dec(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                return s;
            }
        }

        String s(String k) {
            List<String> l = m.get(k);
            return l == null ? null : l.get(0);
        }

        String s(String k, String d) {
            String v = s(k);
            return v == null ? d : v;
        }

        long l(String k) {
            try {
                return Long.parseLong(s(k).trim());
            } catch (Exception e) {
                return -1;
            }
        }

        List<String> all(String k) {
            return m.getOrDefault(k, new ArrayList<>());
        }
    }

    static class Bin {
        final String type;
        final byte[] bytes;

        Bin(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }
    }

    void handle(HttpExchange ex) throws IOException {
        Object ans;
        int code = 200;
        try {
            String path = ex.getRequestURI().getRawPath().substring(1);
            Req q = new Req();
            int amp = path.indexOf('&');
            if (amp >= 0) {  // a call built without "?" (no gf_seq, no app id)
                q.parse(path.substring(amp + 1));
                path = path.substring(0, amp);
            }
            q.parse(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod()))
                q.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (this) {
                ans = path.startsWith("app_api/") ? api(path.substring(8), q) : Pages.page(this, path, q);
            }
            if (ans == null) {
                code = 404;
                ans = "<html><body><p class=\"err\">Seite nicht gefunden</p></body></html>";
            }
        } catch (Exception e) {
            code = 500;
            ans = "<html><body><p class=\"err\">Serverfehler: " + Pages.esc(String.valueOf(e)) + "</p></body></html>";
        }
        Bin b = ans instanceof Bin ? (Bin) ans : ans instanceof JSONObject
                ? new Bin("application/json; charset=utf-8", ans.toString().getBytes(StandardCharsets.UTF_8))
                : new Bin("text/html; charset=utf-8", ans.toString().getBytes(StandardCharsets.UTF_8));
        ex.getResponseHeaders().set("Content-Type", b.type);
        ex.sendResponseHeaders(code, b.bytes.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b.bytes);
        }
    }

    Object api(String name, Req q) throws Exception {
        if (name.equals("get_maintenance_data_v1.mc")) {
            JSONObject m = st.optJSONObject("maintenance");
            // Without a window the times are 0: CultUtils.handleMaintenanceData then switches it off.
            return o("local_time", "" + now(), "maintenance", o("start_time", "" + (m == null ? 0 : m.optLong("start_time")), "end_time", "" + (m == null ? 0 : m.optLong("end_time"))));
        }
        if (name.equals("get_ticket_logo_v1.mc"))
            return new Bin("image/png", Passes.png(120, 60, (int) (q.l("logo_id") * 0x2F3B17) | 0x404040, 0xFFFFFF));
        if (name.equals("set_anonymous_customer_device_details_v1.mc")) {
            String h = st.optString("anonymous_app_handles_tickets", "J");
            st.getJSONObject("anonymous_devices").put(q.s("device_identifier", ""), device(q).put("app_handles_tickets", h));
            return o("customer_device_details", o("app_handles_tickets", h));
        }
        JSONObject c = customer(q);
        if (c == null) return err(2016001, "Kunde unbekannt oder Benutzercode falsch.");
        long kdnr = c.getLong("KUNDEN_NUM");
        JSONObject cases = st.getJSONObject("cases"), res = new JSONObject();
        int n = 0;
        switch (name) {
            case "set_customer_device_details_v1.mc": {
                JSONObject devs = c.getJSONObject("devices"), d = devs.optJSONObject(q.s("device_identifier", ""));
                String h = d != null ? d.optString("app_handles_tickets", "J") : c.optString("app_handles_tickets", "J");
                devs.put(q.s("device_identifier", ""), device(q).put("app_handles_tickets", h));
                return o("customer_device_details", o("app_handles_tickets", h));
            }
            case "get_business_case_overview_v2.mc":
            case "get_print_at_home_ticket_cases_v1.mc":
            case "get_print_at_home_business_cases_v1.mc": {
                boolean overview = name.startsWith("get_business"), tickets = name.contains("ticket_cases");
                long from = now() - 86400 * (q.l("last_days") > 0 ? q.l("last_days") : 366);
                for (Iterator<String> it = cases.keys(); it.hasNext(); ) {
                    JSONObject cs = cases.getJSONObject(it.next());
                    if (cs.getLong("KUNDEN_NUM") != kdnr || cs.has("STORNO_FUER")) continue;
                    if (overview ? cs.getLong("DATUM") >= from : cs.getJSONArray("tickets").length() > 0 && !cs.optBoolean("STANDBY"))
                        res.put("" + (++n), o("GF_SEQ", cs.getLong("GF_SEQ")));
                }
                return o(overview ? "business_case_overview" : tickets ? "print_at_home_ticket_cases"
                        : "print_at_home_business_cases", res);
            }
            case "get_case_details_v1.mc": {
                JSONObject cs = ownCase(c, q.l("gf_seq"));
                if (cs == null) return err(2016254, "Geschäftsfall nicht gefunden.");
                if (cs.optBoolean("STANDBY")) return o("standby_tickets", 1);
                double sum = 0;
                JSONArray ts = cs.getJSONArray("tickets");
                for (int i = 0; i < ts.length(); i++) sum += ts.getJSONObject(i).getDouble("PREIS");
                JSONObject d = new JSONObject(st.getJSONObject("vendor").toString());
                // A case paid several ways lists its payments; otherwise the whole sum is paid its one way.
                JSONArray pays = cs.optJSONArray("payments");
                if (pays == null) pays = new JSONArray().put(o("ZAHLART_BEZ", cs.optString("ZAHLART_BEZ"), "ZAHLART_KZ", cs.optInt("ZAHLART_KZ"), "PREIS", sum));
                JSONObject payment = new JSONObject();
                for (int i = 0; i < pays.length(); i++) payment.put("" + (i + 1), pays.getJSONObject(i));
                d.put("ABHOL_CODE", cs.optString("ABHOL_CODE")).put("FKUS_KUNDEN_NUM", kdnr).put("RECH_NUM", cs.optString("RECH_NUM"))
                        .put("DATUM", cs.getLong("DATUM")).put("GF_SEQ", "" + cs.getLong("GF_SEQ")).put("DELIVERY_NAME", cs.optString("DELIVERY_NAME"))
                        .put("DUPLIKAT", "" + cs.optInt("DUPLIKAT", 0)).put("payment", payment);
                return o("case_details", d);
            }
            case "get_standby_tickets_v1.mc": {
                JSONObject sb = st.getJSONObject("standby");
                for (Iterator<String> it = sb.keys(); it.hasNext(); ) {
                    JSONObject o = sb.getJSONObject(it.next());
                    if (o.getLong("KUNDEN_NUM") != kdnr) continue;
                    res.put("" + o.getLong("SBTC_ID"), merge(performance(o.getLong("VORST_NUM")), o));
                }
                return o("standby_tickets", res);
            }
            case "get_print_at_home_tickets_v4.mc": {
                JSONObject cs = ownCase(c, q.l("gf_seq")), blocked = new JSONObject();
                if (cs == null) return err(2016254, "Geschäftsfall nicht gefunden.");
                JSONArray ts = cs.getJSONArray("tickets");
                for (int i = 0; i < ts.length(); i++) {
                    JSONObject t = ts.getJSONObject(i);
                    if (t.getLong("HOLDER") != kdnr || !(is(t, "aktiv") || is(t, "kommission"))) continue;
                    JSONObject to = is(t, "kommission") ? blocked : res, g = to.optJSONObject(t.getString("VORST_NUM"));
                    if (g == null) to.put(t.getString("VORST_NUM"), g = o("passbook_enabled", 1, "tickets", new JSONObject()));
                    g.getJSONObject("tickets").put(t.getString("PLATZ_SEQ_NUM"), ticketJson(cs, t));
                }
                return o("printable_tickets", res, "commission_blocked_printable_tickets", blocked);
            }
            case "get_gf_tickets_v1.mc":
            case "get_storno_gf_tickets_v1.mc": {
                boolean storno = name.startsWith("get_storno");
                JSONObject cs = ownCase(c, q.l(storno ? "gf_seq_storno" : "gf_seq"));
                if (cs == null) return err(2016254, "Geschäftsfall nicht gefunden.");
                JSONArray ts = cs.getJSONArray("tickets");
                for (int i = 0; i < ts.length(); i++) {
                    JSONObject t = ts.getJSONObject(i), o = ticketJson(cs, t);
                    o.put("KARTENPREIS", t.getDouble("PREIS"));
                    res.put("" + (i + 1), merge(o, st.getJSONObject("organisers").getJSONObject(o.getString("VERANSTALTER_NUM"))));
                }
                return o("gf_tickets", res);
            }
            case "get_user_data_v1.mc":
                return userData(c);
            case "get_land_st_v1.mc":
                return o("land_st", st.getJSONObject("land_st"));
            case "get_pkpass_v1.mc": {
                JSONObject t = heldSeat(c, q);
                String dev = t == null ? "" : t.optString("DEVICE_IDENTIFIER", "");
                if (!is(t, "aktiv") || !(dev.isEmpty() || dev.equals(q.s("device_identifier"))))
                    return "<html><body><p class=\"err\">Diese Karte kann nicht geladen werden.</p></body></html>";
                return new Bin("application/vnd.apple.pkpass", Passes.pkpass(this, cases.getJSONObject(q.s("gf_seq")), t, c));
            }
            case "confirm_downloaded_print_at_home_ticket_v1.mc": {
                JSONObject t = heldSeat(c, q);
                String dev = q.s("device_identifier", ""), was = t == null ? "" : t.optString("DEVICE_IDENTIFIER", "");
                if (!is(t, "aktiv") || "J".equals(t.optString("DRUCK_KZ")) && !was.equals(dev))
                    return o("error_hash", o("cannot_confirm_printed_ticket", 1, "error_text", "Diese Karte wurde bereits auf einem anderen Gerät geladen."));
                t.put("DRUCK_KZ", "J").put("DEVICE_IDENTIFIER", dev);
                return o("confirmed_printed_ticket", o("GF_SEQ", q.l("gf_seq"), "VORST_NUM", q.l("vorst_num"), "PLATZ_SEQ_NUM", q.l("platz_seq_num")));
            }
            case "get_ticket_options_v2.mc": {
                JSONObject t = heldSeat(c, q);
                if (!(is(t, "aktiv") || is(t, "kommission"))) return err(2016254, "Diese Karte gehört nicht mehr zu Ihrem Konto.");
                boolean aktiv = is(t, "aktiv"), fut = future(t);
                if (aktiv && ownCase(c, q.l("gf_seq")) != null && now() < stornoUntil(t))
                    res.put("storno_possible", 1).put("storno_possible_until", stornoUntil(t));
                res.put("transfer_possible", aktiv && fut ? 1 : 0).put("invalidate_commission", aktiv ? 0 : 1).put("commission_possible",
                        aktiv && fut && "J".equals(st.getJSONObject("performances").getJSONObject(t.getString("VORST_NUM")).optString("KOMMISSION_JN")) ? 1 : 0);
                return o("ticket_options", res);
            }
            case "get_commission_sale_v1.mc":
            case "set_commission_sale_v1.mc": {
                JSONObject t = heldSeat(c, q);
                if (!is(t, "aktiv") || !future(t)) return o("error_hash", o("no_commission_sale", 1));
                double max = t.getDouble("PREIS"), min = Math.round(max * 0.5);
                boolean acc = "J".equals(c.optString("ZAHLUNGSKONTO")), cc = q.s("cc_json") != null;
                if (name.startsWith("get"))
                    return o("commission_sale", o("customer_account", acc ? 1 : 0, "credit_card", cc ? 1 : 0, "input_price_min", min, "input_price_max", max));
                double wish;
                try {
                    wish = Double.parseDouble(q.s("wish_payback_price"));
                } catch (Exception e) {
                    wish = -1;
                }
                String iban = q.s("iban"), bic = q.s("bic");
                if (wish < min || wish > max) res.put("set_commission_ticket", 1);
                if (iban != null && !iban.replace(" ", "").toUpperCase().matches("[A-Z]{2}\\d{2}[A-Z0-9]{11,30}")) res.put("iban", 1);
                if (bic != null && !bic.trim().toUpperCase().matches("[A-Z0-9]{8}([A-Z0-9]{3})?")) res.put("bic", 1);
                String payout = acc ? "customer_account" : cc ? "credit_card" : iban != null ? "bank_transfer" : null;
                if (payout == null) res.put("customer_account", 1);
                if (res.length() > 0) return o("error_hash", res);
                t.put("STATUS", "kommission").put("KOMMISSION_PREIS", wish).put("KOMMISSION_AUSZAHLUNG", payout);
                return o("commission_sale", o(payout, 1, "other_user_has_ticket_in_shopping_cart", 0));
            }
            case "set_invalidate_commission_sale_v1.mc": {
                JSONObject t = heldSeat(c, q);
                if (!is(t, "kommission")) return o("error_hash", o("no_commission_sale", 1));
                t.put("STATUS", "aktiv").remove("KOMMISSION_PREIS");
                t.remove("KOMMISSION_AUSZAHLUNG");
                return o("invalidate_commission_sale", o("invalidated", 1, "other_user_has_ticket_in_shopping_cart", 0));
            }
            case "set_cancel_ticket_v2.mc": {
                JSONObject t = heldSeat(c, q), cs = ownCase(c, q.l("gf_seq"));
                if (!is(t, "aktiv") || cs == null || now() >= stornoUntil(t)) return o("cancel_ticket", new JSONObject());
                t.put("STATUS", "storniert");
                JSONObject credit = new JSONObject(t.toString()).put("STATUS", "gutschrift");
                JSONObject cn = newCase(c, new JSONArray().put(credit), cs.optString("ZAHLART_BEZ"), cs.optInt("ZAHLART_KZ"));
                cn.put("STORNO_FUER", cs.getLong("GF_SEQ")).put("DELIVERY_NAME", "Gutschrift").put("ABHOL_CODE", "");
                return o("cancel_ticket", o("STORNO_GF_SEQ", cn.getLong("GF_SEQ")));
            }
            case "check_transfer_ticket_v1.mc":
            case "set_transfer_ticket_v1.mc": {
                JSONObject t = heldSeat(c, q);
                if (!is(t, "aktiv") || !future(t)) return err(2016254, "Diese Karte gehört nicht mehr zu Ihrem Konto.");
                JSONObject r = recipient(q);
                if (r == c) return err(2016255, "Sie können eine Karte nicht an sich selbst weitergeben.");
                if (name.startsWith("check"))
                    return o("transfer_check", o("status", r != null ? "ok" : "box_office"));
                String box = q.s("box_office", "N"), who = (q.s("given_name", "") + " " + q.s("family_name", "")).trim();
                if (r != null && !box.equals("J") && !box.equals("1")) {
                    t.put("HOLDER", r.getLong("KUNDEN_NUM")).put("VON", kdnr).remove("DRUCK_KZ");
                    t.remove("DEVICE_IDENTIFIER");
                    JSONObject p = performance(t.getLong("VORST_NUM")), pl = new JSONObject();
                    for (String k : new String[]{"VORST_NUM", "VORST_BEZ", "HAUS_BEZ", "VORST_DATZT"}) pl.put(k, p.get(k));
                    pl.put("GF_SEQ", q.l("gf_seq")).put("PLATZ_SEQ_NUM", q.l("platz_seq_num")).put("VON", c.optString("VORNAME") + " " + c.optString("NACHNAME"))
                            .put("FILE_NAME", "ticket_" + q.l("gf_seq") + "_" + q.l("vorst_num") + "_" + q.l("platz_seq_num") + ".pkpass");
                    push(r.getLong("KUNDEN_NUM"), "getTicket", pl);
                    return o("transfer_ticket", o("status", "ok"));
                }
                if (!box.equals("J") && !box.equals("1")) return err(2016256, "Der Empfänger ist uns nicht bekannt.");
                if (who.isEmpty()) return err(2016257, "Bitte geben Sie den Namen an, für den die Karte hinterlegt wird.");
                t.put("STATUS", "kassa").put("KASSA_NAME", who);
                return o("transfer_ticket", o("status", "ok", "box_office", 1));
            }
            case "set_cancel_standby_ticket_v1.mc": {
                JSONObject sb = st.getJSONObject("standby"), o = sb.optJSONObject(q.s("sbtc_id", "-"));
                if (o == null || o.getLong("KUNDEN_NUM") != kdnr) return err(2016260, "Diese Bestellung ist nicht bekannt.");
                if (now() >= o.getLong("ACCEPT_UNTIL"))
                    return o("error_hash", o("cancel_standby_ticket", 1, "error_text", "Diese Bestellung kann nicht mehr storniert werden."));
                sb.remove(q.s("sbtc_id"));
                return o("cancel_standby_ticket", o("SBTC_ID", o.getLong("SBTC_ID")));
            }
            case "set_user_data_v1.mc":
                return setUserData(c, q);
            case "get_bonuspoints_v1.mc":
                return "J".equals(c.optString("BONUS_CARD")) ? o("bonuspoints", o("current_bonuspoints", c.optInt("BONUSPOINTS"), "card_num", kdnr))
                        : o("error_hash", o("no_bonus_card", 1));
            case "get_subscription_fixed_for_app_v1.mc": {
                JSONObject o = new JSONObject(st.getJSONObject("subscription_texts").toString());
                // The customer's subscription, shown in the app while fixed: valid until ABO_GUELTIG_BIS (0 = without end).
                if (c.optInt("ABO_FIXED") == 1) res.put("" + kdnr, o("GUELTIG_BIS", c.optLong("ABO_GUELTIG_BIS", 0)));
                return o.put("user_allowed_to_set", c.optInt("ABO_ALLOWED")).put("abo_in_app", res);
            }
            case "set_subscription_fixed_for_app_v1.mc": {
                boolean ok = c.optInt("ABO_ALLOWED") == 1 && (q.l("set") == 0 || q.l("set") == 1);
                if (ok) c.put("ABO_FIXED", q.l("set"));
                return o("user_allowed_to_set", ok ? 1 : 0);
            }
            default:
                return null;
        }
    }

    static JSONObject device(Req q) throws Exception {
        JSONObject d = new JSONObject();
        for (String k : new String[]{"os", "os_version", "app_id", "screen_diameter", "apprelease"}) d.put(k, q.s(k, ""));
        return d.put("time", now());
    }

    /** The customer named by an email=… or prefix_phone=…&phone=… parameter of a transfer. */
    JSONObject recipient(Req q) throws Exception {
        JSONObject cs = st.getJSONObject("customers");
        List<String> mails = q.all("email"), pre = q.all("prefix_phone"), tel = q.all("phone");
        for (Iterator<String> it = cs.keys(); it.hasNext(); ) {
            JSONObject c = cs.getJSONObject(it.next());
            String nr = (c.optString("VORWAHL_TEL1") + c.optString("TEL_1")).replaceAll("\\D", "").replaceFirst("^0+", "");
            for (String m : mails) if (m.trim().equalsIgnoreCase(c.optString("EMAIL"))) return c;
            for (int i = 0; i < tel.size(); i++)
                if (!nr.isEmpty() && nr.equals(((i < pre.size() ? pre.get(i) : "") + tel.get(i)).replaceAll("\\D", "").replaceFirst("^0+", ""))) return c;
        }
        return null;
    }

    JSONObject setUserData(JSONObject c, Req q) throws Exception {
        String[][] fields = {{"vorname", "VORNAME", ".{1,60}", "den Vornamen"}, {"nachname", "NACHNAME", ".{1,60}", "den Nachnamen"},
                {"email", "EMAIL", "[^@\\s]+@[^@\\s]+\\.[^@\\s]+", "die E-Mail-Adresse"}, {"loginname", "LOGIN_NAME", "[A-Za-z0-9._@-]{3,40}", "den Loginnamen"},
                {"ort", "ORT", ".{1,60}", "den Ort"}, {"plz", "PLZ", "\\d{4,5}", "die Postleitzahl"}, {"strasse", "STRASSE", ".{1,80}", "die Straße"},
                {"gebDatum", "GEB_DATUM", "\\d{1,2}\\.\\d{1,2}\\.\\d{4}", "das Geburtsdatum"}, {"landVorwahlTel1", "LAND_VORWAHL_TEL1", "[A-Z]{1,3}", "das Land"},
                {"vorwahlTel1", "VORWAHL_TEL1", "\\d{1,6}", "die Vorwahl"}, {"tel1", "TEL_1", "\\d{3,12}", "die Telefonnummer"}};
        for (String[] f : fields) {
            String v = q.s(f[0]);
            if (v == null) continue;
            v = v.trim();
            Object val = v;
            boolean ok = v.matches(f[2]);
            if (ok && f[0].equals("gebDatum")) {
                try {
                    String[] d = v.split("\\.");
                    LocalDate ld = LocalDate.of(Integer.parseInt(d[2]), Integer.parseInt(d[1]), Integer.parseInt(d[0]));
                    ok = ld.isBefore(LocalDate.now(WIEN));
                    val = ld.atStartOfDay().toEpochSecond(ZoneOffset.UTC);
                } catch (Exception e) {
                    ok = false;
                }
            } else if (ok && f[0].equals("landVorwahlTel1")) {
                ok = false;
                JSONObject ls = st.getJSONObject("land_st");
                for (Iterator<String> it = ls.keys(); it.hasNext(); ) {
                    JSONObject l = ls.getJSONObject(it.next());
                    if (l.getString("LAND_KZ").equals(v)) {
                        ok = true;
                        val = "+" + l.getInt("TEL_VORWAHL");
                    }
                }
            } else if (ok && (f[0].equals("email") || f[0].equals("loginname"))) {
                JSONObject cs = st.getJSONObject("customers");
                for (Iterator<String> it = cs.keys(); it.hasNext(); ) {
                    JSONObject o = cs.getJSONObject(it.next());
                    if (o != c && o.optString(f[1]).equalsIgnoreCase(v))
                        return o("error_hash", o(f[0], 1, "error_text", "Dieser Wert ist bereits einem anderen Konto zugeordnet."));
                }
            }
            if (!ok) return o("error_hash", o(f[0], 1, "error_text", "Bitte geben Sie " + f[3] + " in gültiger Form an."));
            c.put(f[1], val);
            return userData(c);
        }
        return o("error_hash", o("no_field", 1, "error_text", "Kein bekanntes Feld angegeben."));
    }
}
