/*
 * Holds, per table, the table name and column name strings as constants, one nested abstract class
 * per table with only static fields, so none is ever instantiated. Each class implements
 * BaseColumns and so also inherits the standard _ID ("_id") and _COUNT ("_count") constants.
 * Nothing here creates tables or runs SQL; code elsewhere that builds statements and queries uses
 * these constants, so the strings are defined in one place. SQL sees only each constant's string
 * value, never the Java constant name. Changing a value therefore changes the column that code
 * refers to, while renaming a constant does not.
 */
package com.melberen.culturalllibrary;

import android.provider.BaseColumns;

/**
 * Contains a collection of classes to describe the database table structure
 */
public class CultDbContract {

    /**
     * A single named column, productId, besides the inherited _ID; PendingInAppProduct uses the
     * same column string.
     */
    public static abstract class ServerInAppProduct implements BaseColumns {
        public static final String TABLE_NAME = "serverinAppProduct";
        public static final String COLUMN_NAME_PRODUCT_ID = "productId";
    }

    /**
     * Same productId column string as ServerInAppProduct, plus a date column.
     */
    public static abstract class PendingInAppProduct implements BaseColumns {
        public static final String TABLE_NAME = "pendinginAppProduct";
        public static final String COLUMN_NAME_PRODUCT_ID = "productId";
        public static final String COLUMN_NAME_DATE = "date";
    }

    /**
     * The stored strings are much shorter than the constant names, for example
     * COLUMN_NAME_KUNDEN_NNAME is "nName" and COLUMN_NAME_STRASSE is "str", so SQL written by hand
     * must use the values on the right.
     */
    public static abstract class Vendor implements BaseColumns {
        public static final String TABLE_NAME = "vendor";
        public static final String COLUMN_NAME_NUM = "num";
        public static final String COLUMN_NAME_KUNDEN_NNAME = "nName";
        public static final String COLUMN_NAME_ZHANDEN = "zhanden";
        public static final String COLUMN_NAME_EMAIL_ADRESSE = "email";
        /**
         * The tel2 variant has the suffix "vorwahl2", while its tel1 counterpart,
         * COLUMN_NAME_VORWAHL, is plain "vorwahl" with no suffix.
         */
        public static final String COLUMN_NAME_VORWAHL_TEL2 = "vorwahl2";
        public static final String COLUMN_NAME_VORWAHL = "vorwahl";
        public static final String COLUMN_NAME_TEL_2 = "tel2";
        public static final String COLUMN_NAME_TEL_1 = "tel1";
        public static final String COLUMN_NAME_STRASSE = "str";
        public static final String COLUMN_NAME_PLZ = "plz";
        public static final String COLUMN_NAME_ORT = "ort";
        public static final String COLUMN_NAME_KARTEN_WWW_ADRESSE = "wwwAdr";
        public static final String COLUMN_NAME_UID = "uid";
        public static final String COLUMN_NAME_POSTFACH = "postfach";
        public static final String COLUMN_NAME_LAND = "land";
        /**
         * The LAND_VORWAHL and DURCHWAHL pairs follow the suffix pattern 1 and 2 for tel1 and
         * tel2.
         */
        public static final String COLUMN_NAME_LAND_VORWAHL_TEL1 = "landVorwahl1";
        public static final String COLUMN_NAME_LAND_VORWAHL_TEL2 = "landVorwahl2";
        public static final String COLUMN_NAME_DURCHWAHL_TEL1 = "durchwahl1";
        public static final String COLUMN_NAME_DURCHWAHL_TEL2 = "durchwahl2";
    }

    /**
     * The table string "issueVorst" is abbreviated, unlike the class name.
     */
    public static abstract class IssueVorstellungen implements BaseColumns {
        public static final String TABLE_NAME = "issueVorst";
        public static final String COLUMN_NAME_ISSUE_ID = "issueId";
        public static final String COLUMN_NAME_VORST_DATE = "vorstDate";
    }

    /**
     * COLUMN_NAME_FUER_ALLE holds the string "seite", the same value as
     * PlatzartBestellung.COLUMN_NAME_SEITE, so in SQL this column is named "seite" whatever the
     * constant is called.
     */
    public static abstract class BestellungEigenschaften implements BaseColumns {
        public static final String TABLE_NAME = "bestellungEigenschaften";
        public static final String COLUMN_NAME_BESTELLUNG_ID = "bestellungId";
        public static final String COLUMN_NAME_BEZEICHNUNG = "bezeichnung";
        public static final String COLUMN_NAME_PRAEFIX = "praefix";
        public static final String COLUMN_NAME_FUER_ALLE = "seite";
    }

