/*
 * Appends timestamped records to a text log in the app's private files directory, and can export
 * that log as a zip archive or as an AES-encrypted copy. The static fields hold state shared by
 * every method: addRecordToLog sets file, zipfile and encFile, so the getters need at least one
 * record logged first. After each append, a background task trims the log once it passes the size
 * limit. That task takes the same class lock as addRecordToLog. A name set through init is used
 * from the next record on.
 */
package com.melberen.culturalllibrary;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CultLogger {
    static String filename =  "cultDefaultLog.txt"; // can be overwritten by calling init

    static boolean isExternalStorageAvailable = false;
    static boolean fileDeleted = false;

    static File file;
    static File encFile;
    static File zipfile;
    static String zipfilename;
    final static long maxFileSize = 1024 * 1024 * 2; // 2Mb of file size
    final static int bufferSize = 1024 * 1024; // 1Mb of buffer

    public static void init(String fname) {
        filename = fname;
    }

    /**
     * Each call rebuilds the log path from the current filename and then appends the record. The
     * call holds the class lock for its whole run, and the outer catch silently drops any failure,
     * such as a null context.
     */
    public static synchronized void addRecordToLog(String message, String tag, String className, String methodName, int lineNumber, Context context) {
        try {
            File dir = context.getFilesDir();
            file = new File(dir.getAbsolutePath() + "/" + filename);

            // FileWriter opens in append mode and creates the file if it is missing, so existing
            // records are kept.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(file, true))) {
                Date currentTime = new Date();

                if (!file.exists()) {
                    writer.write("[" + currentTime + "] " + tag + " " + methodName + "." + lineNumber + ": " + message + "\n\n");
                    writer.newLine();
                    writer.flush();
                    writer.close();
                } else {
                    try {
                        FileOutputStream fOut = new FileOutputStream(file, true);
                        OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                        // Records have the form "[date] tag class.method.line: message". Each ends
                        // with two newlines, so a blank line separates entries.
                        myOutWriter.append("[" + currentTime + "] " + tag + " " + className + "." + methodName + "." + lineNumber + ": " + message + "\n\n");
                        myOutWriter.close();
                        fOut.close();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }

                // check file size
                CheckFileSizeTask checkFileSizeTask = new CheckFileSizeTask();
                // doInBackground waits for the class lock that this synchronized method holds, so
                // the size check runs only after this call returns.
                checkFileSizeTask.execute("");

                // Derived names follow the current log name. For example, "cultDefaultLog.txt"
                // gives "cultDefaultLog.zip" and "cultDefaultLog.txt.aes"; a name without ".txt"
                // gets ".zip" appended, so the zip never overwrites the log.
                zipfilename = new String(filename);
                zipfilename = zipfilename.replace(".txt", ".zip");
                if (zipfilename.equals(filename))
                    zipfilename += ".zip";
                zipfile = new File(dir.getAbsolutePath() + "/" + zipfilename);

                String encFileName = filename + ".aes";
                encFile = new File(dir.getAbsolutePath() + "/" + encFileName);
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
        }
    }

    public static File getFile() {
        return file;
    }

    /**
     * Reads the whole log into memory, encrypts it with EncryptUtil.encryptAES and overwrites
     * encFile with the result. Any failure is ignored and encFile is returned anyway, possibly
     * empty or left from an earlier export.
     */
    public static File getEncryptedFile(){
        try {
            FileOutputStream fOut = new FileOutputStream(encFile,false);

            Long fileLength = new Long(file.length());
            // The buffer is sized to the log's current length and filled by one read call.
            byte[] buffer = new byte[fileLength.intValue()];

            BufferedInputStream is = new BufferedInputStream(new FileInputStream(file));
            is.read(buffer, 0, buffer.length);
            is.close();

            byte[] encrypted = EncryptUtil.encryptAES(buffer);
            fOut.write(encrypted, 0, encrypted.length);
            fOut.close();
            fOut.flush();


        } catch (Exception ex) {
        }
        return encFile;
    }

    /**
     * Overwrites the zip with a single entry named after the log file that holds the log's bytes.
     * Failures are ignored and zipfile is returned either way.
     */
    public static File getZipfile() {
        try {
            FileOutputStream fOut = new FileOutputStream(zipfile, false);
            ZipOutputStream out = new ZipOutputStream(fOut);

            try {
                ZipEntry e = new ZipEntry(filename);
                out.putNextEntry(e);

                Long fileLength = new Long(file.length());
                byte[] buffer = new byte[fileLength.intValue()];

                BufferedInputStream is = new BufferedInputStream(new FileInputStream(file));
                is.read(buffer, 0, buffer.length);
                is.close();

                out.write(buffer, 0, fileLength.intValue());
                out.closeEntry();
            } catch (Exception ex) {
            } finally {
                // Closing the ZipOutputStream writes the archive's directory and also closes fOut,
                // so the file is complete only after this step.
                out.close();
            }
        } catch (Exception ex) {
        }
        return zipfile;
    }

    /**
     * Runs the size check and trim off the calling thread, started once per logged record.
     */
    private static class CheckFileSizeTask extends AsyncTask<String, String, String> {
        public CheckFileSizeTask() {
            super();
        }

        @Override
        protected String doInBackground(String... params) {
            // check file size
            try {
                // Records are appended under the same lock, so none is lost by the rewrite.
                synchronized (CultLogger.class) {
                    // Example: a 2.5 Mb log first has up to 1 Mb skipped by the initial read. The
                    // remaining bytes, about 1.5 Mb, are then copied and written back.
                    if (file != null && file.length() > maxFileSize) {
                        // Drop the first buffer's worth of bytes and keep the rest of the file
                        FileInputStream fis = new FileInputStream(file);
                        byte[] buffer = new byte[bufferSize];
                        // This holds 4 Mb, twice maxFileSize, as room for the bytes kept after the
                        // skipped first buffer.
                        byte[] resizedBuffer = new byte[(int) (maxFileSize * 2)];
                        fis.read(buffer);

                        int byteRead = 0;
                        int bytesReadSum = 0;
                        byteRead = fis.read(buffer);

                        while (byteRead > -1) {
                            System.arraycopy(buffer, 0, resizedBuffer, bytesReadSum, byteRead);
                            bytesReadSum += byteRead;
                            byteRead = fis.read(buffer);
                        }

                        // Opening with append false truncates the file, so only the kept tail
                        // remains.
                        FileOutputStream fOut = new FileOutputStream(file, false);
                        fOut.write(resizedBuffer, 0, bytesReadSum);

                        fOut.flush();
                        fOut.close();
                    }
                }
            } catch (Exception e) {
            }


            // The result is not used; onPostExecute only passes it on.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // Only calls the base implementation, and any exception it throws is ignored.
            try {
                super.onPostExecute(result);
            } catch (Exception ex) {
            }
        }
    }
}
