package com.melberen.stubs;

// Stands in for the shop's web pages (shop with login and purchase, standby order form, help and
// info pages) of the server that can't be had here; every page is built from the state.

import org.json.JSONArray;
import org.json.JSONObject;
import java.util.*;

import static com.melberen.stubs.ReplacementServer.o;


class Pages {

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body>" + body + "</body></html>";
    }

    static String js(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /** The page for this path, or null when there is none. Runs while the server is locked. */
    static Object page(ReplacementServer s, String path, ReplacementServer.Req q) throws Exception {
        JSONObject texts = s.st.getJSONObject("pages");
        switch (path) {
            case "":
                return shop(s, q, null);
            case "login": {
                JSONObject cs = s.st.getJSONObject("customers");
                for (Iterator<String> it = cs.keys(); it.hasNext(); ) {
                    JSONObject c = cs.getJSONObject(it.next());
                    String login = q.s("loginname", "").trim();
                    if ((login.equalsIgnoreCase(c.optString("LOGIN_NAME")) || login.equalsIgnoreCase(c.optString("EMAIL")))
                            && c.optString("PASSWORD").equals(q.s("password"))) {
                        q.m.put("kunden_num", java.util.Collections.singletonList("" + c.getLong("KUNDEN_NUM")));
                        q.m.put("user_code", java.util.Collections.singletonList(c.getString("USER_CODE")));
                        return shop(s, q, "<script>MelberenApp.shopLogin(\"" + c.getLong("KUNDEN_NUM") + "\",\""
                                + js(c.getString("USER_CODE")) + "\");</script>");
                    }
                }
                return shop(s, new ReplacementServer.Req(), "<p class=\"fehler\">Anmeldung fehlgeschlagen: Loginname oder Passwort falsch.</p>");
            }
            case "shop/purchase.mc":
                return purchase(s, q);
            case "cc/standby_ticket/update_standby.mc":
                return standbyForm(s, q);
            case "cc/standby_ticket/save_standby.mc":
                return saveStandby(s, q);
            case "app/help.md":
                return html("Hilfe", texts.getString("help") + "<p><small>Bereich: " + esc(q.s("context", "")) + "</small></p>");
            case "app/privacy_policy_and_legal_notice.md":
                return html("Impressum", texts.getString("privacy_policy_and_legal_notice")
                        + "<script>if(window.MelberenApp)MelberenApp.setHeaderInfo(\"Impressum\");</script>");
            case "static/privacy_policy_burg_app/":
            case "static/privacy_policy_burg_app/1.mc":
                return html("Datenschutz", texts.getString("privacy_policy_burg_app"));
            case "app/information.md":
                return html("Information", texts.getString("information"));
            case "app/ensemble.md":
                return html("Ensemble", texts.getString("ensemble"));
            case "app/bat.md":
                return html("Card", texts.getString("bat"));
            default:
                return null;
        }
    }

    static String hidden(String k, Object v) {
        return "<input type=\"hidden\" name=\"" + k + "\" value=\"" + esc(String.valueOf(v)) + "\">";
    }

    /** The shop start page: the performances to come, one performance with the login or the order form. */
    static String shop(ReplacementServer s, ReplacementServer.Req q, String head) throws Exception {
        JSONObject c = s.customer(q), ps = s.st.getJSONObject("performances"), p = ps.optJSONObject(q.s("vorst_num", "-"));
        StringBuilder b = new StringBuilder("<h1>Kartenshop</h1>").append(head == null ? "" : head);
        String auth = c == null ? "" : "&amp;kunden_num=" + c.getLong("KUNDEN_NUM") + "&amp;user_code=" + esc(c.getString("USER_CODE"));
        if (p != null) {
            JSONObject o = s.performance(p.getLong("VORST_NUM"));
            b.append("<h2>").append(esc(o.getString("VORST_BEZ"))).append("</h2><p>").append(esc(o.optString("AUTOR_VNAME") + " "
                    + o.optString("AUTOR_NNAME") + ", " + o.getString("HAUS_BEZ") + ", " + ReplacementServer.datum(o.getLong("VORST_DATZT"))))
                    .append(" Uhr, ").append(p.optDouble("PREIS", 59.0)).append(" EUR</p>");
        }
        if (c == null)
            b.append("<form method=\"post\" action=\"/login\"><p>Loginname <input name=\"loginname\"></p><p>Passwort <input type=\"password\" ")
                    .append("name=\"password\"></p>").append(hidden("vorst_num", q.s("vorst_num", ""))).append("<button>Anmelden</button></form>");
        else if (p != null)
            b.append("<form method=\"post\" action=\"/shop/purchase.mc\">").append(hidden("kunden_num", c.getLong("KUNDEN_NUM")))
                    .append(hidden("user_code", c.getString("USER_CODE"))).append(hidden("vorst_num", p.getLong("VORST_NUM")))
                    .append("<p>Anzahl <select name=\"anzahl\"><option>1</option><option>2</option><option>3</option><option>4</option></select>")
                    .append(" Zahlung mit Kreditkarte</p><button>Kaufen</button></form>");
        b.append("<h2>Spielplan</h2><ul>");
        for (Iterator<String> it = ps.keys(); it.hasNext(); ) {
            JSONObject o = s.performance(ps.getJSONObject(it.next()).getLong("VORST_NUM"));
            if (o.getLong("VORST_DATZT") >= ReplacementServer.now())
                b.append("<li><a href=\"/?vorst_num=").append(o.getLong("VORST_NUM")).append(auth).append("\">").append(esc(o.getString("VORST_BEZ")))
                        .append("</a> ").append(ReplacementServer.datum(o.getLong("VORST_DATZT"))).append(" ").append(esc(o.getString("HAUS_BEZ"))).append("</li>");
        }
        return html("Kartenshop", b.append("</ul>").toString());
    }

    /** With anzahl (1-6) a new business case and its confirmation page; otherwise the shop page of the performance. */
    static String purchase(ReplacementServer s, ReplacementServer.Req q) throws Exception {
        JSONObject c = s.customer(q), p = s.st.getJSONObject("performances").optJSONObject(q.s("vorst_num", "-"));
        long anzahl = q.l("anzahl");
        if (c == null || p == null || p.getLong("VORST_DATZT") < ReplacementServer.now() || anzahl < 1 || anzahl > 6)
            return shop(s, q, "<p class=\"fehler\">Bitte melden Sie sich an und wählen Sie eine Vorstellung und die Anzahl.</p>");
        JSONArray ts = new JSONArray();
        for (int i = 0; i < anzahl; i++) {
            long platz = s.nextId("platz");
            ts.put(o("VORST_NUM", p.getLong("VORST_NUM"), "PLATZ_SEQ_NUM", platz, "PLATZ_ART_BEZ", "Parkett", "SEITENBEZEICHNUNG", "rechts",
                    "LOGE", "", "REIHE", "" + (8 + platz % 10), "PLATZ", "" + (1 + platz % 30), "EINGANGBEZ", "Eingang Operngasse",
                    "PREIS", p.optDouble("PREIS", 59.0), "MWST_SATZ", 13.0, "KARTENTYP", "Vollpreis", "BARCODE", "9" + p.getLong("VORST_NUM") + platz,
                    "SECURITY_CODE", Long.toString(platz * 31, 36).toUpperCase(), "HOLDER", c.getLong("KUNDEN_NUM"), "STATUS", "aktiv"));
        }
        JSONObject cs = s.newCase(c, ts, "Kreditkarte", 1);
        return html("Bestätigung", "<h1>Vielen Dank für Ihren Kauf</h1><p>Geschäftsfall " + cs.getLong("GF_SEQ") + ", Abholcode "
                + esc(cs.getString("ABHOL_CODE")) + ": " + anzahl + " Karte(n) für " + esc(p.getString("VORST_BEZ")) + ".</p>"
                + "<script>MelberenApp.shopPurchase(\"" + cs.getLong("GF_SEQ") + "\");</script>");
    }

    static final String[][] STANDBY_FIELDS = {{"MIN_REQUESTED_CARDS", "Mindestens Karten", "int"}, {"MAX_REQUESTED_CARDS", "Höchstens Karten", "int"},
            {"PRICE_MIN", "Preis ab", "num"}, {"PRICE_MAX", "Preis bis", "num"}, {"SINGLE_PLACE", "Einzelplätze", "jn"},
            {"STEHPLAETZE", "Stehplätze", "jn"}, {"AUCH_NO_OK", "Auch ohne Zusage", "jn"}, {"EDGE_PLACE", "Randplatz (L, R oder leer)", "lr"}};

    static JSONObject standby(ReplacementServer s, ReplacementServer.Req q) throws Exception {
        JSONObject sb = s.st.getJSONObject("standby");
        for (Iterator<String> it = sb.keys(); it.hasNext(); ) {
            JSONObject o = sb.getJSONObject(it.next());
            if (o.getString("ABHOL_CODE").equals(q.s("standby_code"))) return o;
        }
        return null;
    }

    static String standbyForm(ReplacementServer s, ReplacementServer.Req q) throws Exception {
        JSONObject o = standby(s, q);
        if (o == null) return html("Bestellung", "<p class=\"fehler\">Diese Bestellung ist nicht bekannt.</p>");
        StringBuilder b = new StringBuilder("<h1>Bestellung ").append(esc(o.getString("ABHOL_CODE"))).append(" ändern</h1><p>")
                .append(esc(s.performance(o.getLong("VORST_NUM")).getString("VORST_BEZ"))).append("</p><form id=\"f\" onsubmit=\"return speichern()\">")
                .append(hidden("standby_code", o.getString("ABHOL_CODE")));
        for (String[] f : STANDBY_FIELDS) {
            b.append("<p>").append(esc(f[1])).append(" ");
            if (f[2].equals("jn")) b.append("<input type=\"checkbox\" name=\"").append(f[0]).append(o.optString(f[0]).equals("J") ? "\" checked>" : "\">");
            else b.append("<input name=\"").append(f[0]).append("\" value=\"").append(esc(o.optString(f[0]))).append("\">");
            b.append("</p>");
        }
        return html("Bestellung ändern", b.append("<p id=\"msg\"></p><button>Speichern</button></form><script>function speichern(){"
                + "var f=document.getElementById('f'),p=[];for(var i=0;i<f.elements.length;i++){var e=f.elements[i];if(!e.name)continue;"
                + "p.push(encodeURIComponent(e.name)+'='+encodeURIComponent(e.type=='checkbox'?(e.checked?'J':'N'):e.value));}"
                + "var x=new XMLHttpRequest();x.open('POST','save_standby.mc',true);x.setRequestHeader('Content-Type','application/x-www-form-urlencoded');"
                + "x.onload=function(){var r=JSON.parse(x.responseText);if(r.update_standby){MelberenApp.setUpdateStandbyStatus(1);}"
                + "else{document.getElementById('msg').textContent=r.error_hash.error_text;}};x.send(p.join('&'));return false;}</script>").toString());
    }

    /** Saves the fields given (standby_code plus any of STANDBY_FIELDS); answers JSON. */
    static JSONObject saveStandby(ReplacementServer s, ReplacementServer.Req q) throws Exception {
        JSONObject o = standby(s, q);
        if (o == null) return ReplacementServer.err(2016260, "Diese Bestellung ist nicht bekannt.");
        if (ReplacementServer.now() >= o.getLong("ACCEPT_UNTIL")) return ReplacementServer.err(2016261, "Diese Bestellung kann nicht mehr geändert werden.");
        JSONObject n = new JSONObject(o.toString());
        for (String[] f : STANDBY_FIELDS) {
            String v = q.s(f[0]);
            if (v == null) continue;
            v = v.trim();
            try {
                if (f[2].equals("int")) n.put(f[0], Integer.parseInt(v));
                else if (f[2].equals("num")) n.put(f[0], Double.parseDouble(v.replace(',', '.')));
                else if (v.matches(f[2].equals("jn") ? "[JN]" : "[LR]?")) n.put(f[0], v);
                else throw new IllegalArgumentException();
            } catch (Exception e) {
                return ReplacementServer.err(2016262, "Ungültiger Wert: " + f[1] + ".");
            }
        }
        if (n.getInt("MIN_REQUESTED_CARDS") < 1 || n.getInt("MIN_REQUESTED_CARDS") > n.getInt("MAX_REQUESTED_CARDS") || n.getInt("MAX_REQUESTED_CARDS") > 10
                || n.getDouble("PRICE_MIN") < 0 || n.getDouble("PRICE_MIN") > n.getDouble("PRICE_MAX"))
            return ReplacementServer.err(2016262, "Die Angaben passen nicht zusammen (Anzahl oder Preis).");
        s.st.getJSONObject("standby").put("" + o.getLong("SBTC_ID"), n);
        return o("update_standby", o("SBTC_ID", o.getLong("SBTC_ID")));
    }
}
