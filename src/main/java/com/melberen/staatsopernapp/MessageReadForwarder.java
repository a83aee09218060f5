/*
 * Forwards stored message-read records to the server through the push service.
 * checkForMsgReadToSend loads the records from CultDbHelper and, only if there are any, hands them
 * to a SendTask. The task sends each record off the UI thread and deletes it from the database
 * once the service answers ok.
 */
package com.melberen.staatsopernapp;

import android.os.AsyncTask;

import com.melberen.culturalllibrary.CultDbHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MessageReadForwarder {

    /**
     * All SendTasks of this forwarder share this value, and nothing here resets it. Once a send
     * answers anything other than ok, including null, later tasks of this instance send nothing.
     */
    String serviceAntwort = "ok";
    private PushService mPushService = null;


    public MessageReadForwarder(PushService pushService)
    {
        mPushService = pushService;
    }

    public void  checkForMsgReadToSend()
    {
        CultDbHelper dbHelper = new CultDbHelper(mPushService.getApplicationContext());
        if (dbHelper.isAnyMessageReadStored())
        {
            // Keys are timestamps and values are message ids, so a record is deleted by its
            // timestamp after a successful send.
            HashMap<Long,Long> msgsRead = dbHelper.getMessagesReadStored();
            new SendTask(msgsRead).execute("");
        }
    }

    private  class SendTask extends AsyncTask<String, Void, String> {

        HashMap<Long,Long> msgsRead;

        public SendTask(HashMap<Long,Long> msgs)
        {
            msgsRead = msgs;
        }

        protected String doInBackground(String... params) {
            if (mPushService != null)
            {
                CultDbHelper dbHelper = new CultDbHelper(mPushService.getApplicationContext());


                // HashMap order is unspecified, so records go out in no fixed order. After a
                // failure, the failed record and every unsent one remain in the database.
                Iterator<Map.Entry<Long,Long>> it = msgsRead.entrySet().iterator();
                // stop sending as soon as the service answers anything but "ok"
                while ("ok".equalsIgnoreCase(serviceAntwort) && it.hasNext())
                {
                    Map.Entry<Long,Long> pair = it.next();
                    long timestampLong = pair.getKey().longValue();
                    long msgId = pair.getValue().longValue();

                    String nachrichtParam = "messageRead|" + msgId + "|" + timestampLong;
                    // Each record is sent as "messageRead|messageId|timestamp"; doSend gives null on failure.
                    serviceAntwort = mPushService.doSend(nachrichtParam, true);

                    if ("ok".equalsIgnoreCase(serviceAntwort))
                    {
                        //delete message read from db
                        dbHelper.deleteMessageRead(timestampLong);
                    }
                }
            }
            return "";
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

}
