/*
 * Reads the supported authentication providers string from app resources when an instance is
 * created.
 */
package it.calrenex.rep.model

import it.calrenex.rep.R
import it.calrenex.rep.RepApplication

class ConfigValues{
    val supportedAuthenticationProviders = RepApplication.instance.getString(R.string.supportedAuthenticationProviders)
}