    /**
     * Shares the bestellungId and bezeichnung column strings with BestellungEigenschaften.
     */
    public static abstract class PlatzartBestellung implements BaseColumns {
        public static final String TABLE_NAME = "platzartBestellung";
        public static final String COLUMN_NAME_BESTELLUNG_ID = "bestellungId";
        public static final String COLUMN_NAME_BEZEICHNUNG = "bezeichnung";
        public static final String COLUMN_NAME_SEITE = "seite";
    }

    /**
     * Several constant names differ from their stored strings here, for example
     * COLUMN_NAME_EDGE_PLACE is "randplatz" and COLUMN_NAME_UNTERDRUECKE_DATUM is "supDat".
     */
    public static abstract class Bestellung implements BaseColumns {
        public static final String TABLE_NAME = "bestellung";
        public static final String COLUMN_NAME_VORSTELLUNG_ID = "vorstellungId";
        public static final String COLUMN_NAME_MIN_REQUESTED_CARDS = "minCards";
        public static final String COLUMN_NAME_MAX_REQUESTED_CARDS = "maxCards";
        public static final String COLUMN_NAME_IST_ABGELEHNT = "istAbgelehnt";
        public static final String COLUMN_NAME_DATUM = "datum";
        public static final String COLUMN_NAME_PRICE_MIN = "preisMin";
        public static final String COLUMN_NAME_PRICE_MAX = "preisMax";
        public static final String COLUMN_NAME_REIHE_1 = "reihe1";
        public static final String COLUMN_NAME_STEHPLAETZE = "stehplaetze";
        public static final String COLUMN_NAME_AKTIONSCODE = "aktionscode";
        public static final String COLUMN_NAME_ANZAHL_ZUGESAGT = "anzZugesagt";
        public static final String COLUMN_NAME_ACCEPT_COMMISSION_RATE = "accCommRate";
        public static final String COLUMN_NAME_ACCEPT_UNTIL = "accUntil";
        public static final String COLUMN_NAME_BONUSPUNKTE = "bonuspunkte";
        public static final String COLUMN_NAME_ABHOL_CODE = "abholCode";
        public static final String COLUMN_NAME_ZAHLART_BEZ = "zahlart";
        public static final String COLUMN_NAME_FAVORITE_PRICE_MIN = "favPreisMin";
        public static final String COLUMN_NAME_FAVORITE_PRICE_MAX = "favPreisMax";
        public static final String COLUMN_NAME_RESTRICTED_VIEW = "restrictView";
        /**
         * The value is "supZeit", while TicketInfo has a constant with the same name whose value
         * is "unterdrueckeZeit"; the strings differ per table.
         */
        public static final String COLUMN_NAME_UNTERDRUECKE_ZEIT = "supZeit";
        public static final String COLUMN_NAME_STORNO_INIT = "stornoInit";
        public static final String COLUMN_NAME_FUSSFREI = "fussfrei";
        /**
         * The value is "auchNook", spelled as written, which is what SQL will see.
         */
        public static final String COLUMN_NAME_AUCH_NO_OK = "auchNook";
        public static final String COLUMN_NAME_PREMIERE = "premiere";
        public static final String COLUMN_NAME_SINGLE_PLACE = "singlePlace";
        public static final String COLUMN_NAME_EDGE_PLACE = "randplatz";
        public static final String COLUMN_NAME_UNTERDRUECKE_DATUM = "supDat";
        public static final String COLUMN_NAME_ABLAUF_DATUM = "ablaufDatum";
        public static final String COLUMN_NAME_STANDBY_ID = "standbyId";
    }

    /**
     * The rechnungDatei column string also appears in RechnungInfo and RechnungTicket.
     */
    public static abstract class RechnungVorstellung implements BaseColumns {
        public static final String TABLE_NAME = "rechnungVorstellung";
        public static final String COLUMN_NAME_VORSTELLUNG_ID = "vorstellungId";
        public static final String COLUMN_NAME_RECHNUNG_DATEI = "rechnungDatei";
    }

    /**
     * Holds one message column besides the inherited _ID.
     */
    public static abstract class PendingPushTicket implements BaseColumns {
        public static final String TABLE_NAME = "pendingPushTicket";
        public static final String COLUMN_NAME_MESSAGE = "message";
    }

    /**
     * COLUMN_NAME_ID is "id", a column distinct from the inherited BaseColumns._ID, which is
     * "_id".
     */
    public static abstract class MitteilungRead implements BaseColumns {
        public static final String TABLE_NAME = "mitteilungRead";
        public static final String COLUMN_NAME_ID = "id";
        public static final String COLUMN_NAME_TIMESTAMP = "timestamp";
    }

