package com.melberen.culturalllibrary;

/**
 * Callback receiving the answer and the bestellDbId it belongs to.
 */
public interface OnStornoBestellungTaskCompleted {
    void onStornoBestellungTaskCompleted(String answer, Long bestellDbId);
}
