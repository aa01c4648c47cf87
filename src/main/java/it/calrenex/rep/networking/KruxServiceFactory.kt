/*
 * Function-typed factory delegating each invocation to KruxServices.create().
 */
package it.calrenex.rep.networking

import it.calrenex.rep.tracking.krux.KruxServices

object KruxServiceFactory : () -> KruxServices {
    override fun invoke(): KruxServices {
        return KruxServices.create()
    }
}