    /**
     * Holds one file column besides the inherited _ID.
     */
    public static abstract class CompleteTicket implements BaseColumns {
        public static final String TABLE_NAME = "completeTicket";
        public static final String COLUMN_NAME_FILE = "file";
    }

    /**
     * Shares the num, plz, ort and uid column strings with Vendor, as separate columns in its own
     * table.
     */
    public static abstract class VeranstalterInfo implements BaseColumns {
        public static final String TABLE_NAME = "veranstalterInfo";
        public static final String COLUMN_NAME_NNAME = "nname";
        public static final String COLUMN_NAME_VNAME = "vname";
        public static final String COLUMN_NAME_STRASSE = "strasse";
        public static final String COLUMN_NAME_NUM = "num";
        public static final String COLUMN_NAME_PLZ = "plz";
        public static final String COLUMN_NAME_ORT = "ort";
        public static final String COLUMN_NAME_TEXT = "text";
        public static final String COLUMN_NAME_UID = "uid";
        public static final String COLUMN_NAME_IST_GEMEINN = "istGemeinn";
    }

    /**
     * validFrom and validUntil are stored as two separate columns next to color.
     */
    public static abstract class BurgColors implements BaseColumns {
        public static final String TABLE_NAME = "burgColors";
        public static final String COLUMN_NAME_COLOR = "color";
        public static final String COLUMN_NAME_VALID_FROM = "validFrom";
        public static final String COLUMN_NAME_VALID_UNTIL = "validUntil";
    }

    /**
     * The nr column string also appears in PendingGf and PendingGfCookie.
     */
    public static abstract class CompletedGf implements BaseColumns {
        public static final String TABLE_NAME = "completedGf";
        public static final String COLUMN_NAME_NR = "nr";
    }

    /**
     * Stores a calendarId and eventId pair per row.
     */
    public static abstract class CalendarEntries implements BaseColumns {
        public static final String TABLE_NAME = "calendarEntries";
        public static final String COLUMN_NAME_CALENDAR_ID = "calendarId";
        public static final String COLUMN_NAME_EVENT_ID = "eventId";
    }

    /**
     * Two date-like columns: COLUMN_NAME_DATUM has the value "datumStr", and
     * COLUMN_NAME_COMPARE_DATE has the value "compareDatum".
     */
    public static abstract class VorstellungInfo implements BaseColumns {
        public static final String TABLE_NAME = "vorstellungInfo";
        public static final String COLUMN_NAME_DATUM = "datumStr";
        public static final String COLUMN_NAME_ORT = "ort";
        public static final String COLUMN_NAME_VORSTELLUNG = "vorstellung";
        public static final String COLUMN_NAME_BESCHREIBUNG = "beschreibung";
        public static final String COLUMN_NAME_AUTOR = "autor";
        public static final String COLUMN_NAME_HAUS = "haus";
        /**
         * The value veranstNum is the same string TicketInfo.COLUMN_NAME_VERANSTALTER_NUM uses.
         */
        public static final String COLUMN_NAME_VERANSTALTER_NUM = "veranstNum";
        public static final String COLUMN_NAME_VORST_NUM = "vorstNum";
        public static final String COLUMN_NAME_COMPARE_DATE = "compareDatum";
    }

    /**
     * The table string is "pendingGfcookie", with a lowercase c, unlike the class name.
     */
    public static abstract class PendingGfCookie implements BaseColumns {
        public static final String TABLE_NAME = "pendingGfcookie";
        public static final String COLUMN_NAME_NR = "nr";
        public static final String COLUMN_NAME_COOKIE = "cookie";
    }

    /**
     * The passUrl value keeps the mixed case of its Java name.
     */
    public static abstract class PendingGf implements BaseColumns {
        public static final String TABLE_NAME = "pendingGf";
        public static final String COLUMN_NAME_NR = "nr";
        public static final String COLUMN_NAME_PASSURL = "passUrl";
        public static final String COLUMN_NAME_FILE = "file";
        public static final String COLUMN_NAME_MIT_RECHNUNG = "mitRechnung";
    }

    /**
     * COLUMN_NAME_REMOTE_ID is "remoteID", ending in uppercase "ID", unlike the camelCase "Id"
     * suffixes used elsewhere in this class.
     */
    public static abstract class Mitteilungen implements BaseColumns {
        public static final String TABLE_NAME = "mitteilungen";
        public static final String COLUMN_NAME_REMOTE_ID = "remoteID";
        public static final String COLUMN_NAME_TITEL = "titel";
        public static final String COLUMN_NAME_TEXT = "text";
        public static final String COLUMN_NAME_TYP = "typ";
        public static final String COLUMN_NAME_GUELTIG_AB = "gueltigAb";
        public static final String COLUMN_NAME_GUELTIG_BIS = "gueltigBis";
        public static final String COLUMN_NAME_ZEIT = "zeit";
        public static final String COLUMN_NAME_GELESEN = "gelesen";
    }

