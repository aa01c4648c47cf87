/*
 * Models one news-feed entry and derives display values from its raw fields each time they are
 * read. The publication string is parsed once in init with the shared UTC formatter, and timeAgo
 * measures from it to the current clock. contentUrl rewrites href through remote-config rules
 * keyed by runtime class name, and isRepContent reads that rewritten value, so each access goes
 * back to preferences. category accepts a plain string or any object Gson can map to
 * Content.Category.
 */
package it.calrenex.rep.model.newsfeed

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import it.calrenex.rep.RepApplication
import it.calrenex.rep.model.remoteConfig.Config
import it.calrenex.rep.persistence.PreferencesManager
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@Suppress("JoinDeclarationAndAssignment")
open class Article(val headline: String,
                   var href: String?,
                   val id: String?,
                   val imageUrl: String?,
                   private val categoryValue: Any?,
                   val overtitle: String?,
                   val author: String?,
                   val pubDateString: String?,
                   val title2: String?,
                   val isAudio: Boolean,
                   val summary: String?,
                   val readTime: Int,
                   val tag: String?,
                   val layout: CategoryLayout,
                   val type: NewsBlock.NewsBlockType,
                   val duration: String?,
                   val trackingId: String?)
    : Serializable {
    /**
     * Extra attributes assigned after construction; they start null or false.
     */
    var blockId: String? = null
    var sectionLabel: String? = null
    var mediaUrl: String? = null
    val pubDate: Date?
    var isCover: Boolean = false
    var isVideoEmbed: Boolean = false
    var mediaEmbedContent: String? = null
    var overtitleSecondary: String? = null

    enum class CategoryLayout {
        automatic,
        ultimora,
        normal,
        cover,
        gray,
        repTv,
        repTvLive,
        date,
        taboola,
        taboolaHeader,
        advHead,
        advRectangle,
        advFloor,
        livesport,
        localEdition,
        horoscope,
        section,
        block,
        rep,
        repCover,
        vaschette,
        vetrina
    }

    enum class FeatureClass {
        fromrepcomment,
        fromrepupdate,
        learnmore
    }

    init {
        // A non-empty string that does not fit the formatter pattern makes parse throw, so
        // construction fails rather than leaving pubDate null.
        pubDate = if (TextUtils.isEmpty(pubDateString)) null else dateFormatter.parse(pubDateString)
    }

    // Applies the first matching remote-config rewrite rule, substituting "$n" with the n-th match group
    val contentUrl: String?
        get() {
            if (href != null) {
                val remoteConfig = PreferencesManager.getRemoteConfig(RepApplication.instance)
                // The key uses the runtime class name, so a subclass reads its own rule list, not
                // the Article one.
                val className = javaClass.simpleName + ".contentUrl"
                if (remoteConfig.config.urlRewriteRules.containsKey(className)) {
                    val rules: MutableList<Config.RewriteRule> = remoteConfig.config.urlRewriteRules[className]?.toMutableList() ?: mutableListOf()
                    for (rewriteRule in rules) {
                        // Rules are tried in list order; the first whose pattern is found anywhere
                        // in href wins and later rules are skipped.
                        val matchResult = Regex(rewriteRule.searchPattern).find(href as CharSequence, 0)
                        val matchList = matchResult?.groupValues
                        if (matchList != null) {
                            var contUrl = rewriteRule.replacement
                            for (i in matchList.indices) {
                                contUrl = contUrl.replace("$$i", matchList[i])
                            }
                            return contUrl
                        }
                    }
                }
            }
            return href
        }

    // The page url, which keys the share and comment dictionaries
    val url: String?
        get() = href

    val timeAgo: String
        get() {
            if (pubDate == null)
                return ""
            else {
                val now = Date()
                // Integer division floors each unit; a future date gives a negative delta and
                // lands in the first branch.
                val deltaSeconds = (now.time - pubDate.time) / 1000
                val deltaMinutes = deltaSeconds / 60
                val deltaHours = deltaMinutes / 60
                // For example 90 minutes gives "1 hour ago"; 3000 minutes is 50 hours, past 48, so
                // 50 / 24 gives "2 days ago".
                if (deltaMinutes < 2) {
                    return "1 min ago"
                } else if (deltaMinutes < 60) {
                    return deltaMinutes.toString() + " mins ago"
                } else if (deltaMinutes < 120) {
                    return "1 hour ago"
                } else if (deltaHours < 24) {
                    return deltaHours.toString() + " hours ago"
                } else if (deltaHours < 48) {
                    return "1 day ago"
                } else {
                    return (deltaHours / 24).toString() + " days ago"
                }
            }
        }

    val category: String?
        get() {
            if (categoryValue is String){
                return categoryValue
            }else{
                // Non-string values, such as a parsed JSON map, are serialized back to JSON and
                // read as Content.Category; any exception in that conversion yields null.
                val gson = Gson()
                try {
                    val category =
                        gson.fromJson<Content.Category>(gson.toJson(categoryValue), object : TypeToken<Content.Category>(){}.type)
                    return category.lastPathTerm
                }catch (e: Exception){
                    return null
                }
            }
        }

    val isRepContent: Boolean
        get() {
            if (type == NewsBlock.NewsBlockType.laPrimaCosaBella)
                return true
            else if (type == NewsBlock.NewsBlockType.blockStyleRep) {
                // The overtitle check ignores case, and contentUrl is recomputed on each of these
                // reads.
                if (overtitle != null && contentUrl != null &&
                        (overtitle.equals("rep", true) ||
                                contentUrl!!.contains("rep.calrenex.it") ||
                                contentUrl!!.contains("tangeri.calrenex.it"))) {
                    return true
                }
            }
            return false
        }

    val isVideo: Boolean
        get() {
            // Either an id starting with "video" or an href on the video host marks the article as
            // video.
            if (!TextUtils.isEmpty(id) && id!!.startsWith("video")) {
                return true
            } else return !TextUtils.isEmpty(
                href
            ) && href!!.contains("/video.calrenex.it/")
        }

    companion object {
        /**
         * Shared by every Article; the quoted 'Z' is matched as a literal letter, and UTC keeps
         * the time from being read in the device zone.
         */
        val dateFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
    }
}
