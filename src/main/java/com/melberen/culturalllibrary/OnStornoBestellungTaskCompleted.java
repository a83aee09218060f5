package com.melberen.culturalllibrary;

/**
 * Callback receiving the answer and the standbyId it belongs to.
 */
public interface OnStornoBestellungTaskCompleted {
    void onStornoBestellungTaskCompleted(String answer, Long standbyId);
}
