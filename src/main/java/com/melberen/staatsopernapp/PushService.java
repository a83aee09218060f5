/*
 * Holds one line-based TCP session to the push server and turns what it pushes into stored
 * messages, tickets, cancellations, colours and moved performances. doSend opens the connection
 * through verbinden on demand, writes one command under mSendLock and waits for the next answer
 * line, which the reader thread lesen puts into mAntworten. lesen posts pushed lines to handleLine
 * on the main thread instead. Each handler sends an ack with the payload id, except getTicket,
 * whose ack waits for ticketDownloadComplete. trennen drops the connection after an error, a
 * timeout or the end of the stream, so the next command connects anew.
 */
package com.melberen.staatsopernapp;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.text.Html;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.melberen.culturalllibrary.ApiUtils;
import com.melberen.culturalllibrary.CultDbHelper;
import com.melberen.culturalllibrary.CultLogger;
import com.melberen.culturalllibrary.CultUtils;
import com.melberen.culturalllibrary.DeviceUtils;
import com.melberen.culturalllibrary.JSONUtil;
import com.melberen.culturalllibrary.UserUtils;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The app's push service; appBase is the one static field of the library PushService.
 * Keeps one TCP connection to the push server (prefs pushHost/pushPort): every command line gets
 * one answer line ("ok" or "error: ..."), lines "key|json" of the handler keys are pushed by the
 * server and acknowledged with "ack|id".
 */
public class PushService extends com.melberen.culturalllibrary.PushService {

    /**
     * When no appBase preference is set, initAppBase uses this flag to pick the test host.
     */
    public static boolean isTest = false;

    /**
     * lesen treats a line as a push only when its text before the first "|" is one of these keys;
     * handleLine handles the same five.
     */
    static final List<String> HANDLER_KEYS = Arrays.asList("message", "color", "getTicket", "stornoTicket", "performanceChange");

    private final IBinder mBinder = new PushBinder();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Answer lines from the reader thread; doSend takes at most one per command.
     */
    private final LinkedBlockingQueue<String> mAntworten = new LinkedBlockingQueue<String>();
    /**
     * Serialises doSend so that only one command waits for an answer at a time.
     */
    private final Object mSendLock = new Object();
    /**
     * mSocket and mOut change only in the synchronized verbinden and trennen; a null mOut means no
     * connection is open.
     */
    private Socket mSocket;
    private Writer mOut;

    /**
     * Local binder: clients in the same process get the service itself.
     */
    public class PushBinder extends Binder {
        public PushService getService() {
            return PushService.this;
        }
    }

