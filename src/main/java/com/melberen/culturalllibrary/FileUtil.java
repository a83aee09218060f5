/*
 * Moves text and downloaded content between the app's private files, its assets and the network.
 * Failures are mostly logged through CultLogger or swallowed, leaving an empty, null or partly
 * filled result. writeSaalplanIntern stores a Base64 copy of a download made by loadBitmap, and
 * readSaalplanIntern reads such text back. writeImageIntern stores the downloaded bytes unchanged.
 * readForwardInfoFromFile turns a semicolon-separated file into named fields, and readJsonFromFile
 * parses a whole file as one JSON object.
 */
package com.melberen.culturalllibrary;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUtil {
    /**
     * MODE_PRIVATE replaces any earlier content, and the string is written in the platform default
     * charset. An IOException is logged and does not reach the caller.
     */
    public static void writeFile(Context ctx,String filename,String content){

        FileOutputStream outputStream;
        try {
            outputStream = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
            outputStream.write(content.getBytes());
            outputStream.close();
        } catch (IOException e) {
            String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
            String superClass = Thread.currentThread().getStackTrace()[2].getClassName();
            int lineNumber = Thread.currentThread().getStackTrace()[2].getLineNumber();
            String shortClass=superClass.substring(superClass.lastIndexOf(".") + 1);

            CultLogger.addRecordToLog("schreibe datei IO Exception:"+e,"INFO",shortClass,methodName,lineNumber,ctx);

        }
    }

    /**
     * Reads the whole file into one string, splits it and stores the first five fields under fixed
     * keys in file order. The backslash of an escaped semicolon stays in the field, so "a\;b;c"
     * splits into "a\;b" and "c". String.split drops trailing empty fields, so "m;e;f;g;" yields
     * only four. With fewer than five fields, the index that runs past the array throws; this is
     * logged and the map keeps only the fields stored before it. A missing file gives an empty
     * map.
     */
    public static HashMap<String, String> readForwardInfoFromFile(Context ctx,String filename) {

        HashMap<String, String> transmittedData = new HashMap<String, String>();
        StringBuilder content = new StringBuilder();
        try (InputStream in = ctx.openFileInput(filename)) {
            byte[] buf = new byte[1024];
            int ch;
            do {
                // read returns -1 at end of file, which ends the loop; each chunk is decoded on
                // its own in the default charset.
                ch = in.read(buf, 0, buf.length);
                if (0 <= ch) {
                    content.append(new String(buf, 0, ch));
                }
            } while (0 <= ch);

            // split on semicolons that are not escaped with a backslash
            String pattern = "(?<!\\\\)" + Pattern.quote(";");
            String[] datasets = content.toString().split(pattern);

            transmittedData.put("zielMobil", datasets[0]);
            transmittedData.put("zielEmail", datasets[1]);
            transmittedData.put("zielFamily", datasets[2]);
            transmittedData.put("zielGiven", datasets[3]);
            transmittedData.put("boxOffice", datasets[4]);

        } catch (IOException e) {
            String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
            String superClass = Thread.currentThread().getStackTrace()[2].getClassName();
            int lineNumber = Thread.currentThread().getStackTrace()[2].getLineNumber();
            String shortClass=superClass.substring(superClass.lastIndexOf(".") + 1);

            CultLogger.addRecordToLog("readForwardInfoFromFile IO Exception:"+e,"INFO",shortClass,methodName,lineNumber,ctx);

        }
        catch (Exception e)
        {
            String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
            String superClass = Thread.currentThread().getStackTrace()[2].getClassName();
            int lineNumber = Thread.currentThread().getStackTrace()[2].getLineNumber();
            String shortClass=superClass.substring(superClass.lastIndexOf(".") + 1);

            CultLogger.addRecordToLog("readForwardInfoFromFile Exception:"+e,"INFO",shortClass,methodName,lineNumber,ctx);

        }
        return transmittedData;
    }

    /**
     * Returns null rather than an empty object when the file is missing or its text is not one
     * valid JSON object; both cases are logged.
     */
    public static JSONObject readJsonFromFile(Context ctx, String filename) {


        StringBuilder content = new StringBuilder();
        JSONObject retVal = null;
        // The reader decodes the bytes, so a character whose bytes straddle two chunks stays whole.
        try (InputStreamReader in = new InputStreamReader(ctx.openFileInput(filename))) {
            char[] buf = new char[1024];
            int ch;
            do {
                ch = in.read(buf, 0, buf.length);
                if (0 <= ch) {
                    content.append(new String(buf, 0, ch));
                }
            } while (0 <= ch);
            retVal = new JSONObject(content.toString());


        } catch (IOException | JSONException e) {
            String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
            String superClass = Thread.currentThread().getStackTrace()[2].getClassName();
            int lineNumber = Thread.currentThread().getStackTrace()[2].getLineNumber();
            String shortClass=superClass.substring(superClass.lastIndexOf(".") + 1);

            CultLogger.addRecordToLog("readJsonFromFile Exception:"+e,"INFO",shortClass,methodName,lineNumber,ctx);
        }
        return retVal;
    }

    /**
     * Reads line by line and adds "\n" after every line, so a non-empty result always ends with a
     * newline and "\r\n" endings come back as "\n". For a file written by writeSaalplanIntern,
     * this is the Base64 text followed by one "\n". Any I/O failure, including a missing file,
     * returns "" without logging.
     */
    public static String readSaalplanIntern(Context ctx, String filename) {

        String retVal="";


        try (FileInputStream fis = ctx.openFileInput(filename)) {

            InputStreamReader inputStreamReader = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder sb = new StringBuilder();
            String line;

            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            retVal = sb.toString();

        } catch (FileNotFoundException e) {

        } catch (UnsupportedEncodingException e) {

        } catch (IOException e) {

        }
        return retVal;
    }

    /**
     * Downloads the URL fully into memory in 1 KB reads, then writes the bytes unchanged to a
     * private file. IOExceptions, including a malformed URL, are swallowed by the inner catch, and
     * only other exceptions reach the logging catch. If the stream never opened, inStream is still
     * null and the close in finally throws, which its own empty catch absorbs.
     */
    public static void writeImageIntern(Context ctx, String filename,String urlStr){
        try {

            byte buffer[] = new byte[1024];
            FileOutputStream fos = null;
            InputStream inStream = null;

            try {
                fos = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
                URL url = new URL(urlStr);

                ByteArrayOutputStream output = new ByteArrayOutputStream();
                inStream = new BufferedInputStream(url.openStream(), 1024);

                int count = inStream.read(buffer);
                while ( count != -1 ) {
                    output.write(buffer, 0, count);
                    count = inStream.read(buffer);
                }

                byte[] response = output.toByteArray();
                fos.write(response);
                fos.close();

            } catch (IOException e) {

            } finally {
                try {
                    inStream.close();
                } catch (Exception e) {
                }
            }
        }catch (Exception e) {
            String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
            String superClass = Thread.currentThread().getStackTrace()[2].getClassName();
            int lineNumber = Thread.currentThread().getStackTrace()[2].getLineNumber();
            String shortClass=superClass.substring(superClass.lastIndexOf(".") + 1);

            CultLogger.addRecordToLog("writeImageIntern Exception:"+e, "INFO", shortClass, methodName, lineNumber, ctx);

        }

    }

    /**
     * Stores the Base64 text returned by loadBitmap instead of the raw bytes. Because loadBitmap
     * returns "" when the download fails, the file is left empty and nothing is logged.
     */
    public static void writeSaalplanIntern(Context ctx, String filename,String url){

        FileOutputStream outputStream;
        try {
            outputStream = ctx.openFileOutput(filename, Context.MODE_PRIVATE);

            String imagestring=  loadBitmap(url);
            outputStream.write(imagestring.getBytes());

            outputStream.close();
        } catch (Exception e) {
            String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
            String superClass = Thread.currentThread().getStackTrace()[2].getClassName();
            int lineNumber = Thread.currentThread().getStackTrace()[2].getLineNumber();
            String shortClass=superClass.substring(superClass.lastIndexOf(".") + 1);

            CultLogger.addRecordToLog("writeSaalplanIntern Exception:"+e, "INFO", shortClass, methodName, lineNumber, ctx);

        }
    }

    // downloads the given URL and returns its content Base64-encoded, or "" on failure
    public static String loadBitmap(String url) {

        byte buffer[] = new byte[1024];
        InputStream inStream = null;

        try {
            URL myurl = new URL(url);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            inStream = new BufferedInputStream(myurl.openStream(), 1024);
            int count = inStream.read(buffer);
            while ( count != -1 ) {
                output.write(buffer, 0, count);
                count = inStream.read(buffer);
            }

            byte[] response = output.toByteArray();
            // NO_WRAP keeps the encoded text on a single line with no line breaks.
            return Base64.encodeToString(response, Base64.NO_WRAP);

        } catch (IOException e) {

        } finally {
            // inStream is null when the URL could not be opened, and the resulting
            // NullPointerException is absorbed here. Exceptions other than IOException are not
            // caught in this method and reach the caller.
            try {
                inStream.close();
            } catch (Exception e) {
            }
        }
        return "";

    }

    /**
     * Unlike readSaalplanIntern, lines are joined with no separator, so the asset's line breaks
     * are dropped. A missing asset returns "", and a read error returns the text gathered so far.
     */
    public static String readSaalplanAssets(Context ctx, String filename) {

        BufferedReader in = null;

        String returnString = "";
        try {
            in = new BufferedReader(new InputStreamReader(ctx.getAssets().open(filename)));
            String line;

            while ((line = in.readLine()) != null) {    returnString += line; }

        } catch (IOException e) {

        } finally {
            if (in != null) {
                try { in.close(); } catch (IOException e) { } }
        }

        return returnString;
    }
}
