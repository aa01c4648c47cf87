package it.calrenex.rep.ui.adapter

/**
 * Answer to the login prompt shown when a user who is not logged in taps the local edition
 * chooser. The prompt opens the login page by itself and "later" keeps the current edition, so
 * there is nothing left to do with the answer.
 */
object LocalEditionLoginMissingListener : (Boolean) -> Unit {
    override fun invoke(loginChosen: Boolean) {
    }
}
