/*
 * Data holder with three public fields; the Boolean may be null.
 */
package com.melberen.culturalllibrary;

public class BestellungEigenschaften {
    public String bezeichnung;
    public String praefix;
    public Boolean fuerAlle;
}
