/*
 * A no-op Boolean callback that discards every value it receives.
 */
package it.calrenex.rep.utils

val ComposeRitDetailEmptyBooleanAction: (Boolean) -> Unit = {}
