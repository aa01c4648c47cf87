/*
 * Singleton supplier that returns ExpanderService.create() each time it is invoked.
 */
package it.calrenex.rep.networking

import it.calrenex.rep.networking.retrofitService.ExpanderService

object ExpanderServiceFactory: () -> ExpanderService {

    override fun invoke(): ExpanderService {
        return ExpanderService.create()
    }

}
