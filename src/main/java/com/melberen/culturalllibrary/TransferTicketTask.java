package com.melberen.culturalllibrary;

import android.app.ProgressDialog;
import android.content.Context;

import java.util.ArrayList;

/**
 * Forwards a ticket to the given contacts, or deposits it at the box office (boxOffice). Works
 * without an Activity (TicketForwarder passes the service context and no progress dialog). The
 * listener gets "ok", leitungUnterbrochenStr (caller keeps the request for a retry) or the
 * server's error text, with the ticket file name and the error number.
 */
public class TransferTicketTask extends TransferCheckTask {

    String ticketFileName;
    private OnTransferTicketCompleted ticketListener;

    public TransferTicketTask(OnTransferTicketCompleted listener, String gfSeq, String vorstNum, String platzSeq,
                              ArrayList<String> emails, ArrayList<String> phones, String given, String family,
                              boolean boxOffice, Context ctx, ProgressDialog progress, String ticketFileName,
                              String cookie, String userAgentStr, String leitungUnterbrochenStr, String appId, String appBase) {
        super(null, gfSeq, vorstNum, platzSeq, emails, phones, given, family, ctx, progress, cookie, userAgentStr,
                leitungUnterbrochenStr, appId);
        this.ticketListener = listener;
        this.ticketFileName = ticketFileName;
        this.appBase = appBase;
        this.apiName = "set_transfer_ticket_v1.mc";
        this.resultKey = "transfer_ticket";
        this.boxOfficeParam = "&box_office=" + (boxOffice ? "J" : "N");
    }

    @Override
    protected void cleanupWhenDone() {
        // the progress dialog is closed whatever the answer
        if (this.progress != null)
            this.progress.dismiss();
        super.cleanupWhenDone();
    }

    @Override
    protected void fireListener() {
        ticketListener.onTransferTicketCompleted(antwort, ticketFileName, errorNr);
    }
}
