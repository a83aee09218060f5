/*
 * Plain data holder with two public string fields and no behaviour.
 */
package com.melberen.culturalllibrary;

public class Platzart {
    public String seite;
    public String bezeichnung;
}
