/*
 * Common result accessors implemented by RisultatoPartita and RisultatoDiretta, so
 * RisultatoResponse can keep both in one list.
 */
package it.calrenex.rep.model.sport;

public interface Risultato {

    String getResultString();

    String getMatchString();

    String getNomeCasa();

    String getNomeFuori();

    String getGolCasa();

    String getGolFuori();

    String getDataEvento();

    LiveStatus getStato();

    String getOraEvento();

    String getIdDiretta();

    String getGiornata();

    boolean isEmpty();
}
