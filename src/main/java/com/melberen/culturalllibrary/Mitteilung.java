/*
 * Plain data holder of public fields: five longs, two strings, one boolean; no behaviour.
 */
package com.melberen.culturalllibrary;

public class Mitteilung {
    public long dbId;
    public long zeitMilis;
    public long remoteId;
    public long gueltigAb;
    public long gueltigBis;
    public String titel;
    public String text;
    public boolean gelesen;
}
