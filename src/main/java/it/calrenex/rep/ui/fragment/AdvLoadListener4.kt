/*
 * Ad-load listener; its callback ignores the result and does nothing.
 */
package it.calrenex.rep.ui.fragment

import it.calrenex.rep.adv.model.GoogleMobileAdv

internal object AdvLoadListener4: GoogleMobileAdv.AdvLoadListener{
    override fun onAdvLoaded(adv: Boolean?) {}
}
