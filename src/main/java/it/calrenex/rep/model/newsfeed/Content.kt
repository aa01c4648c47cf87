/*
 * Gson-mapped model of one news feed content item, serializable so it can be passed whole between
 * components. Raw JSON fields are held mostly as nullable strings. Computed getters turn them into
 * ready-to-use values: the lead image URL, parsed dates, the first tag, the primary category and
 * the ordered gallery. The lookup functions find media and related entries by their kpm3id. Every
 * nested type also implements Serializable, so a Content can be serialized together with its
 * persons, categories, attributes and teasers.
 */
package it.calrenex.rep.model.newsfeed

import android.text.TextUtils
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Date

data class Content(
    @SerializedName("titleurl")
    val titleurl: String?,
    @SerializedName("links")
    val links: List<NewsItem.NewsLink>?,
    @SerializedName("object_type")
    val objectType: String?,
    @SerializedName("related")
    val related: List<NewsItem.Related>?,
    @SerializedName("href")
    val href: String?,
    @SerializedName("id")
    val id: String?,
    @SerializedName("author")
    val author: String?,
    @SerializedName("media")
    val media: List<NewsItem.NewsMedia>?,
    @SerializedName("content")
    val content: String?,
    @SerializedName("draft")
    val draft: String?,
    @SerializedName("kpm3id")
    val kpm3id: String?,
    @SerializedName("type")
    val type: String?,
    @SerializedName("revision")
    val revision: String?,
    @SerializedName("status")
    val status: String?,
    @SerializedName("updated")
    val updated: String?,
    @SerializedName("tags")
    val tags: String?,
    @SerializedName("ctype")
    val ctype: ContentType?,
    @SerializedName("persons")
    val persons: List<Person>?,
    @SerializedName("story-href")
    val storyHref: String?,
    @SerializedName("categories")
    val categories: List<Category>?,
    @SerializedName("content_with_placeholder")
    val contentWithPlaceholder: String?,
    @SerializedName("created")
    val created: String?,
    @SerializedName("title")
    val title: String?,
    @SerializedName("summary")
    val summary: String?,
    @SerializedName("author_tags")
    val authorTags: String?,
    @SerializedName("attributes")
    val attributes: Attributes?,
    @SerializedName("pubfromdate")
    val pubfromdate: String,
    @SerializedName("teaser")
    val teasers: List<Teaser>?,
    @SerializedName("embed")
    val embed: List<NewsItem.Embed>?
): Serializable {
    // Prefers the large alternates of the first media item by position, else its own href
    val imageUrl: String? get() {
        // A null media list yields null, and an empty one yields null through firstOrNull. The
        // explicit returns leave the getter at once. For example, if only the "1200x675" alternate
        // exists, its href is returned. If neither size exists, the item's own href is used.
        return media?.let {
            it.sortedBy { it.pos }.firstOrNull()?.let { nm ->
                nm.otherAlternate?.get("1800x1014")?.let { alternate -> return alternate.href }
                nm.otherAlternate?.get("1200x675")?.let { alternate -> return alternate.href }
                nm.href
            }
        }
    }

    val createdDate: Date? get() {
        return created?.let {
            // A null created gives null. Otherwise the text goes through NewsFeed.dateFormatter's
            // parseDateTime and is then converted to a java.util.Date.
            NewsFeed.dateFormatter.parseDateTime(it).toDate()
        }
    }

    val updatedDate: Date? get() {
        // Works the same way as createdDate, but reads the updated field.
        return updated?.let {
            NewsFeed.dateFormatter.parseDateTime(it).toDate()
        }
    }

    val mainTag: String? get() {
        // split always returns at least one element, so it[0] cannot go out of range.
        // "sport,calcio" gives "sport", and an empty tags string gives "". No trimming is done, so
        // " a,b" gives " a".
        return tags?.split(",")?.let {
            return it[0]
        }
    }

    val mainCategory: Category? get() {
        // primary is text, so only the exact string "true" matches. The first matching category
        // wins, and null is returned when none matches.
        return categories?.firstOrNull { cat -> cat.primary == "true" }
    }

    // Constant names must match the JSON ctype strings exactly, including case.
    enum class ContentType {
        Articolo,
        Content,
        Foto
    }

    data class Person(
        @SerializedName("username")
        val username: String?,
        @SerializedName("name")
        val name: String?
    ): Serializable

    data class Category(
        @SerializedName("lastPathTerm")
        val lastPathTerm: String?,
        @SerializedName("name")
        val name: String?,
        @SerializedName("zone")
        val zone: String?,
        @SerializedName("sequence")
        val sequence: String?,
        @SerializedName("primary")
        val primary: String?,
        @SerializedName("collection")
        val collection: String?,
        @SerializedName("categoryTerm")
        val categoryTerm: String?,
        @SerializedName("template")
        val template: String?,
        @SerializedName("block")
        val block: String?
    ): Serializable

    // All flags are strings except enableVotes, which is deserialized as a Boolean.
    data class Attributes(
        @SerializedName("hideRelated")
        val hideRelated: String?,
        @SerializedName("newsroom")
        val newsroom: String?,
        @SerializedName("gigyaEnableComments")
        val gigyaEnableComments: String?,
        @SerializedName("oblivion")
        val oblivion: String?,
        @SerializedName("disableAmp")
        val disableAmp: String?,
        @SerializedName("showSummary")
        val showSummary: String?,
        @SerializedName("disableAd")
        val disableAd: String?,
        @SerializedName("payment")
        val payment: String?,
        @SerializedName("enableVotes")
        val enableVotes: Boolean?,
        @SerializedName("authorId")
        val authorId: String?
    ): Serializable

    // There are no SerializedName annotations here, so the JSON keys must be the property names
    // themselves: media, link and title.
    data class Teaser(
            val media: List<NewsItem.NewsMedia>?,
            val link: List<NewsItem.NewsLink>?,
            val title: String?
    ): Serializable {
        val imageUrl: String? get() {
            return media?.let {
                // Unlike the parent's imageUrl, this does not sort by pos. It returns the first
                // media in list order whose href is neither null nor empty, and null if none
                // qualifies.
                it.firstOrNull { nm -> !TextUtils.isEmpty(nm.href) }?.let {
                    return it.href
                }
            }
        }
    }

    // The photos of a gallery are its media items, in position order
    val galleryImages: List<NewsItem.NewsMedia>?
        get() = media?.sortedBy { it.pos }

    // Returns the first media item whose kpm3id equals id, using Kotlin ==. A null media list
    // gives null.
    fun getMediaItemWithId(id: String?): NewsItem.NewsMedia? {
        return media?.firstOrNull { nm -> nm.kpm3id == id }
    }

    fun getRelatedItemWithId(id: String?): NewsItem.Related? {
        // Returns the first related entry whose kpm3id equals id, or null when related is null or
        // nothing matches.
        return related?.firstOrNull { rel -> rel.kpm3id.equals(id) }
    }
}
