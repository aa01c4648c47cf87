package it.calrenex.rep.utils

import it.calrenex.rep.RepApplication

/**
 * Ratings shared by the article details.
 */
object RatingsUtils {

    /**
     * Average rating by article href, kept for the whole process.
     */
    val contentRatings: MutableMap<String?, Float> = mutableMapOf()

    /**
     * The logged-in subscriber's token (the gateway's hash_id), or null for anonymous users.
     */
    fun cookieAbom(): String? {
        return RepApplication.instance.loggedInUser?.takeIf { it.isLogged }?.profile?.hashId
    }
}
