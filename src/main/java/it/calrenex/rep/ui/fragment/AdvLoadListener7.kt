/*
 * Ad-load listener; the callback ignores the loaded flag entirely.
 */
package it.calrenex.rep.ui.fragment

import it.calrenex.rep.adv.model.GoogleMobileAdv

internal object AdvLoadListener7: GoogleMobileAdv.AdvLoadListener{
    override fun onAdvLoaded(adv: Boolean?) {}
}
