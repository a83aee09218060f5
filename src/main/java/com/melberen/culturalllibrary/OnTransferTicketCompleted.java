package com.melberen.culturalllibrary;

/**
 * Callback receiving the result, ticket file name and error number.
 */
public interface OnTransferTicketCompleted {
    void onTransferTicketCompleted(String result, String ticketFileName, long errorNr);
}
