/*
 * Copies country, admin area, sub-admin area and locality from an Android Address into
 * serializable fields that may be null.
 */
package it.calrenex.rep.model.meteo

import android.location.Address
import java.io.Serializable

class LocationComponents(address: Address) : Serializable {

    val nation: String? = address.countryName
    val region: String? = address.adminArea
    val province: String? = address.subAdminArea
    val city: String? = address.locality
}
