/*
 * Parses one partita element into optional strings and exposes them through getters that turn null
 * into an empty string, except getRedattore. Date and time arrive as separate raw strings:
 * getDataEvento reformats the date for display, while getIstanteEvento joins both into a Date.
 * convertDettaglioPartitaToSportInfo copies these cleaned getter results, not the raw fields, into
 * a SportInfoBuilder.
 */
package it.calrenex.rep.model.sport;

import android.text.TextUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "partita", strict = false)
public class DettaglioPartita implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Pattern for the joined date and time; H reads a one- or two-digit hour, so both 9:30 and
     * 21:30 parse.
     */
    public static final String DATETIME_FORMAT = "yyyyMMdd-H:mm";


    private static final String INPUT_DATE_FORMAT = "yyyyMMdd";

    private static final String OUTPUT_DATE_FORMAT = "dd/MM/yyyy";

    /**
     * The XML element is stagione, yet this field feeds getIdDiretta and isEmpty.
     */
    @Element(name = "stagione", required = false)
    private String idDiretta;

    @Element(required = false)
    private String giornata;

    @Element(name = "orapartita", required = false)
    private String oraPartita;

    @Element(required = false)
    private String stato;

    @Element(name = "nomecasa", required = false)
    private String nomeCasa;

    @Element(name = "nomefuori", required = false)
    private String nomeFuori;

    @Element(name = "golcasa", required = false)
    private String golCasa;

    @Element(name = "golfuori", required = false)
    private String golFuori;

    @Element(name = "dataevento", required = false)
    private String dataPartita;

    @Element(name = "squadracasa", required = false)
    private String sqdCasa;

    @Element(name = "squadrafuori", required = false)
    private String sqdFuori;

    @Element(name = "redattore", required = false)
    private String redattore;


    public LiveStatus getStato() {
        return LiveStatus.fromString(stato);
    }

    public String getGiornata() {
        return giornata != null ? giornata : "";
    }

    public String getNomeCasa() {
        return nomeCasa != null ? nomeCasa : "";
    }

    public String getNomeFuori() {
        return nomeFuori != null ? nomeFuori : "";
    }

    public String getGolCasa() {
        return golCasa != null ? golCasa : "";
    }

    public String getGolFuori() {
        return golFuori != null ? golFuori : "";
    }

    public String getDataEvento() {
        // A null or empty value returns "" before any parsing.
        if (TextUtils.isEmpty(dataPartita)) return "";

        // parse accepts a leading match, so the year, month and day digits are read and any
        // characters after them are ignored; a parse failure leaves date null.
        SimpleDateFormat formatter = new SimpleDateFormat(INPUT_DATE_FORMAT);
        Date date = null;
        try {
            date = formatter.parse(dataPartita);
        } catch (Exception ignored) {
        }

        // On success the digits are rearranged to day/month/year; on failure the raw string is
        // returned, so a non-empty input never yields "".
        if (date != null) {
            formatter = new SimpleDateFormat(OUTPUT_DATE_FORMAT);
            String output = formatter.format(date);
            return !TextUtils.isEmpty(output) ? output : dataPartita;
        } else {
            return dataPartita;
        }
    }

    public Date getIstanteEvento() {
        // Both parts are needed; if either is missing the result is null rather than a Date at
        // midnight.
        if (TextUtils.isEmpty(dataPartita)) return null;
        if (TextUtils.isEmpty(oraPartita)) return null;

        // For example the date digits plus "-" plus "20:45" fit yyyyMMdd-H:mm; the Date uses the
        // default time zone, and any parse failure yields null.
        String datetimeString = dataPartita + "-" + oraPartita;
        SimpleDateFormat formatter = new SimpleDateFormat(DATETIME_FORMAT, Locale.getDefault());

        try {
            return formatter.parse(datetimeString);
        } catch (Exception e) {
            return null;
        }
    }

    public String getOraEvento() {
        return oraPartita != null ? oraPartita : "";
    }

    public String getIdDiretta() {
        return idDiretta != null ? idDiretta : "";
    }

    public String getMatchString() {
        // Needs both names; if either is empty the result is "" rather than a half-filled "Home -
        // ".
        return TextUtils.isEmpty(nomeCasa) || TextUtils.isEmpty(nomeFuori) ? "" : nomeCasa + " - " + nomeFuori;
    }

    /**
     * Unlike the other getters this returns the raw field, which is null when the element is
     * absent.
     */
    public String getRedattore() {
        return redattore;
    }

    /**
     * True when no stagione element was present, whatever the other fields hold.
     */
    public boolean isEmpty() {
        return idDiretta == null;
    }

    /**
     * Passes getter results, so the builder receives "" for missing fields and the reformatted
     * date rather than raw values.
     */
    public SportInfo convertDettaglioPartitaToSportInfo() {
        SportInfoBuilder sportInfoBuilder = new SportInfoBuilder();

        sportInfoBuilder.goalsTeamAway(this.getGolFuori());
        sportInfoBuilder.goalsTeamHome(this.getGolCasa());
        sportInfoBuilder.liveId(this.getIdDiretta());
        sportInfoBuilder.liveStatus(this.getStato());
        sportInfoBuilder.matchDate(this.getDataEvento());
        sportInfoBuilder.matchTime(this.getOraEvento());
        sportInfoBuilder.teamHomeName(this.getNomeCasa());
        sportInfoBuilder.teamAwayName(this.getNomeFuori());

        return sportInfoBuilder.build();
    }
}
