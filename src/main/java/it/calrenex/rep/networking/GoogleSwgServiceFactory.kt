/*
 * Factory object used as a plain function, delegating each call to GoogleSwgServices.create().
 */
package it.calrenex.rep.networking

import it.calrenex.rep.networking.retrofitService.GoogleSwgServices

object GoogleSwgServiceFactory : () -> GoogleSwgServices {
    override fun invoke(): GoogleSwgServices {
        return GoogleSwgServices.create()
    }
}