    /**
     * COLUMN_NAME_ZAHLART_KZ is "zahlart_kz", the one column string here that uses an underscore.
     */
    public static abstract class RechnungInfo implements BaseColumns {
        public static final String TABLE_NAME = "rechnungInfo";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_VERANST_NAME = "veranstName";
        public static final String COLUMN_NAME_RECHNUNG_DATEI = "rechnungDatei";
        public static final String COLUMN_NAME_ZAHLART = "zahlart";
        public static final String COLUMN_NAME_ZAHLART_KZ = "zahlart_kz";
        public static final String COLUMN_NAME_GF_NR = "gfnr";
        public static final String COLUMN_NAME_KUNDEN_NUM = "kundenNr";
        public static final String COLUMN_NAME_VERANST_IST_GEMEINN = "veranstIstGemeinn";
        public static final String COLUMN_NAME_ANREDE = "anrede";
        public static final String COLUMN_NAME_TITEL = "titel";
        public static final String COLUMN_NAME_VENDOR_NUM = "vendorNr";
    }

    /**
     * Has two file-name columns: rechnungDatei, shared with other tables, and ticketDatei.
     */
    public static abstract class RechnungTicket implements BaseColumns {
        public static final String TABLE_NAME = "rechnungTicket";
        public static final String COLUMN_NAME_RECHNUNG_DATEI = "rechnungDatei";
        public static final String COLUMN_NAME_TICKET_DATEI = "ticketDatei";
    }

    /**
     * Among the widest tables here. Its vorstellungId string also appears in Bestellung and
     * RechnungVorstellung, and veranstNum appears in VorstellungInfo.
     */
    public static abstract class TicketInfo implements BaseColumns {
        public static final String TABLE_NAME = "ticketInfo";
        public static final String COLUMN_NAME_IST_ERHALTEN = "istErhalten";
        public static final String COLUMN_NAME_IST_DOWNLOADED = "istDownloaded";
        public static final String COLUMN_NAME_VORSTELLUNG_ID = "vorstellungId";
        public static final String COLUMN_NAME_BARCODE = "barcode";
        public static final String COLUMN_NAME_DATEI_NAME = "dateiname";
        public static final String COLUMN_NAME_ZUSATZINFO = "zusatzinfo";
        public static final String COLUMN_NAME_KARTENTYP = "kartentyp";
        public static final String COLUMN_NAME_SONDERKOND = "sonderkond";
        public static final String COLUMN_NAME_REPRINT_NUM = "reprintnum";
        public static final String COLUMN_NAME_KARTENPREIS = "kartenpreis";
        public static final String COLUMN_NAME_BACKGROUND_ID = "backgroundId";
        public static final String COLUMN_NAME_WARENKORB_TEXT = "warenkorbtext";
        public static final String COLUMN_NAME_PLATZ = "platz";
        public static final String COLUMN_NAME_REIHE = "reihe";
        public static final String COLUMN_NAME_BEREICH = "bereich";
        public static final String COLUMN_NAME_HAUS_BEZ = "hausBez";
        public static final String COLUMN_NAME_SECURITY_CODE = "securityCode";
        public static final String COLUMN_NAME_IST_BENUTZT = "istBenutzt";
        public static final String COLUMN_NAME_IST_UNGUELTIG = "istUngueltig";
        public static final String COLUMN_NAME_IST_WEITERGELEITET = "istWeitergeleitet";
        public static final String COLUMN_NAME_VERANST_ORT = "veranstOrt";
        public static final String COLUMN_NAME_LOGE = "loge";
        /**
         * The value "unterdrueckeZeit" differs from Bestellung's same-named constant, whose value
         * is "supZeit".
         */
        public static final String COLUMN_NAME_UNTERDRUECKE_ZEIT = "unterdrueckeZeit";
        public static final String COLUMN_NAME_IST_STORNIERT = "istStorniert";
        public static final String COLUMN_NAME_IST_CONFIRMED = "istConfirmed";
        public static final String COLUMN_NAME_IN_KOMMISSION = "inKommission";
        public static final String COLUMN_NAME_IST_PSEUDO = "istPseudo";
        public static final String COLUMN_NAME_VERANSTALTER_NUM = "veranstNum";
        public static final String COLUMN_NAME_COMM_BLOCKED_TEXT = "commBlockedText";
        /**
         * stornoInit is the same string Bestellung uses for its own COLUMN_NAME_STORNO_INIT.
         */
        public static final String COLUMN_NAME_STORNO_INIT = "stornoInit";
        public static final String COLUMN_NAME_WEITER_INIT = "weiterInit";
    }

}
