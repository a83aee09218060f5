package com.melberen.culturalllibrary;

/**
 * Callback receiving the answer and the error number.
 */
public interface OnTransferCheckCompleted {
    void onTransferCheckCompleted(String antwort, long errorNr);
}
