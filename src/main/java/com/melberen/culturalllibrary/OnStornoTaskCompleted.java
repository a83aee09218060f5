package com.melberen.culturalllibrary;

/**
 * Callback receiving an answer and an error message.
 */
public interface OnStornoTaskCompleted {
    void onStornoTaskCompleted(String answer, String errorMessage);
}
