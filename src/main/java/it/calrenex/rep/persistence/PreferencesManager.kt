/*
 * Persists app settings and cached data in one private SharedPreferences file, storing complex
 * objects such as the remote config, city list, selected city and last known location as Gson
 * JSON. Each value has a synchronous getter that callers on any thread can use, and a few getters
 * also have AsyncTask wrappers that read in the background and deliver the result to a callback in
 * onPostExecute. The cached remote config and location list are only trusted while the integer
 * under REMOTE_CONFIG_LAST_SAVED equals 241, which saveRemoteConfig writes. The device UUID lives
 * in the preferences and is also mirrored to a hidden file in the public Documents folder.
 */
package it.calrenex.rep.persistence

import android.content.Context
import android.os.AsyncTask
import android.os.Environment
import android.text.TextUtils
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import it.calrenex.rep.model.meteo.City
import it.calrenex.rep.model.meteo.LocationComponents
import it.calrenex.rep.model.remoteConfig.RemoteConfig
import java.io.File
import java.io.FileWriter
import java.util.UUID
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.launch

class PreferencesManager {

    /**
     * All keys below address the single PREFS_FILENAME store, so renaming a key string leaves the
     * value saved under the old key unread.
     */
    companion object {
        /**
         * Together with NOTIFICATION_STARTING_ID this bounds notification ids to 10000..10099, the
         * range that updateNotificationId cycles through.
         */
        const val NOTIFICATION_IDS_NUMBER = 100
        const val NOTIFICATION_STARTING_ID = 10000
        const val PREFS_FILENAME = "it.elemedia.calrenex.it.android.prefs"
        const val REMOTE_CONFIG = "remote_config"
        const val REMOTE_CONFIG_LAST_SAVED = "remote_config_last_saved"
        const val UUID_KEY = "uuid_key"
        const val IDFA_KEY = "idfa_key"
        const val UUID_PREFIX = "android-a-"
        const val UUID_EXTERNAL_FILE = ".rhuu"
        const val LOCALEDITION_KEY = "localedition_key"
        const val FONTSIZE_KEY = "font_key"
        const val NOTIFICATION_ID = "notification_id"
        const val FACE_KEY = "face_key"
        const val CITY = "selected_location"
        const val LOCATIONS = "available_locations"
        const val LAST_KNOWN_LOCATION = "last_known_location"
        const val ONBOARDING_KEY = "onboarding_key"

        /**
         * The marker write afterwards makes checkIfLastSavedIsToRemove return false, so
         * deleteRemoteConfigIfNeeded keeps this config; apply makes both values visible in memory
         * at once and writes them to disk later.
         */
        fun saveRemoteConfig(context: Context, remoteConfigItem: RemoteConfig) {
            val prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
            prefs.edit()
                    .putString(REMOTE_CONFIG, Gson().toJson(remoteConfigItem))
                    .apply()

            saveLastSavedRemoteConfig(context)
        }

        /**
         * Removes both the config and the location list together; the selected city, UUID and
         * other keys stay. The marker is not rewritten here, so the check keeps returning true
         * until saveRemoteConfig runs. Afterwards getRemoteConfig falls back to the local config
         * and getAvailableLocations returns null.
         */
        fun deleteRemoteConfigIfNeeded(context: Context) {
            val prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
            if (checkIfLastSavedIsToRemove(context)) {
                prefs.edit()
                        .remove(REMOTE_CONFIG)
                        .remove(LOCATIONS)
                        .apply()
            }
        }

        fun saveAvailableLocations(context: Context, locations: List<City>) {
            val prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
            prefs.edit()
                    .putString(LOCATIONS, Gson().toJson(locations))
                    .apply()
        }

        /**
         * The read runs on the AsyncTask background thread and the callback is invoked on the main
         * thread from onPostExecute.
         */
        fun getAvailableLocations(context: Context, callback: (list: List<City>?) -> Unit) {
            GetLocationsTask(context, callback).execute()
        }

        /**
         * With no stored list getString yields null and Gson.fromJson returns null for null input,
         * so callers must handle a missing list.
         */
        fun getAvailableLocations(context: Context): List<City>? {
            val prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)

            return Gson().fromJson(
                    prefs.getString(LOCATIONS, null),
                    object : TypeToken<List<City>?>() {}.type
            )
        }

        fun saveSelectedCity(context: Context, location: City) {
            val prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
            prefs.edit()
                    .putString(CITY, Gson().toJson(location))
                    .apply()
        }

        fun getSelectedCity(context: Context, callback: (city: City?) -> Unit) {
            GetSelectedLocationTask(context, callback).execute()
        }

        /**
         * Same pattern as getAvailableLocations: null when no city has been saved.
         */
        fun getSelectedCity(context: Context): City? {
            val prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)

