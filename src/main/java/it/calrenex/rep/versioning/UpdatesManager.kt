package it.calrenex.rep.versioning

import android.content.Context
import android.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import it.calrenex.rep.model.versioning.Update
import it.calrenex.rep.networking.NetworkManager

/**
 * Coordinator for the update flow.
 * There's a cache to show the updates immediately.
 * The new list is checked using the cache, and if there are valid parameters they are kept.
 *
 */
object UpdatesManager {

    /**
     * Fetches the available updates and invokes the callback with the first active one, or with null if there is none.
     */
     fun checkForUpdates(context: Context?, callback: (Update?) -> Unit) {

        // A null context means no request is made and the callback is never invoked.
        context?.let { ctx ->
            val networkManager = NetworkManager(context = ctx)
            networkManager.getUpdates { updatesList ->
                updatesList?.let { upList ->
                    upList.availableUpdates.forEach { update ->
                        val updateWithParameters = this.getUpdate(context = ctx, update = update)
                        if (updateWithParameters.checkIfActive()) {
                            callback.invoke(updateWithParameters)
                            return@getUpdates
                        }
                    }
                }?: run{
                    // Runs only when updatesList is null, because the let block ends in forEach
                    // and so yields Unit.
                    callback.invoke(null)
                    return@getUpdates
                }
                // Reached when the list has no active update, including when it is empty, so the
                // callback always runs exactly once.
                callback.invoke(null)
            }
        }
    }

    /**
     * Returns the given update, with the performance parameters of the cached one when it is in the cache.
     */
     fun getUpdate(context: Context?, update: Update): Update {
        // This reads and parses the whole stored map on every call, so getActiveUpdates parses it
        // once per update.
        val updatesDictionary = getUpdatesDictionary(context)

        val updateRetrieved = updatesDictionary[update.updateId]
        updateRetrieved?.let { upd ->
            update.updatePerformanceParameters(upd)
        }
        return  update
    }

     fun getUpdate(context: Context?, updateId: String?): Update? {
        return getUpdatesDictionary(context)[updateId]
    }

     fun getActiveUpdates(context: Context?, newUpdates: ArrayList<Update>): ArrayList<Update> {
        val activeUpdates = ArrayList<Update>()
        newUpdates.forEach { update ->
            val currentUpdate = this.getUpdate(context, update)
            if (currentUpdate.checkIfActive()) {
                activeUpdates.add(currentUpdate)
            }
        }
        return activeUpdates
    }

     fun saveUpdate(context: Context?, update: Update) {
        val updatesDictionary = this.getUpdatesDictionary(context)
        // An update with the same id replaces the stored one.
        updatesDictionary[update.updateId] = update
        this.saveUpdatesDictionary(context, updatesDictionary)
    }

    const val UPDATES = "updates"

    fun getUpdatesDictionary(context: Context?): HashMap<String, Update> {

        var updatesDictionary = HashMap<String,Update>()
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val gson: Gson = Gson()
        val json = prefs.getString(UPDATES, null)
        json?.let{
            val type = object : TypeToken<HashMap<String, Update>>() {}.type
            updatesDictionary = gson.fromJson(it, type) as HashMap<String, Update>
        }
        return updatesDictionary
    }

    fun saveUpdatesDictionary(context: Context?, updateHashMap: HashMap<String, Update>?) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val gson = Gson()
        val json = gson.toJson(updateHashMap)
        // The entire map is rewritten under one key.
        prefs.edit().putString(UPDATES, json).apply()
    }
}
