/*
 * Reads and writes settings kept on the current Parse user: a display name, topic lists, a
 * notifications flag, a notification time slot and saved articles. The column name for topics and
 * favorites comes from the service's "parseFieldId" param. Topic changes read the stored list,
 * edit a copy, report the change to WebTrekkUtils and write the whole list back through
 * setTopicsList. Every write uses saveEventually and does nothing when no user is logged in.
 * saveArticleOnParse toggles an article in FavoritesUtils and shows a Snackbar when the save
 * succeeds.
 */
package it.calrenex.rep.utils

import android.content.Context
import android.view.View
import com.google.android.material.snackbar.Snackbar
import com.parse.ParseUser
import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.model.newsfeed.Article
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.tracking.WebTrekkUtils

class ParseUtils {

    /**
     * Stored by toString and read back by valueOf, so the stored text must match one of these
     * names exactly.
     */
    enum class NotificationsTime{
        Mattina,
        Pomeriggio,
        Sera
    }

    companion object {

        fun getVisibleUserName(): String? {
            return ParseUser.getCurrentUser()?.getString("visibleName")
        }

        /**
         * Returns an empty list when the service or its "parseFieldId" is missing, that param is
         * not a String, no user is logged in or the field is unset.
         */
        fun getTopicsList(service: Service?): List<String> {
            val parseFieldId = service?.params?.get("parseFieldId")
            parseFieldId?.let {
                (parseFieldId as? String)?.let {
                    val currentUser = ParseUser.getCurrentUser()
                    if (currentUser?.get(it) != null) {
                        return currentUser.getList<String>(it) ?: emptyList()
                    }
                }
            }
            return emptyList()
        }

        /**
         * Replaces the whole stored list; it does nothing if the field id is not a String or no
         * user is logged in.
         */
        fun setTopicsList(service: Service?, topics: List<String>) {
            val parseFieldId = service?.params?.get("parseFieldId")
            parseFieldId?.let {
                (it as? String)?.let { field ->
                    val currentUser = ParseUser.getCurrentUser()
                    currentUser?.put(field, topics)
                    currentUser?.saveEventually()
                }
            }
        }

        /**
         * A topic already in the list is not added again; a null topic changes and tracks nothing.
         */
        fun addTopicToList(service: Service?, topic: String?) {
            val topics = getTopicsList(service)
            if (topics.contains(topic).not()) {
                val newTopics = topics.toMutableList()
                topic?.let{
                    WebTrekkUtils.trackPushOn(RepApplication.instance, topic)
                    newTopics.add(topic)
                    setTopicsList(service, newTopics)
                }
            }
        }

        /**
         * Only a topic that is in the list is tracked as turned off and removed; the remaining
         * list is then saved.
         */
        fun removeTopicToList(service: Service?, topic: String?) {
            val topics = getTopicsList(service)
            if (topics.contains(topic)) {
                val newTopics = topics.toMutableList()
                topic?.let{
                    WebTrekkUtils.trackPushOff(RepApplication.instance, topic)
                    newTopics.remove(topic)
                    setTopicsList(service, newTopics)
                }
            }
        }

        /**
         * Returns true only when the tag is in the list that getTopicsList reads.
         */
        fun checkIfTagIsContainerInTopicsList(service: Service?, tag: String?): Boolean {
            return getTopicsList(service).contains(tag)
        }

        /**
         * Returns false when no user is logged in.
         */
        fun getNotificationsEnabled(): Boolean {
            return ParseUser.getCurrentUser()?.getBoolean("notificationsEnabled") ?: false
        }

        /**
         * Tracks the change under the fixed label "notificationsEnabled", then stores the flag.
         */
        fun setNotificationsEnabled(value: Boolean) {
            val currentUser = ParseUser.getCurrentUser()
            if (currentUser != null) {
                if (value) {
                    WebTrekkUtils.trackPushOn(RepApplication.instance, "notificationsEnabled")
                } else {
                    WebTrekkUtils.trackPushOff(RepApplication.instance, "notificationsEnabled")
                }
                currentUser.put("notificationsEnabled", value)
                currentUser.saveEventually()
            }
        }

        fun getNotificationsTime(): NotificationsTime? {
            // The inner return leaves the function with the parsed value; a missing user or field
            // gives null.
            return ParseUser.getCurrentUser()?.getString("notificationsTime")?.let{ return NotificationsTime.valueOf(it)}
        }

        fun setNotificationsTime(value: NotificationsTime) {
            val currentUser = ParseUser.getCurrentUser()
            if (currentUser != null) {
                currentUser.put("notificationsTime", value.toString())
                currentUser.saveEventually()
            }
        }

        /**
         * Toggles the article: an article already in favorites is removed, otherwise it is added.
         * The Snackbar shows only when the callback gets a null error, and any exception from
         * showing it is swallowed inside the callback.
         */
        fun saveArticleOnParse(context: Context, view: View, service: Service?, article: Article) {
            if (ParseUser.getCurrentUser() != null) {
                val id = service?.params?.get("parseFieldId")
                (id as? String)?.let {
                    if (FavoritesUtils.checkIfArticleIsInFavorites(it, article)) {
                        FavoritesUtils.removeArticleFromFavorites(it, article) { e ->
                            if (e == null) {
                                try {
                                    Snackbar.make(view, context.getString(R.string.articolo_rimosso), Snackbar.LENGTH_LONG).show()
                                } catch (e: Exception) {
                                }
                            }
                        }
                    } else {
                        FavoritesUtils.addArticleFromFavorites(it, article) { e ->
                            if (e == null) {
                                // Saves are tracked under the tag of the application's
                                // lastSelectedFace.
                                WebTrekkUtils.trackSave(context, RepApplication.instance.lastSelectedFace.tag)
                                try {
                                    Snackbar.make(view, context.getString(R.string.articolo_salvato), Snackbar.LENGTH_LONG).show()
                                } catch (e: Exception) {
                                }
                            }
                        }
                    }
                }
            }
        }
    }


}
