/*
 * Callback through which a finished task reports one boolean result.
 */
package com.melberen.culturalllibrary;

public interface OnConfirmTaskCompleted {
    void onConfirmTaskCompleted(boolean result);
}
