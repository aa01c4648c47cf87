/*
 * Ad-load listener whose callback does nothing with the result.
 */
package it.calrenex.rep.ui.fragment

import it.calrenex.rep.adv.model.GoogleMobileAdv

internal object AdvLoadListener6: GoogleMobileAdv.AdvLoadListener{
    override fun onAdvLoaded(adv: Boolean?) {}
}
