/*
 * Maps a partita element whose child element names match the field names, and implements Risultato
 * by returning the fields with null turned into "". Unlike RisultatoDiretta it has no fallbacks
 * and no reformatting: date and time come back exactly as parsed.
 */
package it.calrenex.rep.model.sport;

import android.text.TextUtils;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "partita", strict = false)
public class RisultatoPartita implements Serializable, Risultato {

    private static final long serialVersionUID = 1L;

    /**
     * With no explicit name, Simple matches each element by its field name, so renaming a field
     * changes which XML element it reads.
     */
    @Element(required = false)
    private String idDiretta;

    @Element(required = false)
    private String giornata;

    @Element(required = false)
    private String oraPartita;

    @Element(required = false)
    private String stato;

    @Element(required = false)
    private String nomeCasa;

    @Element(required = false)
    private String nomeFuori;

    @Element(required = false)
    private String golCasa;

    @Element(required = false)
    private String golFuori;

    @Element(required = false)
    private String dataPartita;

    @Element(required = false)
    private String sqdCasa;

    @Element(required = false)
    private String sqdFuori;

    @Override
    public String getResultString() {
        // "" unless both goal strings are non-empty; "3" and "0" give "3 - 0".
        return TextUtils.isEmpty(golCasa) || TextUtils.isEmpty(golFuori) ? "" : golCasa + " - " + golFuori;
    }

    @Override
    public LiveStatus getStato() {
        return LiveStatus.fromString(stato);
    }

    @Override
    public String getGiornata() {
        return giornata != null ? giornata : "";
    }

    @Override
    public String getMatchString() {
        // Same rule for names: if either is empty the result is "".
        return TextUtils.isEmpty(nomeCasa) || TextUtils.isEmpty(nomeFuori) ? "" : nomeCasa + " - " + nomeFuori;
    }

    @Override
    public String getNomeCasa() {
        return nomeCasa != null ? nomeCasa : "";
    }

    @Override
    public String getNomeFuori() {
        return nomeFuori != null ? nomeFuori : "";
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
        // Returned as parsed, with no date reformatting.
        return dataPartita != null ? dataPartita : "";
    }

    @Override
    public String getOraEvento() {
        return oraPartita != null ? oraPartita : "";
    }

    @Override
    public String getIdDiretta() {
        return idDiretta != null ? idDiretta : "";
    }

    @Override
    public boolean isEmpty() {
        // True when no idDiretta element was present.
        return idDiretta == null;
    }

}
