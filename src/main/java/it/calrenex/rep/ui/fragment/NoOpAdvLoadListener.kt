package it.calrenex.rep.ui.fragment

import it.calrenex.rep.adv.model.GoogleMobileAdv

/**
 * Ad load listener that ignores the load result.
 */
internal object NoOpAdvLoadListener : GoogleMobileAdv.AdvLoadListener {
    /**
     * Failed, successful and null results are all ignored alike.
     */
    override fun onAdvLoaded(isSuccess: Boolean?) { /* no-op */ }
}
