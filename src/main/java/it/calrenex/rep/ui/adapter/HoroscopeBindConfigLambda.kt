/*
 * Runs once a remote config is loaded. If the config holds a horoscope service, it requests that
 * service's feed and passes the result to HoroscopeBindServiceLambda, which fills this holder's
 * card. Otherwise it does nothing.
 */
package it.calrenex.rep.ui.adapter

import it.calrenex.rep.model.remoteConfig.RemoteConfig
import it.calrenex.rep.networking.NetworkManager

class HoroscopeBindConfigLambda(
    val holder: RitArticlesAdapter.HoroscopeViewHolder,
) : (RemoteConfig) -> Unit {

    override fun invoke(config: RemoteConfig) {
        config.horoscopeService
            ?.let {
                NetworkManager(holder.context).getHoroscope(it,
                    HoroscopeBindServiceLambda(it, this))
            }
    }
}
