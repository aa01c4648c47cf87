/*
 * Captures the RemoteConfig type for Gson, which getLocalRemoteConfig passes to fromJson.
 */
package it.calrenex.rep.model.remoteConfig

import com.google.gson.reflect.TypeToken

class RemoteConfigTypeToken : TypeToken<RemoteConfig>()
