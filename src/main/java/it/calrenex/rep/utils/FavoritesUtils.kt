/*
 * Keeps the current Parse user's favorite articles in one user column as a map from article id to
 * the article's JSON fields. The check, add, remove and list functions each read that column again
 * from the current user; an absent column counts as an empty map. Add and remove write the whole
 * map back with saveEventually and report the outcome through the callback. When nothing needs
 * saving, the callback gets null straight away. Listing turns each stored map back into an Article
 * with Gson.
 */
package it.calrenex.rep.utils

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.parse.ParseException
import com.parse.ParseUser
import it.calrenex.rep.model.newsfeed.Article

class FavoritesUtils {

    companion object {

        /**
         * Returns false when no user is logged in, when the article has no id, or when the id is
         * not a key of the stored map.
         */
        fun checkIfArticleIsInFavorites(columnKey: String, article: Article): Boolean {
            val currentUser = ParseUser.getCurrentUser() ?: return false
            val favoriteArticles = (currentUser.get(columnKey) ?: HashMap<String, Any>()) as HashMap<String, Any>
            return article.id?.let { favoriteArticles.keys.contains(it) } ?: false
        }

        fun addArticleFromFavorites(columnKey: String, article: Article, callback: (ParseException?) -> Unit) {
            val currentUser = ParseUser.getCurrentUser() ?: return callback(null)
            val favoriteArticles = (currentUser.get(columnKey) ?: HashMap<String, Any>()) as HashMap<String, Any>
            val articleId = article.id
            if (articleId != null) {
                if (!favoriteArticles.keys.contains(articleId)) {
                    val gson = Gson()
                    val gsonString = gson.toJson(article)
                    // The Gson round trip turns the Article into a HashMap of its JSON fields, so
                    // the column holds plain maps and lists.
                    val jsonObj = gson.fromJson<HashMap<String, Any>>(gsonString, object : TypeToken<HashMap<String, Any>>() {}.type)
                    favoriteArticles[articleId] = jsonObj
                    currentUser.put(columnKey, favoriteArticles)
                    // The callback runs only once the queued save finishes, with its exception or
                    // null.
                    currentUser.saveEventually { e ->
                        callback(e)
                    }
                    return
                }
            }
            // Reached when there is no user, the id is null or the id is already stored; the
            // callback gets null though nothing changed.
            callback(null)
        }

        fun removeArticleFromFavorites(columnKey: String, article: Article, callback: (ParseException?) -> Unit) {
            val currentUser = ParseUser.getCurrentUser() ?: return callback(null)
            val favoriteArticles = (currentUser.get(columnKey) ?: HashMap<String, Any>()) as HashMap<String, Any>
            val articleId = article.id
            if (articleId != null) {
                if (favoriteArticles.keys.contains(articleId)) {
                    favoriteArticles.remove(articleId)
                    currentUser.put(columnKey, favoriteArticles)
                    currentUser.saveEventually { e ->
                        callback(e)
                    }
                    return
                }
            }
            // Reached when there is no user, the id is null or the id is not stored; the callback
            // gets null, as in the add path.
            callback(null)
        }

        fun getArticleListFormFavorites(columnKey: String): List<Article> {
            val currentUser = ParseUser.getCurrentUser() ?: return emptyList()
            val gson = Gson()
            val favoriteArticles = (currentUser.get(columnKey) ?: HashMap<String, Any>()) as HashMap<String, Any>
            val result = mutableListOf<Article>()
            // The list follows HashMap iteration order, not the order in which articles were
            // saved.
            for (article in favoriteArticles.values) {
                try {
                    val articlegson = gson.toJson(article)
                    // Stored values come back as generic maps, so each one goes to JSON and then
                    // to an Article; a value that fails is left out.
                    val article = gson.fromJson<Article>(articlegson, object : TypeToken<Article>() {}.type)
                    result.add(article)
                } catch (e: Exception) {
                    // Entries that cannot be parsed as an Article are skipped
                }
            }
            return result
        }
    }

}