    /**
     * A Firebase message only wakes the service: a new login fetches what waits on the server.
     */
    private final BroadcastReceiver mWakeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // pushLogin starts its own thread, so onReceive returns at once.
            pushLogin();
        }
    };

    /**
     * Points appBase at the shop: the "appBase" preference when set, else the live or, while
     * isTest, the test host; it always ends with "/".
     */
    public static void initAppBase(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String base = prefs.getString("appBase", ctx.getString(isTest ? R.string.app_base_test : R.string.app_base));
        // A base of "shop" becomes "shop/", while "shop/" stays as it is.
        appBase = base.endsWith("/") ? base : base + "/";
    }

    /**
     * FirebaseApp from placeholder project values (no google-services.json is shipped), so that
     * FirebaseInstanceId.getInstance() works; token requests then fail, which the callers handle.
     */
    public static void initFirebase(Context ctx) {
        // Initialises only when no FirebaseApp exists, since the default app cannot be created
        // twice.
        if (FirebaseApp.getApps(ctx).isEmpty()) {
            FirebaseApp.initializeApp(ctx, new FirebaseOptions.Builder()
                    .setApplicationId("1:000000000000:android:0000000000000000")
                    .setApiKey("AIzaSy00000000000000000000000000000000")
                    .setProjectId("placeholder-project")
                    .setGcmSenderId("000000000000")
                    .build());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initAppBase(this);
        initFirebase(this);
        // Registered here and unregistered in onDestroy, so every wake broadcast while the service
        // lives triggers a new pushLogin.
        registerReceiver(mWakeReceiver, new IntentFilter("com.melberen.pushWake"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        pushLogin();
        // The system may restart the service after killing it, which calls onStartCommand and logs
        // in again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mWakeReceiver);
        // Closing the socket also ends the reader thread's readLine.
        trennen(mSocket);
        super.onDestroy();
    }

    /**
     * Logs the stored customer in on the push connection (off the main thread); after the "ok"
     * the server writes every line that waits for this customer.
     */
    public void pushLogin() {
        new Thread(new Runnable() {
            public void run() {
                // Login data is read from storage only when no customer number is loaded; if there
                // is still none, no login is sent.
                if (UserUtils.kundennummer <= 0) UserUtils.readLoginData(PushService.this);
                if (UserUtils.kundennummer <= 0) return;
                // Customer 17 with a stored token gives "login|17|<device id>|<token>|Android";
                // without a token the line ends after the device id.
                String line = "login|" + UserUtils.kundennummer + "|" + DeviceUtils.getDeviceId(PushService.this);
                String token = PreferenceManager.getDefaultSharedPreferences(PushService.this).getString("firebaseToken", "");
                if (!token.equals("")) line += "|" + token + "|Android";
                // This runs on the worker thread, so doSend talks to the socket directly and waits
                // for the answer.
                doSend(line, true);
            }
        }).start();
    }

    /**
     * Sends one command line and returns the server's answer, or null on failure. On the main
     * thread the socket work runs on a worker thread (without waiting when waitForAnswer is false).
     */
    public String doSend(final String line, final boolean waitForAnswer) {
        // On the main thread the same call is repeated in a FutureTask on a new thread; there
        // Looper.myLooper() is not the main looper, so that call takes the socket path below.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
                public String call() {
                    return doSend(line, waitForAnswer);
                }
            });
            new Thread(task).start();
            try {
                // With waitForAnswer false, the answer is left to the worker thread and null is
                // returned at once.
                return waitForAnswer ? task.get() : null;
            } catch (Exception e) {
                CultLogger.addRecordToLog("PushService Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
                return null;
            }
        }
        // Off the main thread the call always waits up to 15 seconds for an answer, whatever
        // waitForAnswer says.
        synchronized (mSendLock) {
            try {
                Writer out = verbinden();
                // Drops answer lines left from an earlier command that timed out, so they are not
                // taken as this command's answer.
                mAntworten.clear();
                out.write(line + "\n");
                out.flush();
                // One command at a time, so the next answer line belongs to this command.
                String antwort = mAntworten.poll(15, TimeUnit.SECONDS);
                // A missing answer closes the connection, so the next command connects afresh.
                if (antwort == null) trennen(mSocket);
                return antwort;
            } catch (Exception e) {
                CultLogger.addRecordToLog("PushService doSend Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
                // Any write or connect error also drops the connection, and the call yields null.
                trennen(mSocket);
                return null;
            }
        }
    }

    /**
     * The writer of the open connection; a new connection starts its reader thread and the
     * retries of pending forwards, cancellations and read receipts.
     */
    private synchronized Writer verbinden() throws Exception {
        // Reuses the open connection.
        if (mOut != null) return mOut;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final Socket socket = new Socket();
        // Host and port come from the pushHost and pushPort preferences, else from resources; the
        // connect attempt times out after 10 seconds.
        socket.connect(new InetSocketAddress(prefs.getString("pushHost", getString(R.string.push_host)),
                prefs.getInt("pushPort", Integer.parseInt(getString(R.string.push_port)))), 10000);
        mSocket = socket;
        mOut = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
        // Each connection gets its own reader thread, bound to this socket.
        new Thread(new Runnable() {
            public void run() {
                lesen(socket);
            }
        }).start();
        // The retries run on the main thread, once for each new connection.
        mMainHandler.post(new Runnable() {
            public void run() {
                new TicketForwarder(PushService.this).checkForFilesToForward();
                new TicketStornierer(PushService.this).checkForFilesToStorno();
                new MessageReadForwarder(PushService.this).checkForMsgReadToSend();
            }
        });
        return mOut;
    }

    /**
     * Clears mSocket and mOut only when the socket is still the current one, so a reader ending on
     * an old socket cannot drop a newer connection; a null socket is ignored.
     */
    private synchronized void trennen(Socket socket) {
        try {
            if (socket == null) return;
            if (socket == mSocket) {
                mSocket = null;
                mOut = null;
            }
            socket.close();
        } catch (Exception e) {
            // already closed
        }
    }

    /**
     * Reader thread: pushed lines go to their handler on the main thread, all others are the
     * answer to the pending command.
     */
    private void lesen(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                int pos = line.indexOf('|');
                // "message|{...}" gives key "message" with the JSON as payload; "ok", "error: ..."
                // or a line starting with "|" get key "" and go to mAntworten.
                final String key = pos > 0 ? line.substring(0, pos) : "";
                if (HANDLER_KEYS.contains(key)) {
                    final String payload = line.substring(pos + 1);
                    // Handlers run on the main thread, one after another, in arrival order.
                    mMainHandler.post(new Runnable() {
                        public void run() {
                            handleLine(key, payload);
                        }
                    });
                } else {
                    mAntworten.offer(line);
                }
            }
        } catch (Exception e) {
            CultLogger.addRecordToLog("PushService lesen Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
        // End of stream or a read error closes this socket.
        trennen(socket);
    }

    /**
     * Any other key does nothing.
     */
    void handleLine(String key, String payload) {
        if (key.equals("message")) messageReceived(payload);
        else if (key.equals("color")) colorReceived(payload);
        else if (key.equals("getTicket")) getTicket(payload);
        else if (key.equals("stornoTicket")) stornoTicket(payload);
        else if (key.equals("performanceChange")) performanceChange(payload);
    }

    private void ack(JSONObject o) {
        // A payload without an id acknowledges id 0. Handlers call this on the main thread, so
        // doSend sends it from a worker and returns at once.
        doSend("ack|" + JSONUtil.getLong(o, "id", 0L), false);
    }

    /**
     * The real instant (millis) of pushed seconds, which are Vienna wall-clock time read as UTC.
     */
    static long wienMillis(long sekunden) {
        // Reads the seconds in a GMT calendar, turns it into a pkpass date with CalendarUtil,
        // parses that back and returns its millis.
        GregorianCalendar gmt = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        gmt.setTimeInMillis(sekunden * 1000);
        return CalendarUtil.convertPkpassDatum(CalendarUtil.getPkpassDatumFromCalendar(gmt)).getTimeInMillis();
    }

    /**
     * A message or offer (typ 2): stored (times as real instants in millis), notified once, acknowledged.
     */
    public boolean messageReceived(String payload) {
        try {
            JSONObject o = new JSONObject(payload);
            // typ defaults to 1 when missing; 2 marks an offer.
            int typ = JSONUtil.getInt(o, "typ", 1);
            String titel = JSONUtil.getString(o, "titel", "");
            long dbId = new CultDbHelper(this).addMitteilung(JSONUtil.getLong(o, "remoteId", 0L), titel, JSONUtil.getString(o, "text", ""), typ,
                    wienMillis(JSONUtil.getLong(o, "gueltigAb", 0L)), wienMillis(JSONUtil.getLong(o, "gueltigBis", 0L)), wienMillis(JSONUtil.getLong(o, "zeit", 0L)));
            // A negative id from addMitteilung means no row was added, and then no notification is
            // shown; the ack below is sent either way.
            if (dbId >= 0) {
                Intent intent = new Intent(this, MitteilungslisteActivity.class);
                intent.putExtra("typ", typ);
                // The action text is drawer title 5 for offers and drawer title 2 otherwise.
                intent.putExtra("aktion", getResources().getStringArray(R.array.drawer_titles)[typ == 2 ? 5 : 2]);
                // Html.fromHtml turns the title's markup into plain text for the notification.
                NotifyUtil.makeNotification(this, intent, getString(typ == 2 ? R.string.Angebot : R.string.Mitteilung), Html.fromHtml(titel).toString());
            }
            ack(o);
            return true;
        } catch (Exception e) {
            CultLogger.addRecordToLog("PushService Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
            return false;
        }
    }

    /**
     * A ticket forwarded to this customer: kept as pending and downloaded in push mode;
     * ticketDownloadComplete acknowledges it.
     */
    public void getTicket(String payload) {
        try {
            JSONObject o = new JSONObject(payload);
            CultDbHelper dbHelper = new CultDbHelper(this);
            // The raw payload is the pending entry, so an identical line pushed again is not added
            // twice.
            if (!dbHelper.getPendingPushTickets().contains(payload)) dbHelper.addPendingPushTicket(payload);
            long gf = JSONUtil.getLong(o, "GF_SEQ", 0L), vorst = JSONUtil.getLong(o, "VORST_NUM", 0L), platz = JSONUtil.getLong(o, "PLATZ_SEQ_NUM", 0L);
            // Without FILE_NAME the name is built from the three numbers: GF_SEQ 12, VORST_NUM 345
            // and PLATZ_SEQ_NUM 6 give "ticket_12_345_6.pkpass".
            String file = JSONUtil.getString(o, "FILE_NAME", "ticket_" + gf + "_" + vorst + "_" + platz + ".pkpass");
            // The performance, the ticket row and the display data are created only for a file not
            // yet stored.
            if (!dbHelper.isTicketStored(file)) {
                Long vorstId = CultUtils.addOrGetVorstellungFromJSON(this, o);
                dbHelper.addTicketInfo(file, "", "", 0.0, 0L, "", true, this);
                CultUtils.addTicketAnzeigeInfosFromJSON(o, file, vorstId, this, appBase);
            }
            Vector<String> urls = new Vector<String>();
            // The download URL carries the ticket numbers plus the device id, customer number and
            // user code.
            urls.add(appBase + "app_api/get_pkpass_v1.mc?gf_seq=" + gf + "&vorst_num=" + vorst + "&platz_seq_num=" + platz
                    + "&device_identifier=" + DeviceUtils.getDeviceId(this) + "&kunden_num=" + UserUtils.kundennummer + "&user_code=" + UserUtils.userCode);
            Vector<String> files = new Vector<String>();
            files.add(file);
            HashMap<String, String> vorstInfo = new HashMap<String, String>();
            vorstInfo.put("datum", JSONUtil.getLong(o, "VORST_DATZT", 0L) + "");
            vorstInfo.put("haus", JSONUtil.getString(o, "HAUS_BEZ", ""));
            vorstInfo.put("vorstellung", JSONUtil.getString(o, "VORST_BEZ", ""));
            Vector<HashMap<String, String>> vorstInfos = new Vector<HashMap<String, String>>();
            vorstInfos.add(vorstInfo);
            // The "ack|id" string goes to the task, which passes it back to ticketDownloadComplete
            // as pushReturnMsg.
            new DownloadTicketBatchTask(this, null, null, (int) gf, urls, files, vorstInfos, false, false, true, this, true,
                    "ack|" + JSONUtil.getLong(o, "id", 0L), true).execute();
        } catch (Exception e) {
            CultLogger.addRecordToLog("PushService Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
    }

    /**
     * Called by DownloadTicketBatchTask in push mode: a downloaded ticket is acknowledged and no
     * longer pending; otherwise the server sends it again at the next login.
     */
    public void ticketDownloadComplete(boolean ok, String errText, boolean serverError, String pushReturnMsg) {
        try {
            // On failure the pending entry stays and no ack is sent.
            if (!ok) {
                CultLogger.addRecordToLog("PushService ticket download failed: " + errText, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
                return;
            }
            doSend(pushReturnMsg, false);
            CultDbHelper dbHelper = new CultDbHelper(this);
            for (String p : dbHelper.getPendingPushTickets()) {
                // Removes each pending payload whose id rebuilds the same ack string, so id 42
                // matches "ack|42".
                if (("ack|" + JSONUtil.getLong(new JSONObject(p), "id", 0L)).equals(pushReturnMsg)) dbHelper.deletePendingPushTicket(p);
            }
        } catch (Exception e) {
            CultLogger.addRecordToLog("PushService Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
        }
    }

    /**
     * The accent colour (validFrom/validUntil stored as real instants in millis, a validUntil of 0
     * without end), used at once while valid.
     */
    public boolean colorReceived(String payload) {
        try {
            JSONObject o = new JSONObject(payload);
            String color = JSONUtil.getString(o, "color", "");
            // A validUntil of 0 stays 0 and skips wienMillis, because it means no end.
            long von = wienMillis(JSONUtil.getLong(o, "validFrom", 0L)), bis = JSONUtil.getLong(o, "validUntil", 0L);
            if (bis != 0) bis = wienMillis(bis);
            // The colour is parsed before it is stored, so an unknown colour string throws; then
            // nothing is stored, no ack is sent and the method returns false.
            int farbe = Color.parseColor(color);
            new CultDbHelper(this).addBurgColor(color, von, bis);
            long now = System.currentTimeMillis();
            // A colour valid from the past with validUntil 0 applies now; one that starts tomorrow
            // is only stored.
            if (von <= now && (bis == 0 || now <= bis)) MainActivity.burgfarbe = farbe;
            ack(o);
            return true;
        } catch (Exception e) {
            CultLogger.addRecordToLog("PushService Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
            return false;
        }
    }

    /**
     * A ticket cancelled by the server: marked, its pass deleted, notified, acknowledged.
     */
    public boolean stornoTicket(String payload) {
        try {
            JSONObject o = new JSONObject(payload);
            // The name is always built from the three numbers, the same pattern getTicket uses
            // when FILE_NAME is missing.
            String file = "ticket_" + JSONUtil.getLong(o, "GF_SEQ", 0L) + "_" + JSONUtil.getLong(o, "VORST_NUM", 0L) + "_"
                    + JSONUtil.getLong(o, "PLATZ_SEQ_NUM", 0L) + ".pkpass";
            new CultDbHelper(this).stornoTicket(file);
            // A missing file is no error here, because delete just returns false.
            new File(getFilesDir(), file).delete();
            Intent intent = new Intent(this, TicketlisteActivity.class);
            intent.putExtra("CALLER", "mainactivity");
            NotifyUtil.makeNotification(this, intent, getString(R.string.TicketStornieren), getString(R.string.TicketWurdeStorniert));
            ack(o);
            return true;
        } catch (Exception e) {
            CultLogger.addRecordToLog("PushService Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
            return false;
        }
    }

    /**
     * A changed performance: its row (which its tickets point to) gets the new date, the calendar
     * entries of its tickets and orders move from the old start to the new start and end.
     */
    public boolean performanceChange(String payload) {
        try {
            JSONObject o = new JSONObject(payload);
            String titel = JSONUtil.getString(o, "VORST_BEZ", ""), neu = CultUtils.getPkpassdatumZuVorstellungFromJSON(this, o);
            // VORST_DATZT is in seconds: wienMillis converts it for the calendar, and times 1000
            // gives the value passed to the stored performance.
            long start = JSONUtil.getLong(o, "VORST_DATZT", 0L);
            ContentValues zeit = new ContentValues();
            zeit.put(CalendarContract.Events.DTSTART, wienMillis(start));
            zeit.put(CalendarContract.Events.DTEND, wienMillis(CalendarUtil.getEndeZeit(o)));
            // verschiebeVorstellung yields the performance's old dates. For each old date and each
            // calendar chosen in kalender_wahl_list, the events that vorstIsInCalendar finds for
            // that date and for "%" plus the title get the new start and end. If no calendar is
            // chosen, no event is touched.
            for (String alt : new CultDbHelper(this).verschiebeVorstellung(JSONUtil.getLong(o, "VORST_NUM", 0L), neu, start * 1000))
                for (String kalname : PreferenceManager.getDefaultSharedPreferences(this).getStringSet("kalender_wahl_list", new HashSet<String>()))
                    for (Integer eventId : CalendarUtil.vorstIsInCalendar(this, CalendarUtil.convertPkpassDatum(alt), CalendarUtil.convertPkpassDatum(alt), "%" + titel, kalname))
                        CalendarUtil.updateEvent(this, eventId, zeit);
            // Runs after the calendar update and stores the performance from the pushed JSON.
            CultUtils.addOrGetVorstellungFromJSON(this, o);
            ack(o);
            return true;
        } catch (Exception e) {
            CultLogger.addRecordToLog("PushService Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), this);
            return false;
        }
    }

    /**
     * Refreshes the standby orders from the server, each with its calendar entry as the calendar
     * setting says (blocking; call off the main thread).
     */
    public static void bestellungUpdate(Context ctx) {
        try {
            // Login data is read from storage only when no customer number is loaded.
            if (UserUtils.kundennummer <= 0) UserUtils.readLoginData(ctx);
            // This network call blocks; it sends the stored cookie, the user agent and the appId
            // preference, which defaults to "StaatsoperAPP".
            String result = ApiUtils.getResultFromAPI(ctx, "get_standby_tickets_v1.mc", 0, "", false, appBase, false, MainActivity.cookie,
                    MainActivity.userAgentStr, PreferenceManager.getDefaultSharedPreferences(ctx).getString("appId", "StaatsoperAPP"));
            JSONObject tickets = new JSONObject(result).getJSONObject("standby_tickets");
            CultDbHelper db = new CultDbHelper(ctx);
            // Starts as every stored standby id; each id the server still returns is taken out, so
            // only orders the server no longer has remain.
            List<Long> entfernt = db.getStoredStandbyIds();
            Iterator<String> it = tickets.keys();
            while (it.hasNext()) {
                JSONObject o = tickets.getJSONObject(it.next());
                // Removes the id by value: stored ids 1, 2 and 3 with server ids 2 and 3 leave 1,
                // whose order is deleted below.
                entfernt.remove(Long.valueOf(JSONUtil.getLong(o, "SBTC_ID", 0L)));
                CultUtils.createOrUpdateBestellungFromJSON(o, ctx);
                // The calendar entry follows the pref_kalender setting, which defaults to "immer".
                CalendarUtil.setKalendarFromJson(o, ctx, PreferenceManager.getDefaultSharedPreferences(ctx).getString("pref_kalender", "immer"), JSONUtil.getString(o, "ABHOL_CODE", ""), true);
            }
            // orders the server no longer has are removed from the device
            for (Long standbyId : entfernt) db.deleteBestellung(db.getStoredBestellungId(standbyId));
        } catch (Exception e) {
            CultLogger.addRecordToLog("PushService bestellungUpdate Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), ctx);
        }
    }
}
