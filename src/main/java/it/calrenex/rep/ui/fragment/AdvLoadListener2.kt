/*
 * Ad-load listener with an empty callback that ignores the loaded flag.
 */
package it.calrenex.rep.ui.fragment

import it.calrenex.rep.adv.model.GoogleMobileAdv

internal object AdvLoadListener2: GoogleMobileAdv.AdvLoadListener{
    override fun onAdvLoaded(adv: Boolean?) {}
}
