/*
 * Maps a diretta element into raw strings and adapts them to Risultato. Team names fall back to
 * splitting titolo when nomeCasa or nomeFuori is missing. The date is reformatted through
 * android.text.format.Time and the time gets a colon inserted. getGiornata is always empty.
 */
package it.calrenex.rep.model.sport;

import android.text.TextUtils;
import android.text.format.Time;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "diretta", strict = false)
public class RisultatoDiretta implements Serializable, Risultato {

    private static final long serialVersionUID = 1L;

    /**
     * Filled from the id element; isEmpty depends only on this field.
     */
    @Element(name = "id", required = false)
    private String idDiretta;

    @Element(required = false)
    private String squadraCasa;

    @Element(required = false)
    private String squadraFuori;

    @Element(required = false)
    private String nomeCasa;

    @Element(required = false)
    private String nomeFuori;

    @Element(required = false)
    private String dataEvento;

    @Element(required = false)
    private String oraEvento;

    @Element(required = false)
    private String titolo;

    @Element(required = false)
    private String golCasa;

    @Element(required = false)
    private String golFuori;

    @Element(required = false)
    private String stato;

    @Override
    public String getResultString() {
        // Both goal strings must be non-empty, so "2" and "1" give "2 - 1"; otherwise the result
        // is "".
        return TextUtils.isEmpty(golCasa) || TextUtils.isEmpty(golFuori) ? "" : golCasa + " - " + golFuori;
    }

    @Override
    public String getMatchString() {
        if (!TextUtils.isEmpty(nomeCasa) && !TextUtils.isEmpty(nomeFuori)) {
            return nomeCasa + " - " + nomeFuori;
        } else if (!TextUtils.isEmpty(titolo)) {
            return titolo;
        } else {
            return "";
        }
    }

    @Override
    public String getNomeCasa() {
        if (!TextUtils.isEmpty(nomeCasa)) {
            return nomeCasa;
        } else if (!TextUtils.isEmpty(titolo)) {
            // split takes a regex and drops trailing empty pieces: "Home - Away" gives "Home",
            // while a titolo of just "-" gives no pieces and so "".
            String[] tokens = titolo.split("-");
            if (tokens.length > 0) {
                return tokens[0].trim();
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    @Override
    public String getNomeFuori() {
        if (!TextUtils.isEmpty(nomeFuori)) {
            return nomeFuori;
        } else if (!TextUtils.isEmpty(titolo)) {
            String[] tokens = titolo.split("-");
            // The away name needs a second piece, so a titolo without a hyphen gives ""; with
            // extra hyphens only the first two pieces are used.
            if (tokens.length > 1) {
                return tokens[1].trim();
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    @Override
    public String getGolCasa() {
        return golCasa != null ? golCasa : "";
    }

    @Override
    public String getGolFuori() {
        return golFuori != null ? golFuori : "";
    }

    @Override
    public String getDataEvento() {
        if (dataEvento != null) {
            Time time = new Time();
            // Time.parse reads compact forms such as YYYYMMDD and throws TimeFormatException on
            // other input, which this method does not catch.
            time.parse(dataEvento);
            return time.format("%d/%m/%Y");
        }
        return "";
    }

    @Override
    public LiveStatus getStato() {
        return LiveStatus.fromString(stato);
    }

    @Override
    public String getOraEvento() {
        // Splits after the first two characters: "2045" gives "20:45" and "20" gives "20:"; null
        // or shorter input gives "".
        return oraEvento != null && oraEvento.length() >= 2 ? oraEvento.substring(0, 2) + ":" + oraEvento.substring(2) : "";
    }

    @Override
    public String getIdDiretta() {
        return idDiretta != null ? idDiretta : "";
    }

    @Override
    public String getGiornata() {
        // No giornata element is mapped in this class, so this always returns "".
        return "";
    }

    @Override
    public boolean isEmpty() {
        return idDiretta == null;
    }
}
