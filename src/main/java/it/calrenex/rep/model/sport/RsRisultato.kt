package it.calrenex.rep.model.sport

/**
 * A live match result, as listed in RisultatoResponse.risultatoList.
 */
typealias RsRisultato = Risultato