            return Gson().fromJson(
                    prefs.getString(CITY, null),
                    object : TypeToken<City?>() {}.type
            )
        }

        /**
         * The default 240 differs from the 241 that saveLastSavedRemoteConfig writes, so a store
         * that never had a config saved counts as stale.
         */
        fun getLastSavedRemoteConfig(context: Context): Int {
            val prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
            return prefs.getInt(REMOTE_CONFIG_LAST_SAVED, 240)
        }

        fun getOnBoarding(context: Context): Boolean {
            val prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
            return prefs.getBoolean(ONBOARDING_KEY, true)
        }

        /**
         * defValue is returned only when FACE_KEY has never been written.
         */
        fun getFace(context: Context, defValue: Int = 0): Int {
            val prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
            return prefs.getInt(FACE_KEY, defValue)
        }

        fun saveLastSavedRemoteConfig(context: Context) {
            val prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
            // This 241 must stay equal to the value compared in checkIfLastSavedIsToRemove, or
            // every saved config would count as stale.
            prefs.edit().putInt(REMOTE_CONFIG_LAST_SAVED, 241).apply()
        }

        fun saveOnBoarding(context: Context, show: Boolean) {
            val prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
            prefs.edit().putBoolean(ONBOARDING_KEY, show).apply()
        }

        fun saveFace(context: Context, face: Int) {
            val prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
            prefs.edit().putInt(FACE_KEY, face).apply()
        }

        // A stored marker other than the current one means the cached config is stale
        fun checkIfLastSavedIsToRemove(context: Context): Boolean = getLastSavedRemoteConfig(context) != 241

        fun getRemoteConfig(context: Context, callback: (remoteConfig: RemoteConfig) -> Unit) {
            GetRemoteConfigTask(context, callback).execute()
        }

        /**
         * Resolution order: parsed cached JSON first, then the bundled local config when the cache
         * is missing, empty, unparsable or parses to null.
         */
        fun getRemoteConfig(context: Context): RemoteConfig {
            val prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
            val cfg = prefs.getString(REMOTE_CONFIG, null)

            try {
                // TextUtils.isEmpty treats null and "" alike, so both skip parsing.
                val gsonConfig: RemoteConfig? = if (!TextUtils.isEmpty(cfg)) {
                    Gson().fromJson(
                            cfg,
                            object : TypeToken<RemoteConfig?>() {}.type
                    )
                } else {
                    null
                }

                if (gsonConfig != null) {
                    return gsonConfig
                }
            } catch (e: Exception) {
                // Unreadable cached config: fall back to the local one
            }

            // The !! makes this throw NullPointerException if no local config is available.
            return RemoteConfig.getLocalRemoteConfig(context)!!
        }

        /**
         * A fresh candidate is generated on every call but only stored when UUID_KEY is absent.
         * Example: the first call saves and returns "android-a-" plus a random UUID, and later
         * calls return that same stored value. When the key exists, the external copy is rewritten
         * only if its file is missing. The final read sees a value just saved because apply
         * updates the in-memory map immediately.
         */
        fun getUUID(context: Context): String {
            val prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
            val uuid = UUID_PREFIX + UUID.randomUUID().toString()

            if (!prefs.contains(UUID_KEY)) {
                saveUUID(context, uuid)
            } else {
                if (!checkExternalUUIDFile()) {
                    writeUUIDonFile(prefs.getString(UUID_KEY, uuid))
                }
            }

            return prefs.getString(UUID_KEY, uuid) ?: uuid
        }

        /**
         * Writes the preference first, then starts the asynchronous file mirror.
         */
        private fun saveUUID(context: Context, uuid: String) {
            val prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
            prefs.edit()
                    .putString(UUID_KEY, uuid)
                    .apply()

            writeUUIDonFile(uuid)
        }

        // Keeps a copy of the UUID in the public Documents folder
        private fun writeUUIDonFile(uuid: String?) {
            if (uuid != null) {
                // launch(UI) returns at once, and the file I/O runs inside async, which uses the
                // library's default dispatcher rather than the main thread. A
                // checkExternalUUIDFile call made straight after may therefore still see no file.
                launch(UI) {
                    async {
                        try {
                            val documentsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                            // An empty child name resolves to the Documents directory itself.
                            val philsDir = File(documentsDir, "")

                            if (!philsDir.exists()) {
                                philsDir.mkdirs()
                            }

                            val xmlFile = File(philsDir, UUID_EXTERNAL_FILE)
                            // Any earlier copy is deleted so the file ends up holding only this
                            // UUID.
                            if (xmlFile.exists()) {
                                xmlFile.delete()
                            }
                            val writer = FileWriter(xmlFile)
                            try {
                                writer.append(uuid)
                                writer.flush()
                            } finally {
                                writer.close()
                            }
                        } catch (e: Exception) {
                            // Any exception in the directory, delete or write steps is only
                            // logged, and the preference value stays the source of truth.
                            Log.d("WRITE_FAILED", "write on file failed " + e.message)
                        }
                    }.await()
                }
            }
        }

        /**
         * Only existence is checked, not the contents, so a file holding a different UUID still
         * counts as present and is not rewritten by getUUID.
         */
        fun checkExternalUUIDFile(): Boolean {
            val sdCard = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "")
            val file = File(sdCard, UUID_EXTERNAL_FILE)
            Log.d("URL", "${file.absolutePath} exists: ${file.exists()}")

            return file.exists()
        }

        /**
         * Returns "" when no IDFA has been saved.
         */
        fun getIDFA(context: Context): String {
            val prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
            val idfa = ""
            return prefs.getString(IDFA_KEY, idfa) ?: idfa
        }

        fun saveIDFA(context: Context, idfa: String) {
            val prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
            prefs.edit()
                    .putString(IDFA_KEY, idfa)
                    .apply()
        }

        /**
         * Returns "" when no local edition has been saved; saving null stores a null string, which
         * also reads back as "".
         */
        fun getLocalEdition(context: Context): String {
            val prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
            val le = ""
            return prefs.getString(LOCALEDITION_KEY, le) ?: le
        }

        @Suppress("unused")
        fun saveLocalEdition(context: Context, le: String?) {
            val prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
            prefs.edit()
                    .putString(LOCALEDITION_KEY, le)
                    .apply()
        }

        /**
         * 1f is the scale used until saveFontScale is called.
         */
        fun getFontScale(context: Context): Float {
            val prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
            return prefs.getFloat(FONTSIZE_KEY, 1f)
        }

        fun saveFontScale(context: Context, font: Float) {
            val prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
            prefs.edit()
                    .putFloat(FONTSIZE_KEY, font)
                    .apply()
        }

        /**
         * An absent key yields NOTIFICATION_STARTING_ID, so the first updateNotificationId stores
         * 10001.
         */
        fun getLastNotificationId(context: Context): Int {
            val prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
            return prefs.getInt(NOTIFICATION_ID, NOTIFICATION_STARTING_ID)
        }

        /**
         * Gson serializes a null argument as the text "null", which getLastKnownLocation parses
         * back to null.
         */
        fun saveLastKnownLocation(context: Context, lastKnownLocation: LocationComponents?) {
            val prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
            prefs.edit()
                    .putString(LAST_KNOWN_LOCATION, Gson().toJson(lastKnownLocation))
                    .apply()
        }

        /**
         * Returns null both when nothing was saved and when null was saved.
         */
        fun getLastKnownLocation(context: Context): LocationComponents? {
            val prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
            val lastKnownLocation = prefs.getString(LAST_KNOWN_LOCATION, null)

            if (lastKnownLocation != null) {
                return Gson().fromJson(lastKnownLocation, object : TypeToken<LocationComponents?>() {}.type)
            }

            return null
        }

        fun updateNotificationId(context: Context) {
            val prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
            var nextNotificationId = getLastNotificationId(context) + 1

            // Example: stored 10099 gives 10100, and 10100 - 10000 = 100 is at least 100, so the
            // next id wraps to 10000.
            if (nextNotificationId - NOTIFICATION_STARTING_ID >= NOTIFICATION_IDS_NUMBER) {
                // Reset notification ID (we are in a loop now)
                nextNotificationId = NOTIFICATION_STARTING_ID
            }

            prefs.edit()
                    .putInt(NOTIFICATION_ID, nextNotificationId)
                    .apply()
        }

        // ASYNC TASKS

        open class GetPreference<T>(
                val context: Context,
                val callback: (result: T?) -> Unit
        ) : AsyncTask<Void, Void, T>() {
            /**
             * Base returns null; the subclasses override this to do the actual preference read.
             */
            override fun doInBackground(vararg params: Void?): T? {
                return null
            }

            /**
             * Runs on the main thread, so callbacks may touch UI; a null result is passed through
             * unchanged.
             */
            override fun onPostExecute(result: T?) {
                super.onPostExecute(result)
                callback.invoke(result)
            }
        }

        /**
         * Does not use GetPreference because its callback takes a non-null RemoteConfig.
         */
        class GetRemoteConfigTask(
                val context: Context,
                val callback: (result: RemoteConfig) -> Unit
        ) : AsyncTask<Void, Void, RemoteConfig>() {
            override fun doInBackground(vararg params: Void?): RemoteConfig {
                return getRemoteConfig(context)
            }

            /**
             * getRemoteConfig already falls back to the local config, and this branch repeats that
             * fallback for a null result.
             */
            override fun onPostExecute(result: RemoteConfig?) {
                super.onPostExecute(result)

                if (result != null) {
                    callback.invoke(result)
                } else {
                    callback.invoke(RemoteConfig.getLocalRemoteConfig(context)!!)
                }
            }
        }

        class GetLocationsTask(
                context: Context,
                callback: (result: List<City>?) -> Unit
        ) : GetPreference<List<City>?>(context, callback) {
            override fun doInBackground(vararg params: Void?): List<City>? {
                // The base call returns null and its value is discarded; only the read below
                // supplies the result.
                super.doInBackground(*params)
                return getAvailableLocations(context)
            }
        }

        class GetSelectedLocationTask(
                context: Context,
                callback: (result: City?) -> Unit
        ) : GetPreference<City?>(context, callback) {
            override fun doInBackground(vararg params: Void?): City? {
                // As in GetLocationsTask, the base call only yields null, and the selected city
                // comes from the synchronous getter.
                super.doInBackground(*params)
                return getSelectedCity(context)
            }
        }
    }
}
