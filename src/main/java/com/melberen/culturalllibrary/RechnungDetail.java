/*
 * Holds one invoice line, with amounts kept as display strings, and converts it to and from a
 * single text of ten fields joined by TRENNER. makeExtras fills instances and passes their
 * stringyfy text through an Intent, and the String constructor rebuilds them with parse.
 */
package com.melberen.culturalllibrary;

import java.util.regex.Pattern;

public class RechnungDetail {
    String haus = "";
    String vorstellung = "";
    String vdatum = "";
    String uhrzeit = "";
    String anzahl = "";
    String summeNetto = "";
    String prozent = "";
    String mwst = "";
    String summe = "";

    /**
     * datzt is not part of the text form, so an instance built from text keeps 0.
     */
    int datzt = 0;

    long veranstNum = 0;

    /**
     * Only haus and vorstellung escape the separator; the other fields must not contain it, or
     * every later field shifts by one.
     */
    public final static String TRENNER = "|";

    public RechnungDetail() { }

    public RechnungDetail(String item) {
        parse (item);
    }

    public String getHaus() {
        return haus;
    }

    public void setHaus(String haus) {
        this.haus = haus;
    }

    public String getVorstellung() {
        return vorstellung;
    }

    public void setVorstellung(String vorstellung) {
        this.vorstellung = vorstellung;
    }

    public String getVdatum() {
        return vdatum;
    }

    public void setVdatum(String vdatum) {
        this.vdatum = vdatum;
    }

    public String getUhrzeit() {
        return uhrzeit;
    }

    public void setUhrzeit(String uhrzeit) {
        this.uhrzeit = uhrzeit;
    }

    public String getAnzahl() {
        return anzahl;
    }

    public void setAnzahl(String anzahl) {
        this.anzahl = anzahl;
    }

    public String getSummeNetto() {
        return summeNetto;
    }

    public void setSummeNetto(String summeNetto) {
        this.summeNetto = summeNetto;
    }

    public String getProzent() {
        return prozent;
    }

    public void setProzent(String prozent) {
        this.prozent = prozent;
    }

    public String getMwst() {
        return mwst;
    }

    public void setMwst(String mwst) {
        this.mwst = mwst;
    }

    public String getSumme() {
        return summe;
    }

    public void setSumme(String summe) {
        this.summe = summe;
    }

    public int getDatzt() {
        return datzt;
    }

    public void setDatzt(int datzt) {
        this.datzt = datzt;
    }

    public long getVeranstNum() {
        return veranstNum;
    }

    public void setVeranstNum(long veranstNum) {
        this.veranstNum = veranstNum;
    }

    // separator occurrences inside house and performance names are escaped with a backslash
    public String stringyfy () {
        String rc = haus.replace (TRENNER, "\\" + TRENNER) + TRENNER +
                vorstellung.replace (TRENNER, "\\" + TRENNER) + TRENNER +
                vdatum + TRENNER +
                uhrzeit + TRENNER +
                anzahl + TRENNER +
                summeNetto + TRENNER +
                prozent + TRENNER +
                mwst + TRENNER +
                summe + TRENNER +
                veranstNum;
        return rc;
    }

    public void parse (String in) {
        // The lookbehind splits only at separators not preceded by a backslash, so "A\|B|C|..."
        // keeps "A\|B" as the first field, which the next line turns back into "A|B". The input
        // needs at least ten fields and a numeric last one, or an exception is thrown.
        String[] items = in.split("(?<!\\\\)" + Pattern.quote(TRENNER));

        haus = items[0].replace("\\" + TRENNER, TRENNER);
        vorstellung = items[1].replace("\\" + TRENNER, TRENNER);
        vdatum = items[2];
        uhrzeit = items[3];
        anzahl = items[4];
        summeNetto = items[5];
        prozent = items[6];
        mwst = items[7];
        summe = items[8];
        veranstNum = Long.parseLong(items[9]);
    }

}
