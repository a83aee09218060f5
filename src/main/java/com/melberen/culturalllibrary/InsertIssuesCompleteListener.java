/*
 * A callback with one method that takes no arguments and returns nothing.
 */
package com.melberen.culturalllibrary;

public interface InsertIssuesCompleteListener {

    void onInsertIssuesComplete();

}
