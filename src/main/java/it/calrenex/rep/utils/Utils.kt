/*
 * Gathers stateless helpers in one companion object: parsing strings and HTML fragments, building
 * drawable selectors, reading display metrics, handling URLs, launching browsers, apps and
 * settings, and doing date arithmetic. The helpers share no state; each works only from its
 * arguments plus the given Context or the system resources. composeUrlWithObjectProperties finds
 * placeholders with AuthInterceptor.REGEX_QUERY and reads their values from the object's Gson JSON
 * form. Several helpers catch exceptions and return null, an empty map or false instead of
 * throwing.
 */
package it.calrenex.rep.utils

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.provider.Settings
import android.text.TextUtils
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import com.google.gson.Gson
import it.calrenex.rep.networking.interceptor.AuthInterceptor
import java.net.URLEncoder
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.reflect.KProperty1
import kotlin.reflect.full.declaredMemberProperties
import org.json.JSONObject
import org.jsoup.parser.Parser

class Utils {
    companion object {

        //convert string to capitalize string
        fun convertToCamelCase(string: String?): String {
            return when {
                TextUtils.isEmpty(string) -> ""
                else -> {
                    // The whole string is lowercased first, then each space-separated word is
                    // capitalized, so "hELLO wORLD" becomes "Hello World"; repeated spaces give
                    // empty words, which keeps the original spacing.
                    string!!.toLowerCase().capitalize().let {
                        if (it.contains(" ")) {
                            it.split(" ").map { word -> word.capitalize() }.joinToString(" ")
                        } else it
                    }
                }
            }
        }

        //extract link from a string
        fun linkExtractor(value: String?): String? {
            return if (value != null && value.contains("href")) {
                // Spaces are stripped before searching so that href = "x" matches as href="x",
                // which also removes spaces inside the link. When the prefix is absent, indexOf
                // gives -1 and start becomes 5, which the start < 6 check rejects. For `<a
                // href="/p">`, the stripped text `<ahref="/p">` has the prefix at 2, start is 8
                // and the next quote is at 10, giving "/p".
                value.replace(" ", "").let {
                    val start = it.indexOf("href=\"") + 6
                    val end = it.indexOf("\"", start)
                    if (start < 6 || end < 0) null else it.substring(start, end)
                }
            } else null
        }

        //extract class from a string
        fun classExtractor(value: String?): String? {
            return if (value != null && value.contains("class")) {
                value.replace(" ", "").let {
                    // Same scheme as linkExtractor with the seven-character prefix class=", so a
                    // missing attribute leaves start at 6 and returns null.
                    val start = it.indexOf("class=\"") + 7
                    val end = it.indexOf("\"", start)
                    if (start < 7 || end < 0) null else it.substring(start, end)
                }
            } else null
        }

        fun aTagsExtractor(value: String?): List<String> {
            return if (value != null) {
                // Each piece after a "<a" is cut at its first "a>" and wrapped again, so "
                // href=1>y</a>" yields "<a href=1>y</a>". Text before the first "<a" also becomes
                // an element of the list.
                val elements = value.split("<a")
                elements.map { s: String -> "<a" + s.substringBefore("a>") + "a>" }.toMutableList()
            } else {
                emptyList()
            }
        }

        /**
         * Replaces HTML entities such as "&amp;" or "&#8217;" with their characters and leaves the
         * markup as it is.
         */
        fun decodeSpecialCharacters(value: String): String {
            return Parser.unescapeEntities(value, false)
        }

        //get selector edit drawable with the drawable name
        fun createSelectorForResourceName(context: Context, name: String): StateListDrawable {

            // getIdentifier returns 0 for an unknown name. Either that or a failed load leaves the
            // drawable null.
            val normalDrawable =
                context.resources.getIdentifier(name, "drawable", context.packageName).let {
                    var drawable: Drawable? = null
                    try {
                        if (it != 0) drawable = ContextCompat.getDrawable(context, it)
                    } catch (e: Exception) {
                    }
                    drawable
                }

            // The variant with the "_sel" suffix, if present, supplies the pressed and selected
            // look.
            val selectedDrawable =
                context.resources.getIdentifier(name + "_sel", "drawable", context.packageName)
                    .let {
                        var drawable: Drawable? = null
                        try {
                            if (it != 0) drawable = ContextCompat.getDrawable(context, it)
                        } catch (e: Exception) {
                        }
                        drawable
                    }

            // The plain drawable fills the disabled and normal states and the "_sel" one fills
            // pressed and selected. A drawable that was not found is never passed to the builder.
            return StateDrawableBuilder().apply {
                if (normalDrawable != null) {
                    setDisabledDrawable(normalDrawable)
                    setNormalDrawable(normalDrawable)
                }
                if (selectedDrawable != null) {
                    setPressedDrawable(selectedDrawable)
                    setSelectedDrawable(selectedDrawable)
                }
            }.build()
        }

        fun getDisplaySize(context: Context): Point {
            val wm =
                context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = wm.defaultDisplay
            val size = Point()
            display.getSize(size)
            return size
        }

        fun checkIfLargeDisplay(context: Context): Boolean {
            // Only the size bits of screenLayout are compared, so this is true for the large and
            // xlarge size classes alone.
            return ((context.resources.configuration.screenLayout
                    and Configuration.SCREENLAYOUT_SIZE_MASK)
                    == Configuration.SCREENLAYOUT_SIZE_LARGE ||
                    (context.resources.configuration.screenLayout
                            and Configuration.SCREENLAYOUT_SIZE_MASK)
                    == Configuration.SCREENLAYOUT_SIZE_XLARGE)
        }

        fun dpToPx(dp: Int): Int {
            // Uses the system density rather than a Context's. toInt truncates, so 10 dp at
            // density 2.75 gives 27 px.
            return (dp * Resources.getSystem().displayMetrics.density).toInt()
        }

        fun pxToDp(px: Int): Int {
            // Truncates as well: 27 px at density 2.75 gives 9 dp, so a round trip through dpToPx
            // can lose a unit.
            return (px / Resources.getSystem().displayMetrics.density).toInt()
        }

        fun readPropery(instance: Any, propertyName: String): Any? {
            // Only properties declared on the runtime class itself are searched. A missing name
            // makes first throw, and that exception, like a failing getter, comes back as null.
            return try {
                (instance::class.declaredMemberProperties
                    .first { it.name == propertyName } as KProperty1<Any, *>)
                    .get(instance)
            } catch (e: Exception) {
                null
            }
        }

        fun getUrlRoot(url: String) = url.reversed().substringAfter("/").reversed() + "/"

        fun getUrlParameters(url: String): Map<String, String> {
            val map = hashMapOf<String, String>()
            return try {
                // getQueryParameter gives the first value of a repeated name. If parsing throws,
                // the entries collected so far are returned.
                url.toUri().let { uri ->
                    uri.queryParameterNames.forEach { name ->
                        uri.getQueryParameter(name)?.let {
                            map[name] = it
                        }
                    }
                }
                map
            } catch (e: Exception) {
                map
            }
        }

        fun composeUrlWithObjectProperties(url: String, obj: Any): String {
            var newUrl = url
            Regex(AuthInterceptor.REGEX_QUERY).findAll(url).let {
                val json = JSONObject(Gson().toJson(obj))
                it.forEach { regexValue ->
                    if (json.has(regexValue.value)) {
                        // Each match's text is used as a JSON key, and the literal "$" followed by
                        // that text is replaced with the URL-encoded value. Matches with no key in
                        // the JSON stay as they are in the URL.
                        newUrl = newUrl.replace("$${regexValue.value}", URLEncoder.encode(json.getString(regexValue.value), "utf-8"))
                    }
                }
            }
            return newUrl
        }

        fun getDefaultBrowser(context: Context, url: String): ComponentName? {

            val uri = Uri.parse(url)

            var defaultBrowser: ComponentName? = null

            val webIntent = Intent(Intent.ACTION_VIEW)
            val packageManager = context.packageManager
            // Asking for text/html on the URL makes queryIntentActivities list the activities that
            // can display web pages.
            webIntent.setDataAndType(uri, "text/html")
            val list =
                packageManager.queryIntentActivities(webIntent, 0)

            // Only the first resolved activity is kept; an empty list leaves the result null.
            for (info in list) {
                defaultBrowser = ComponentName(
                    info.activityInfo.packageName, info.activityInfo
                        .name
                )
                break
            }

            return defaultBrowser
        }

        /**
         * Returns the intent without starting it. When no activity resolves, the intent stays
         * implicit.
         */
        fun openInDefaultBrowser(context: Context, url: String): Intent {
            val launchBrowser = Intent(Intent.ACTION_VIEW, Uri.parse(url))

            getDefaultBrowser(
                context,
                url
            )?.let {
                launchBrowser.component = it
            }

            return launchBrowser
        }

        /**
         * A linear scan where ties keep the earlier element. [1.0, 2.5, 4.0] with 3.0 gives diffs
         * 2, 0.5 and 1, so the result is 2.5. An empty array returns value itself.
         */
        fun findClosestValue(list: Array<Double>, value: Double): Double {
            var closest = Double.MAX_VALUE
            var actual = value
            for (k in list) {
                val diff = abs(k - value)
                if (closest > diff) {
                    actual = k
                    closest = diff
                }
            }
            return actual
        }

        fun checkAppIsInstalled(context: Context, appId: String) = try {
            // An unknown package throws NameNotFoundException, which is mapped to false.
            context.packageManager.getPackageInfo(appId, PackageManager.GET_ACTIVITIES) != null
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

        fun openApp(context: Context, appId: String) = context.startActivity(context.packageManager.getLaunchIntentForPackage(appId))

        fun daysBetweenDate(date: Date, referenceDate: Date = Date()): Long {
            val calendarDate =
                Calendar.getInstance().let {
                    it.time = date
                    it
                }

            val calendarEndDate =
                Calendar.getInstance().let {
                    it.time = referenceDate
                    it
                }

            // A date after the reference gives a negative difference. toDays truncates toward
            // zero, so 36 hours count as 1 day.
            val diff = calendarEndDate.timeInMillis - calendarDate.timeInMillis

            return TimeUnit.MILLISECONDS.toDays(diff)
        }

        fun goToAppSettings(context: Context) {
            Intent().apply {
                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                addCategory(Intent.CATEGORY_DEFAULT)
                data = Uri.parse("package:" + context.packageName)
                // NEW_TASK lets a non-Activity Context start the settings screen. NO_HISTORY and
                // EXCLUDE_FROM_RECENTS keep that screen out of the back stack and the recents
                // list.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                context.startActivity(this)
            }
        }
    }
}
