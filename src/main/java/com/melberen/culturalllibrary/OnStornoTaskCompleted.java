package com.melberen.culturalllibrary;

/**
 * Callback receiving an answer and the ticket file name.
 */
public interface OnStornoTaskCompleted {
    void onStornoTaskCompleted(String answer, String ticketFile);
}
