/*
 * Gson type token for reading JSON into a HashMap of String to Any.
 */
package it.calrenex.rep.model.remoteConfig

import com.google.gson.reflect.TypeToken

import java.util.HashMap

class CredentialPasswordTypeToken : TypeToken<HashMap<String, Any>>()
