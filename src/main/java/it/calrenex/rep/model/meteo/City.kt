/*
 * Builds a City from a Comune by finding its province code in a province list to get the region,
 * returning a City only when name, province code and region are all non-empty.
 */
package it.calrenex.rep.model.meteo

import android.text.TextUtils

class City(val city: String, val area: String, val region: String) {

    companion object {
        fun getCityFromProvinciaFromCity(city: Comune, provicieResponse: ProvicieResponse?): City? {
            if (provicieResponse != null) {
                var region: String? = null
                // No break, so if several provinces share the code the last one's region wins;
                // with no match region stays null and the result is null.
                for (provincia: Provincia in provicieResponse.provinceList) {
                    if (city.prv.equals(provincia.sigla)) {
                        region = provincia.regione
                    }
                }
                if (!TextUtils.isEmpty(city.n) && !TextUtils.isEmpty(city.prv) && !TextUtils.isEmpty(region)) {
                    return City(city.n!!, city.prv!!, region!!)
                }
            }
            return null
        }
    }
}
