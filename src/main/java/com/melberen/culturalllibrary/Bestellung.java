/*
 * Plain data holder with public fields and no behaviour; every field has an object type, so each
 * can be null when no value was given, and callers must check before unboxing.
 */
package com.melberen.culturalllibrary;

import java.util.GregorianCalendar;

public class Bestellung {
    public Long id;
    public String zahlart;
    public String ablaufDatumKreditKarte;
    public String premiere;
    public Integer bonuspunkte;
    public GregorianCalendar datum;
    public Integer anzahlZugesagt;
    public Integer minReqKarten;
    public Integer maxReqKarten;
    public Long standbyId;
    public Long vorstellungId;
    public Double preisMax;
    public Double preisMin;
    public Double favPreisMin;
    public Double favPreisMax;
    public String randplatz;
    public String abholCode;
    public Boolean fussfrei;
    public Boolean stehplaetze;
    public Boolean reihe1;
    public GregorianCalendar acceptUntil;
    public Boolean istAbgelehnt;
    public Boolean unterdrueckeDatum;
    public Boolean unterdrueckeZeit;
    public Boolean singlePlace;
    public Boolean auchNoOk;
    public String aktionscode;
    public Boolean istStornoInit;
    public Double acceptCommissionRate;
    public Boolean restrictedView;
}
