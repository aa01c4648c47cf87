/*
 * Holds one news feed entry as parsed by Gson, with nested types for its links, media, categories,
 * embeds, tags, audio and related items, and JSON keys mapped through @SerializedName where they
 * differ from the property names. Display values are derived on demand rather than stored: the
 * title and author are split from author markup inside the raw title, a link is chosen from links,
 * then url, then media alternates, and the id falls back to one taken from that link. Layout,
 * audio and video flags and video thumbnails are read from the category term and the media
 * entries, and dates are parsed through NewsFeed.dateFormatter.
 */
package it.calrenex.rep.model.newsfeed

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import it.calrenex.rep.model.remoteConfig.RemoteConfig
import it.calrenex.rep.tracking.WebTrekkUtils
import java.io.Serializable
import java.util.Date

/**
 * title, author and id are private so that callers go through getTitle, getAuthor and getId, which
 * apply the markup and fallback rules below.
 */
data class NewsItem (
    val updated: String,
    private val author: String?,
    val links: Array<Any>?,
    val media: Array<NewsMedia>?,
    @SerializedName("content_media") val contentMedia: Array<NewsContentMedia>?,
    private val title: String,
    val title2: String?,
    val summary: String?,
    val kpm3id: Any?,
    val created: String?,
    private val id: String,
    val overtitle: String?,
    val embed: Array<Embed>?,
    val related: Array<Related>?,
    val imgSrc: String?,
    var audio: Audio?,
    @SerializedName("target-categories") val targetCategory: NewsTargetCategory?,
    @SerializedName("categories") val categories: List<Category>?,
    @SerializedName("target-tags") val targetTags: NewsTag?,
    @SerializedName("href") val url: String?
) : Serializable {

    /**
     * For a raw title "Foo<em class="author">Ann</em>" this returns "Foo"; a title without the
     * start tag comes back unchanged.
     */
    fun getTitle() : String {
        if (title.contains(AUTHOR_START_TAG))
            return title.substringBefore(AUTHOR_START_TAG)
        return title
    }

    /**
     * An explicit author always wins; otherwise the text between the author tags of the raw title
     * is returned ("Ann" in the getTitle example), and null when neither exists.
     */
    fun getAuthor() : String? {
        if (author != null)
            return author
        if (title.contains(AUTHOR_START_TAG))
            return title.substringAfter(AUTHOR_START_TAG).substringBefore(AUTHOR_END_TAG)
        return author
    }

    /**
     * Returns the first candidate in this order: a links entry that is a plain string, or one
     * whose rel is "target-alternate-amp" or "target-alternate" with a non-empty href; then url;
     * then the "modal" alternate of the first media that has one. Entries are tried in list order,
     * so an earlier "target-alternate" beats a later amp link.
     */
    fun getHref() : String? {

        val items = this.links
        items?.forEach {

            if (it is String)
                return it

            // Non-string entries are typed as Any, so each is written back to JSON and parsed
            // again as a NewsLink to reach rel and href; a new Gson is built for every entry.
            val gson = Gson()
            val jsonString = gson.toJson(it)
            val item = gson.fromJson<Any>(jsonString, object : TypeToken<NewsLink>() {}.type) as NewsLink
            item.let {

                if (it.rel == "target-alternate-amp" && !TextUtils.isEmpty(it.href))
                    return it.href

                if (it.rel == "target-alternate" && !TextUtils.isEmpty(it.href))
                    return it.href

            }
        }
        // Reached only when no links entry qualified.
        url?.let{
            return it
        }
        media?.forEach {

            val i = it.otherAlternate?.get("modal")
            if (i != null)
                return i.href

        }
        return null
    }

    /**
     * Picks the first category whose primary is the string "true"; a null primary compares
     * unequal, so that category is skipped.
     */
    fun getPrimaryCategory(): String? {
        this.categories?.forEach {
            if (it.primary.equals("true"))
                return it.name
        }
        return null
    }

    /**
     * Falls back to the article id that WebTrekkUtils derives from getHref, and to an empty string
     * when there is no href either.
     */
    fun getId() : String {
        if (!TextUtils.isEmpty(this.id))
            return this.id
        getHref()?.let {
            return WebTrekkUtils.getArticleId(it)
        }
        return ""
    }

    /**
     * Only the first media entry's alternates are consulted; a fresh empty map is returned when
     * there is no media or it has none.
     */
    val imageDictionary: HashMap<String, NewsMediaAlternate> get() {
        val media = this.media
        if (media != null && media.isNotEmpty()) {
            media[0].otherAlternate?.let {
                return it
            }
        }
        return HashMap()
    }

    /**
     * The category term is matched exactly against the companion lists, e.g. "rubrica" gives gray
     * and "longform" gives cover; any other term or a missing one gives normal.
     */
    val categoryLayout: Article.CategoryLayout get() {

       this.targetCategory?.lastPartTerm?.let {

           if (layoutGrey.contains(it))
               return Article.CategoryLayout.gray

           if (layoutCover.contains(it))
               return Article.CategoryLayout.cover

           return Article.CategoryLayout.normal
       }

        return Article.CategoryLayout.normal

    }

    /**
     * True when any content media mimeType contains "audio" (e.g. "audio/mpeg"), or when overtitle
     * is exactly "audio".
     */
    val isAudio: Boolean get() {
        val contenMedia = this.contentMedia
        contenMedia?.forEach {
            if (it.mimeType.contains("audio"))
                return true
        }
        return !TextUtils.isEmpty(this.overtitle) && this.overtitle.equals("audio")
    }

    /**
     * Topic values are collected in feed order; the result is empty when target-tags or its topics
     * are absent.
     */
    val tags: List<String> get() {
        val tags = mutableListOf<String>()
        this.targetTags?.topics?.forEach {
            tags.add(it.value)
        }
        return tags.toList()
    }

    /**
     * Unlike createdDate there is no catch here, so a value the formatter rejects makes the
     * exception reach the caller.
     */
    fun getUpdatedDate() : Date {
        return NewsFeed.dateFormatter.parseDateTime(this.updated).toDate()
    }

    /**
     * A missing or unparsable created value yields the current time instead of failing.
     */
    val createdDate: Date get() {
        if (this.created != null) {
            try {
                return NewsFeed.dateFormatter.parseDateTime(this.created).toDate()
            } catch (e: Exception) {
            }
        }
        return Date()
    }

    /**
     * An id starting with "video" is enough; otherwise the chosen href must contain
     * "/video.calrenex.it/". getHref is evaluated twice, once for the empty check and once for the
     * match.
     */
    fun isVideo(): Boolean {
        when {
            this.id.startsWith("video") -> return true
            TextUtils.isEmpty(this.getHref()) -> return false
            this.getHref()!!.contains("/video.calrenex.it/") -> return true
            else -> return false
        }
    }

    /**
     * Returns the href of the first video media that has a thumbnail.
     */
    val videoEmberUrl: String? get() {

        // A qualifying media entry has a non-empty mimeType starting with "video/" and a non-empty
        // thumb.
        val theMedia = this.media
        theMedia?.forEach {
            if (!TextUtils.isEmpty(it.mimeType) &&
                it.mimeType!!.startsWith("video/") &&
                !TextUtils.isEmpty(it.thumb)) {
                return it.href
            }
        }
        return null
    }

    /**
     * Uses the same qualifying media test as videoEmberUrl and returns the first non-null duration
     * among its alternates, otherwise the media entry's own duration.
     */
    val videoEmberDuration: String? get() {
        val theMedia = this.media

        theMedia?.forEach {
            if (!TextUtils.isEmpty(it.mimeType) &&
                it.mimeType!!.startsWith("video/") &&
                !TextUtils.isEmpty(it.thumb)) {
                // HashMap values have no defined order, so with several timed alternates which
                // duration is returned is not fixed; a qualifying entry without alternates is
                // passed over and the next media is tried.
                val items = it.otherAlternate?.values
                if (items != null) {
                    items.forEach {
                        if (it.duration != null) {
                            return it.duration
                        }
                    }
                    return it.duration
                }
            }
        }
        return null
    }

    /**
     * For the first qualifying video media, the "thumb-social-play" alternate's href is preferred
     * over the plain thumb; entries with an empty mimeType are skipped.
     */
    val videoEmbedThumb: String? get() {
        this.media?.forEach {
            when {
                TextUtils.isEmpty(it.mimeType) -> return@forEach
                it.mimeType!!.startsWith("video/") && !TextUtils.isEmpty(it.thumb) -> {
                    if (it.otherAlternate != null &&
                        it.otherAlternate!!["thumb-social-play"] != null) {
                        return it.otherAlternate!!["thumb-social-play"]!!.href
                    }
                    return it.thumb
                }
            }
        }
        return null
    }

    companion object {

        val labelToExclude = arrayOf("generale", "approfondimento", "evergreen")
        /**
         * Category terms checked by categoryLayout, gray before cover.
         */
        val layoutGrey = arrayOf("rubrica", "editoriale", "traduzione")
        val layoutCover = arrayOf("longform", "fotonotizia")
        /**
         * Markers that getTitle and getAuthor use to split the raw title.
         */
        private const val AUTHOR_START_TAG = "<em class=\"author\">"
        private const val AUTHOR_END_TAG = "</em>"
    }

    /**
     * Target type of the Gson round trip in getHref; only rel and href are read there.
     */
    data class NewsLink(
        @SerializedName("id") val id: String?,
        val path: String?,
        val term: String?,
        val href: String,
        val collection: String,
        val rel: String,
        val first: Boolean?
    ) : Serializable

    data class NewsTargetCategory(
        val lastPartTerm: String?,
        val term: String,
        val label: String
    ) : Serializable

    data class NewsMedia(
        val id: String?,
        val title: String?,
        val mimeType: String?,
        val pos: Int?,
        @SerializedName("hd_summary") val hdSummary: String?,
        val width: Any?,
        val height: Any?,
        var thumb: String?,
        val href: String,
        val kpm3id: Any,
        val type: String?,
        val updated: String?,
        val created: String?,
        val image: String?,
        val duration: String?,
        @SerializedName("hd_credit") val credit: String?,
        val summary: String?,
        @SerializedName("otheralternate") val otherAlternate: HashMap<String, NewsMediaAlternate>?,
        @SerializedName("hd-alternate-href") val contentReferenceUrl: String?

    ) : Serializable {

        /**
         * The credit is lowercased and must appear in the remote photo credit whitelist; e.g. "Foo
         * Photo" matches a whitelist entry "foo photo" and is returned as "foo photo". Null when
         * there is no credit, config or whitelist.
         */
        fun getAvailableCredit(remoteConfig : RemoteConfig?): String? {
            this.credit?.let {
                remoteConfig?.config?.photoCreditsWhiteList?.let {
                    if (it.contains(this.credit.toLowerCase())) {
                        return this.credit.toLowerCase()
                    }
                }
            }
            return null
        }

        /**
         * No fallback here: a value the formatter rejects throws.
         */
        val updatedDate: Date get() {
            return NewsFeed.dateFormatter.parseDateTime(this.updated).toDate()
        }

        /**
         * Same fallback as NewsItem.createdDate: missing or unparsable values give the current
         * time.
         */
        fun getCreatedDate() : Date {
            if (this.created != null) {
                try {
                    return NewsFeed.dateFormatter.parseDateTime(this.created).toDate()
                } catch (e: Exception) {
                }
            }
            return Date()
        }

    }

    /**
     * One rendition of a media entry, stored in otherAlternate under keys such as "modal" and
     * "thumb-social-play".
     */
    data class NewsMediaAlternate(
        val mimeType: String,
        val width: Any,
        val height: Any,
        val href: String,
        val duration: String?,
        val summary: String?
    ) : Serializable

    data class NewsContentMedia(
        val status: String,
        val mimeType: String,
        val updated: String,
        val created: String,
        @SerializedName("hd-alternate-href") val hdAlternateRef: String,
        val href: String,
        val kpm3id: String,
        val draft: String,
        val title: String,
        val id: String,
        val thumb: String
    ) : Serializable

    /**
     * The JSON key "argomento" holds the topic list read by tags.
     */
    data class NewsTag(
        @SerializedName("argomento") val topics: Array<NewsTagTopic>
    ) : Serializable

    data class NewsTagTopic(
        val id: String,
        val value: String
    ) : Serializable

    /**
     * primary is kept as a string and compared with "true" by the primary category lookups.
     */
    data class Category(
        @SerializedName("lastPathTerm") val lastPathTerm: String?,
        @SerializedName("name") val name: String?,
        @SerializedName("zone") val zone: String?,
        @SerializedName("sequence") val sequence: String?,
        @SerializedName("primary") val primary: String?,
        @SerializedName("collection") val collection: String?,
        @SerializedName("categoryTerm") val categoryTerm: String?,
        @SerializedName("template") val template: String?,
        @SerializedName("block") val block: String?
    ) : Serializable

    data class Embed(
        @SerializedName("status") val status: String?,
        @SerializedName("updated") val updated: String?,
        @SerializedName("object_type") val objectType: String?,
        @SerializedName("links") val links: List<Link>?,
        @SerializedName("title") val title: String?,
        @SerializedName("lock") val lock: Lock?,
        @SerializedName("created") val created: String?,
        @SerializedName("pos") val pos: Int?,
        @SerializedName("ctype") val ctype: String?,
        @SerializedName("content") val content: String?,
        @SerializedName("persons") val persons: List<Person>?,
        @SerializedName("href") val href: String?,
        @SerializedName("draft") val draft: Boolean?,
        @SerializedName("pubfromdate") val pubfromdate: String?,
        @SerializedName("attributes") val attributes: Attributes?,
        @SerializedName("kpm3id") val kpm3id: String?,
        @SerializedName("path") val path: String?,
        @SerializedName("type") val type: String?,
        @SerializedName("id") val id: String?,
        @SerializedName("categories") val categories: List<Category>?,
        @SerializedName("revision") val revision: String?
    ) : Serializable {

        data class Lock(
            @SerializedName("username") val username: String?,
            @SerializedName("created") val created: String?
        ) : Serializable

        data class Link(
            @SerializedName("href") val href: String?,
            @SerializedName("id") val id: String?,
            @SerializedName("collection") val collection: String?,
            @SerializedName("rel") val rel: String?
        ) : Serializable

        data class Person(
            @SerializedName("username") val username: String?
        ) : Serializable

        data class Attributes(
            @SerializedName("oembed_provider_name") val oembedProviderName: String?
        ) : Serializable

    }

    data class Audio(
            @SerializedName("audio_mp3_vod") val audioMP3: AudioContent?
    ) : Serializable

    data class AudioContent(
            val file: String?,
            val duration: String?
    ) : Serializable

    data class Related(
            @SerializedName("summary") val summary: String?,
            @SerializedName("tags") val tags: String?,
            @SerializedName("json_href") val jsonHref: String?,
            @SerializedName("status") val status: String?,
            @SerializedName("titleurl") val titleurl: String?,
            @SerializedName("ctype") val ctype: String?,
            @SerializedName("type") val type: String?,
            @SerializedName("pos") val pos: Int?,
            @SerializedName("id") val id: String?,
            @SerializedName("content") val content: String?,
            @SerializedName("object_type") val objectType: String?,
            @SerializedName("draft") val draft: Boolean?,
            @SerializedName("revision") val revision: String?,
            @SerializedName("author") val author: String?,
            @SerializedName("title") val title: String?,
            @SerializedName("kpm3id") val kpm3id: String?,
            @SerializedName("updated") val updated: String?,
            @SerializedName("created") val created: String?,
            @SerializedName("path") val path: String?,
            @SerializedName("categories") val categories: List<Category>?,
            @SerializedName("href") val href: String?
    ) : Serializable {

        /**
         * Same rule as NewsItem.getPrimaryCategory: the first category whose primary is "true".
         */
        val primaryCategory: String? get() {
            this.categories?.forEach {
                if (it.primary.equals("true"))
                    return it.name
            }
            return null
        }
    }
}
