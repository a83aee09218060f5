/*
 * Fills an Intent with what a ticket display screen needs: event texts, seat data, colour,
 * barcode, back-of-ticket fields and images. Stored ticket data comes from CultDbHelper by ticket
 * filename, and the ticket JSON is read only when it is given and the database holds no barcode
 * yet. On that JSON path the barcode, the background bitmap as PNG bytes and the foreground colour
 * come from the JSON; otherwise a background id and white are used. When the stored loge is "narf"
 * the seat and holder fields and the back fields come from the JSON's eventTicket, and otherwise a
 * back-field array is built from database and invoice data. Any exception is logged, and the
 * intent is returned with the extras set up to the failure.
 */
package com.melberen.culturalllibrary;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TicketAnzeigeIntentExtras {
      /**
       * Convenience form that always builds for internal use, so the Ort back field gets the house
       * name put in front of the venue.
       */
      public static Intent makeExtras(Intent ticketIntent, JSONObject ticketJSON, Bitmap logoFileBitmap, Bitmap backgroundBitmap, String ticketFilename,
                                     String internalCallerName, String connectedFilesTotStr, String hausBez, String vorstellung, String datum,
                                     String uhrzeit, String autor, String ort, String beschreibung,
                                    Context ctx) {
        return makeExtras(ticketIntent, ticketJSON,  logoFileBitmap, backgroundBitmap,ticketFilename,
                internalCallerName, connectedFilesTotStr, hausBez, vorstellung, datum,
                uhrzeit, autor, ort, beschreibung,
                ctx, true);
    }

    /**
     * Baut Intent-Extras fuer Ticket-Darstellung
     * @param ticketIntent Intent, der die Extras erhaelt
     */
    public static Intent makeExtras(Intent ticketIntent, JSONObject ticketJSON, Bitmap logoFileBitmap, Bitmap backgroundBitmap, String ticketFilename,
                                    String internalCallerName, String connectedFilesTotStr, String hausBez, String vorstellung, String datum,
                                    String uhrzeit, String autor, String ort, String beschreibung,
                                    Context ctx, boolean internalVerwendung) {

        String kartenTyp = "";
        String platz = "";
        String bereich = "";
        String anrede = "";
        String name = "";
        String loge = "";
        String reihe = "";
        // The three labels stay empty unless the JSON path with loge "narf" fills them.
        String logeLabel = "";
        String reiheLabel = "";
        String platzLabel = "";
        String barcode   = "";

        try {

            ticketIntent.putExtra("HAUS", hausBez);//first extras for Text
            ticketIntent.putExtra("VORSTELLUNG", vorstellung);
            ticketIntent.putExtra("DATUM", datum);
            ticketIntent.putExtra("UHRZEIT", uhrzeit);
            ticketIntent.putExtra("AUTOR", autor);
            ticketIntent.putExtra("ORT", ort);
            ticketIntent.putExtra("BESCHREIBUNG", beschreibung);

            // A new database helper per call; the display values it returns are keyed by name and
            // cast to String one by one below.
            CultDbHelper mDb = new CultDbHelper(ctx);

            HashMap anzeigeInfos = mDb.getAnzeigeInfosFuerTicket(ticketFilename);
            bereich = (String) (anzeigeInfos.get("bereich"));
            kartenTyp = (String) (anzeigeInfos.get("sonderkond"));
            loge = (String) (anzeigeInfos.get("loge"));
            reihe = (String) (anzeigeInfos.get("reihe"));
            platz = (String) (anzeigeInfos.get("platz"));
            String kartenpreis = (String) (anzeigeInfos.get("kartenpreis"));
            // A non-empty stored barcode makes the ticket neutral, so the JSON is not read at all,
            // even when it was passed in.
            barcode = (String) (anzeigeInfos.get("barcode"));

            JSONObject eventTicket = null;
            // neutral, wenn kein Ticket-JSON vorliegt oder der Barcode schon gespeichert ist
            boolean neutralerInternalTicket = (ticketJSON == null || !barcode.equals(""));

            if (!neutralerInternalTicket) {
                // getJSONObject throws JSONException when barcode or eventTicket is missing, which
                // ends the method in the catch with only the text extras set.
                JSONObject barcodeJson = ticketJSON.getJSONObject("barcode");
                barcode = JSONUtil.getString(barcodeJson, "message", "");

                eventTicket = ticketJSON.getJSONObject("eventTicket");

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // backgroundBitmap has to be present on this path; PNG is lossless, so the quality
                // value 100 has no effect.
                backgroundBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                ticketIntent.putExtra("BACKGROUND", stream.toByteArray());

            } else {
                // the organiser's background stored with the ticket, "0" for the default one
                ticketIntent.putExtra("BACKGROUNDID", (String) anzeigeInfos.get("backgroundId"));
            }

            // Both flags are handed on as the stored strings, without parsing.
            ticketIntent.putExtra("IST_PSEUDO", (String) (anzeigeInfos.get("istPseudo")));
            ticketIntent.putExtra("UNTERDRUECKE_ZEIT", (String) (anzeigeInfos.get("unterdrueckeZeit")));

            JSONArray backTicketJSON;
            // Only for the stored marker "narf" are seat fields taken from the JSON; the marker is
            // cleared first so it is not shown as a loge.
            if (loge.equals("narf")) {
                loge = "";
                if (eventTicket != null) {
                    JSONArray secondarys = eventTicket.getJSONArray("secondaryFields");
                    for (int i = 0; i < secondarys.length(); i++) {
                        JSONObject oneSec = secondarys.getJSONObject(i);
                        // print_ticket_user supplies the salutation from its label and the name
                        // from its value; special_conditions_commission fills kartenTyp only when
                        // the database gave none.
                        if (oneSec.getString("key").equals("print_ticket_user")) {
                            anrede = JSONUtil.getString(oneSec, "label", "");
                            name = JSONUtil.getString(oneSec, "value", "");
                        } else if (oneSec.getString("key").equals("special_conditions_commission")) {
                            if (kartenTyp.equals("")) {
                                kartenTyp = JSONUtil.getString(oneSec, "label", "");
                            }
                        }
                    }
                    JSONArray auxes = eventTicket.getJSONArray("auxiliaryFields");
                    for (int i = 0; i < auxes.length(); i++) {
                        JSONObject oneAux = auxes.getJSONObject(i);
                        // A stored area wins over the JSON, while loge, row and seat take the JSON
                        // label and value whenever their key is present, replacing the stored
                        // values.
                        if (oneAux.getString("key").equals("seating_plan_area")) {
                            if (bereich.equals("")) {
                                bereich = JSONUtil.getString(oneAux, "value", "").trim();
                            }
                        } else if (oneAux.getString("key").equals("loge")) {
                            logeLabel = JSONUtil.getString(oneAux, "label", "");
                            loge = JSONUtil.getString(oneAux, "value", "");

                        } else if (oneAux.getString("key").equals("row")) {
                            reiheLabel = JSONUtil.getString(oneAux, "label", "");
                            reihe = JSONUtil.getString(oneAux, "value", "");

                        } else if (oneAux.getString("key").equals("seat")) {
                            platzLabel = JSONUtil.getString(oneAux, "label", "");
                            platz = JSONUtil.getString(oneAux, "value", "");
                        }
                    }

                }

                // A neutral ticket has no eventTicket, and so no back fields.
                backTicketJSON = eventTicket != null ? eventTicket.getJSONArray("backFields") : new JSONArray();
            } else {
                // The invoice file for the ticket is looked up first; its info supplies
                // salutation, name, customer number and case number, and a missing salutation or
                // name becomes an empty string.
                HashMap rechnungsInfo = mDb.getRechnungInfoFuerTicketAnzeige(mDb.getRechnungfileForTicket(ticketFilename));
                anrede = (String) (rechnungsInfo.get("anrede"));
                if (anrede == null) {
                    anrede = "";
                }

                name = (String) (rechnungsInfo.get("name"));
                if (name == null) {
                    name = "";
                }

                // For internal use the stored house name goes before the venue with a space, e.g.
                // house "A" and venue "B" give "A B"; otherwise only the venue is used.
                if (internalVerwendung) {
                    ort = (String) (anzeigeInfos.get("hausBez")) + " " + (String) (anzeigeInfos.get("veranstOrt"));
                } else {
                    ort = (String) (anzeigeInfos.get("veranstOrt"));
                }

                String backFieldsJson = "[";
                // The texts are quoted with JSONObject.quote, so a quote or backslash in them keeps
                // the JSON valid.
                backFieldsJson += "{\"label\":\"Vorstellung\",\"value\":"+JSONObject.quote(vorstellung)+"},";
                // An author of exactly ". -" is shown as empty.
                backFieldsJson += "{\"label\":\"Autor\",\"value\":"+ JSONObject.quote(autor.equals(". -") ? "" : autor)+"},";
                // Date and time are joined with a comma and followed by " Uhr".
                backFieldsJson += "{\"label\":\"DatumUhrzeit\",\"value\":"+JSONObject.quote(datum+", "+uhrzeit+" Uhr")+"},";
                backFieldsJson += "{\"label\":\"Ort\",\"value\":"+ JSONObject.quote(ort)+"},";
                // The seat text grows step by step, adding only non-empty parts: area "Parkett",
                // empty loge, row "5" and seat "12" give "Parkett, Reihe: 5, Platz: 12".
                String platzText = !loge.equals("") ? bereich+", Loge: "+loge : bereich;
                platzText = !reihe.equals("") ? platzText+", Reihe: "+reihe : platzText;
                platzText = !platz.equals("") ? platzText+", Platz: "+platz : platzText;
                backFieldsJson += "{\"label\":\"Platz\",\"value\":"+ JSONObject.quote(platzText)+"},";
                backFieldsJson += "{\"label\":\"TicketKonditionen\",\"value\":"+JSONObject.quote(kartenTyp)+"},";
                backFieldsJson += "{\"label\":\"Einlassberechtigt\",\"value\":"+ JSONObject.quote(anrede+" "+name + " einlassfix")+"},";

                // The hint entry is added only for a non-empty warenkorbtext.
                if (!((String) (anzeigeInfos.get("warenkorbtext"))).equals("")) {
                    backFieldsJson += "{\"label\":\"Hinweis\",\"value\":"+ JSONObject.quote((String) (anzeigeInfos.get("warenkorbtext")))+"},";
                }
                backFieldsJson += "{\"label\":\"Beschreibung\",\"value\":"+JSONObject.quote(beschreibung)+"},";
                backFieldsJson += "{\"label\":\"KaeuferKundenNr\",\"value\":\""+ ((String) (rechnungsInfo.get("kundenNr")))+"\"},";
                backFieldsJson += "{\"label\":\"GeschaeftsfallNr\",\"value\":\""+ ((String) (rechnungsInfo.get("gfNr")))+"\"},";
                // A reprint count of "0" marks the original; any other value is shown as a
                // reprint.
                if (((String) (anzeigeInfos.get("reprintnum"))).equals("0")) {
                    backFieldsJson += "{\"label\":\"Nachdruck\",\"value\":\"Original\"},";
                } else {
                    backFieldsJson += "{\"label\":\"Nachdruck\",\"value\":\"Nachdruck\"},";
                }
                // TicketCode and SecurityCode entries appear only when their values are non-empty.
                if (!barcode.equals("")) {
                    backFieldsJson += "{\"label\":\"TicketCode\",\"value\":\""+ barcode+"\"},";
                }
                String securityCode = (String) (anzeigeInfos.get("securityCode"));
                if (!securityCode.equals("")) {
                    backFieldsJson += "{\"label\":\"SecurityCode\",\"value\":\"" + securityCode + "\"},";
                }
                backFieldsJson += "{\"label\":\"DerTicketVerkaufErfolgte\",\"value\":\"verkauffix\"},";
                backFieldsJson += "{\"label\":\"Webseite\",\"value\":\"website\"},";
                // The last entry has no trailing comma while every earlier one ends with one, so
                // an entry added after it must move the comma.
                backFieldsJson += "{\"label\":\"Hinweise\",\"value\":\"hinweisefix\"}";

                backFieldsJson +="]";
                // Parsing the assembled text turns it into the array sent as BACK; if it does not
                // parse, the JSONException lands in the catch.
                backTicketJSON = new JSONArray(backFieldsJson);
            }


            String foregroundColor="";
            String RGBred = "";
            String RGBgreen = "";
            String RGBblue = "";
            if (neutralerInternalTicket) {       //neutraler Internal Ticket
                // White: each channel 255.
                RGBred = String.valueOf(Integer.parseInt("FF", 16));
                RGBgreen = String.valueOf(Integer.parseInt("FF", 16));
                RGBblue = String.valueOf(Integer.parseInt("FF", 16));
            } else {
                // The colour is expected as text like "rgb(10, 20, 30)": cutting after "(" and at
                // each "," and ")" yields "10", " 20" and " 30", which the trims below turn into
                // numbers; a missing separator makes indexOf return -1 and substring throw.
                foregroundColor = JSONUtil.getString(ticketJSON, "foregroundColor", "");      //Format ...(r, g, b)
                foregroundColor = foregroundColor.substring(foregroundColor.indexOf("(") + 1);   //r, g, b)
                RGBred = foregroundColor.substring(0, foregroundColor.indexOf(","));
                foregroundColor = foregroundColor.substring(foregroundColor.indexOf(",") + 1);   //g, b)
                RGBgreen = foregroundColor.substring(0, foregroundColor.indexOf(","));
                foregroundColor = foregroundColor.substring(foregroundColor.indexOf(",") + 1);   //b)
                RGBblue = foregroundColor.substring(0, foregroundColor.indexOf(")"));  //b
            }
            int tempRed = Integer.parseInt(RGBred.trim());
            int tempGreen = Integer.parseInt(RGBgreen.trim());
            int tempBlue = Integer.parseInt(RGBblue.trim());

            ticketIntent.putExtra("RED", tempRed);
            ticketIntent.putExtra("GREEN", tempGreen);
            ticketIntent.putExtra("BLUE", tempBlue);

            // Holds the JSON barcode message on the JSON path and the stored barcode otherwise,
            // which may be empty.
            ticketIntent.putExtra("BARCODE", barcode);
            ticketIntent.putExtra("BACK", backTicketJSON.toString());

            ticketIntent.putExtra("KARTENTYP", kartenTyp);

            ticketIntent.putExtra("BEREICH", bereich);
            ticketIntent.putExtra("ANREDE", anrede);
            ticketIntent.putExtra("NAME", name);
            ticketIntent.putExtra("LOGELABEL", logeLabel);
            ticketIntent.putExtra("LOGE", loge);
            ticketIntent.putExtra("REIHELABEL", reiheLabel);
            ticketIntent.putExtra("REIHE", reihe);
            ticketIntent.putExtra("PLATZLABEL", platzLabel);
            ticketIntent.putExtra("PLATZ", platz);
            ticketIntent.putExtra("COMM_BLOCKED_TEXT", (String) (anzeigeInfos.get("commBlockedText")));
            ticketIntent.putExtra("PREIS", kartenpreis);
            ticketIntent.putExtra("FILENAME", ticketFilename);
            ticketIntent.putExtra("CALLER", internalCallerName);
            ticketIntent.putExtra("CONNECTED_FILES_TOTAL", connectedFilesTotStr);
            // The logo goes in as a Parcelable bitmap, whereas the background went in as PNG
            // bytes.
            ticketIntent.putExtra("LOGO", logoFileBitmap);

        } catch (Exception e) {
            // Class simple name, method and line come from frame 2 of the current thread's stack
            // trace, the method that called this one, which is the short overload when that was
            // used.
            CultLogger.addRecordToLog("Ticket ANZEIGE Intent Extras Exception = " + e.toString(), "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), ctx);
        }

        return ticketIntent;
    }
}
