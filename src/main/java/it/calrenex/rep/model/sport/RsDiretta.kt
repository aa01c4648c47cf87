package it.calrenex.rep.model.sport

/**
 * A live commentary entry, as listed in DirettaResponse.direttaList.
 */
typealias RsDiretta = Diretta
