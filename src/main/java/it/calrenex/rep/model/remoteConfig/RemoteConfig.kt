/*
 * Holds a parsed configuration and looks up its services by comparing each entry's tag, type or
 * name against constants on Service. Every lookup property scans config.services from the start on
 * each access, so nothing is cached and the first matching entry wins. A null services list makes
 * single lookups return null and list lookups return empty. The companion parses a bundled JSON
 * asset into a RemoteConfig through Gson and RemoteConfigTypeToken, and builds the remote URL from
 * a string resource.
 */
package it.calrenex.rep.model.remoteConfig

import android.content.Context
import com.google.gson.Gson
import it.calrenex.rep.R
import it.calrenex.rep.networking.RetrofitUrl
import java.io.Serializable

data class RemoteConfig(val config: Config) : Serializable {

    /**
     * Matches on type rather than tag, as settingsService does, unlike the tag-based lookups below
     * it.
     */
    val rootService: Service?
        get() = config.services?.find { it.type == Service.ROOT }

    val settingsService: Service?
        get() = config.services?.find {
            // Any exception thrown while comparing counts as no match, so one bad entry does not
            // stop the search over the remaining entries.
            try {
                it.type == Service.SETTINGS
            } catch (e: Exception) {
                false
            }
        }

    val paywallService: Service?
        get() = config.services?.find {
            try {
                it.tag == Service.PAYWALL
            } catch (e: Exception) {
                false
            }
        }

    val loginService: Service?
        get() = config.services?.find {
            try {
                it.tag == Service.LOGIN
            } catch (e: Exception) {
                false
            }
        }

    val registrazioneService: Service?
        get() = config.services?.find {
            try {
                it.tag == Service.REGISTRAZIONE
            } catch (e: Exception) {
                false
            }
        }

    val ritService: Service?
        get() = config.services?.find {
            try {
                it.tag == Service.RIT
            } catch (e: Exception) {
                false
            }
        }

    val repService: Service?
        get() = config.services?.find {
            try {
                it.tag == Service.REP
            } catch (e: Exception) {
                false
            }
        }

    val rtvService: Service?
        get() = config.services?.find {
            try {
                it.tag == Service.RTV
            } catch (e: Exception) {
                false
            }
        }

    val audioVideoService: Service?
        get() = config.services?.find {
            try {
                it.tag == Service.AUDIOVIDEO
            } catch (e: Exception) {
                false
            }
        }

    val horoscopeService: Service?
        get() = config.services?.find {
            try {
                it.tag == Service.HOROSCOPE
            } catch (e: Exception) {
                false
            }
        }

    val meteoService: Service?
        get() = config.services?.find {
            try {
                it.tag == Service.METEO
            } catch (e: Exception) {
                false
            }
        }

    /**
     * Resolves each id in parentService.subservices to the first service whose tag equals it,
     * keeping the parent's order. Ids with no match are skipped, and a repeated id adds that
     * service again. For example, subservices [a, b] with only b present gives [b].
     */
    fun getSubservicesForService(parentService: Service): List<Service> {
        return mutableListOf<Service>().apply {
            config.services?.let { services ->
                parentService.subservices.forEach { subserviceId ->
                    services.find { it.tag == subserviceId }?.let {
                        add(it)
                    }
                }
            }
        }
    }

    /**
     * Collects every sports-type service whose name is in Service.LIVE_SPORT, in config order,
     * building a new list on each access. An entry whose check throws is silently left out.
     */
    val liveSportServices: List<Service>
        get() = mutableListOf<Service>().apply {
            config.services?.forEach {
                try {
                    if (it.type == Service.Type.sports && Service.LIVE_SPORT.contains(it.name)) {
                        add(it)
                    }
                } catch (e: Exception) {
                }
            }
        }

    val ritSettings: Service?
        get() = config.services?.find {
            try {
                it.tag == Service.RIT_SETTINGS
            } catch (e: Exception) {
                false
            }
        }

    val rtvSettings: Service?
        get() = config.services?.find {
            try {
                it.tag == Service.RTV_SETTINGS
            } catch (e: Exception) {
                false
            }
        }

    val onBoardingServie: Service?
        get() = config.services?.find {
            try {
                it.tag == Service.ONBOARDING
            } catch (e: Exception) {
                false
            }
        }

    companion object {

        /**
         * Opens the asset named by R.string.local_config_file, reads it into a buffer sized by
         * available(), and parses the text with Gson. The return inside use closes the stream. Any
         * exception is printed and null is returned instead.
         */
        fun getLocalRemoteConfig(context: Context): RemoteConfig? {
            context.assets
                .let { am ->
                    try {
                        am.open(context.getString(R.string.local_config_file)).use { inputStream ->
                            val size: Int = inputStream.available()
                            val buffer = ByteArray(size)
                            inputStream.read(buffer)
                            return String(buffer).let {
                                Gson().fromJson(it, RemoteConfigTypeToken().type)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            return null
        }

        /**
         * The !! means a URL string that parseFrom answers with null throws a NullPointerException
         * here rather than later.
         */
        fun getRemoteConfigUrl(context: Context): RetrofitUrl =
            RetrofitUrl.parseFrom(context.getString(R.string.remote_config_url))!!

    }

}
