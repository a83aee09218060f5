package com.melberen.stubs;

// Stands in for the shop server's pass generator: builds each .pkpass zip (pass.json, logo.png,
// background.png) from the ticket's data in the state; the PNGs are encoded here, unsigned.

import org.json.JSONArray;
import org.json.JSONObject;
import java.io.*;
import java.nio.charset.*;
import java.time.*;
import java.time.format.*;
import java.util.zip.*;

import static com.melberen.stubs.ReplacementServer.o;


class Passes {

    static JSONObject field(String key, String label, Object value) throws Exception {
        return o("key", key, "label", label, "value", value);
    }

    static byte[] pkpass(ReplacementServer s, JSONObject cs, JSONObject t, JSONObject holder) throws Exception {
        JSONObject p = s.performance(t.getLong("VORST_NUM"));
        JSONObject h = s.st.getJSONObject("houses").getJSONObject(s.st.getJSONObject("performances")
                .getJSONObject(t.getString("VORST_NUM")).getString("HAUS"));
        LocalDateTime beginn = LocalDateTime.ofEpochSecond(p.getLong("VORST_DATZT"), 0, ZoneOffset.UTC);
        String name = (holder.optString("TITEL") + " " + holder.optString("VORNAME") + " " + holder.optString("NACHNAME")).trim();
        String autor = p.optString("AUTOR_VNAME") + " " + p.optString("AUTOR_NNAME");
        String serial = cs.getLong("GF_SEQ") + "_" + t.getLong("VORST_NUM") + "_" + t.getLong("PLATZ_SEQ_NUM");
        JSONObject event = o("primaryFields", new JSONArray().put(field("event", p.getString("HAUS_BEZ"), p.getString("VORST_BEZ"))), "secondaryFields", new JSONArray().put(field("print_ticket_user", holder.optString("ANREDE"), name))
                        .put(field("special_conditions_commission", t.optString("KARTENTYP"), "")), "auxiliaryFields", new JSONArray()
                        .put(field("seating_plan_area", "Bereich", (t.optString("PLATZ_ART_BEZ") + " " + t.optString("SEITENBEZEICHNUNG")).trim()))
                        .put(field("loge", "Loge", t.optString("LOGE"))).put(field("row", "Reihe", t.optString("REIHE")))
                        .put(field("seat", "Platz", t.optString("PLATZ"))), "backFields", new JSONArray().put(field("autor_back", "Autor", autor.trim()))
                        .put(field("datum_back", "Beginn", ReplacementServer.datum(p.getLong("VORST_DATZT")) + " Uhr"))
                        .put(field("ort_back", "Ort", p.getString("HAUS_BEZ") + ", " + p.optString("ORT") + ", " + h.optString("STRASSE")
                                + ", " + h.optString("PLZ") + " " + h.optString("ANSCHRIFT_ORT")))
                        .put(field("preis_back", "Preis", t.getDouble("PREIS") + " EUR"))
                        .put(field("gf_back", "Geschäftsfall", "" + cs.getLong("GF_SEQ"))));
        // This pass.json has a fixed passTypeIdentifier and no teamIdentifier, while the .pkpass
        // format requires a team identifier next to a pass type that is registered to that team.
        JSONObject pass = o("formatVersion", 1, "passTypeIdentifier", "pass.example.tickets", "serialNumber", serial, "organizationName", h.getString("HAUS_BEZ"), "description", p.getString("VORST_BEZ"), "relevantDate", beginn.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) + ReplacementServer.WIEN.getRules().getOffset(beginn).getId(), "foregroundColor", h.optString("FARBE", "rgb(255, 255, 255)"), "backgroundColor", "rgb(60, 20, 20)", "barcode", o("message", t.optString("BARCODE"), "format", "PKBarcodeFormatQR", "messageEncoding", "iso-8859-1"), "eventTicket", event);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // The zip holds only these three entries, whereas a .pkpass as the format requires it also
        // carries icon.png, a manifest.json listing the SHA-1 hash of every file, and a signature
        // over that manifest; none of these are written here, so the pass goes out unsigned.
        try (ZipOutputStream z = new ZipOutputStream(bo)) {
            entry(z, "pass.json", pass.toString().getBytes(StandardCharsets.UTF_8));
            entry(z, "logo.png", png(160, 50, 0x8B1A1A, 0xFFFFFF));
            entry(z, "background.png", png(180, 220, 0x3C1414, (int) (t.getLong("VORST_NUM") * 0x1F2F3F) & 0x7F7F7F));
        }
        return bo.toByteArray();
    }

    static void entry(ZipOutputStream z, String name, byte[] b) throws IOException {
        z.putNextEntry(new ZipEntry(name));
        z.write(b);
        z.closeEntry();
    }

    /** An RGB PNG with a vertical gradient from top to bottom colour and a light band in the middle. */
    static byte[] png(int w, int h, int top, int bottom) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < h; y++) {
                d.write(0);
                for (int x = 0; x < w; x++)
                    for (int sh = 16; sh >= 0; sh -= 8) {
                        int a = (top >> sh) & 255, b = (bottom >> sh) & 255;
                        d.write(Math.abs(y - h / 2) < h / 12 ? 255 - (a + b) / 4 : a + (b - a) * y / Math.max(1, h - 1));
                    }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(out);
        o.write(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream i = new DataOutputStream(ihdr);
        i.writeInt(w);
        i.writeInt(h);
        i.write(new byte[]{8, 2, 0, 0, 0});
        chunk(o, "IHDR", ihdr.toByteArray());
        chunk(o, "IDAT", raw.toByteArray());
        chunk(o, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void chunk(DataOutputStream o, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        o.writeInt(data.length);
        o.write(t);
        o.write(data);
        o.writeInt((int) crc.getValue());
    }
}
