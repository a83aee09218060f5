package com.melberen.culturalllibrary;

/**
 * Callback receiving the result, receiver email and remoteId.
 */
public interface OnTransferTicketCompleted {
    void onTransferTicketCompleted(String result, String receiveremail, long remoteId);
}
