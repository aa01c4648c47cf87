/*
 * Login parameters extended with a mutable subscription token, and Serializable.
 */
package it.calrenex.rep.model.apnProfile

import java.io.Serializable

class SwgParams(var subscriptionToken: String): LoginParams(), Serializable
