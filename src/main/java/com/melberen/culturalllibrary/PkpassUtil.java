/*
 * Reads pkpass archives from app-private storage: one method parses the pass.json entry into a
 * JSONObject, two decode the logo.png or background.png entry into a Bitmap, and a fourth pulls
 * display fields out of such a JSONObject into a string map. Each file method opens the archive
 * anew, scans every entry and returns null when the entry is absent or anything fails, logging the
 * exception. A null from handleZipInput can go straight into getVorstellungInfoFromJSON, which
 * then returns an empty map.
 */
package com.melberen.culturalllibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class PkpassUtil {
    /**
     * Lese JSON Inhalt aus einem pkpass Zip File
     * @param context welchen context
     * @param zipFileName welches File
     * @return JSON Objekt
     */
    public static JSONObject handleZipInput(Context context, String zipFileName) {
        JSONObject result = null;
        // openFileInput resolves the name in this app's private files directory;
        // try-with-resources closes the stream on every exit.
        try (ZipInputStream zin = new ZipInputStream(context.openFileInput(zipFileName))) {
            StringBuilder builder = new StringBuilder();
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                String innerFileName = ze.getName();
                // Names are compared exactly, so only entries with these exact names at the
                // archive root match.
                if (innerFileName.equals("pass.json")) {
                    // The reader is not closed here because closing it would close zin as well;
                    // zin is closed by the try block.
                    InputStreamReader reader = new InputStreamReader(zin);
                    char[] buffer = new char[1024];
                    int count = 0;
                    // Reads until the entry ends; the reader returns -1 when zin does, at the end
                    // of the current entry, not the whole zip.
                    while ((count = reader.read(buffer, 0, 1024)) >= 0) {
                        // The reader decodes with the default charset across chunks, so a
                        // multi-byte character split between two reads stays whole.
                        builder.append(new String(buffer, 0, count));
                    }
                    // Malformed JSON throws here and is caught below, so the method returns null
                    // instead of propagating the error.
                    result = new JSONObject(builder.toString());
                } else if (innerFileName.equals("logo.png")) {

                } else if (innerFileName.equals("background.png")) {

                }
            }
        }catch (Exception ex){
            // Frame 2 of the stack is the caller of handleZipInput; its simple class name, method
            // and line go to the log.
            CultLogger.addRecordToLog("pkpass handleZipInput Exception e = " + ex,"INFO",
                    Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(),context);
            result = null;
        }
        return  result;
    }
    /**
     * Lese Logo PNG bilt aus einem pkpass Zip File
     * @param context welchen context
     * @param zipFileName welches File
     * @return Bitmap Logo PNg bild
     */
    public static Bitmap getLogo(Context context, String zipFileName) {
        Bitmap result = null;
        try (ZipInputStream zin = new ZipInputStream(context.openFileInput(zipFileName))) {
            ZipEntry ze = null;
            // The loop keeps scanning after a match, so if several entries carry the name, the
            // last decoded one is returned.
            while ((ze = zin.getNextEntry()) != null) {
                String innerFileName = ze.getName();
                if (innerFileName.equals("pass.json")) {

                } else if (innerFileName.equals("logo.png")) {
                    // decodeStream reads only the current entry from zin and returns null if its
                    // bytes are no decodable image.
                    result = BitmapFactory.decodeStream(zin);
                } else if (innerFileName.equals("background.png")) {

                }
            }
        }catch (Exception ex){
            CultLogger.addRecordToLog("pkpass getLogo Exception e = " + ex,"INFO",
                    Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(),context);
            result = null;
        }
        return  result;
    }
    /**
     * Lese Background PNG bilt aus einem pkpass Zip File
     * @param context welchen context
     * @param zipFileName welches File
     * @return Bitmap Background PNg bild
     */
    public static Bitmap getBackground(Context context, String zipFileName) {
        Bitmap result = null;
        try (ZipInputStream zin = new ZipInputStream(context.openFileInput(zipFileName))) {
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                String innerFileName = ze.getName();
                if (innerFileName.equals("pass.json")) {

                } else if (innerFileName.equals("logo.png")) {

                } else if (innerFileName.equals("background.png")) {
                    // As in getLogo, an entry that does not decode as an image gives null.
                    result = BitmapFactory.decodeStream(zin);
                }
            }
        }catch (Exception ex){
            CultLogger.addRecordToLog("pkpass getBackground Exception e = " + ex,"INFO",
                    Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber(),context);
            result = null;
        }
        return  result;
    }


    /**
     *
     * @param json welches Json Object
     * @return HashMap mit "datum", "bereich", "haus", "vorstellung" und "autor" InhaltInfos
     */
    public static HashMap<String, String> getVorstellungInfoFromJSON(JSONObject json) {
        // Keys appear only as far as parsing got: any exception, such as a missing eventTicket,
        // auxiliaryFields, primaryFields or backFields array, is swallowed and the partly filled
        // map is returned.
        HashMap<String, String> resultHash = new HashMap<>();
        if(json != null) {
            try {
                String datum = JSONUtil.getString(json, "relevantDate", "");
                // A blank or missing relevantDate leaves "datum" out entirely, unlike "autor",
                // which always gets a value once parsing reaches it.
                if (!datum.trim().equals("")) {
                    resultHash.put("datum", datum);
                }

                JSONObject jsonEvent = json.getJSONObject("eventTicket");
                JSONArray auxiliaryFields = jsonEvent.getJSONArray("auxiliaryFields");
                // There is no break, so when several entries have key seating_plan_area, the last
                // one's trimmed value wins.
                for (int auxi = 0; auxi < auxiliaryFields.length(); auxi++) {
                    JSONObject jsonAuxiliaryFields = auxiliaryFields.getJSONObject(auxi);
                    String key = JSONUtil.getString(jsonAuxiliaryFields, "key", "");
                    if (key.equals("seating_plan_area")) {
                        String bereich = JSONUtil.getString(jsonAuxiliaryFields, "value", "");
                        resultHash.put("bereich", bereich.trim());
                    }
                }
                JSONArray primaryFields = jsonEvent.getJSONArray("primaryFields");
                // Only the first primary field is used; for [{"label":"A","value":"B"}] haus is A
                // and vorstellung is B, and an empty array throws before either is stored.
                JSONObject jsonPrimaryFields = primaryFields.getJSONObject(0);
                String haus = JSONUtil.getString(jsonPrimaryFields, "label", "");
                String vorstellung = JSONUtil.getString(jsonPrimaryFields, "value", "");
                resultHash.put("haus", haus);
                resultHash.put("vorstellung", vorstellung);

                JSONArray backFields = jsonEvent.getJSONArray("backFields");
                boolean merkeAutor = false;
                // Unlike the area loop, this one stops at the first autor_back entry.
                for (int r = 0; r < backFields.length() && !merkeAutor; r++) {
                    JSONObject jsonBackFields = backFields.getJSONObject(r);
                    String key = JSONUtil.getString(jsonBackFields, "key", "");
                    if (key.equals("autor_back")) {
                        merkeAutor = true;
                        String autor = JSONUtil.getString(jsonBackFields, "value", "");
                        resultHash.put("autor", autor);
                    }
                }
                // Falls back to an empty author so callers find the key whenever the backFields
                // array was read.
                if (!merkeAutor) resultHash.put("autor", "");

            } catch (Exception ex) {
            }
        }
        return resultHash;
    }

}
