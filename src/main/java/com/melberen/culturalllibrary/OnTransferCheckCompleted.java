package com.melberen.culturalllibrary;

/**
 * Callback receiving a receiverId for a remoteId.
 */
public interface OnTransferCheckCompleted {
    void onTransferCheckCompleted(String receiverId, long remoteId);
}
